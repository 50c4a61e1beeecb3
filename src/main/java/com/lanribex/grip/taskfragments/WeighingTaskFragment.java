/*
 * Sends one weighing request off the main thread from a retained fragment, using the values given
 * to newInstance. newInstance copies its arguments into fields, onCreate starts the task, and
 * doInBackground passes those fields to WeighingManager.requestWeighing. The attached activity is
 * held weakly and set in onAttach. It is told when the request starts, finishes or is cancelled,
 * but not what the request returned.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.WeighingManager;
import com.lanribex.grip.domain.Weighing;

import java.lang.ref.WeakReference;

public class WeighingTaskFragment extends Fragment {

    /**
     * These values live only in fields, not in the fragment arguments. They must be set before the
     * fragment is created, because onCreate starts the task that reads them.
     */
    private String locationCode;
    Weighing.WeighingType weighingType;
    private String planningKey;
    private String license;
    private String description;
    int tarraWeight;
    private String telephone;
    private Location location;
    private String waybillSerial;
    private WeighingTask weighingTask;
    /**
     * Empty until an activity implementing WeighingTaskCallbacks attaches; being weak, it never
     * keeps a finished activity alive.
     */
    private WeakReference<WeighingTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    /**
     * Builds the fragment with every request value already assigned. The caller then adds it, and
     * the request is sent when the framework calls onCreate. Objects such as the Location are
     * stored by reference as given.
     */
    public static WeighingTaskFragment newInstance(String waybillSerial, String locationCode, Weighing.WeighingType weighingType, String planningKey, String license, int tarraWeight, String description, String telephone, Location location) {
        WeighingTaskFragment weighingTaskFragment = new WeighingTaskFragment();
        weighingTaskFragment.setLocationCode(locationCode);
        weighingTaskFragment.setWeighingType(weighingType);
        weighingTaskFragment.setPlanningKey(planningKey);
        weighingTaskFragment.setLicense(license);
        weighingTaskFragment.setTarraWeight(tarraWeight);
        weighingTaskFragment.setDescription(description);
        weighingTaskFragment.setTelephone(telephone);
        weighingTaskFragment.setLocation(location);
        weighingTaskFragment.setWaybillSerial(waybillSerial);
        return weighingTaskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof WeighingTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((WeighingTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Create and execute the AsyncTask when the Fragment is created.
        // The fragment is retained, so this runs only once and the AsyncTask is created only once.
        // A fragment restored by the framework has lost its values, so it sends nothing.
        if (savedInstanceState != null) {
            return;
        }
        weighingTask = new WeighingTask();
        // execute() uses AsyncTask's default serial executor, so this request waits behind any
        // other AsyncTask already queued there.
        weighingTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After clearing, callbacks that fire before the next onAttach are dropped, because get()
        // returns null.
        taskCallbacksReference.clear();
    }

    private void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public void setWeighingType(Weighing.WeighingType weighingType) {
        this.weighingType = weighingType;
    }

    public void setTarraWeight(int tarraWeight) {
        this.tarraWeight = tarraWeight;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setPlanningKey(String planningKey) {
        this.planningKey = planningKey;
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }

    // ##### AsyncTask
    private class WeighingTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            WeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteWeighingTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            final FragmentActivity activity = getActivity();

            // With no attached activity, the request is skipped and the task finishes without
            // sending anything.
            if (activity != null) {
                WeighingManager.requestWeighing(activity, waybillSerial, locationCode, weighingType, planningKey, license, tarraWeight, description, telephone, location);
            }
            return null;
        }

        /**
         * AsyncTask calls this on the main thread in place of onPostExecute when the task was
         * cancelled, so a host gets one of the two, never both.
         */
        @Override
        protected void onCancelled() {
            WeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledWeighingTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The outcome of requestWeighing is not returned here, so this callback carries no
            // success or error.
            WeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPostExecuteWeighingTask();
            }
        }
    }

    public interface WeighingTaskCallbacks {
        void onPreExecuteWeighingTask();
        void onPostExecuteWeighingTask();
        void onCancelledWeighingTask();
    }
}
