/*
 * Runs a check, as a scheduled background job, that compares the waybill of the active trip with
 * the waybill the server reports for the current session, and reports the outcome to registered
 * listeners. executeWaybillCheck schedules the job; onStartJob hands it to a handler on a private
 * background thread, which runs checkWaybill and then calls jobFinished. checkWaybill picks one of
 * the CheckWaybillStatus outcomes from the two serials, downloading a new waybill and its
 * weighings when one has started. Every outcome or error is posted to the main thread and
 * delivered to the listeners held in a shared static set of weak references.
 */
package com.lanribex.grip.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.WeighingManager;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class WaybillService extends JobService {
    /**
     * Outcomes checkWaybill can report; the ones in which a new waybill started come with the
     * downloaded waybill, and all others pass null.
     */
    public enum CheckWaybillStatus {
        //starting new waybill
        NewWaybillStarted,
        CurrentWaybillFinishedNothingStarted,
        CurrentWaybillAbortedNothingStarted,
        CurrentWaybillFinishedNewWaybillStarted,
        CurrentWaybillAbortedNewWaybillStarted,
        //session still open and no new waybill started
        NothingEndedNothingStarted,
        //session resumed
        ResumeCurrentWaybill
    }

    /**
     * Callback pair that checkWaybill uses for results; both methods are only invoked from
     * runnables posted to the main looper, so implementations run on the UI thread.
     */
    public interface WaybillServiceListener {
        void onWaybillCheckSuccess(CheckWaybillStatus status, Waybill waybill);
        void onWaybillCheckError(Error error);
    }

    /**
     * Shared by every service instance and every caller; all access goes through the synchronized
     * static methods below. Weak references let a registered listener be collected without
     * unregistering, and cleared entries are purged lazily by getListeners.
     */
    private static Set<WeakReference<WaybillServiceListener>> sListeners = new HashSet<>();

    /**
     * Because WeakReference uses identity equality, registering the same listener twice stores two
     * entries; getListeners collapses them into one notification, but a single removeListener call
     * drops only one of them.
     */
    public static synchronized void addListener(WaybillServiceListener aListener) {
        if (sListeners == null) {
            sListeners = new HashSet<>();
        }

        sListeners.add(new WeakReference<>(aListener));
    }

    /**
     * Finds the first reference whose target equals aListener and removes it; a listener that was
     * never added, or was already collected, leaves the set unchanged.
     */
    public static synchronized void removeListener(WaybillServiceListener aListener) {
        if (sListeners != null) {
            WeakReference<WaybillServiceListener> listenerToRemove = null;
            for (WeakReference<WaybillServiceListener> listener : sListeners) {
                if (aListener.equals(listener.get())) {
                    listenerToRemove = listener;
                    break;
                }
            }
            if (listenerToRemove != null) {
                sListeners.remove(listenerToRemove);
            }
        } else {
            sListeners = new HashSet<>();
        }
    }

    /**
     * Returns a strong snapshot of the live listeners so callers can iterate without holding the
     * lock, and removes references whose targets were collected. Since the result is a HashSet, a
     * listener registered twice appears once.
     */
    private static synchronized Set<WaybillServiceListener> getListeners() {
        if (sListeners == null) {
            sListeners = new HashSet<>();
            return new HashSet<>();
        } else {
            HashSet<WeakReference<WaybillServiceListener>> toRemove = new HashSet<>();
            Set<WaybillServiceListener> toReturn = new HashSet<>();
            for (WeakReference<WaybillServiceListener> weakListener : sListeners) {
                if (weakListener.get() == null) {
                    toRemove.add(weakListener);
                } else {
                    toReturn.add(weakListener.get());
                }
            }
            sListeners.removeAll(toRemove);
            return toReturn;
        }
    }

    /**
     * Fixed id, so scheduling again while a check is pending replaces that job rather than
     * queueing a second one; onStartJob also reuses it as the message code.
     */
    static final int JOB_ID = 1000;

    private HandlerThread mHandlerThread;
    private ServiceHandler mServiceHandler;

    /**
     * Requests a single check to run as soon as possible: on Android 12 and later as an expedited
     * job, on earlier versions with a zero override deadline, plus the foreground importance flag
     * from Android 9.
     */
    public static void executeWaybillCheck(Context context) {
        ComponentName componentName = new ComponentName(context, WaybillService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            builder.setExpedited(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) // Android 9
                builder.setImportantWhileForeground(true);
            builder.setOverrideDeadline(0 * 0);
        }

        // If the scheduler service is unavailable, nothing is scheduled and no listener is told.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Each service instance gets its own background-priority thread; all checks run on its looper,
     * one message at a time.
     */
    @Override
    public void onCreate() {
        mHandlerThread = new HandlerThread("WaybillServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();

        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
            mServiceHandler = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (mServiceHandler != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = params.getJobId();
            msg.obj = params;
            mServiceHandler.sendMessage(msg);

            return true;
        } else {
            // Without a handler the job is reported as finished immediately by returning false,
            // and the failure is logged to Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("WaybillService attempted to start a job without a valid handler"));
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        mServiceHandler.removeMessages(jobParameters.getJobId());
        return false;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The check's server calls are synchronous, so the job is done once it returns.
            checkWaybill();
            // Passing false means no retry is requested, even when the check ended in an error.
            jobFinished((JobParameters) msg.obj, false);
        }
    }

    /**
     * Compares two serials: the one from the active trip's waybill and the one the server reports
     * for the session. Both empty gives NothingEndedNothingStarted; only the session serial gives
     * NewWaybillStarted after a download; only the trip serial gives a finished or aborted
     * outcome; equal serials give ResumeCurrentWaybill; different serials give a combined outcome
     * after downloading the new waybill. For example, trip "A" with session "B" reads the stored
     * status of "A", downloads "B", then reports CurrentWaybillFinishedNewWaybillStarted if "A"
     * had status 2.
     */
    private void checkWaybill() {
        // Recorded before the early returns, so a check skipped for lack of a truck or work period
        // still updates the timestamp.
        PreferencesHelper.getInstance().setLastWaybillCheckTimestamp(new GregorianCalendar().getTimeInMillis());

        // Truck ids below 1 are treated as no truck.
        if (PreferencesHelper.getInstance().getTruckId() < 1) {
            //no truck selected, no point getting waybills
            return;
        }

        // The work period gate applies only when day tracking is on; without day tracking a
        // negative work period id does not block the check.
        if (ConfigurationHelper.getInstance().getUseDayTracking()) {
            if (PreferencesHelper.getInstance().getWorkPeriodId() < 0) {
                //we need an open workperiod, but none is present
                return;
            }
        }

        Waybill.getCurrentSessionWaybillSerial(getApplicationContext(), new Waybill.GetCurrentSessionWaybillSerialCallbackListener() {
            @Override
            public void onSuccess(String currentSessionWaybillSerial) {
                Trip currentTrip = Trip.getActiveTrip(getApplicationContext());

                Waybill currentWaybill;
                // Stays empty when there is no active trip or the trip has no waybill, which
                // routes the flow into the branches for no current waybill.
                String currentWaybillSerial = "";
                if (currentTrip != null && (currentWaybill = currentTrip.getWaybill()) != null) {
                    currentWaybillSerial = currentWaybill.getSerial();
                }

                if (TextUtils.isEmpty(currentWaybillSerial)) {
                    if (TextUtils.isEmpty(currentSessionWaybillSerial)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Set<WaybillServiceListener> listeners = getListeners();
                                for (WaybillServiceListener listener : listeners) {
                                    listener.onWaybillCheckSuccess(CheckWaybillStatus.NothingEndedNothingStarted, null);
                                }
                            }
                        });
                    } else {
                        // Only the session has a waybill, so it is downloaded, then its weighings,
                        // before listeners hear of it; a failure in either step is reported as an
                        // error and NewWaybillStarted is not sent.
                        Waybill.downloadCurrentWaybill(getApplicationContext(), new Waybill.WaybillDownloadListener() {
                            @Override
                            public void onSuccess(Waybill aWaybill) {
                                // Checked again when the download result arrives, since the work
                                // period may have closed meanwhile; if none is open the downloaded
                                // waybill is dropped and no listener is notified.
                                if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                                    if (PreferencesHelper.getInstance().getWorkPeriodId() < 0) {
                                        //we need an open workperiod, but none is present
                                        return;
                                    }
                                }

                                WeighingManager.downloadWaybillWeighings(getApplicationContext(), aWaybill, new WeighingManager.WaybillWeighingDownloadListener() {
                                    @Override
                                    public void onSuccess() {
                                        // Settings are changed only after both the waybill and its
                                        // weighings downloaded, so a partial download leaves them
                                        // untouched.
                                        ConfigurationHelper.getInstance().setUseFreetrack(false);
                                        ConfigurationHelper.getInstance().setCheckLicense(true);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Set<WaybillServiceListener> listeners = getListeners();
                                                for (WaybillServiceListener listener : listeners) {
                                                    listener.onWaybillCheckSuccess(CheckWaybillStatus.NewWaybillStarted, aWaybill);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Error error) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Set<WaybillServiceListener> listeners = getListeners();
                                                for (WaybillServiceListener listener : listeners) {
                                                    listener.onWaybillCheckError(error);
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onError(Error error) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Set<WaybillServiceListener> listeners = getListeners();
                                        for (WaybillServiceListener listener : listeners) {
                                            listener.onWaybillCheckError(error);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    if (TextUtils.isEmpty(currentSessionWaybillSerial)) {
                        // Read here on the job thread and captured as final so the main-thread
                        // runnable can only compare numbers.
                        final int status = TemplateManager.getWaybillStatus(getApplicationContext(), currentWaybillSerial);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Set<WaybillServiceListener> listeners;
                                // Any status other than 6 or 2 notifies no listener, so a trip
                                // whose waybill is still running with no session waybill produces
                                // no callback.
                                if (status == 6) {
                                    //aborted
                                    listeners = getListeners();
                                    for (WaybillServiceListener listener : listeners) {
                                        listener.onWaybillCheckSuccess(CheckWaybillStatus.CurrentWaybillAbortedNothingStarted, null);
                                    }
                                } else if (status == 2) {
                                    //finished
                                    listeners = getListeners();
                                    for (WaybillServiceListener listener : listeners) {
                                        listener.onWaybillCheckSuccess(CheckWaybillStatus.CurrentWaybillFinishedNothingStarted, null);
                                    }
                                }
                            }
                        });
                    } else {
                        // A matching serial means nothing changed on the server side, so nothing
                        // is downloaded and no waybill is passed.
                        if (currentWaybillSerial.equals(currentSessionWaybillSerial)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Set<WaybillServiceListener> listeners = getListeners();
                                    for (WaybillServiceListener listener : listeners) {
                                        listener.onWaybillCheckSuccess(CheckWaybillStatus.ResumeCurrentWaybill, null);
                                    }
                                }
                            });
                        } else {
                            // The stored status of the trip's waybill is read before the new
                            // session waybill is downloaded, so it describes the waybill being
                            // replaced, not the new one.
                            final int status = TemplateManager.getWaybillStatus(getApplicationContext(), currentWaybillSerial);
                            Waybill.downloadCurrentWaybill(getApplicationContext(), new Waybill.WaybillDownloadListener() {
                                @Override
                                public void onSuccess(Waybill aWaybill) {
                                    // Same work period recheck as in the first download path: with
                                    // day tracking on and no open period, the new waybill is
                                    // discarded silently.
                                    if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                                        if (PreferencesHelper.getInstance().getWorkPeriodId() < 0) {
                                            //we need an open workperiod, but none is present
                                            return;
                                        }
                                    }

                                    WeighingManager.downloadWaybillWeighings(getApplicationContext(), aWaybill, new WeighingManager.WaybillWeighingDownloadListener() {
                                        @Override
                                        public void onSuccess() {
                                            ConfigurationHelper.getInstance().setUseFreetrack(false);
                                            ConfigurationHelper.getInstance().setCheckLicense(true);

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Set<WaybillServiceListener> listeners;
                                                    // As in the branch without a session waybill, a
                                                    // status other than 6 or 2 means listeners hear
                                                    // nothing even though the new waybill and its
                                                    // weighings were downloaded and the settings
                                                    // changed.
                                                    if (status == 6) {
                                                        //aborted
                                                        listeners = getListeners();
                                                        for (WaybillServiceListener listener : listeners) {
                                                            listener.onWaybillCheckSuccess(CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted, aWaybill);
                                                        }
                                                    } else if (status == 2) {
                                                        //finished
                                                        listeners = getListeners();
                                                        for (WaybillServiceListener listener : listeners) {
                                                            listener.onWaybillCheckSuccess(CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted, aWaybill);
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Error error) {
                                            // A weighing download failure is passed on unchanged,
                                            // without the serial added in the waybill download
                                            // error below.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Set<WaybillServiceListener> listeners = getListeners();
                                                    for (WaybillServiceListener listener : listeners) {
                                                        listener.onWaybillCheckError(error);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onError(Error error) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A new Error is built rather than editing the
                                            // received one, keeping type and code and appending
                                            // the session serial; a message "timeout" for serial
                                            // "B" becomes "timeout (unable to download waybill (B)
                                            // for session)".
                                            Error errorClone = new Error(error.getErrorType(), error.getCode(), error.getMessage() + " (unable to download waybill (" + currentSessionWaybillSerial + ") for session)");
                                            Set<WaybillServiceListener> listeners = getListeners();
                                            for (WaybillServiceListener listener : listeners) {
                                                listener.onWaybillCheckError(errorClone);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onError(Error error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Same cloning as above with fixed context text, so "timeout" becomes
                        // "timeout (no waybill found for session)".
                        Error errorClone = new Error(error.getErrorType(), error.getCode(), error.getMessage() + " (no waybill found for session)");
                        Set<WaybillServiceListener> listeners = getListeners();
                        for (WaybillServiceListener listener : listeners) {
                            listener.onWaybillCheckError(errorClone);
                        }
                    }
                });
            }
        });
    }
}
