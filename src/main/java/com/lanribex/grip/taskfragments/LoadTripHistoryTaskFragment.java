/*
 * Reads the full trip history through TripHistoryManager on a background thread and passes the
 * resulting TripResult list to the activity that hosts this fragment. onCreate marks the fragment
 * retained and launches the single LoadDataTask; onAttach stores the activity as a weak callbacks
 * target and onDetach clears it. The pre, cancelled and post stages run on the main thread and
 * consult that reference each time, skipping the call when no target is attached.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.TripResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTripHistoryTaskFragment extends Fragment {

    public interface LoadDataTaskCallbacks {
        void onPreExecuteLoadDataTask();

        void onPostExecuteLoadDataTask(ArrayList<TripResult> tripHistory);

        void onCancelledLoadDataTask();
    }

    /**
     * Holds the activity weakly and is replaced on each attach, so the task reports to the host
     * attached at callback time, not necessarily the one that started it.
     */
    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference;
    private LoadDataTask loadDataTask;

    public LoadTripHistoryTaskFragment() {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static LoadTripHistoryTaskFragment newInstance() {
        return new LoadTripHistoryTaskFragment();
    }

    /* Fragment lifecycle */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadDataTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((LoadDataTaskCallbacks)activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Create and execute the background task.
        loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this clear, a load that completes before the next attach is delivered to no one;
        // nothing here re-sends it later.
        taskCallbacksReference.clear();
    }

    /* Asynchronous tasks */

    private class LoadDataTask extends AsyncTask<Object, Object, Object> {

        private ArrayList<TripResult> tripHistory;

        @Override
        protected void onPreExecute() {
            // Callback
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPreExecuteLoadDataTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity context = getActivity();
            // A detached fragment has no activity, so tripHistory stays null and onPostExecute
            // hands null to the host.
            if (context != null) {
                tripHistory = TripHistoryManager.getAllTripResults(context);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Callback
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onCancelledLoadDataTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Callback
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPostExecuteLoadDataTask(tripHistory);
            }
        }

    }
}
