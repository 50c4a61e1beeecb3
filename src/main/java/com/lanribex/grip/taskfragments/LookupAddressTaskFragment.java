/*
 * Runs a reverse geocode of one Location on a background AsyncTask and tells the hosting activity,
 * through LookupAddressTaskCallbacks, when that work starts, is cancelled or ends. newInstance
 * stores the location, and onCreate starts the task. setRetainInstance keeps this instance, and
 * its running task, across configuration changes. onAttach and onDetach point the weak callback
 * reference at whichever activity is attached, so the task's UI-thread hooks reach only that
 * activity. The hooks carry no data, since doInBackground returns null.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.LocationManager;

import java.lang.ref.WeakReference;

public class LookupAddressTaskFragment extends Fragment
{
  /**
   * Starts empty so any hook that fires before an attach is skipped. It is held weakly so the
   * running task does not keep a destroyed activity alive.
   */
  private WeakReference<LookupAddressTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

  private Location location;

  private LookupAddressTask lookupAddressTask;

  private class LookupAddressTask extends AsyncTask<Object, Object, Object>
  {
    @Override
    protected void onPreExecute()
    {
      LookupAddressTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPreExecuteLookupAddressTask();
      }
    }

    @Override
    protected Object doInBackground(Object... objects)
    {
      // getActivity() is null while the fragment is detached, for example between the old and new
      // activity on rotation. The lookup is then skipped, but onPostExecute still runs and reports
      // completion.
      FragmentActivity activity = getActivity();
      if(activity != null) {
        LocationManager.reverseGeocodeGpsCoordinates(activity, location);
      }

      return null;
    }

    @Override
    protected void onCancelled()
    {
      LookupAddressTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onCancelledLookupAddressTask();
      }
    }

    @Override
    protected void onPostExecute(Object o)
    {
      LookupAddressTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPostExecuteLookupAddressTask();
      }
    }
  }

  public interface LookupAddressTaskCallbacks
  {
    void onPreExecuteLookupAddressTask();
    void onCancelledLookupAddressTask();
    void onPostExecuteLookupAddressTask();
  }

  public static LookupAddressTaskFragment newInstance(Location location) {
    LookupAddressTaskFragment fragment = new LookupAddressTaskFragment();

    fragment.setLocation(location);

    return fragment;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // An activity that does not implement the interface leaves the reference as it was, which
    // after onDetach is empty.
    if(activity instanceof LookupAddressTaskFragment.LookupAddressTaskCallbacks) {
      taskCallbacksReference = new WeakReference<>((LookupAddressTaskCallbacks) activity);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    lookupAddressTask = new LookupAddressTask();
    lookupAddressTask.execute();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    // Prevents later hooks from reaching the outgoing activity; the next onAttach installs a fresh
    // reference.
    taskCallbacksReference.clear();
  }

  public void setLocation(Location location)
  {
    this.location = location;
  }
}
