/*
 * Downloads the freight list for a template serial in a background AsyncTask held by a retained,
 * UI-less fragment. It reports the start, the result, an error or a cancellation to the host
 * activity through LoadDataTaskCallbacks. The showDialog flag chosen at creation is passed
 * unchanged into every callback. The callback link is a weak reference renewed in onAttach and
 * cleared in onDetach, so outcomes reached while detached are dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Freight;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadFreightsTaskFragment extends Fragment {

    private LoadDataTask loadDataTask;
    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);
    private boolean showDialog = true;
    private String mTemplateSerial;

    public DownloadFreightsTaskFragment() {
        // Required empty public constructor
    }

    public static DownloadFreightsTaskFragment newInstance() {
        // Defaults to showing the dialog and to an empty template serial, which is passed to
        // downloadFreightList as is.
        return newInstance(true, "");
    }

    public static DownloadFreightsTaskFragment newInstance(boolean showDialog, String templateSerial) {
        DownloadFreightsTaskFragment fragment = new DownloadFreightsTaskFragment();
        fragment.mTemplateSerial = templateSerial;
        fragment.showDialog = showDialog;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LoadDataTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((LoadDataTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // This runs on every onCreate. With the instance retained that is once per fragment, but a
        // fragment rebuilt by the system starts a new download with showDialog true and a null
        // serial.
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
         * Starts empty, so the success callback receives an empty list rather than null when no
         * listener method runs.
         */
        private ArrayList<Freight> mFreights = new ArrayList<>();
        private Error mError;

        public LoadDataTask() {
        }

        @Override
        protected void onPreExecute() {
            LoadDataTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteDownloadFreightsTask(showDialog);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // These results reach onPostExecute only if the listener fires before
                // downloadFreightList returns.
                Freight.downloadFreightList(activity, mTemplateSerial, new Freight.DownloadListCallbackListener() {
                    @Override
                    public void onSuccess(ArrayList<Freight> freights) {
                        mFreights = freights;
                    }

                    @Override
                    public void onError(Error error) {
                        mError = error;
                    }
                });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            LoadDataTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledDownloadFreightsTask(showDialog);
            }
        }

        @Override
        protected void onPostExecute(Object nothing) {
            LoadDataTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                // An error takes precedence. A run with no error, even one where the activity was
                // null, reports the freight list.
                if (mError != null) {
                    callbacks.onPostExecuteDownloadFreightsTask(showDialog, mError);
                } else {
                    callbacks.onPostExecuteDownloadFreightsTask(showDialog, mFreights);
                }
            }
        }
    }

    public interface LoadDataTaskCallbacks {
        void onPreExecuteDownloadFreightsTask(boolean showDialog);

        void onPostExecuteDownloadFreightsTask(boolean showDialog, ArrayList<Freight> freights);

        void onPostExecuteDownloadFreightsTask(boolean showDialog, Error error);

        void onCancelledDownloadFreightsTask(boolean showDialog);
    }
}
