/*
 * Runs a user unregistration off the main thread inside a headless fragment that is kept across
 * configuration changes, and reports progress to whichever activity is attached. onCreate starts a
 * RegisterTask once. The task calls User.unregister, the listener records the outcome in the
 * task's fields and logs an analytics event, and onPostExecute passes success or the stored error
 * to the callbacks. The callbacks are reached only through a weak reference that onAttach sets and
 * onDetach clears, so after a rotation the new activity receives the results while the same task
 * keeps running.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanribex.grip.models.User;

import java.lang.ref.WeakReference;

public class UnregisterTaskFragment extends Fragment {
    /**
     * The reference itself is never null, only empty. Being weak, it lets a destroyed activity be
     * garbage-collected while the task is still running.
     */
    private WeakReference<UnregisterTaskCallbacks> taskCallbacksReference;
    
    public interface UnregisterTaskCallbacks {
        void onPreExecuteUnregisterTask();
        void onCancelledUnregisterTask();
        void onPostExecuteUnregisterTask();
        
        void onUnregisterTaskSuccess();
        void onUnregisterTaskError(com.lanribex.grip.models.Error error);
    }
    
    public static UnregisterTaskFragment newInstance() {
        return new UnregisterTaskFragment();
    }
    
    /**
     * Starting with an empty reference means every get() made before an activity attaches simply
     * returns null.
     */
    public UnregisterTaskFragment() {
        this.taskCallbacksReference = new WeakReference<>(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // An activity that does not implement the callbacks leaves the reference unchanged, so it
        // receives no progress or result calls.
        if (activity instanceof UnregisterTaskCallbacks) {
            this.taskCallbacksReference = new WeakReference<>((UnregisterTaskCallbacks) activity);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retention keeps this instance and its running task across configuration changes, and
        // onCreate is not called again, so only one unregistration is started per fragment.
        setRetainInstance(true);
        
        // Create and execute unregister task
        RegisterTask task = new RegisterTask();
        task.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // After clearing, any callback that fires while no activity is attached finds null and is
        // dropped instead of reaching a destroyed activity.
        taskCallbacksReference.clear();
    }
    
    private class RegisterTask extends AsyncTask<Object, Object, Object> {
        /**
         * The listener writes these two fields and onPostExecute reads them. If no activity was
         * available, neither is written, so success stays false and mError stays null.
         */
        private com.lanribex.grip.models.Error mError;
        private boolean success;
        
        @Override
        protected void onPreExecute() {
            UnregisterTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPreExecuteUnregisterTask();
        }
        
        @Override
        protected Object doInBackground(Object... args) {
            final FragmentActivity activity = getActivity();
            
            // getActivity() is called on the background thread here and returns null once the
            // fragment has been detached.
            if (activity != null) {
                User.unregister(activity, new User.UnregisterCallbackListener() {
                    @Override
                    public void onSuccess() {
                        // Unregister success
                        success = true;
                        
                        // Success events carry only success set to yes, under the event name
                        // unregister.
                        Bundle params = new Bundle();
                        params.putString("success", "yes");
                        Context context = getContext();
                        if (context != null)
                            FirebaseAnalytics.getInstance(context).logEvent("unregister", params);
                    }
                    
                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        // Unregister failure
                        success = false;
                        mError = error;
                        
                        Bundle params = new Bundle();
                        params.putString("success", "no");
                        // Failure events carry the server's error code next to success set to no,
                        // so both outcomes share one event name.
                        params.putString("error", error.getCode());
                        // Without a context the outcome is still recorded in the fields; only the
                        // analytics event is skipped.
                        Context context = getContext();
                        if (context != null)
                            FirebaseAnalytics.getInstance(context).logEvent("unregister", params);
                    }
                });
            }
            
            return null;
        }
        
        @Override
        protected void onCancelled() {
            // This runs instead of onPostExecute when the task is cancelled, so no success or
            // error callback follows it.
            UnregisterTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onCancelledUnregisterTask();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            UnregisterTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPostExecuteUnregisterTask();
                
                // This is reached only while an activity is attached. The lifecycle call comes
                // first, then exactly one result callback, chosen by the flag the listener left.
                if (success)
                    taskCallbacks.onUnregisterTaskSuccess();
                else
                    taskCallbacks.onUnregisterTaskError(mError);
            }
        }
    }
}
