/*
 * Signs one waybill in the background with a name, email, signature string and location, then
 * tells the host activity when done. The factory fills the fields through setters. onCreate starts
 * the task once, and setRetainInstance keeps the instance, so activity recreation does not restart
 * it. No result or error is passed back: the done callback only says the background step returned.
 * A weak callback reference, set in onAttach and cleared in onDetach, drops events while no
 * activity is attached.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.persistence.PreferencesHelper;

import java.lang.ref.WeakReference;

public class SignWaybillTaskFragment extends Fragment {

    private String name;
    private String email;
    private String signature;
    private String waybillSerial;
    private Location location;
    public void setName(String name) {
        this.name = name;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setSignature(String signature) {
        this.signature = signature;
    }
    public void setWaybillSerial(String waybillSerial) {
        this.waybillSerial = waybillSerial;
    }
    public void setLocation(Location location) {
        this.location = location;
    }

    public interface WeighingTaskCallbacks {
        void onPreExecuteWeighingTask();
        void onPostExecuteWeighingTask();
        void onCancelledWeighingTask();
    }

    private WeighingTask weighingTask;
    /**
     * Starts empty, so callbacks are skipped until an activity that implements
     * WeighingTaskCallbacks attaches.
     */
    private WeakReference<WeighingTaskCallbacks> taskCallbacksReference =
            new WeakReference<>(null);

    public SignWaybillTaskFragment() {
    }

    public static SignWaybillTaskFragment newInstance(String waybillSerial, String name, String email, String signature, Location location) {
        SignWaybillTaskFragment weighingTaskFragment = new SignWaybillTaskFragment();
        weighingTaskFragment.setName(name);
        weighingTaskFragment.setEmail(email);
        weighingTaskFragment.setSignature(signature);
        weighingTaskFragment.setWaybillSerial(waybillSerial);
        weighingTaskFragment.setLocation(location);
        return weighingTaskFragment;
    }

    /*** Create the fragment ***/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface leaves the previous reference
        // unchanged.
        if (activity instanceof WeighingTaskCallbacks) {
            taskCallbacksReference = new WeakReference<>((WeighingTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate and the signing run once.
        setRetainInstance(true);
        weighingTask = new WeighingTask();
        // onPreExecute runs synchronously inside execute(), after onAttach, so the attached
        // activity sees the start.
        weighingTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared rather than replaced, so a completion that happens while detached is not
        // delivered.
        taskCallbacksReference.clear();
    }

    /*** Sign waybill task ***/

    private class WeighingTask extends AsyncTask<Object, Object, Object> {

        private WeighingTask() {
        }

        @Override
        protected void onPreExecute() {
            WeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteWeighingTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = getActivity();
            // If getActivity() returns null on the worker thread, signing is skipped, but
            // onPostExecute still reports completion.
            if (activity != null) {
                // The signature stored in PreferencesHelper and the signature field are passed as
                // two separate arguments. The argument just before location is always null here.
                TemplateManager.signWeighbill(activity, PreferencesHelper.getInstance().getSignature(),
                        waybillSerial, signature, name, email, null, location);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            WeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledWeighingTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            WeighingTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                // Called the same way whether signWeighbill ran or was skipped.
                callbacks.onPostExecuteWeighingTask();
            }
        }
    }
}
