/*
 * Changes a waybill's destination location through TemplateManager on a background thread, driven
 * from a headless fragment that survives configuration changes. newInstance places the waybill
 * serial and location in fields, onCreate launches the task once, and the task hands both to
 * TemplateManager.updateDestinationLocation if an activity is available. The attached activity is
 * told only when work starts, is cancelled or ends, through a weak reference that onAttach sets
 * and onDetach clears. No outcome value is passed back.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.TBLocation;

import java.lang.ref.WeakReference;

public class UpdateDestinationLocationTaskFragment extends Fragment {
    private WeakReference<UpdateDestinationLocationTaskCallbacks> taskCallbacksReference;
    /**
     * This keeps the task launched in onCreate; it is only assigned, never read back here.
     */
    private UpdateDestinationLocationTask updateDestinationLocationTask;
    /**
     * The background task reads these fields, so they must be set before the fragment's onCreate
     * runs.
     */
    private String waybillSerial;
    private TBLocation location;
    
    public interface UpdateDestinationLocationTaskCallbacks {
        void onPreExecuteUpdateDestinationLocationTask();
        void onCancelledUpdateDestinationLocationTask();
        void onPostExecuteUpdateDestinationLocationTask();
    }
    
    /**
     * The setters run before the fragment is added, while onCreate starts the task. A fragment
     * restored through the empty constructor has neither value set.
     */
    public static UpdateDestinationLocationTaskFragment newInstance(String waybillSerial, TBLocation location) {
        UpdateDestinationLocationTaskFragment f = new UpdateDestinationLocationTaskFragment();
        f.setWaybillSerial(waybillSerial);
        f.setLocation(location);
        return f;
    }
    
    /**
     * An empty reference makes every get() safe before an activity attaches, returning null.
     */
    public UpdateDestinationLocationTaskFragment() {
        this.taskCallbacksReference = new WeakReference<>(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Only an activity that implements the callback interface is bound; any other is ignored.
        if (activity instanceof UpdateDestinationLocationTaskCallbacks) {
            this.taskCallbacksReference = new WeakReference<>((UpdateDestinationLocationTaskCallbacks) activity);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retaining the instance lets the task outlive a rotation and keeps onCreate from
        // launching the update again.
        setRetainInstance(true);
        
        // Create and execute task
        updateDestinationLocationTask = new UpdateDestinationLocationTask();
        updateDestinationLocationTask.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Notices that arrive between detach and the next attach find no target and are dropped.
        taskCallbacksReference.clear();
    }
    
    private void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }
    
    private void setLocation(TBLocation location) {
        this.location = location;
    }
    
    private class UpdateDestinationLocationTask extends AsyncTask<Object, Object, Object> {
        
        @Override
        protected void onPreExecute() {
            UpdateDestinationLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPreExecuteUpdateDestinationLocationTask();
        }
        
        @Override
        protected Object doInBackground(Object... args) {
            final FragmentActivity activity = getActivity();
            
            // The fragment can be detached before this background work runs; the update is skipped
            // in that case.
            if (activity != null) {
                TemplateManager.updateDestinationLocation(activity, waybillSerial, location);
            }
            
            return null;
        }
        
        @Override
        protected void onCancelled() {
            // This fires instead of onPostExecute when the task is cancelled.
            UpdateDestinationLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onCancelledUpdateDestinationLocationTask();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // Completion is signalled even when the update was skipped for lack of an activity.
            UpdateDestinationLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPostExecuteUpdateDestinationLocationTask();
        }
    }
}
