/*
 * Runs downloadTemplates and then reads the list back with getAllTemplates in a background
 * AsyncTask held by a retained, UI-less fragment. It passes that list to the host activity through
 * DownloadTemplatesTaskCallbacks, along with start and cancel notices. The host is held in a weak
 * reference set in onAttach and cleared in onDetach, so a result reaching a detached fragment is
 * dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.ListTemplate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadTemplatesTaskFragment extends Fragment {

    private DownloadTemplatesTask downloadTemplatesTask;
    private WeakReference<DownloadTemplatesTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static DownloadTemplatesTaskFragment newInstance() {
        return new DownloadTemplatesTaskFragment();
    }

    public DownloadTemplatesTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DownloadTemplatesTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((DownloadTemplatesTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Starts on every onCreate; retaining the instance means configuration changes do not
        // repeat the download.
        downloadTemplatesTask = new DownloadTemplatesTask();
        downloadTemplatesTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets a task that finishes while no activity is attached skip its
        // callback instead of reaching a destroyed activity.
        taskCallbacksReference.clear();
    }


    private class DownloadTemplatesTask extends AsyncTask<Object, Object, Object> {

        /**
         * Stays null when no activity was attached, and that null is what the host receives in
         * onPostExecute.
         */
        private ArrayList<ListTemplate> templates;

        public DownloadTemplatesTask() {
        }

        @Override
        protected void onPreExecute() {
            DownloadTemplatesTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteDownloadTemplatesTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // getAllTemplates runs only after downloadTemplates has returned on the same
                // worker thread, so the two never overlap within this task.
                TemplateManager.downloadTemplates(activity);
                templates = TemplateManager.getAllTemplates(activity);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            DownloadTemplatesTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledDownloadTemplatesTask();
            }
        }

        @Override
        protected void onPostExecute(Object nothing) {
            DownloadTemplatesTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPostExecuteDownloadTemplatesTask(templates);
            }
        }
    }

    public interface DownloadTemplatesTaskCallbacks {
        void onPreExecuteDownloadTemplatesTask();

        void onPostExecuteDownloadTemplatesTask(ArrayList<ListTemplate> templates);

        void onCancelledDownloadTemplatesTask();
    }
}
