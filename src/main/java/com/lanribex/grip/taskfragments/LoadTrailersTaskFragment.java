/*
 * Loads all trailers through MaterialManager off the main thread and delivers the list to the
 * hosting activity. The retained fragment starts one LoadDataTask in onCreate, and onAttach and
 * onDetach swap a weakly held callbacks target as activities come and go. Each task stage fetches
 * that target at the moment it runs, so a load that finishes during a rotation reaches whichever
 * activity is attached then, or no one.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.domain.Trailer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTrailersTaskFragment extends Fragment {

    public interface LoadDataTaskCallbacks {
        void onPreExecuteLoadDataTask();

        void onPostExecuteLoadDataTask(ArrayList<Trailer> trailers);

        void onCancelledLoadDataTask();
    }

    /**
     * Weak so this retained fragment cannot keep a destroyed activity alive; it starts empty, so
     * get() returns null until an implementing activity attaches.
     */
    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference;
    private LoadDataTask loadDataTask;

    public LoadTrailersTaskFragment() {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static LoadTrailersTaskFragment newInstance() {
        return new LoadTrailersTaskFragment();
    }

    /* Fragment lifecycle */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface keeps the old, possibly cleared, reference,
        // so every callback is skipped.
        if (activity instanceof LoadDataTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((LoadDataTaskCallbacks)activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps this instance and its task across configuration changes, so onCreate,
        // and with it the load, is not repeated.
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

        private ArrayList<Trailer> trailers;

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
            // Read on the worker thread: if the fragment is detached at that point this is null,
            // trailers stays null and the host receives null.
            FragmentActivity context = getActivity();
            if (context != null) {
                trailers = MaterialManager.getAllTrailers(context);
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
                taskCallbacks.onPostExecuteLoadDataTask(trailers);
            }
        }

    }
}
