/*
 * Runs a waybill abort off the main thread inside a retained fragment that has no UI of its own.
 * newInstance stores the waybill serial and location in fields, and onCreate starts the AsyncTask
 * once. The task's UI-thread hooks report to whichever attached activity implements
 * AbortWaybillTaskCallbacks. That callback is held through a WeakReference that onAttach replaces
 * and onDetach clears, so calls made while no activity is attached are dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanribex.grip.data.TemplateManager;

import java.lang.ref.WeakReference;

public class AbortWaybillTaskFragment extends Fragment
{
    /**
     * Starts as an empty reference so the task hooks can call get() without a null check on the
     * reference itself.
     */
    private WeakReference<AbortWaybillTaskCallbacks> taskCallbacksReference;

    private AbortWaybillTask abortWaybillTask;

    /**
     * Set only by newInstance; because the instance is retained, these fields survive activity
     * recreation.
     */
    private String waybillSerial;
    private Location location;

    public AbortWaybillTaskFragment()
    {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static AbortWaybillTaskFragment newInstance(String waybillSerial, Location location)
    {
        AbortWaybillTaskFragment fragment = new AbortWaybillTaskFragment();
        fragment.setWaybillSerial(waybillSerial);
        fragment.setLocation(location);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // An activity that does not implement the interface leaves the previous reference in
        // place.
        if (activity instanceof AbortWaybillTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<>((AbortWaybillTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so onCreate, and with it the task,
        // runs once per fragment rather than once per activity.
        this.setRetainInstance(true);

        abortWaybillTask = new AbortWaybillTask();
        abortWaybillTask.execute();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    private void setWaybillSerial(String waybillSerial)
    {
        this.waybillSerial = waybillSerial;
    }

    private void setLocation(Location location)
    {
        this.location = location;
    }

    public interface AbortWaybillTaskCallbacks
    {
        void onPreExecuteAbortTask();
        void onCancelledAbortTask();
        void onPostExecuteAbortTask();
    }

    private class AbortWaybillTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected void onPreExecute()
        {
            AbortWaybillTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPreExecuteAbortTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // getActivity() is null while the fragment is detached. In that case the abort is
            // skipped, but onPostExecute still reports completion.
            Activity activity = getActivity();
            if (activity != null)
            {
                TemplateManager.abortWeighbill(activity, waybillSerial, location);
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {

            AbortWaybillTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onCancelledAbortTask();
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            AbortWaybillTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPostExecuteAbortTask();
            }
        }
    }
}
