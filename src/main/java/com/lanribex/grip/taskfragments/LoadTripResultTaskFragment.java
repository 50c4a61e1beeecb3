/*
 * Loads the weighings and notes that belong to one trip, keyed by that trip's waybill serial, on a
 * background thread and returns both lists to the hosting activity together. newInstance stores
 * the TripResult in a field before the fragment is added, and onCreate, on a retained instance,
 * starts the LoadDataTask that reads it. Callbacks go to whichever activity implementing the
 * interface is attached, held weakly and cleared on detach.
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
import com.lanribex.grip.domain.TripResult;
import com.lanribex.grip.domain.Weighing;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTripResultTaskFragment extends Fragment {

    public interface LoadDataTaskCallbacks {
        void onPreExecuteLoadDataTask();

        void onPostExecuteLoadDataTask(ArrayList<Weighing> weighings, ArrayList<Note> notes);

        void onCancelledLoadDataTask();
    }

    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference;
    private LoadDataTask loadDataTask;

    /**
     * Kept in a plain field, not the arguments bundle, so it survives configuration changes only
     * because the instance is retained.
     */
    private TripResult tripResult;

    public LoadTripResultTaskFragment() {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static LoadTripResultTaskFragment newInstance(TripResult tripResult) {
        LoadTripResultTaskFragment fragment = new LoadTripResultTaskFragment();
        // Must happen before the fragment is added, since onCreate starts the task that reads
        // tripResult.
        fragment.setTripResult(tripResult);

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
        // Cleared so a finished load is not delivered to an activity that has gone; the next
        // onAttach installs the new one.
        taskCallbacksReference.clear();
    }

    /* Properties */

    private void setTripResult(TripResult tripResult) {
        this.tripResult = tripResult;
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
            // Both queries use the same waybill serial, so the weighings and notes describe the
            // same trip.
            if (tripResult != null && context != null) {
                weighings = TripHistoryManager.getWeighingsForWeighbill(context, tripResult.getWaybillSerial());
                notes = NoteManager.getAllNotesForWeighbill(context, tripResult.getWaybillSerial());
            } else {
                weighings = new ArrayList<>();
                notes = new ArrayList<>();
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
                // Argument order is weighings then notes, the reverse of the summary loader's
                // callback.
                taskCallbacks.onPostExecuteLoadDataTask(weighings, notes);
            }
        }

    }
}
