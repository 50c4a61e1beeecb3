/*
 * Registers the user with a code through User.register on a background AsyncTask. It logs a
 * register analytics event and reports success or the Error to the hosting activity via
 * RegisterTaskCallbacks. The registration listener records the outcome in the task's success and
 * mError fields, which onPostExecute reads on the UI thread to choose between
 * onRegisterTaskSuccess and onRegisterTaskError. The fragment is retained across configuration
 * changes and starts the task from onCreate, while onAttach and onDetach move the weak callback
 * reference to the current activity.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanribex.grip.Grip;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.User;
import com.lanribex.grip.persistence.PreferencesHelper;

import java.lang.ref.WeakReference;

public class RegisterTaskFragment extends Fragment
{
  private WeakReference<RegisterTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

  private String mCode;

  private class RegisterTask extends AsyncTask<Object, Object, Object>
  {
    /**
     * Stays false unless the success listener runs; a request that was never sent is reported as
     * an error.
     */
    private boolean success;
    private Error mError;

    @Override
    protected void onPreExecute()
    {
      RegisterTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPreExecuteRegisterTask();
      }
    }

    @Override
    protected Object doInBackground(Object... objects)
    {
      // A detached fragment sends nothing. onPostExecute then reports an error with mError still
      // null.
      FragmentActivity activity = getActivity();
      if(activity != null) {
        User.register(activity, mCode, new User.RegistrationCallbackListener() {
          @Override
          public void onSuccess() {
            success = true;

            Bundle bundle = new Bundle();
            bundle.putString("success", "yes");
            // User and app type are read from PreferencesHelper when the listener runs. Any
            // AppType other than Grip.AppType.User is logged as "vehicle".
            bundle.putString("user_type", PreferencesHelper.getInstance().getUserType().name());
            bundle.putString("app_type", (PreferencesHelper.getInstance().getAppType() == Grip.AppType.User ? "user" : "vehicle"));
            // Re-read here because the fragment may have detached during the request; without a
            // context the event is skipped.
            Context context = getContext();
            if(context != null) {
              FirebaseAnalytics.getInstance(context).logEvent("register", bundle);
            }
          }

          @Override
          public void onError(Error error) {
            success = false;
            mError = error;

            Bundle bundle = new Bundle();
            bundle.putString("success", "no");
            // Reads getCode() on the given error, so this path expects a non-null Error.
            bundle.putString("error", error.getCode());
            Context context = getContext();
            if(context != null) {
              FirebaseAnalytics.getInstance(context).logEvent("register", bundle);
            }
          }
        });
      }

      return null;
    }

    @Override
    protected void onCancelled()
    {
      RegisterTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onCancelledRegisterTask();
      }
    }

    @Override
    protected void onPostExecute(Object o) {
      RegisterTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        // Completion is signalled before the outcome, so the activity can end its progress state
        // first. If no activity is attached, the outcome is lost.
        callbacks.onPostExecuteRegisterTask();

        if(success) {
          callbacks.onRegisterTaskSuccess();
        } else {
          callbacks.onRegisterTaskError(mError);
        }
      }
    }
  }

  public interface RegisterTaskCallbacks
  {
    void onPreExecuteRegisterTask();
    void onCancelledRegisterTask();
    void onPostExecuteRegisterTask();
    void onRegisterTaskError(Error error);
    void onRegisterTaskSuccess();
  }

  public static RegisterTaskFragment newInstance(String code)
  {
    RegisterTaskFragment registerTaskFragment = new RegisterTaskFragment();

    registerTaskFragment.setCode(code);

    return registerTaskFragment;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    if(activity instanceof RegisterTaskCallbacks) {
      // The weak reference lets the retained fragment outlive the activity; non-implementing
      // activities are ignored.
      taskCallbacksReference = new WeakReference<>((RegisterTaskCallbacks) activity);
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

    // Clearing stops late hooks reaching the departing activity until the next onAttach.
    taskCallbacksReference.clear();
  }

  public void setCode(String code)
  {
    mCode = code;
  }
}
