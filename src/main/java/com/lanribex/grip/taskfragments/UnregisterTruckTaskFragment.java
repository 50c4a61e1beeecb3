/*
 * Runs a truck unregistration on a background thread from a headless fragment that survives
 * configuration changes, and forwards each stage to the attached activity. onCreate starts a
 * RegisterTask a single time. The task calls Truck.unregisterTruck, whose listener stores the
 * outcome in the task and logs an unregister_vehicle analytics event, and onPostExecute then
 * reports success or the stored error. The activity is held weakly: onAttach binds it, and
 * onDetach clears it so that stages completing in between are not delivered to a stale activity.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanribex.grip.models.Truck;

import java.lang.ref.WeakReference;

public class UnregisterTruckTaskFragment extends Fragment {
    /**
     * This is a weak reference so the task never keeps a finished activity alive. It is empty,
     * never null, whenever no activity is bound.
     */
    private WeakReference<UnregisterTruckTaskCallbacks> taskCallbacksReference;
    
    public interface UnregisterTruckTaskCallbacks {
        void onPreExecuteUnregisterTruckTask();
        void onCancelledUnregisterTruckTask();
        void onPostExecuteUnregisterTruckTask();
        
        void onUnregisterTruckTaskSuccess();
        void onUnregisterTruckTaskError(com.lanribex.grip.models.Error error);
    }
    
    public static UnregisterTruckTaskFragment newInstance() {
        return new UnregisterTruckTaskFragment();
    }
    
    /**
     * An empty reference lets every task stage call get() safely before any activity attaches.
     */
    public UnregisterTruckTaskFragment() {
        this.taskCallbacksReference = new WeakReference<>(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Only an activity that implements the callback interface is bound; any other activity
        // leaves the previous reference in place.
        if (activity instanceof UnregisterTruckTaskCallbacks) {
            this.taskCallbacksReference = new WeakReference<>((UnregisterTruckTaskCallbacks) activity);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Because the instance is retained, a rotation keeps the running task and does not repeat
        // onCreate, so the truck is not unregistered twice.
        setRetainInstance(true);
        
        // Create and execute unregister truck task
        RegisterTask task = new RegisterTask();
        task.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Stages that complete between detach and the next attach see null here and report
        // nothing.
        taskCallbacksReference.clear();
    }
    
    private class RegisterTask extends AsyncTask<Object, Object, Object> {
        /**
         * These fields are filled by the listener and consumed in onPostExecute. When the activity
         * was missing, success keeps its default false and mError stays null.
         */
        private com.lanribex.grip.models.Error mError;
        private boolean success;
        
        @Override
        protected void onPreExecute() {
            UnregisterTruckTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPreExecuteUnregisterTruckTask();
        }
        
        @Override
        protected Object doInBackground(Object... args) {
            final FragmentActivity activity = getActivity();
            
            // The fragment may already be detached by the time the background thread runs, in
            // which case Truck.unregisterTruck is not called.
            if (activity != null) {
                Truck.unregisterTruck(activity, new Truck.UnregisterTruckCallbackListener() {
                    @Override
                    public void onSuccess() {
                        // Unregister success
                        success = true;
                        
                        // The event name unregister_vehicle keeps truck removals apart from user
                        // unregistrations; a success adds only success set to yes.
                        Bundle params = new Bundle();
                        params.putString("success", "yes");
                        Context context = getContext();
                        if (context != null)
                            FirebaseAnalytics.getInstance(context).logEvent("unregister_vehicle", params);
                    }
                    
                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        // Unregister failure
                        success = false;
                        mError = error;
                        
                        Bundle params = new Bundle();
                        params.putString("success", "no");
                        // A failure adds the error code returned by the listener alongside success
                        // set to no.
                        params.putString("error", error.getCode());
                        // A missing context skips only the analytics call; the outcome fields are
                        // already set.
                        Context context = getContext();
                        if (context != null)
                            FirebaseAnalytics.getInstance(context).logEvent("unregister_vehicle", params);
                    }
                });
            }
            
            return null;
        }
        
        @Override
        protected void onCancelled() {
            // A cancelled task calls this in place of onPostExecute, so neither result callback is
            // reached.
            UnregisterTruckTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onCancelledUnregisterTruckTask();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            UnregisterTruckTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPostExecuteUnregisterTruckTask();
                
                // The success flag selects between the two result callbacks after the post-execute
                // notice. An error is passed through exactly as the listener stored it.
                if (success)
                    taskCallbacks.onUnregisterTruckTaskSuccess();
                else
                    taskCallbacks.onUnregisterTruckTaskError(mError);
            }
        }
    }
}
