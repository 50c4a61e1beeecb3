/*
 * Runs one weighing search off the main thread and reports its start, result or cancellation to
 * the host activity. The factory stores the search inputs on the instance, and onCreate starts the
 * task once. The retained instance survives activity recreation, so the task is not restarted.
 * onAttach and onDetach point the weak callback reference at the current activity or clear it, so
 * events that come while no activity is attached are dropped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.WeighingManager;
import com.lanribex.grip.domain.Weighing;

import java.lang.ref.WeakReference;

public class SearchWeighingTaskFragment extends Fragment {

    private String waybillSerial;
    Weighing.WeighingType weighingType;
    private String planningKey;
    private String description;
    public void setWeighingType(Weighing.WeighingType weighingType) {
        this.weighingType = weighingType;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }
    public void setPlanningKey(String planningKey) {
        this.planningKey = planningKey;
    }

    public interface SearchWeighingTaskCallbacks {
        void onPreExecuteSearchWeighingTask();
        void onPostExecuteSearchWeighingTask(Weighing weighing);
        void onCancelledSearchWeighingTask();
    }

    private SearchWeighingTaskFragment.SearchWeighingTask searchWeighingTask;
    /**
     * Starts empty, so get() returns null and every callback is skipped until an activity that
     * implements the interface attaches.
     */
    private WeakReference<SearchWeighingTaskFragment.SearchWeighingTaskCallbacks> taskCallbacksReference =
            new WeakReference<>(null);

    public SearchWeighingTaskFragment() {
    }

    /**
     * The values go straight into fields rather than an arguments bundle, and the inner task reads
     * them through the outer instance.
     */
    public static SearchWeighingTaskFragment newInstance(String waybillSerial,
                                    Weighing.WeighingType type, String planningKey, String description) {
        SearchWeighingTaskFragment weighingTaskFragment = new SearchWeighingTaskFragment();
        weighingTaskFragment.setWeighingType(type);
        weighingTaskFragment.setPlanningKey(planningKey);
        weighingTaskFragment.setDescription(description);
        weighingTaskFragment.setWaybillSerial(waybillSerial);
        return weighingTaskFragment;
    }

    /*** Create the fragment ***/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface leaves the previous reference
        // unchanged.
        if (activity instanceof SearchWeighingTaskFragment.SearchWeighingTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((
                    SearchWeighingTaskFragment.SearchWeighingTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate runs once across configuration changes, so the
        // search starts once and the new activity is picked up through onAttach.
        setRetainInstance(true);
        searchWeighingTask = new SearchWeighingTaskFragment.SearchWeighingTask();
        // execute() runs onPreExecute synchronously on this thread, and onAttach has already run,
        // so the attached activity receives the start callback.
        searchWeighingTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared, not replaced, so a result that finishes between detach and the
        // next attach is not delivered.
        taskCallbacksReference.clear();
    }

    /*** Search weighing task ***/

    private class SearchWeighingTask extends AsyncTask<Object, Object, Object> {

        private Weighing weighing;

        @Override
        protected void onPreExecute() {
            SearchWeighingTaskFragment.SearchWeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteSearchWeighingTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // getActivity() is read on the worker thread. If the fragment is detached at that
            // moment, no search is made and weighing stays null.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                this.weighing = WeighingManager.searchWeighing(activity,
                        waybillSerial, planningKey, weighingType, description);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            SearchWeighingTaskFragment.SearchWeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledSearchWeighingTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. The weighing passed on is null when the search was skipped,
            // so the receiver must accept null.
            SearchWeighingTaskFragment.SearchWeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPostExecuteSearchWeighingTask(this.weighing);
            }
        }
    }
}
