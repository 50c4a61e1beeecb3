/*
 * Unregisters the driver in the background, logs the outcome as an analytics event, and reports it
 * to the host activity. onCreate starts an unstored task once, and the retained instance keeps it
 * across activity recreation. User.unregisterDriver's listener sets a success flag and, on
 * failure, the error. onPostExecute first sends a generic done callback, then either success or
 * the error, through a weak callback reference that onAttach and onDetach keep current.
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

public class UnregisterDriverTaskFragment extends Fragment {

    public interface UnregisterDriverTaskCallbacks {
        void onPreExecuteUnregisterUserTask();
        void onPostExecuteUnregisterUserTask();
        void onUnregisterUserTaskSuccess();
        void onUnregisterUserTaskError(com.lanribex.grip.models.Error error);
        void onCancelledUnregisterUserTask();
    }

    public static UnregisterDriverTaskFragment newInstance() {
        return new UnregisterDriverTaskFragment();
    }

    /**
     * Starts empty, so every callback is skipped until an activity that implements the interface
     * attaches.
     */
    private WeakReference<UnregisterDriverTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    /*** Create the fragment ***/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof UnregisterDriverTaskCallbacks) {
            // An activity that does not implement the interface leaves the previous reference
            // unchanged.
            taskCallbacksReference = new WeakReference<>((UnregisterDriverTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate runs once across configuration changes, so the
        // driver is unregistered once.
        setRetainInstance(true);

        // The task is not kept in a field, and nothing in this fragment cancels it.
        new RegisterTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared rather than replaced, so an outcome that arrives while detached is dropped.
        taskCallbacksReference.clear();
    }

    /*** Unregister driver task ***/

    private class RegisterTask extends AsyncTask<Object, Object, Object> {

        /**
         * Defaults to false, so a call skipped for lack of an activity is reported through the
         * error callback.
         */
        private boolean success;
        private com.lanribex.grip.models.Error mError;

        @Override
        protected void onPreExecute() {
            UnregisterDriverTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteUnregisterUserTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // When the fragment is detached at this moment, nothing is unregistered and nothing is
            // logged.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                User.unregisterDriver(activity, new User.UnregisterDriverCallbackListener() {
                    @Override
                    public void onSuccess() {
                        success = true;
                        // Both branches log the same event name, told apart by a "success"
                        // parameter of "yes" or "no".
                        Bundle params = new Bundle();
                        params.putString("success", "yes");
                        // getContext() is the fragment's context and is null once it is detached,
                        // in which case the event is not logged.
                        Context context = getContext();
                        if (context != null) {
                            FirebaseAnalytics.getInstance(context).logEvent("unregister_driver", params);
                        }
                    }

                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        success = false;
                        mError = error;
                        Bundle params = new Bundle();
                        params.putString("success", "no");
                        // Failures also record the error's code under "error".
                        params.putString("error", error.getCode());
                        Context context = getContext();
                        if (context != null) {
                            FirebaseAnalytics.getInstance(context).logEvent("unregister_driver", params);
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            UnregisterDriverTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledUnregisterUserTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            UnregisterDriverTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                // The generic done callback always comes first, then exactly one of the success or
                // error callbacks.
                callbacks.onPostExecuteUnregisterUserTask();
                if (success) {
                    callbacks.onUnregisterUserTaskSuccess();
                } else {
                    // mError is null here when unregisterDriver was skipped because no activity
                    // was attached.
                    callbacks.onUnregisterUserTaskError(mError);
                }
            }
        }
    }
}
