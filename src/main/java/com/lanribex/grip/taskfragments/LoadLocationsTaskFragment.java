/*
 * Fetches the locations for one relation ID through LocationManager.getLocations on a background
 * thread and passes them to the host activity. newInstance records the ID, and onCreate, which is
 * called once per retained instance, starts the task. At each step, the activity found through the
 * weak callbacks reference receives the start, result or cancellation notice.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.domain.TBLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadLocationsTaskFragment extends Fragment {

    /**
     * Read by doInBackground. newInstance sets it, and setRelationID can change it until the
     * worker thread reads it.
     */
    private int relationID;
    private LoadDataTask loadDataTask;

    public interface LoadDataTaskCallbacks {

        void onPreExecuteLoadLocationsTask();

        void onPostExecuteLoadLocationsTask(ArrayList<TBLocation> locations);

        void onCancelledLoadLocationsTask();
    }

    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static LoadLocationsTaskFragment newInstance(int relationID) {

        LoadLocationsTaskFragment locationsTaskFragment = new LoadLocationsTaskFragment();
        locationsTaskFragment.setRelationID(relationID);

        return locationsTaskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadDataTaskCallbacks) {
            // An activity that does not implement the interface leaves the previous reference in
            // place, which may already be cleared.
            taskCallbacksReference = new WeakReference<LoadDataTaskCallbacks>((LoadDataTaskCallbacks) activity);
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
         * Stays null if the fetch is skipped, so onPostExecuteLoadLocationsTask may receive null.
         */
        private ArrayList<TBLocation> locations;

        @Override
        protected void onPreExecute() {
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null) {
                taskCallbacks.onPreExecuteLoadLocationsTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Looked up on the worker thread when the task runs, so a fragment that has detached
            // by then skips the fetch.
            FragmentActivity context = getActivity();

            if (context != null) {
                locations = LocationManager.getLocations(context, relationID);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Called on the main thread instead of onPostExecute when the task is cancelled.
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null) {
                taskCallbacks.onCancelledLoadLocationsTask();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null) {
                taskCallbacks.onPostExecuteLoadLocationsTask(locations);
            }
        }
    }

    public void setRelationID(int relationID) {
        this.relationID = relationID;
    }
}
