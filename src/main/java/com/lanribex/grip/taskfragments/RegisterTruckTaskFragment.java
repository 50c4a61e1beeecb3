/*
 * Registers a vehicle by id through Truck.registerTruck on a background AsyncTask. It logs a
 * register_vehicle analytics event and passes success or the Error to the hosting activity via
 * RegisterTruckTaskCallbacks. The listener passed to registerTruck stores the outcome in the
 * task's success and mError fields, and onPostExecute reads them on the UI thread to call
 * onRegisterTruckTaskSuccess or onRegisterTruckTaskError. newInstance sets the id before onCreate
 * starts the task. The retained fragment keeps only a weak link to the activity, refreshed in
 * onAttach and cleared in onDetach.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Truck;

import java.lang.ref.WeakReference;

public class RegisterTruckTaskFragment extends Fragment
{
  private WeakReference<RegisterTruckTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

  /**
   * Set by newInstance before onCreate starts the task; it stays 0 if setVehicleId is never
   * called.
   */
  private int mVehicleId;

  private class RegisterTask extends AsyncTask<Object, Object, Object>
  {
    /**
     * False by default, so a task whose listener never ran ends in the error branch.
     */
    private boolean success;
    private Error mError;

    @Override
    protected void onPreExecute()
    {
      RegisterTruckTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPreExecuteRegisterTruckTask();
      }
    }

    @Override
    protected Object doInBackground(Object... objects)
    {
      // Without an attached activity nothing is sent, and the activity later gets
      // onRegisterTruckTaskError with a null Error.
      FragmentActivity activity = getActivity();
      if(activity != null) {
        Truck.registerTruck(activity, mVehicleId, new Truck.RegisterTruckCallbackListener() {
          @Override
          public void onSuccess() {
            success = true;

            Bundle bundle = new Bundle();
            bundle.putString("success", "yes");
            // The fragment may have detached while registering; if so, the analytics event is not
            // logged.
            Context context = getContext();
            if(context != null) {
              FirebaseAnalytics.getInstance(context).logEvent("register_vehicle", bundle);
            }
          }

          @Override
          public void onError(Error error) {
            success = false;
            mError = error;

            Bundle bundle = new Bundle();
            bundle.putString("success", "no");
            // Calls getCode() on the error, so this listener relies on a non-null Error.
            bundle.putString("error", error.getCode());
            Context context = getContext();
            if(context != null) {
              FirebaseAnalytics.getInstance(context).logEvent("register_vehicle", bundle);
            }
          }
        });
      }

      return null;
    }

    @Override
    protected void onCancelled()
    {
      RegisterTruckTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onCancelledRegisterTruckTask();
      }
    }

    @Override
    protected void onPostExecute(Object o) {
      RegisterTruckTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        // Runs on the UI thread; the progress hook comes first, then exactly one outcome hook.
        // Nothing is delivered if no activity is attached.
        callbacks.onPostExecuteRegisterTruckTask();

        if(success) {
          callbacks.onRegisterTruckTaskSuccess();
        } else {
          callbacks.onRegisterTruckTaskError(mError);
        }
      }
    }
  }

  public interface RegisterTruckTaskCallbacks
  {
    void onPreExecuteRegisterTruckTask();
    void onCancelledRegisterTruckTask();
    void onPostExecuteRegisterTruckTask();
    void onRegisterTruckTaskError(Error error);
    void onRegisterTruckTaskSuccess();
  }

  public static RegisterTruckTaskFragment newInstance(int vehicleId)
  {
    RegisterTruckTaskFragment fragment = new RegisterTruckTaskFragment();

    fragment.setVehicleId(vehicleId);

    return fragment;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    if(activity instanceof RegisterTruckTaskCallbacks) {
      // Held weakly so the retained fragment does not keep an old activity alive; other activities
      // are not recorded.
      taskCallbacksReference = new WeakReference<>((RegisterTruckTaskCallbacks) activity);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    new RegisterTask().execute();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    // Late hooks are dropped until an implementing activity attaches again.
    taskCallbacksReference.clear();
  }

  public void setVehicleId(int vehicleId)
  {
    mVehicleId = vehicleId;
  }
}
