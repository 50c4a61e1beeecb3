/*
 * Fetches all trucks via MaterialManager in a background AsyncTask and reports them, as Truck
 * models, to the activity hosting this fragment. Because the fragment is retained, the load begins
 * in onCreate and survives rotation, while the activity reference is replaced on attach and
 * cleared on detach. Every callback stage re-reads that weak reference and does nothing if it is
 * empty.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.models.Truck;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTrucksTaskFragment extends Fragment {

    public interface LoadDataTaskCallbacks {
        void onPreExecuteLoadDataTask();

        void onPostExecuteLoadDataTask(ArrayList<Truck> trucks);

        void onCancelledLoadDataTask();
    }

    /**
     * WeakReference keeps the retained fragment from pinning a destroyed activity in memory; the
     * constructor seeds it empty.
     */
    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference;
    private LoadDataTask loadDataTask;

    public LoadTrucksTaskFragment() {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static LoadTrucksTaskFragment newInstance() {
        return new LoadTrucksTaskFragment();
    }

    /* Fragment lifecycle */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadDataTaskCallbacks) {
            // A newly attached activity replaces the old target, so a load started under one
            // activity can report to its successor.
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
        taskCallbacksReference.clear();
    }

    /* Asynchronous tasks */

    private class LoadDataTask extends AsyncTask<Object, Object, Object> {

        private ArrayList<Truck> trucks;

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
            // Null once the fragment is detached, which leaves trucks null and makes the post
            // callback pass null to the host.
            if (context != null) {
                trucks = MaterialManager.getAllTrucks(context);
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
                // Runs on the main thread after doInBackground returns, so the host can update
                // views directly.
                taskCallbacks.onPostExecuteLoadDataTask(trucks);
            }
        }

    }
}
