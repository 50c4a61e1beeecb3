/*
 * Retrieves every stored WorkPeriod on a background thread via WorkPeriod.retrieveAllWorkPeriods
 * and passes the list to the hosting activity. The fragment is retained, so the LoadDataTask
 * started in onCreate outlives configuration changes; onAttach and onDetach set and clear the weak
 * callbacks reference that each task stage reads before calling back.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.WorkPeriod;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadWorkPeriodsTaskFragment extends Fragment {

    public interface LoadWorkPeriodsTaskCallbacks {
        void onPreExecuteLoadWorkPeriodsTask();

        void onPostExecuteLoadWorkPeriodsTask(List<WorkPeriod> workPeriods);

        void onCancelledLoadWorkPeriodsTask();
    }

    /**
     * Weak, and empty from construction until an activity implementing
     * LoadWorkPeriodsTaskCallbacks attaches, so calls are skipped in between.
     */
    private WeakReference<LoadWorkPeriodsTaskCallbacks> taskCallbacksReference;
    private LoadDataTask loadDataTask;

    public LoadWorkPeriodsTaskFragment() {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static LoadWorkPeriodsTaskFragment newInstance() {
        return new LoadWorkPeriodsTaskFragment();
    }

    /* Fragment lifecycle */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadWorkPeriodsTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((LoadWorkPeriodsTaskCallbacks)activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without retention a rotation would create a new fragment whose onCreate would start a
        // second load.
        setRetainInstance(true);

        // Create and execute the background task.
        loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing here drops the pre, post or cancel calls that fall between detach and the next
        // attach.
        taskCallbacksReference.clear();
    }

    /* Asynchronous task */

    private class LoadDataTask extends AsyncTask<Object, Object, Object> {

        /**
         * Initialised empty so that when no activity is attached during the load the host gets an
         * empty list rather than null.
         */
        private List<WorkPeriod> mWorkPeriods = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Callback
            LoadWorkPeriodsTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPreExecuteLoadWorkPeriodsTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity context = getActivity();
            if (context != null) {
                // Replaces the empty default with the stored periods; the fragment itself neither
                // sorts nor filters them.
                mWorkPeriods = WorkPeriod.retrieveAllWorkPeriods(context);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Callback
            LoadWorkPeriodsTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onCancelledLoadWorkPeriodsTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Callback
            LoadWorkPeriodsTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPostExecuteLoadWorkPeriodsTask(mWorkPeriods);
            }
        }

    }
}
