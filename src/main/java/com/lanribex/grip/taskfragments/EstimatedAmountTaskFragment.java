/*
 * Runs TemplateManager.updateEstimatedAmount on a background thread with the amount, waybill and
 * location given to newInstance, and tells the host activity when the task starts, ends or is
 * cancelled. The fragment retains its instance, so onCreate, which starts the task, runs once per
 * fragment even when the activity is recreated. onAttach and onDetach swap the weakly held
 * callback target. Each task step on the main thread reads that target at that moment, so a notice
 * sent while no activity is attached is dropped.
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
import com.lanribex.grip.models.Waybill;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class EstimatedAmountTaskFragment extends Fragment {

    /**
     * Inputs for the update. They live only in fields, which survive activity recreation because
     * the instance is retained, and they are read when doInBackground runs.
     */
    private BigDecimal amount;
    private Waybill waybill;
    private Location location;
    private EstimatedAmountTask estimatedAmountTask;

    public interface EstimatedAmountTaskCallbacks {
        void onPreExecuteUpdateEstimatedAmountTask();
        void onPostExecuteUpdateEstimatedAmountTask();
        void onCancelledUpdateEstimatedAmountTask();
    }

    /**
     * Starts empty, so get() returns null and every callback is skipped until an activity that
     * implements the interface attaches.
     */
    private WeakReference<EstimatedAmountTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static EstimatedAmountTaskFragment newInstance(BigDecimal amount, Waybill waybill, Location location){
        EstimatedAmountTaskFragment taskFragment = new EstimatedAmountTaskFragment();
        taskFragment.setAmount(amount);
        taskFragment.setWaybill(waybill);
        taskFragment.setLocation(location);

        return taskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof EstimatedAmountTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<EstimatedAmountTaskCallbacks>((EstimatedAmountTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        estimatedAmountTask = new EstimatedAmountTask();
        estimatedAmountTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        taskCallbacksReference.clear();
    }

    private class EstimatedAmountTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            EstimatedAmountTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPreExecuteUpdateEstimatedAmountTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // getActivity() is read on the worker thread at run time. If the fragment has detached
            // by then, it is null and the update is skipped, but onPostExecute still fires.
            FragmentActivity context = getActivity();

            if (context != null) {
                TemplateManager.updateEstimatedAmount(context, amount, waybill, location);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            EstimatedAmountTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onCancelledUpdateEstimatedAmountTask();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            EstimatedAmountTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPostExecuteUpdateEstimatedAmountTask();
            }
        }
    }


    private void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setWaybill(Waybill waybill) {
        this.waybill = waybill;
    }

    public void setLocation(Location location){
        this.location = location;
    }
}
