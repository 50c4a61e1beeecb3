/*
 * Triggers a location download for one relation ID in a background AsyncTask held by a retained,
 * UI-less fragment. It tells the host activity through DownloadLocationsTaskCallbacks when the
 * work starts, ends or is cancelled. The callbacks carry no data, so the host only learns that
 * downloadLocations has returned. The host is held in a weak reference swapped in onAttach and
 * cleared in onDetach, so notices arriving while detached are dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.domain.Template;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadLocationsTaskFragment extends Fragment {

    private DownloadLocationsTask downloadLocationsTask;
    private WeakReference<DownloadLocationsTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);
    private int relationID;

    public static DownloadLocationsTaskFragment newInstance(int relationID) {
        DownloadLocationsTaskFragment fragment = new DownloadLocationsTaskFragment();
        // The ID lives only in a field, so a fragment rebuilt by the system through the empty
        // constructor has relationID 0.
        fragment.setRelationID(relationID);
        return fragment;
    }

    public DownloadLocationsTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DownloadLocationsTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((DownloadLocationsTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Each onCreate starts a download; because the instance is retained, a configuration
        // change does not call it again.
        downloadLocationsTask = new DownloadLocationsTask();
        downloadLocationsTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    public void setRelationID(int relationID) {
        this.relationID = relationID;
    }

    private class DownloadLocationsTask extends AsyncTask<Object, Object, Object> {

        private ArrayList<Template> locations;

        public DownloadLocationsTask() {
        }

        @Override
        protected void onPreExecute() {
            DownloadLocationsTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteDownloadLocationsTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // With no attached activity the download is skipped, yet onPostExecute still reports
            // completion.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                LocationManager.downloadLocations(activity, relationID);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            DownloadLocationsTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledDownloadLocationsTask();
            }
        }

        @Override
        protected void onPostExecute(Object nothing) {
            DownloadLocationsTaskCallbacks callbacks = taskCallbacksReference.get();
            // Runs on the main thread after doInBackground, and the host gets the same notice
            // whether or not the download ran.
            if (callbacks != null) {
                callbacks.onPostExecuteDownloadLocationsTask();
            }
        }
    }

    public interface DownloadLocationsTaskCallbacks {
        void onPreExecuteDownloadLocationsTask();

        void onPostExecuteDownloadLocationsTask();

        void onCancelledDownloadLocationsTask();
    }
}
