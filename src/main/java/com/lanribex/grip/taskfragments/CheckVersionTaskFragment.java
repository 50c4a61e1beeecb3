/*
 * Runs UserManager.checkVersion on a background AsyncTask hosted by a retained fragment with no
 * UI, and signals the attached activity before and after. onCreate starts the task once. The hooks
 * look up the CheckVersionTaskCallbacks implementation through a weak reference that onAttach sets
 * and onDetach clears, so no call reaches a detached activity. No result is passed back; the
 * receiver only learns that the check finished.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.UserManager;

import java.lang.ref.WeakReference;

public class CheckVersionTaskFragment extends Fragment
{
    private WeakReference<CheckVersionTaskCallbacks> taskCallbacksReference;

    private CheckVersionTask checkVersionTask;

    public CheckVersionTaskFragment()
    {
        // An empty reference lets get() return null until an implementing activity attaches.
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static CheckVersionTaskFragment newInstance()
    {
        return new CheckVersionTaskFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Only an activity implementing the interface is recorded; any other activity leaves the
        // reference unchanged.
        if (activity instanceof CheckVersionTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<>((CheckVersionTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the instance, and so the running task, through activity recreation; onCreate is
        // not repeated for it.
        this.setRetainInstance(true);

        checkVersionTask = new CheckVersionTask();
        checkVersionTask.execute();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    public interface CheckVersionTaskCallbacks
    {
        void onPreExecuteCheckVersionTask();
        void onCancelledCheckVersionTask();
        void onPostExecuteCheckVersionTask();
    }

    private class CheckVersionTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected void onPreExecute()
        {
            CheckVersionTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPreExecuteCheckVersionTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            FragmentActivity activity = getActivity();
            // While the fragment is detached the check is skipped, yet onPostExecute still signals
            // completion.
            if (activity != null)
            {
                UserManager.checkVersion(activity);
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {

            CheckVersionTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onCancelledCheckVersionTask();
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            CheckVersionTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPostExecuteCheckVersionTask();
            }
        }
    }
}
