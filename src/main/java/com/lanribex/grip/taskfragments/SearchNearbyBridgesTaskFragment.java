/*
 * Searches for nearby weighbridges around one Location through WeighingManager on a background
 * AsyncTask. It signals the start, cancellation and end of that search to the hosting activity
 * through SearchNearbyBridgesTaskCallbacks. newInstance sets the location, and onCreate starts the
 * task once per retained instance. The weak callback reference is swapped to the current activity
 * in onAttach and cleared in onDetach, so hooks fired on the UI thread reach only an attached
 * activity. The hooks carry no search results, since doInBackground returns null.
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

import java.lang.ref.WeakReference;

public class SearchNearbyBridgesTaskFragment extends Fragment
{
  /**
   * Starts as an empty weak reference, so hooks fired before any attach are skipped and no
   * activity is kept alive.
   */
  private WeakReference<SearchNearbyBridgesTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

  private Location location;

  private SearchNearbyBridgesTask searchNearbyBridgesTask;

  private class SearchNearbyBridgesTask extends AsyncTask<Object, Object, Object>
  {
    @Override
    protected void onPreExecute()
    {
      SearchNearbyBridgesTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPreExecuteSearchNearbyBridgesTask();
      }
    }

    @Override
    protected Object doInBackground(Object... objects)
    {
      // If the fragment is detached right now, no search runs, but onPostExecute still reports
      // completion.
      FragmentActivity activity = getActivity();
      if(activity != null) {
        WeighingManager.getNearbyBridges(activity, location);
      }

      return null;
    }

    @Override
    protected void onCancelled()
    {
      SearchNearbyBridgesTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onCancelledSearchNearbyBridgesTask();
      }
    }

    @Override
    protected void onPostExecute(Object o)
    {
      // Runs on the UI thread after the background step; a completion with no attached activity is
      // not replayed later.
      SearchNearbyBridgesTaskCallbacks callbacks = taskCallbacksReference.get();
      if(callbacks != null) {
        callbacks.onPostExecuteSearchNearbyBridgesTask();
      }
    }
  }

  public interface SearchNearbyBridgesTaskCallbacks
  {
    void onPreExecuteSearchNearbyBridgesTask();
    void onCancelledSearchNearbyBridgesTask();
    void onPostExecuteSearchNearbyBridgesTask();
  }

  public static SearchNearbyBridgesTaskFragment newInstance(Location location) {
    SearchNearbyBridgesTaskFragment fragment = new SearchNearbyBridgesTaskFragment();

    fragment.setLocation(location);

    return fragment;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // Only an activity implementing the interface becomes the target; otherwise the reference
    // keeps its previous state.
    if(activity instanceof SearchNearbyBridgesTaskCallbacks) {
      taskCallbacksReference = new WeakReference<>((SearchNearbyBridgesTaskCallbacks) activity);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    searchNearbyBridgesTask = new SearchNearbyBridgesTask();
    searchNearbyBridgesTask.execute();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    // Keeps hooks from reaching the activity being torn down; onAttach installs the next one.
    taskCallbacksReference.clear();
  }

  private void setLocation(Location location)
  {
    this.location = location;
  }
}
