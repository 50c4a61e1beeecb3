/*
 * Runs Truck.checkLicense on a background AsyncTask inside a retained, UI-less fragment and hands
 * the outcome to the attached activity. onCreate starts the task once. The task keeps the
 * listener's error in mError, and onPostExecute passes it to the CheckLicenseAvailabilityCallbacks
 * implementation, held weakly from onAttach until onDetach.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.models.Truck;

import java.lang.ref.WeakReference;

public class CheckLicenseAvailabilityTaskFragment extends Fragment
{
    private WeakReference<CheckLicenseAvailabilityCallbacks> mTaskCallbacksReference;

    private CheckLicenseAvailabilityTask mCheckLicenseTask;

    public CheckLicenseAvailabilityTaskFragment()
    {
        mTaskCallbacksReference = new WeakReference<>(null);
    }

    public static CheckLicenseAvailabilityTaskFragment newInstance()
    {
        return new CheckLicenseAvailabilityTaskFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // If the activity does not implement the interface, the reference keeps its previous
        // value, which is empty after construction or onDetach.
        if (activity instanceof CheckLicenseAvailabilityCallbacks) {
            mTaskCallbacksReference = new WeakReference<>((CheckLicenseAvailabilityCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retained, so the task and its stored result outlive activity recreation; the task starts
        // once per fragment instance.
        this.setRetainInstance(true);

        mCheckLicenseTask = new CheckLicenseAvailabilityTask();
        mCheckLicenseTask.execute();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mTaskCallbacksReference.clear();
    }

    public interface CheckLicenseAvailabilityCallbacks
    {
        void onPreExecuteCheckLicenseAvailabilityTask();
        void onCancelledCheckLicenseAvailabilityTask();
        void onPostExecuteCheckLicenseAvailabilityTask(com.lanribex.grip.models.Error err);
    }

    private class CheckLicenseAvailabilityTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Written by the listener and read on the UI thread in onPostExecute. Null stands both for
         * success and for no error having been reported.
         */
        com.lanribex.grip.models.Error mError;
        CheckLicenseAvailabilityTask() {
            mError = null;
        }

        @Override
        protected void onPreExecute()
        {
            CheckLicenseAvailabilityCallbacks taskCallbacks = mTaskCallbacksReference.get();

            if (taskCallbacks != null) {
                taskCallbacks.onPreExecuteCheckLicenseAvailabilityTask();
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            FragmentActivity activity = getActivity();
            // Without an attached activity, checkLicense is not called, mError stays null and the
            // callback receives null.
            if (activity != null) {
                // onSuccess resets mError to null and onError stores the given error.
                // onPostExecute passes whichever value the listener has set by the time it runs.
                Truck.checkLicense(activity, new Truck.CheckLicenseCallbackListener() {
                    @Override
                    public void onSuccess() {
                        mError = null;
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
        protected void onCancelled()
        {
            CheckLicenseAvailabilityCallbacks taskCallbacks = mTaskCallbacksReference.get();

            if (taskCallbacks != null) {
                taskCallbacks.onCancelledCheckLicenseAvailabilityTask();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            CheckLicenseAvailabilityCallbacks taskCallbacks = mTaskCallbacksReference.get();

            if (taskCallbacks != null) {
                taskCallbacks.onPostExecuteCheckLicenseAvailabilityTask(mError);
            }
        }
    }
}
