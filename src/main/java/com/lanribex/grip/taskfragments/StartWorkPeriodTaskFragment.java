/*
 * Starts a work period in the background and reports either the new period or an error to the host
 * activity. The factory takes no inputs, because everything comes from the activity passed to
 * WorkPeriod.startWorkPeriod. onCreate starts the task once, and the retained instance keeps it
 * across activity recreation. The listener fills one of two result fields, and onPostExecute turns
 * them into one of two overloads through a weak callback reference kept current by onAttach and
 * onDetach.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.WorkPeriod;

import java.lang.ref.WeakReference;

public class StartWorkPeriodTaskFragment extends Fragment {

    public interface StartWorkPeriodTaskCallbacks {
        void onPreExecuteStartWorkPeriodTask();
        void onPostExecuteStartWorkPeriodTask(WorkPeriod workPeriod);
        void onPostExecuteStartWorkPeriodTask(com.lanribex.grip.models.Error error);
        void onCancelledStartWorkPeriodTask();
    }

    public static StartWorkPeriodTaskFragment newInstance() {
        return new StartWorkPeriodTaskFragment();
    }

    private StartWorkTask startWorkTask;
    /**
     * Starts empty, so every callback is skipped until an activity that implements the interface
     * attaches.
     */
    private WeakReference<StartWorkPeriodTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    /*** Create the fragment ***/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof StartWorkPeriodTaskCallbacks) {
            // An activity that does not implement the interface leaves the previous reference
            // unchanged.
            taskCallbacksReference = new WeakReference<>((StartWorkPeriodTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and so startWorkPeriod run once across
        // configuration changes.
        setRetainInstance(true);

        startWorkTask = new StartWorkTask();
        startWorkTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared rather than replaced, so a result that arrives while detached is dropped.
        taskCallbacksReference.clear();
    }

    /*** Start work period task ***/

    private class StartWorkTask extends AsyncTask<Object, Object, Object> {

        /**
         * Each listener branch sets one of these and nulls the other.
         */
        private com.lanribex.grip.models.Error mError = null;
        private WorkPeriod mWorkPeriod = null;

        @Override
        protected void onPreExecute() {
            StartWorkPeriodTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteStartWorkPeriodTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // When the fragment is detached at this moment, nothing is started and both fields
            // stay null.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                WorkPeriod.startWorkPeriod(activity, new WorkPeriod.StartWorkPeriodListener() {
                    @Override
                    public void onSuccess(WorkPeriod workPeriod) {
                        mWorkPeriod = workPeriod;
                        mError = null;
                    }

                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        mError = error;
                        mWorkPeriod = null;
                    }
                });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            StartWorkPeriodTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledStartWorkPeriodTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            StartWorkPeriodTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                // The work period is checked first. When both fields are null, for example after a
                // skipped start, the error overload receives null.
                if (mWorkPeriod != null) {
                    callbacks.onPostExecuteStartWorkPeriodTask(mWorkPeriod);
                } else {
                    callbacks.onPostExecuteStartWorkPeriodTask(mError);
                }
            }
        }
    }
}
