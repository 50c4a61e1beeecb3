/*
 * Downloads one weighing for a waybill in a background AsyncTask held by a retained, UI-less
 * fragment. It signals the host activity through DownloadWeighingTaskCallbacks when the work
 * starts, finishes or is cancelled. No data comes back through the callbacks, so the host only
 * learns that the call has returned. Both serials are fixed at creation, and the host link is a
 * weak reference renewed in onAttach and cleared in onDetach.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.WeighingManager;

import java.lang.ref.WeakReference;

public class DownloadWeighingTaskFragment extends Fragment {

    private DownloadWeighingTask downloadWeighingTask;
    private WeakReference<DownloadWeighingTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);
    private String weighingSerial;
    private String waybillSerial;

    public static DownloadWeighingTaskFragment newInstance(String weighingSerial, String waybillSerial) {
        DownloadWeighingTaskFragment fragment = new DownloadWeighingTaskFragment();
        // Both serials live only in fields. A fragment rebuilt by the system through the empty
        // constructor has null serials and so skips the download.
        fragment.setWaybillSerial(waybillSerial);
        fragment.setWeighingSerial(weighingSerial);
        return fragment;
    }

    public DownloadWeighingTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DownloadWeighingTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((DownloadWeighingTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Starts on every onCreate; the retained instance keeps one task across configuration
        // changes.
        downloadWeighingTask = new DownloadWeighingTask();
        downloadWeighingTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the weak reference means a task that ends between detach and the next attach
        // finds no host and skips its notice.
        taskCallbacksReference.clear();
    }

    private void setWeighingSerial(String weighingSerial) {
        this.weighingSerial = weighingSerial;
    }

    private void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }

    private class DownloadWeighingTask extends AsyncTask<Object, Object, Object> {

        public DownloadWeighingTask() {
        }

        @Override
        protected void onPreExecute() {
            DownloadWeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteDownloadWeighingTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = getActivity();
            // A null or empty waybill serial, or no attached activity, skips the download, and
            // onPostExecute still reports completion. The weighing serial is passed on unchecked.
            if (!TextUtils.isEmpty(waybillSerial) && activity != null) {
                WeighingManager.downloadWeighing(activity, weighingSerial, waybillSerial, true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            DownloadWeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledDownloadWeighingTask();
            }
        }

        @Override
        protected void onPostExecute(Object nothing) {
            DownloadWeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPostExecuteDownloadWeighingTask();
            }
        }
    }

    public interface DownloadWeighingTaskCallbacks {
        void onPreExecuteDownloadWeighingTask();

        void onPostExecuteDownloadWeighingTask();

        void onCancelledDownloadWeighingTask();
    }
}
