/*
 * Asks TemplateManager, on a background AsyncTask inside a retained, UI-less fragment, whether a
 * given signature on a waybill has been placed. newInstance stores the waybill serial and
 * signature index both in fields and in the argument Bundle. onCreate reloads them from the
 * arguments when present and starts the task. onPostExecute returns the index with the result to
 * the attached activity implementing CheckSignatureTaskCallbacks.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.TemplateManager;

import java.lang.ref.WeakReference;

public class CheckSignatureTaskFragment extends Fragment
{
    private WeakReference<CheckSignatureTaskCallbacks> taskCallbacksReference;

    private CheckSignatureTask checkSignatureTask;

    private String waybillSerial;
    private int signatureIndex;

    public CheckSignatureTaskFragment()
    {
        taskCallbacksReference = new WeakReference<>(null);
    }

    public static CheckSignatureTaskFragment newInstance(String waybillSerial, int signatureIndex)
    {
        CheckSignatureTaskFragment fragment = new CheckSignatureTaskFragment();
        fragment.setWaybillSerial(waybillSerial);
        fragment.setSignatureIndex(signatureIndex);
        // Copying the values into the arguments lets onCreate restore them from the Bundle as well
        // as from the fields set just above.
        Bundle args = new Bundle();
        args.putString("waybillSerial", waybillSerial);
        args.putInt("signatureIndex", signatureIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (activity instanceof CheckSignatureTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<>((CheckSignatureTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retained, so onCreate and the check run once per fragment instance even if the activity
        // is recreated.
        this.setRetainInstance(true);

        // When arguments exist they overwrite the fields, so these key strings must match those
        // used in newInstance. Missing keys give null for the serial and 0 for the index.
        Bundle args = getArguments();
        if (args != null)
        {
            setWaybillSerial(args.getString("waybillSerial"));
            setSignatureIndex(args.getInt("signatureIndex"));
        }

        checkSignatureTask = new CheckSignatureTask();
        checkSignatureTask.execute();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    private void setWaybillSerial(String waybillSerial)
    {
        this.waybillSerial = waybillSerial;
    }

    private void setSignatureIndex(int signatureIndex)
    {
        this.signatureIndex = signatureIndex;
    }

    public interface CheckSignatureTaskCallbacks
    {
        void onPreExecuteCheckSignatureTask();
        void onCancelledCheckSignatureTask();
        void onPostExecuteCheckSignatureTask(int signatureIndex, boolean isSigned);
    }

    private class CheckSignatureTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Defaults to false, so a run with no attached activity reports the signature as not
         * placed.
         */
        private boolean isSigned;

        @Override
        protected void onPreExecute()
        {
            CheckSignatureTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onPreExecuteCheckSignatureTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                isSigned = TemplateManager.isSignaturePlaced(activity, waybillSerial, signatureIndex);
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {

            CheckSignatureTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                taskCallbacks.onCancelledCheckSignatureTask();
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            CheckSignatureTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null)
            {
                // The index is passed back beside the result so the receiver can tell which
                // signature the answer belongs to. For example, index 2 with true means signature
                // 2 is placed.
                taskCallbacks.onPostExecuteCheckSignatureTask(signatureIndex, isSigned);
            }
        }
    }
}
