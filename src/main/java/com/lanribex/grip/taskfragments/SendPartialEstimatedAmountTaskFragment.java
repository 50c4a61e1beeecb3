/*
 * Sends one partial estimated weight for a waybill in the background and reports the outcome to
 * the host activity. The factory stores the amount, waybill, location id and location on the
 * instance. onCreate starts the task once, and the retained instance keeps it running across
 * activity recreation. When it is built, the task captures the activity as a context and hands it
 * to EstimatedWeight.sendEstimatedWeight. On success the returned weight is added to the waybill
 * and saved. onPostExecute reads the result or error field on the main thread and routes it to the
 * matching overload through a weak callback reference that onAttach and onDetach keep current.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Waybill;

import java.lang.ref.WeakReference;

public class SendPartialEstimatedAmountTaskFragment extends Fragment {

    private Double mAmount;
    private Waybill mWaybill;
    private int mLocationId;
    private Location mLocation;

    public interface SendPartialEstimatedAmountTaskCallbacks {
        void onPreExecuteSendPartialEstimatedAmountTask();
        void onPostExecuteSendPartialEstimatedAmountTask(EstimatedWeight estimatedWeight);
        void onPostExecuteSendPartialEstimatedAmountTask(com.lanribex.grip.models.Error error);
        void onCancelledSendPartialEstimatedAmountTask();
    }

    private SendPartialEstimatedAmountTask mSendPartialEstimatedAmountTask;
    /**
     * Starts empty, so every callback is skipped until an activity that implements the interface
     * attaches.
     */
    private WeakReference<SendPartialEstimatedAmountTaskCallbacks> mTaskCallbacksReference =
            new WeakReference<>(null);

    public SendPartialEstimatedAmountTaskFragment() {
    }

    public static SendPartialEstimatedAmountTaskFragment newInstance(
            final Double estimatedAmount, Waybill waybill, int locationId, Location location) {
        SendPartialEstimatedAmountTaskFragment sendEstimatedAmountTaskFragment =
                new SendPartialEstimatedAmountTaskFragment();
        sendEstimatedAmountTaskFragment.mAmount = estimatedAmount;
        sendEstimatedAmountTaskFragment.mWaybill = waybill;
        sendEstimatedAmountTaskFragment.mLocationId = locationId;
        sendEstimatedAmountTaskFragment.mLocation = location;
        return sendEstimatedAmountTaskFragment;
    }

    /*** Create the fragment ***/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface leaves the previous reference
        // unchanged.
        if (activity instanceof SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks) {
            mTaskCallbacksReference = new WeakReference<>((
                    SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate runs once across configuration changes, so the
        // amount is sent once.
        setRetainInstance(true);

        mSendPartialEstimatedAmountTask = new SendPartialEstimatedAmountTask();
        // execute() runs onPreExecute synchronously, after onAttach has set the reference, so the
        // activity hears the start.
        mSendPartialEstimatedAmountTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is cleared rather than replaced, so an outcome that arrives while detached
        // is dropped.
        mTaskCallbacksReference.clear();
    }

    /*** Send partial estimated amount task ***/

    private class SendPartialEstimatedAmountTask extends AsyncTask<Object, Object, Object> {

        /**
         * Both start null. Which one is set tells onPostExecute which overload to call.
         */
        private EstimatedWeight mEstimatedWeight = null;
        private com.lanribex.grip.models.Error mError = null;

        /**
         * Initialised when the task object is built in onCreate, while the fragment is attached,
         * so it holds the host activity.
         */
        private Context hostActivity = getActivity();

        @Override
        protected void onPreExecute() {
            SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks callbacks = mTaskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteSendPartialEstimatedAmountTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The activity captured when the task was created, so a later detach does not skip it.
            // Final so the listener can save the waybill with the same context.
            final Context context = hostActivity;
            // Cleared once it has been read, so this field no longer refers to the activity during
            // or after the send.
            hostActivity = null;
            if (context != null) {
                // mWaybill must be non-null, because its serial and template unit type are read
                // directly here.
                EstimatedWeight.sendEstimatedWeight(context,
                        mWaybill.getSerial(), mAmount, mWaybill.getTemplateUnitType(),
                        mLocationId, mLocation, new EstimatedWeight.SendEstimatedWeightListener() {
                            @Override
                            public void onSuccess(EstimatedWeight estimatedWeight) {
                                mEstimatedWeight = estimatedWeight;
                                // The waybill held by this fragment is changed and then persisted
                                // with the same context, so its stored copy includes the new
                                // weight.
                                mWaybill.addEstimatedWeights(mEstimatedWeight);
                                mWaybill.save(context);
                            }

                            @Override
                            public void onError(com.lanribex.grip.models.Error error) {
                                mEstimatedWeight = null;
                                mError = error;
                            }
                        });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks callbacks = mTaskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledSendPartialEstimatedAmountTask();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks callbacks = mTaskCallbacksReference.get();
            if (callbacks != null) {
                // The error is checked first. The fields are typed, so each call binds to its
                // overload even when the value is null.
                if (mError != null) {
                    callbacks.onPostExecuteSendPartialEstimatedAmountTask(mError);
                } else {
                    // If the context was null, nothing was sent and both fields stay null, so this
                    // overload receives null.
                    callbacks.onPostExecuteSendPartialEstimatedAmountTask(mEstimatedWeight);
                }
            }
        }
    }
}
