/*
 * Loads every template through TemplateManager.getAllTemplates on a background thread and hands
 * the list to the host activity. The loading itself does not use the inBackground flag given to
 * newInstance. The flag is echoed unchanged in each of the three callbacks for the activity to act
 * on. onCreate, which runs once per retained instance, starts the task, and the weak callbacks
 * reference decides which activity, if any, is told.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.ListTemplate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTemplatesTaskFragment extends Fragment {

    /**
     * Read on the main thread by each callback step. The fragment never changes it after
     * newInstance, because its setter is private and only newInstance calls it.
     */
    private boolean inBackground;
    private LoadDataTask loadDataTask;

    public interface LoadDataTaskCallbacks{

        void onPreExecuteLoadDataTask(boolean inBackground);
        void onPostExecuteLoadDataTask(ArrayList<ListTemplate> templates, boolean inBackground);
        void onCancelledLoadDataTask(boolean inBackground);

    }

    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static LoadTemplatesTaskFragment newInstance(boolean inBackground) {

        LoadTemplatesTaskFragment templateTaskFragment = new LoadTemplatesTaskFragment();
        templateTaskFragment.setInBackground(inBackground);

        return templateTaskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadDataTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<LoadDataTaskCallbacks>((LoadDataTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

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
         * Null if getActivity() returned null on the worker thread, so the result callback may
         * receive null.
         */
        private ArrayList<ListTemplate> templates;

        @Override
        protected void onPreExecute() {
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPreExecuteLoadDataTask(inBackground);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Fetched when the task runs, not when the task was created.
            FragmentActivity context = getActivity();

            if (context != null){
                templates = TemplateManager.getAllTemplates(context);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onCancelledLoadDataTask(inBackground);
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                // The same inBackground value given to onPreExecuteLoadDataTask is passed here,
                // which lets the activity pair the start and end notices.
                taskCallbacks.onPostExecuteLoadDataTask(templates, inBackground);
            }
        }
    }

    private void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }
}
