/*
 * Changes a waybill's origin location through TemplateManager in the background, from a headless
 * fragment that is kept across configuration changes. newInstance records the waybill serial and
 * location in fields, and onCreate launches the task a single time. The task hands both values to
 * TemplateManager.updateOriginLocation when an activity is present. The attached activity learns
 * only of start, cancellation and completion, through a weak reference bound in onAttach and
 * cleared in onDetach.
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

public class UpdateOriginLocationTaskFragment extends Fragment {
    private WeakReference<UpdateOriginLocationTaskCallbacks> taskCallbacksReference;
    /**
     * This keeps the task launched by onCreate; nothing in this class reads it afterwards.
     */
    private UpdateOriginLocationTask updateOriginLocationTask;
    /**
     * Both fields are read on the background thread and must be set before onCreate launches the
     * task.
     */
    private String waybillSerial;
    private TBLocation location;
    
    public interface UpdateOriginLocationTaskCallbacks {
        void onPreExecuteUpdateOriginLocationTask();
        void onCancelledUpdateOriginLocationTask();
        void onPostExecuteUpdateOriginLocationTask();
    }
    
    /**
     * The serial and location are stored as fields, not arguments, so an instance rebuilt through
     * the empty constructor passes null for both.
     */
    public static UpdateOriginLocationTaskFragment newInstance(String waybillSerial, TBLocation location) {
        UpdateOriginLocationTaskFragment f = new UpdateOriginLocationTaskFragment();
        f.setWaybillSerial(waybillSerial);
        f.setLocation(location);
        return f;
    }
    
    /**
     * Starting with an empty reference lets any stage call get() before attach without a null
     * check.
     */
    public UpdateOriginLocationTaskFragment() {
        this.taskCallbacksReference = new WeakReference<>(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // If the activity does not implement the callbacks, no notices are sent to it.
        if (activity instanceof UpdateOriginLocationTaskCallbacks) {
            this.taskCallbacksReference = new WeakReference<>((UpdateOriginLocationTaskCallbacks) activity);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retention carries the task and its inputs across rotation and keeps onCreate from
        // starting a second update.
        setRetainInstance(true);
        
        // Create and execute task
        updateOriginLocationTask = new UpdateOriginLocationTask();
        updateOriginLocationTask.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Stage notices arriving while no activity is attached are lost rather than queued.
        taskCallbacksReference.clear();
    }
    
    private void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }
    
    private void setLocation(TBLocation location) {
        this.location = location;
    }
    
    private class UpdateOriginLocationTask extends AsyncTask<Object, Object, Object> {
        
        @Override
        protected void onPreExecute() {
            UpdateOriginLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPreExecuteUpdateOriginLocationTask();
        }
        
        @Override
        protected Object doInBackground(Object... args) {
            final FragmentActivity activity = getActivity();
            
            // A detached fragment has no activity, and in that case the origin is not updated.
            if (activity != null) {
                TemplateManager.updateOriginLocation(activity, waybillSerial, location);
            }
            
            return null;
        }
        
        @Override
        protected void onCancelled() {
            // A cancelled task reports here in place of onPostExecute.
            UpdateOriginLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onCancelledUpdateOriginLocationTask();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // Completion is reported regardless of whether the update actually ran.
            UpdateOriginLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPostExecuteUpdateOriginLocationTask();
        }
    }
}
