/*
 * Submits one weighing mutation through WeighingManager on a background AsyncTask and signals its
 * start, cancellation and end to the hosting activity via MutationTaskCallbacks. A newInstance
 * overload fills the private fields before the fragment is added, and onCreate then starts the
 * task, so every input must be set by that point. The callback target is a weak reference that
 * onAttach points at the current activity and onDetach clears. This lets the retained fragment
 * outlive activity recreation while its UI-thread hooks reach only the attached activity.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.WeighingManager;
import com.lanribex.library.UnitTypes;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class MutationTaskFragment extends Fragment
{
  /**
   * Weak so the task cannot keep a destroyed activity in memory; empty until an implementing
   * activity attaches.
   */
  private WeakReference<MutationTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

  private BigDecimal amount;
  private UnitTypes.UnitType unitType;
  private String waybillSerial;
  private String key;
  private Location location;
  /**
   * Both flags are passed straight to createMutation; they are false unless the seven-argument
   * newInstance is used.
   */
  private boolean addOriginLocation;
  private boolean addDestinationLocation;

  private MutationTask mutationTask;

  private class MutationTask extends AsyncTask<Object, Object, Object>
  {
    @Override
    protected void onPreExecute()
    {
      MutationTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPreExecuteMutationTask();
      }
    }

    @Override
    protected Object doInBackground(Object... objects)
    {
      // Runs off the UI thread and reads the fields set before execute(). If the fragment is
      // detached at this moment, no mutation is created, yet onPostExecute still reports
      // completion.
      FragmentActivity activity = getActivity();
      if(activity != null) {
        // The four empty strings are fixed arguments; only the fields above vary per instance.
        WeighingManager.createMutation(activity, amount, unitType, waybillSerial, key, "", "", "", "", location, addOriginLocation, addDestinationLocation);
      }

      return null;
    }

    @Override
    protected void onCancelled()
    {
      MutationTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onCancelledMutationTask();
      }
    }

    @Override
    protected void onPostExecute(Object o)
    {
      // Runs on the UI thread after doInBackground returns. If no activity is attached then, the
      // completion is dropped and not kept for a later attach.
      MutationTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPostExecuteMutationTask();
      }
    }
  }

  public interface MutationTaskCallbacks
  {
    void onPreExecuteMutationTask();
    void onCancelledMutationTask();
    void onPostExecuteMutationTask();
  }

  /**
   * Shorthand for the full overload with addOriginLocation and addDestinationLocation both false.
   */
  public static MutationTaskFragment newInstance(BigDecimal amount, UnitTypes.UnitType unitType, String waybillSerial, String key, Location location) {
    MutationTaskFragment fragment = new MutationTaskFragment();

    fragment.setAmount(amount);
    fragment.setUnitType(unitType);
    fragment.setWaybillSerial(waybillSerial);
    fragment.setKey(key);
    fragment.setLocation(location);
    fragment.setAddOriginLocation(false);
    fragment.setAddDestinationLocation(false);

    return fragment;
  }

  public static MutationTaskFragment newInstance(BigDecimal amount, UnitTypes.UnitType unitType, String waybillSerial, String key, Location location, boolean addOriginLocation, boolean addDestinationLocation) {
    MutationTaskFragment fragment = new MutationTaskFragment();

    fragment.setAmount(amount);
    fragment.setUnitType(unitType);
    fragment.setWaybillSerial(waybillSerial);
    fragment.setKey(key);
    fragment.setLocation(location);
    fragment.setAddOriginLocation(addOriginLocation);
    fragment.setAddDestinationLocation(addDestinationLocation);

    return fragment;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // A non-implementing activity leaves the reference unchanged, which after onDetach means
    // empty, so hooks are silently dropped.
    if(activity instanceof MutationTaskFragment.MutationTaskCallbacks) {
      taskCallbacksReference = new WeakReference<>((MutationTaskCallbacks) activity);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A retained fragment skips onCreate on a configuration change, so the mutation is submitted
    // once per instance. An instance restored after process death has lost its inputs and submits nothing.
    setRetainInstance(true);

    if(savedInstanceState == null) {
      mutationTask = new MutationTask();
      mutationTask.execute();
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    // Clearing stops the hooks from reaching an activity that is going away; onAttach replaces the
    // reference for the next one.
    taskCallbacksReference.clear();
  }

  private void setAmount(BigDecimal amount)
  {
    this.amount = amount;
  }

  private void setUnitType(UnitTypes.UnitType unitType)
  {
    this.unitType = unitType;
  }

  private void setWaybillSerial(String waybillSerial)
  {
    this.waybillSerial = waybillSerial;
  }

  private void setKey(String key)
  {
    this.key = key;
  }

  private void setLocation(Location location)
  {
    this.location = location;
  }

  private void setAddOriginLocation(boolean addOriginLocation)
  {
    this.addOriginLocation = addOriginLocation;
  }

  private void setAddDestinationLocation(boolean addDestinationLocation)
  {
    this.addDestinationLocation = addDestinationLocation;
  }
}
