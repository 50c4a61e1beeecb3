/*
 * Finishes a waybill, identified by its serial and a location, through
 * TemplateManager.finishWeighbill on a background thread, then tells the host activity it is done.
 * The task starts from onCreate, which runs once per fragment because the instance is retained.
 * The task captures the activity when it is constructed rather than looking it up on the worker
 * thread. Start, end and cancel notices go to whichever activity implementing the callbacks
 * interface is attached at that moment, and with none attached they are dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;

import java.lang.ref.WeakReference;

public class FinishWaybillTaskFragment extends Fragment {

    private String waybillSerial;
    private Location location;
    private FinishWaybillTask finishWaybillTask;

    public interface FinishWaybillTaskCallbacks {
        void onPreExecuteFinishTask();
        void onPostExecuteFinishTask();
        void onCancelledFinishTask();
    }

    /**
     * Replaced in onAttach and cleared in onDetach, so get() returns null whenever no matching
     * activity is attached.
     */
    private WeakReference<FinishWaybillTaskCallbacks> taskCallbacksReference= new WeakReference<>(null);

    public static FinishWaybillTaskFragment newInstance(String waybillSerial,
                                                       Location location){

        FinishWaybillTaskFragment taskFragment = new FinishWaybillTaskFragment();
        taskFragment.setWaybillSerial(waybillSerial);
        taskFragment.setLocation(location);

        return taskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FinishWaybillTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<FinishWaybillTaskCallbacks>((FinishWaybillTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        finishWaybillTask = new FinishWaybillTask();
        finishWaybillTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        taskCallbacksReference.clear();
    }

    private class FinishWaybillTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set when onCreate constructs the task, so it holds the activity attached at that point.
         * It is null only if getActivity() was null then.
         */
        private FragmentActivity hostActivity = getActivity();

        @Override
        protected void onPreExecute() {
            FinishWaybillTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPreExecuteFinishTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity context = hostActivity;
            // Clearing the field means the task keeps no reference to the activity once
            // doInBackground returns.
            hostActivity = null;

            // Uses the activity captured when the task was created, so a later detach does not skip it.
            if (context != null) {
                TemplateManager.finishWeighbill(context, waybillSerial, location);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            FinishWaybillTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onCancelledFinishTask();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            FinishWaybillTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                // No result is passed. The activity learns only that doInBackground has returned,
                // whether or not the finish call ran.
                taskCallbacks.onPostExecuteFinishTask();
            }
        }
    }


    private void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }

    private void setLocation(Location location) {
        this.location = location;
    }
}
