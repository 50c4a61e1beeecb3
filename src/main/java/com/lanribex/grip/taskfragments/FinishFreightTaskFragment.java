/*
 * Finishes a freight on a background thread through Freight.finish and hands the freight, plus any
 * error, back to the host activity. newInstance stores the freight and location. onCreate runs
 * once because the instance is retained, and it builds and starts the task. The task records the
 * host activity when it is constructed, so the work depends on the activity present at onCreate
 * rather than at run time. Results reach whichever activity is attached when onPostExecute runs,
 * through a weak reference that onAttach replaces and onDetach clears.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Freight;

import java.lang.ref.WeakReference;

public class FinishFreightTaskFragment extends Fragment {

    private Freight freight;
    private Location location;
    private LoadDataTask loadDataTask;

    public interface LoadDataTaskCallbacks{

        void onPreExecuteFinishFreightTask();
        void onPostExecuteFinishFreightTask(Freight freight, Error error);
        void onCancelledFinishFreightTask();

    }

    private WeakReference<LoadDataTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static FinishFreightTaskFragment newInstance(Freight freight, Location location) {

        FinishFreightTaskFragment taskFragment = new FinishFreightTaskFragment();
        taskFragment.freight = freight;
        taskFragment.location = location;

        return taskFragment;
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
         * Stays null unless the finish listener's onError stores an error. onSuccess resets it to
         * null, so the last listener call decides what onPostExecute reports.
         */
        private Error mError;

        /**
         * Set when the task object is constructed in onCreate, when getActivity() returns the
         * activity the fragment is attached to.
         */
        private FragmentActivity hostActivity = getActivity();

        @Override
        protected void onPreExecute() {
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPreExecuteFinishFreightTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity context = hostActivity;
            // Clearing the field leaves the local variable as the task's only reference to the
            // activity, and that reference ends when doInBackground returns.
            hostActivity = null;

            // Uses the activity captured when the task was created, so a later detach does not skip it.
            if (context != null) {
                freight.finish(context, location, new Freight.FinishFreightCallbackListener() {
                    @Override
                    public void onSuccess() {
                        mError = null;
                    }

                    @Override
                    public void onError(Error httpError) {
                        mError = httpError;
                    }
                });
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onCancelledFinishFreightTask();
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            LoadDataTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                // The freight is passed back as it was given to newInstance, together with the
                // recorded error or null.
                taskCallbacks.onPostExecuteFinishFreightTask(freight, mError);
            }
        }
    }
}
