/*
 * Runs one template deployment in a background AsyncTask owned by a retained, UI-less fragment, so
 * the work outlives activity re-creation. The hosting activity hears about it through
 * DeployTemplateTaskCallbacks: a start notice, then either the waybill or an error code and
 * message, or a cancel notice. onAttach points a weak reference at each newly attached activity
 * and onDetach clears it, so results that arrive while no activity is attached are dropped. Each
 * outcome is also logged to Firebase Analytics as a deploy_template event with a success flag.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.ui.ActivityTemplateList;

import java.lang.ref.WeakReference;

public class DeployTemplateTaskFragment extends Fragment {

    private DeployTemplateTask deployTemplateTask;
    /**
     * Starts as a reference to null so every callback site can call get() without checking the
     * reference itself. It is weak so the retained fragment never keeps a destroyed activity
     * alive.
     */
    private WeakReference<DeployTemplateTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);
    private int truckId;
    private Template template;
    private Location location;
    private ActivityTemplateList.Mode mMode;

    /**
     * The arguments live only in fields, not in a Bundle. A fragment the system recreates through
     * the empty constructor has truckId 0 and a null template, location and mode, so it does not
     * start a deployment.
     */
    public static DeployTemplateTaskFragment newInstance(int truckId, Template template,
                                                         Location location, ActivityTemplateList.Mode mode) {
        DeployTemplateTaskFragment fragment = new DeployTemplateTaskFragment();
        fragment.setTruckId(truckId);
        fragment.setTemplate(template);
        fragment.setLocation(location);
        fragment.setMode(mode);
        return fragment;
    }

    public DeployTemplateTaskFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DeployTemplateTaskCallbacks) {
            // An activity that does not implement the interface leaves the reference as it was.
            // After onDetach, or on first attach, that reference holds null, so no callbacks fire.
            taskCallbacksReference = new WeakReference<>((DeployTemplateTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this fragment, its fields and the running task across
        // configuration changes; only the activity link is swapped.
        setRetainInstance(true);

        // A retained fragment gets onCreate only once, so this check only skips a start when the
        // system rebuilds the fragment from saved state.
        if (savedInstanceState == null) {
            deployTemplateTask = new DeployTemplateTask();
            deployTemplateTask.execute();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        taskCallbacksReference.clear();
    }

    private void setTemplate(Template template) {
        this.template = template;
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private void setTruckId(int truckId) {
        this.truckId = truckId;
    }

    public void setMode(ActivityTemplateList.Mode mode) {
        mMode = mode;
    }

    private class DeployTemplateTask extends AsyncTask<Object, Object, Object> {

        private Waybill mWaybill = null;
        private String mErrorCode;
        private String mErrorMessage;
        /**
         * Captured on the main thread in onPreExecute and reused by doInBackground, so the deploy
         * call uses the activity that was attached at start even if the host changes later.
         */
        private FragmentActivity mActivity;

        public DeployTemplateTask() {
        }

        @Override
        protected void onPreExecute() {
            mActivity = getActivity();
            DeployTemplateTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onPreExecuteDeployTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            FragmentActivity activity = mActivity;
            if (activity != null) {
                // onPostExecute reads mWaybill and the error fields, so they reach the callbacks
                // only if the listener runs before deployTemplate returns.
                TemplateManager.deployTemplate(activity, truckId, template, location, mMode, new TemplateManager.DeployTemplateListener() {
                    @Override
                    public void onSuccess(Waybill waybill) {
                        mWaybill = waybill;
                        Bundle bundle = new Bundle();
                        bundle.putString("success", "yes");
                        // getContext() is null while the fragment is detached; the analytics event
                        // is then skipped, but the waybill is still kept.
                        Context context = getContext();
                        if (context != null) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                            mFirebaseAnalytics.logEvent("deploy_template", bundle);
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // Stored for onPostExecute, which reports these only when no waybill was
                        // set. If neither listener method ran, both are passed as null.
                        mErrorCode = errorCode;
                        mErrorMessage = errorMessage;
                        Bundle bundle = new Bundle();
                        bundle.putString("success", "no");
                        bundle.putString("error", errorCode);
                        Context context = getContext();
                        if (context != null) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                            mFirebaseAnalytics.logEvent("deploy_template", bundle);
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            DeployTemplateTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                callbacks.onCancelledDeployTask();
            }
        }

        @Override
        protected void onPostExecute(Object nothing) {
            DeployTemplateTaskCallbacks callbacks = taskCallbacksReference.get();
            if (callbacks != null) {
                // A non-null waybill wins. Otherwise the error overload is called, which also
                // covers a run where the activity was null and nothing was deployed.
                if (mWaybill != null) {
                    callbacks.onPostExecuteDeployTask(mWaybill);
                } else {
                    callbacks.onPostExecuteDeployTask(mErrorCode, mErrorMessage);
                }
            }
        }
    }

    public interface DeployTemplateTaskCallbacks {
        void onPreExecuteDeployTask();

        void onPostExecuteDeployTask(Waybill waybill);

        void onPostExecuteDeployTask(String errorCode, String errorMessage);

        void onCancelledDeployTask();
    }
}
