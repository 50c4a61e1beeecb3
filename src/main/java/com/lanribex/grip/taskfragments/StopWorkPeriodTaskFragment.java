/*
 * Ends the current work period in the background and reports its id or an error to the host
 * activity. onCreate starts the task once, and the retained instance keeps it across activity
 * recreation. The task reads the stored work period id from PreferencesHelper and passes it, with
 * the activity captured when the task was built, to WorkPeriod.endWorkPeriod. The listener records
 * only an error. onPostExecute sends either that error or the id through a weak callback reference
 * that onAttach and onDetach keep current.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.PreferencesHelper;

import java.lang.ref.WeakReference;

public class StopWorkPeriodTaskFragment extends Fragment {
    public interface StopWorkPeriodTaskCallbacks {
        void onPreExecuteStopWorkPeriodTask();
        void onPostExecuteStopWorkPeriodTask(int workPeriodId);
        void onPostExecuteStopWorkPeriodTask(com.lanribex.grip.models.Error error);
        void onCancelledStopWorkPeriodTask();
    }

    public static StopWorkPeriodTaskFragment newInstance() {
        return new StopWorkPeriodTaskFragment();
    }

    private StopWorkTask stopWorkTask;
    /**
     * Starts empty, so every callback is skipped until an activity that implements the interface
     * attaches.
     */
    private WeakReference<StopWorkPeriodTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    /*** Create the fragment ***/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof StopWorkPeriodTaskCallbacks) {
            // An activity that does not implement the interface leaves the previous reference
            // unchanged.
            taskCallbacksReference = new WeakReference<>((StopWorkPeriodTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and so the end call run once across configuration
        // changes.
        setRetainInstance(true);

        stopWorkTask = new StopWorkTask();
        stopWorkTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared rather than replaced, so a result that arrives while detached is dropped.
        taskCallbacksReference.clear();
    }

    /*** Stop work period task ***/

    private class StopWorkTask extends AsyncTask<Object, Object, Object> {

        /**
         * Stays -1 unless the end call is made, so -1 is what the activity receives when nothing
         * was ended.
         */
        private int mWorkPeriodId = -1;
        private com.lanribex.grip.models.Error mError = null;

        /**
         * Initialised when the task is built in onCreate, while the fragment is attached.
         */
        private FragmentActivity hostActivity = getActivity();

        @Override
        protected void onPreExecute() {
            StopWorkPeriodTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteStopWorkPeriodTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = hostActivity;
            // Cleared once it has been read, so this field no longer refers to the activity.
            hostActivity = null;
            int workPeriodId = PreferencesHelper.getInstance().getWorkPeriodId();
            // Uses the activity captured when the task was created, so a later detach does not skip
            // it. Skipped when no work period id is stored (-1); mError then stays null.
            if (activity != null && workPeriodId > -1) {
                mWorkPeriodId = PreferencesHelper.getInstance().getWorkPeriodId();
                WorkPeriod.endWorkPeriod(activity, mWorkPeriodId, new WorkPeriod.EndWorkPeriodListener() {
                    @Override
                    public void onSuccess() {
                        // Success records nothing else, so the id reported is the one read from
                        // preferences.
                        mError = null;
                    }

                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        mError = error;
                    }
                });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            StopWorkPeriodTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledStopWorkPeriodTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            StopWorkPeriodTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                if (mError != null) {
                    callbacks.onPostExecuteStopWorkPeriodTask(mError);
                } else {
                    // Reached on success and when the call was skipped. With no stored id, the
                    // call is skipped, mWorkPeriodId stays -1, and the activity gets
                    // onPostExecuteStopWorkPeriodTask(-1).
                    callbacks.onPostExecuteStopWorkPeriodTask(mWorkPeriodId);
                }
            }
        }
    }
}
