/*
 * Loads events for a list of work periods on a background thread through
 * WorkPeriod.retrieveEventsForPeriods and delivers the resulting list to the host activity. The
 * input list comes from newInstance, and onCreate, which runs once per retained instance, starts
 * the task. Each main-thread step finds its callbacks target through a weak reference that
 * onAttach sets and onDetach clears.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.WorkPeriod;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadEventsTaskFragment extends Fragment {

    /**
     * Holds the list passed to newInstance, which replaces the empty default. The list object
     * itself is stored, not a copy.
     */
    private List<WorkPeriod> mOriginalWorkPeriods  = new ArrayList<>();
    private LoadDataTask loadDataTask;

    public interface LoadEventsTaskCallbacks{

        void onPreExecuteLoadEventsTask();
        void onPostExecuteLoadEventsTask(List<WorkPeriod> workPeriods);
        void onCancelledLoadEventsTask();

    }

    /**
     * Empty until an activity that implements LoadEventsTaskCallbacks attaches, so notices sent
     * before then are dropped.
     */
    private WeakReference<LoadEventsTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static LoadEventsTaskFragment newInstance(List<WorkPeriod> workPeriods) {

        LoadEventsTaskFragment eventsTaskFragment = new LoadEventsTaskFragment();
        eventsTaskFragment.mOriginalWorkPeriods = workPeriods;

        return eventsTaskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadEventsTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<>((LoadEventsTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        taskCallbacksReference.clear();
    }

    private class LoadDataTask extends AsyncTask<Object, Object, Object> {

        /**
         * Starts as an empty list, so if the lookup is skipped because no activity is attached,
         * onPostExecuteLoadEventsTask receives an empty list rather than null.
         */
        private List<WorkPeriod> mWorkPeriods = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            LoadEventsTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPreExecuteLoadEventsTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Read on the worker thread at run time. It is null after detach, which skips the
            // lookup.
            FragmentActivity context = getActivity();

            if (context != null){
                mWorkPeriods = WorkPeriod.retrieveEventsForPeriods(context,
                                                                        mOriginalWorkPeriods);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            LoadEventsTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onCancelledLoadEventsTask();
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            LoadEventsTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                // The list is delivered whether or not the lookup ran.
                taskCallbacks.onPostExecuteLoadEventsTask(mWorkPeriods);
            }
        }
    }
}
