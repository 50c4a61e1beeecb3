/*
 * Loads weighings and notes for a template serial through TripHistoryManager and NoteManager on a
 * background thread and returns them to the hosting activity. The serial is set by newInstance
 * before the retained fragment's onCreate starts LoadDataTask, and the worker reads it when it
 * runs. Results go through a weakly held callbacks reference that onAttach sets and onDetach
 * clears.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.Weighing;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTripSummaryTaskFragment extends Fragment {

    public interface LoadDataTaskCallbacks {
        void onPreExecuteLoadDataTask();

        void onPostExecuteLoadDataTask(ArrayList<Note> notes, ArrayList<Weighing> weighings);

        void onCancelledLoadDataTask();
    }

    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference;
    private LoadDataTask loadDataTask;

    /**
     * Passed as the weighbill serial to both lookups; it is not checked for null here, whatever
     * value is set is forwarded as is.
     */
    private String templateSerial;

    public LoadTripSummaryTaskFragment() {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static LoadTripSummaryTaskFragment newInstance(String templateSerial) {
        LoadTripSummaryTaskFragment fragment = new LoadTripSummaryTaskFragment();
        fragment.setTemplateSerial(templateSerial);

        return fragment;
    }

    /* Fragment lifecycle */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadDataTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((LoadDataTaskCallbacks)activity);
        }
    }

    /* Properties */

    public void setTemplateSerial(String templateSerial) {
        // Public, so it can be changed after creation, but the task reads the value only in
        // doInBackground; later changes do not trigger a reload.
        this.templateSerial = templateSerial;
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
        // Clearing drops delivery until the next activity attaches; the task keeps running either
        // way.
        taskCallbacksReference.clear();
    }

    /* Asynchronous tasks */

    private class LoadDataTask extends AsyncTask<Object, Object, Object> {

        private ArrayList<Weighing> weighings;
        private ArrayList<Note> notes;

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
            // Unlike the trip-result loader there is no fallback: when no activity is attached
            // both lists stay null and null is delivered.
            if (context != null) {
                weighings = TripHistoryManager.getWeighingsForWeighbill(context, templateSerial);
                notes = NoteManager.getAllNotesForWeighbill(context, templateSerial);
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
                // Notes come first here, then weighings, which is the reverse of the order the
                // fields are declared and loaded in.
                taskCallbacks.onPostExecuteLoadDataTask(notes, weighings);
            }
        }

    }
}
