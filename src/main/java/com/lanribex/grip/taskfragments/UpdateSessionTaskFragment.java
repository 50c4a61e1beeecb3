/*
 * Runs a session update off the main thread inside a fragment that survives activity recreation.
 * It reports start, finish, cancellation and then success or error to whichever activity is
 * attached at that moment. onAttach keeps the host in a weak reference only if it implements
 * UpdateSessionTaskCallbacks, and onDetach clears it, so events that arrive while no activity is
 * attached are dropped. onCreate starts the task, and the task stores the outcome from the
 * User.updateSession listener in fields that onPostExecute reads on the main thread.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.User;

import java.lang.ref.WeakReference;

public class UpdateSessionTaskFragment extends Fragment {
    private UpdateSessionTask updateSessionTask;
    /**
     * Starts as an empty reference so the task callbacks can call get() safely before any attach;
     * being weak, it never keeps a destroyed activity alive while the task runs.
     */
    private WeakReference<UpdateSessionTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static UpdateSessionTaskFragment newInstance() {
        return new UpdateSessionTaskFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface gets no events, because the reference stays
        // empty or cleared.
        if (activity instanceof UpdateSessionTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((UpdateSessionTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Create and execute the AsyncTask when the Fragment is created.
        // The fragment is retained, so this runs only once and the AsyncTask is created only once.
        updateSessionTask = new UpdateSessionTask();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        updateSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the task from calling into an activity that is being torn down; after a
        // configuration change, onAttach supplies the new activity.
        taskCallbacksReference.clear();
    }
    
    // ##### AsyncTask
    private class UpdateSessionTask extends AsyncTask<Object, Object, Object> {
        private boolean mSuccess;
        private com.lanribex.grip.models.Error mError;

        @Override
        protected void onPreExecute() {
            UpdateSessionTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteUpdateSessionTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // getActivity() is null when no activity is attached; the update is then skipped,
            // mSuccess stays false and onPostExecute reports an error with a null Error.
            final FragmentActivity activity = getActivity();

            if (activity != null) {
                User.updateSession(activity, new User.UpdateSessionCallbackListener() {
                    @Override
                    public void onSuccess() {
                        mSuccess = true;
                    }

                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        mSuccess = false;
                        mError = error;
                    }
                });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            UpdateSessionTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledUpdateSessionTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            UpdateSessionTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPostExecuteUpdateSessionTask();

                if (mSuccess) {
                    callbacks.onUpdateSessionTaskSuccess();
                } else {
                    callbacks.onUpdateSessionTaskError(mError);
                }
            }
        }
    }

    public interface UpdateSessionTaskCallbacks {
        void onPreExecuteUpdateSessionTask();
        void onPostExecuteUpdateSessionTask();
        void onCancelledUpdateSessionTask();
        void onUpdateSessionTaskSuccess();
        void onUpdateSessionTaskError(com.lanribex.grip.models.Error error);
    }
}
