/*
 * Registers a driver with a code through User.registerDriver on a background AsyncTask, logs the
 * outcome as a register_driver analytics event, and hands success or the Error to the hosting
 * activity through RegisterDriverTaskCallbacks. The listener given to registerDriver writes the
 * task's success and mError fields. onPostExecute reads those fields on the UI thread to pick
 * onSuccess or onError, so the reported result depends on the listener having run before
 * doInBackground returns. The fragment is retained and starts its task in onCreate.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.User;

import java.lang.ref.WeakReference;

public class RegisterDriverTaskFragment extends Fragment
{
  private WeakReference<RegisterDriverTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

  private String mCode;

  private class RegisterTask extends AsyncTask<Object, Object, Object> {

    /**
     * Defaults to false, so if neither listener method runs, the task reports an error.
     */
    private boolean success;
    private Error mError;

    @Override
    protected void onPreExecute() {
      RegisterDriverTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPreExecuteRegisterDriverTask();
      }
    }

    @Override
    protected Object doInBackground(Object... params) {

      // With no activity attached the request is not sent, success stays false and mError stays
      // null, so onError receives null.
      FragmentActivity activity = getActivity();
      if(activity != null) {
        User.registerDriver(activity, mCode, new User.RegisterDriverCallbackListener() {
          @Override
          public void onSuccess() {

            success = true;

            Bundle bundle = new Bundle();
            bundle.putString("success", "yes");
            // The context is read again because the fragment may have detached while the request
            // ran; the event is then not logged.
            Context context = getContext();
            if(context != null) {
              FirebaseAnalytics.getInstance(context).logEvent("register_driver", bundle);
            }
          }

          @Override
          public void onError(Error error) {

            success = false;
            mError = error;

            Bundle bundle = new Bundle();
            bundle.putString("success", "no");
            // Uses error.getCode() directly, so this path expects a non-null Error; its code
            // becomes the event's error parameter.
            bundle.putString("error", error.getCode());
            Context context = getContext();
            if(context != null) {
              FirebaseAnalytics.getInstance(context).logEvent("register_driver", bundle);
            }
          }
        });
      }

      return null;
    }

    @Override
    protected void onCancelled() {
      RegisterDriverTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onCancelledRegisterDriverTask();
      }
    }

    @Override
    protected void onPostExecute(Object o) {
      RegisterDriverTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        // The post-execute hook fires first, then exactly one of onSuccess or onError. With no
        // attached activity, all three are skipped.
        callbacks.onPostExecuteRegisterDriverTask();

        if(success) {
          callbacks.onSuccess();
        } else {
          callbacks.onError(mError);
        }
      }
    }
  }

  public interface RegisterDriverTaskCallbacks
  {
    void onPreExecuteRegisterDriverTask();
    void onCancelledRegisterDriverTask();
    void onPostExecuteRegisterDriverTask();
    void onError(Error error);
    void onSuccess();
  }

  public static RegisterDriverTaskFragment newInstance(String code) {
    RegisterDriverTaskFragment fragment = new RegisterDriverTaskFragment();

    fragment.setCode(code);

    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Only an implementing activity becomes the callback target; the reference is weak so the
    // retained fragment never holds it alive.
    if(activity instanceof RegisterDriverTaskCallbacks) {
      taskCallbacksReference = new WeakReference<>((RegisterDriverTaskCallbacks) activity);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    new RegisterTask().execute();
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // After this, hooks fired before the next onAttach find no target and are dropped.
    taskCallbacksReference.clear();
  }

  public void setCode(String code) {
    mCode = code;
  }
}
