/*
 * Fetches the full template behind a list entry in a background AsyncTask held by a retained,
 * UI-less fragment. It hands the host activity either the template or an error through
 * DownloadTemplateDetailsTaskCallbacks, with start and cancel notices around it. The list entry is
 * set once in newInstance and read in doInBackground. The host is held in a weak reference renewed
 * in onAttach and cleared in onDetach, so a result that arrives while detached is dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.models.Error;

import java.lang.ref.WeakReference;

public class DownloadTemplateDetailsTaskFragment extends Fragment {

    private DownloadTemplateTask downloadTemplateTask;
    private WeakReference<DownloadTemplateDetailsTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);
    private ListTemplate mListTemplate;

    public static DownloadTemplateDetailsTaskFragment newInstance(ListTemplate template) {
        DownloadTemplateDetailsTaskFragment fragment = new DownloadTemplateDetailsTaskFragment();
        // Kept only in a field, so a fragment rebuilt by the system through the empty constructor
        // passes a null list entry to getTemplateDetails.
        fragment.mListTemplate = template;
        return fragment;
    }

    public DownloadTemplateDetailsTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DownloadTemplateDetailsTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((DownloadTemplateDetailsTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Starts on every onCreate. Because the instance is retained, an activity configuration
        // change reuses the running task instead of starting another.
        downloadTemplateTask = new DownloadTemplateTask();
        downloadTemplateTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    private class DownloadTemplateTask extends AsyncTask<Object, Object, Object> {

        private Template mTemplate;
        private Error mError;

        public DownloadTemplateTask() {
        }

        @Override
        protected void onPreExecute() {
            DownloadTemplateDetailsTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteDownloadTemplateDetailsTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Both listener methods store into task fields that onPostExecute reads, so the
                // outcome is reported only if the listener fires before getTemplateDetails
                // returns.
                TemplateManager.getTemplateDetails(activity, mListTemplate, new TemplateManager.TemplateDetailsListener() {
                    @Override
                    public void onSuccess(Template template) {
                        mTemplate = template;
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
            DownloadTemplateDetailsTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledDownloadTemplateDetailsTask();
            }
        }

        @Override
        protected void onPostExecute(Object nothing) {
            DownloadTemplateDetailsTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                // The error is checked first. With neither field set, for example when no activity
                // was attached, the template overload receives null.
                if (mError != null) {
                    callbacks.onPostExecuteDownloadTemplateDetailsTask(mError);
                } else {
                    callbacks.onPostExecuteDownloadTemplateDetailsTask(mTemplate);
                }
            }
        }
    }

    public interface DownloadTemplateDetailsTaskCallbacks {
        void onPreExecuteDownloadTemplateDetailsTask();

        void onPostExecuteDownloadTemplateDetailsTask(Template template);

        void onPostExecuteDownloadTemplateDetailsTask(Error error);

        void onCancelledDownloadTemplateDetailsTask();
    }
}
