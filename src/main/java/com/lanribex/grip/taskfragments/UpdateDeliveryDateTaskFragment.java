/*
 * Updates a waybill's delivery date through TemplateManager on a background thread, from a
 * headless fragment that is kept across configuration changes. newInstance stores the waybill and
 * end date in fields, and onCreate starts the task once. The task passes both values to
 * TemplateManager.updateDeliveryDate when an activity is available. The attached activity hears
 * only about start, cancellation and completion, through a weak reference; no result or error
 * comes back.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.models.Waybill;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;

public class UpdateDeliveryDateTaskFragment extends Fragment {
    private WeakReference<UpdateDeliveryDateTaskCallbacks> taskCallbacksReference;
    /**
     * This holds the task started in onCreate; nothing here reads it back or cancels it.
     */
    private UpdateDeliveryDateTask updateDeliveryDateTask;
    /**
     * The task reads both of these on its background thread, so they must be in place before
     * onCreate runs.
     */
    private Waybill waybill;
    private GregorianCalendar endDate;
    
    public interface UpdateDeliveryDateTaskCallbacks {
        void onPreExecuteUpdateDeliveryDateTask();
        void onCancelledUpdateDeliveryDateTask();
        void onPostExecuteUpdateDeliveryDateTask();
    }
    
    /**
     * The values live only in fields, not in an arguments Bundle, so a fragment rebuilt through
     * the empty constructor starts the task with both of them null.
     */
    public static UpdateDeliveryDateTaskFragment newInstance(Waybill waybill, GregorianCalendar endDate) {
        UpdateDeliveryDateTaskFragment f = new UpdateDeliveryDateTaskFragment();
        f.setWaybill(waybill);
        f.setEndDate(endDate);
        return f;
    }
    
    /**
     * The reference starts empty so that the task's stages can call get() before any activity
     * attaches.
     */
    public UpdateDeliveryDateTaskFragment() {
        this.taskCallbacksReference = new WeakReference<>(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // An activity that lacks the callback interface is not bound and receives no notices.
        if (activity instanceof UpdateDeliveryDateTaskCallbacks) {
            this.taskCallbacksReference = new WeakReference<>((UpdateDeliveryDateTaskCallbacks) activity);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retention preserves the stored waybill, the date and the running task across rotation,
        // and prevents a second update from starting in a new onCreate.
        setRetainInstance(true);
        
        // Create and execute task
        updateDeliveryDateTask = new UpdateDeliveryDateTask();
        updateDeliveryDateTask.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Clearing the reference drops any stage notice that arrives while no activity is
        // attached.
        taskCallbacksReference.clear();
    }
    
    private void setWaybill(Waybill waybill) {
        this.waybill = waybill;
    }
    
    private void setEndDate(GregorianCalendar endDate) {
        this.endDate = endDate;
    }
    
    private class UpdateDeliveryDateTask extends AsyncTask<Object, Object, Object> {
        
        @Override
        protected void onPreExecute() {
            UpdateDeliveryDateTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPreExecuteUpdateDeliveryDateTask();
        }
        
        @Override
        protected Object doInBackground(Object... args) {
            final FragmentActivity activity = getActivity();
            
            // When no activity is attached the update is skipped, but onPostExecute still reports
            // completion.
            if (activity != null) {
                TemplateManager.updateDeliveryDate(activity, waybill, endDate);
            }
            
            return null;
        }
        
        @Override
        protected void onCancelled() {
            UpdateDeliveryDateTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onCancelledUpdateDeliveryDateTask();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // Completion is reported whether or not the update ran, because the task returns no
            // result.
            UpdateDeliveryDateTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPostExecuteUpdateDeliveryDateTask();
        }
    }
}
