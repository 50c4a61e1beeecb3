/*
 * Requests the vehicles for a template serial through Vehicle.listVehicles on a background thread
 * and reports either the vehicle list or an Error to the hosting activity. newInstance fixes the
 * show-dialog flag and serial before the retained fragment's onCreate starts LoadDataTask. The
 * listener passed to listVehicles fills the task's error or vehicle field, and onPostExecute picks
 * which callback overload to call from those fields. The show-dialog flag is echoed unchanged to
 * every callback.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.Vehicle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadVehiclesTaskFragment extends Fragment {

    public interface LoadVehiclesTaskCallbacks {
        void onPreExecuteLoadVehiclesTask(boolean showDialog);

        /**
         * Chosen when the load set an error, even if a vehicle list was also stored.
         */
        void onPostExecuteLoadVehiclesTask(boolean showDialog, com.lanribex.grip.models.Error error);

        void onPostExecuteLoadVehiclesTask(boolean showDialog, ArrayList<Vehicle> vehicles);

        void onCancelledLoadVehiclesTask(boolean showDialog);
    }

    private WeakReference<LoadVehiclesTaskCallbacks> mTaskCallbacksReference = new WeakReference<>(null);
    /**
     * Defaults to true for instances not made by newInstance; it only travels to the callbacks and
     * is not used by this fragment otherwise.
     */
    private boolean mShowDialog = true;
    private String mTemplateSerial;
    private LoadDataTask mLoadDataTask;

    public LoadVehiclesTaskFragment() {
        super();
    }

    public static LoadVehiclesTaskFragment newInstance(boolean showDialog, String templateSerial) {
        LoadVehiclesTaskFragment fragment = new LoadVehiclesTaskFragment();
        fragment.mShowDialog = showDialog;
        fragment.mTemplateSerial = templateSerial;

        return fragment;
    }

    /* Fragment lifecycle */

    @Override
    public void onAttach(Context context) {
        // On androidx, this super call also invokes the Activity overload when the host is an
        // activity, so both overloads may store the same callbacks.
        super.onAttach(context);
        if (context instanceof LoadVehiclesTaskCallbacks) {
            mTaskCallbacksReference = new WeakReference<>((LoadVehiclesTaskCallbacks) context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LoadVehiclesTaskCallbacks) {
            mTaskCallbacksReference = new WeakReference<>((LoadVehiclesTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Create and execute the background task.
        mLoadDataTask = new LoadDataTask();
        mLoadDataTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onAttach restores it when the next implementing host arrives.
        mTaskCallbacksReference.clear();
    }

    /* Asynchronous tasks */

    private class LoadDataTask extends AsyncTask<Object, Object, Object> {

        private com.lanribex.grip.models.Error mError;
        /**
         * Starts empty so the host receives an empty list, not null, when no activity is attached
         * or the listener reports neither outcome.
         */
        private ArrayList<Vehicle> mVehicles = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Callback
            LoadVehiclesTaskCallbacks taskCallbacks = mTaskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onPreExecuteLoadVehiclesTask(mShowDialog);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity context = getActivity();
            if (context != null) {
                // The listener's onSuccess or onError stores its result on the task; onPostExecute
                // reads those fields on the main thread after doInBackground returns.
                Vehicle.listVehicles(context, mTemplateSerial, new Vehicle.ListVehiclesCallbackListener() {
                    @Override
                    public void onSuccess(ArrayList<Vehicle> vehicles) {
                        mVehicles = vehicles;
                    }

                    @Override
                    public void onError(com.lanribex.grip.models.Error error) {
                        mError = error;
                    }
                });
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Callback
            LoadVehiclesTaskCallbacks taskCallbacks = mTaskCallbacksReference.get();
            if (taskCallbacks != null) {
                taskCallbacks.onCancelledLoadVehiclesTask(mShowDialog);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Callback
            LoadVehiclesTaskCallbacks taskCallbacks = mTaskCallbacksReference.get();
            if (taskCallbacks != null) {
                if (mError != null) {
                    taskCallbacks.onPostExecuteLoadVehiclesTask(mShowDialog, mError);
                } else {
                    taskCallbacks.onPostExecuteLoadVehiclesTask(mShowDialog, mVehicles);
                }
            }
        }

    }
}
