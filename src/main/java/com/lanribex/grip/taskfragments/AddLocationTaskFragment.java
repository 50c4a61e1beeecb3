/*
 * Creates a location through LocationManager on a background AsyncTask hosted by a retained
 * fragment with no UI. The two newInstance overloads fill locationToAdd, singleUse and relationId,
 * and onCreate starts the task once. The task's pre, cancelled and post hooks notify the attached
 * activity if it implements AddLocationTaskCallbacks. onDetach clears the weak callback reference,
 * so notifications that arrive between detach and the next attach are skipped.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.domain.TBLocation;

import java.lang.ref.WeakReference;

public class AddLocationTaskFragment extends Fragment
{
    private WeakReference<AddLocationTaskCallbacks> taskCallbacksReference;

    private AddLocationTask addLocationTask;

    private TBLocation locationToAdd;
    /**
     * A negative value means no relation; -1 is what the two-argument factory stores.
     */
    private int relationId;
    private boolean singleUse;

    public AddLocationTaskFragment()
    {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static AddLocationTaskFragment newInstance(TBLocation locationToAdd, int relationId, boolean singleUse)
    {
        AddLocationTaskFragment fragment = new AddLocationTaskFragment();
        fragment.setLocationToAdd(locationToAdd);
        fragment.setSingleUse(singleUse);
        fragment.relationId = relationId;
        return fragment;
    }

    /**
     * Same as the three-argument factory with relationId -1, which makes the task call the
     * createLocation overload without a relation.
     */
    public static AddLocationTaskFragment newInstance(TBLocation locationToAdd, boolean singleUse)
    {
        AddLocationTaskFragment fragment = new AddLocationTaskFragment();
        fragment.setLocationToAdd(locationToAdd);
        fragment.setSingleUse(singleUse);
        fragment.relationId = -1;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (activity instanceof AddLocationTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<>((AddLocationTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fields and the running task across activity recreation,
        // and onCreate runs only once for it.
        this.setRetainInstance(true);

        addLocationTask = new AddLocationTask();
        addLocationTask.execute();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    /**
     * Public, so the location can be replaced after construction. The field is read when
     * doInBackground runs, not when the task is created.
     */
    public void setLocationToAdd(TBLocation locationToAdd)
    {
        this.locationToAdd = locationToAdd;
    }

    public void setSingleUse(boolean singleUse)
    {
        this.singleUse = singleUse;
    }

    public interface AddLocationTaskCallbacks
    {
        void onPreExecuteAddLocationTask();
        void onCancelledAddLocationTask();
        void onPostExecuteAddLocationTask();
    }

    private class AddLocationTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected void onPreExecute()
        {
            AddLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPreExecuteAddLocationTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                // Example: relationId 0 counts as a relation and takes the four-argument call,
                // while -1 takes the three-argument call. Nothing is created while no activity is
                // attached.
                if (relationId >= 0) {
                    LocationManager.createLocation(activity, locationToAdd, relationId, singleUse);
                } else {
                    LocationManager.createLocation(activity, locationToAdd, singleUse);
                }
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {

            AddLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onCancelledAddLocationTask();
            }
        }

        /**
         * Runs on the UI thread after doInBackground returns, including when no location was
         * created because no activity was attached.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            AddLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPostExecuteAddLocationTask();
            }
        }
    }
}
