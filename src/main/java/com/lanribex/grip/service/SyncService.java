/*
 * Runs a chained pass of downloads and cleanups in which each step starts the next: configuration,
 * templates, then trucks and/or trailers depending on app and user type, locations, partner
 * locations, trip-history cleanup, event upload and work-history cleanup. The download steps hand
 * over through broadcasts caught by receivers registered in onCreate, and a failure broadcast
 * moves the chain on just as a success does. The last steps chain through onPostExecute instead.
 * syncRunning and syncPending fold overlapping starts into at most one queued rerun.
 */
package com.lanribex.grip.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;

import java.util.Iterator;

public class SyncService extends Service {

    /**
     * Boolean extra read in onStartCommand; when present, its value replaces checkWaybill, and
     * when absent the previous value is kept.
     */
    public static final String INTENT_KEY_CHECK_WAYBILL = "CheckWaybillz";

    /**
     * Reset by startSync, so only the first location broadcast of a pass starts the partner
     * download and any later location broadcast in the same pass does nothing.
     */
    private boolean locationsSynced;
    private BroadcastReceiver locationSyncSucceededReceiver;
    private BroadcastReceiver locationSyncFailedReceiver;
    private BroadcastReceiver trailerSyncSucceededReceiver;
    private BroadcastReceiver trailerSyncFailedReceiver;
    private BroadcastReceiver truckSyncSucceededReveiver;
    private BroadcastReceiver truckSyncFailedReceiver;
    private BroadcastReceiver templateSyncFailedReceiver;
    private BroadcastReceiver templateSyncSucceededReceiver;
    private BroadcastReceiver downloadConfigurationSucceededReceiver;
    private BroadcastReceiver downloadConfigurationFailedReceiver;

    /**
     * Not reset after a pass: once true, every later finished pass runs the waybill check until a
     * start intent carries the extra as false.
     */
    private boolean checkWaybill;

    /**
     * syncRunning stays true from startSync until a pass finishes with nothing queued; syncPending
     * records a start that arrived in between. Both are touched only from onStartCommand,
     * receivers and onPostExecute, which all run on the main thread.
     */
    private boolean syncRunning;
    private boolean syncPending;

    private IBinder localBinder;

    public class SyncBinder extends Binder {

        public SyncService getSyncServiceInstance() {
            return SyncService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBinder = new SyncBinder();

        // Registered here, before any start can call startSync, so no broadcast of the first pass
        // can arrive with no receiver in place.
        setupReceivers();
        checkWaybill = false;

        Log.d("Sync Service", "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The chain finishes later, on the main thread, so the checkWaybill value set below is
        // already in place when finishSync reads it. A start during a running chain runs one more
        // sync after that chain ends.
        if (syncRunning) {
            syncPending = true;
        } else {
            startSync();
        }

        // The intent can be null when the system restarts the service without one, so it is
        // checked before the extra is read.
        if (intent != null && intent.hasExtra(INTENT_KEY_CHECK_WAYBILL)) {
            checkWaybill = intent.getBooleanExtra(INTENT_KEY_CHECK_WAYBILL, checkWaybill);
        }

        Log.d("Sync Service", "Service started");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public void onDestroy() {
        // Clears the flag that startSync raised. The ten receivers from setupReceivers are all
        // unregistered below, because each was registered on this service's context and would
        // otherwise leak.
        PreferencesHelper.getInstance().setSyncing(false);

        unregisterReceiver(templateSyncSucceededReceiver);
        unregisterReceiver(truckSyncSucceededReveiver);
        unregisterReceiver(trailerSyncSucceededReceiver);

        unregisterReceiver(templateSyncFailedReceiver);
        unregisterReceiver(truckSyncFailedReceiver);
        unregisterReceiver(trailerSyncFailedReceiver);

        unregisterReceiver(locationSyncSucceededReceiver);
        unregisterReceiver(locationSyncFailedReceiver);

        unregisterReceiver(downloadConfigurationSucceededReceiver);
        unregisterReceiver(downloadConfigurationFailedReceiver);

        Log.d("Sync Service", "Service destroyed");

        super.onDestroy();
    }

    /**
     * Starts a pass: raises the shared syncing flag, marks the pass running, re-arms the location
     * guard and launches the configuration download. Everything after that is driven by broadcasts
     * and onPostExecute callbacks.
     */
    private void startSync() {
        PreferencesHelper.getInstance().setSyncing(true);
        syncRunning = true;
        locationsSynced = false;

        new DownloadConfigurationTask().execute();
    }

    /**
     * Registered without a handler, so each onReceive runs on the main thread; each handler only
     * starts the next task or step and does no download work itself.
     */
    private void setupReceivers() {
        IntentFilter templateSyncSucceeded = new IntentFilter("com.lanribex.grip.templatesyncsucceeded");
        templateSyncSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                proceedAfterTemplateSync();
            }
        };
        registerReceiver(templateSyncSucceededReceiver, templateSyncSucceeded);

        IntentFilter templateSyncFailed = new IntentFilter("com.lanribex.grip.templatesyncfailed");
        templateSyncFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                proceedAfterTemplateSync();
            }
        };
        registerReceiver(templateSyncFailedReceiver, templateSyncFailed);

        IntentFilter truckSyncSucceeded = new IntentFilter("com.lanribex.grip.trucksyncsucceeded");
        // A truck result, success or failure, moves on to trailers.
        truckSyncSucceededReveiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new LoadTrailersTask().execute();
            }
        };
        registerReceiver(truckSyncSucceededReveiver, truckSyncSucceeded);

        IntentFilter truckSyncFailed = new IntentFilter("com.lanribex.grip.trucksyncfailed");
        truckSyncFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new LoadTrailersTask().execute();
            }
        };
        registerReceiver(truckSyncFailedReceiver, truckSyncFailed);

        IntentFilter trailerSyncSucceeded = new IntentFilter("com.lanribex.grip.trailersyncsucceeded");
        // A trailer result, success or failure, moves on to the location download.
        trailerSyncSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new LoadLocationsTask().execute();
            }
        };
        registerReceiver(trailerSyncSucceededReceiver, trailerSyncSucceeded);

        IntentFilter trailerSyncFailed = new IntentFilter("com.lanribex.grip.trailersyncfailed");
        trailerSyncFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new LoadLocationsTask().execute();
            }
        };
        registerReceiver(trailerSyncFailedReceiver, trailerSyncFailed);

        IntentFilter locationSyncSucceeded = new IntentFilter("com.lanribex.grip.locationsyncsucceeded");
        locationSyncSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!locationsSynced) {
                    locationsSynced = true;
                    new LoadPartnerLocationsTask().execute();
                }
            }
        };
        registerReceiver(locationSyncSucceededReceiver, locationSyncSucceeded);

        IntentFilter locationSyncFailed = new IntentFilter("com.lanribex.grip.locationsyncfailed");
        locationSyncFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!locationsSynced) {
                    locationsSynced = true;
                    new LoadPartnerLocationsTask().execute();
                }
            }
        };
        registerReceiver(locationSyncFailedReceiver, locationSyncFailed);

        IntentFilter configurationSyncSucceeded = new IntentFilter("com.lanribex.grip.configurationsyncsucceeded");
        downloadConfigurationSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                proceedAfterConfigurationSync();
            }
        };
        registerReceiver(downloadConfigurationSucceededReceiver, configurationSyncSucceeded);

        IntentFilter downloadConfigurationFailed = new IntentFilter("com.lanribex.grip.configurationsyncfailed");
        downloadConfigurationFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                proceedAfterConfigurationSync();
            }
        };
        registerReceiver(downloadConfigurationFailedReceiver, downloadConfigurationFailed);

    }

    /**
     * Both configuration broadcasts land here, so templates are fetched after every configuration
     * attempt, whatever its outcome.
     */
    private void proceedAfterConfigurationSync() {
        new LoadTemplatesTask().execute();
    }

    /**
     * Picks the step after templates. For Vehicle, a Shovel user ends the pass at once and any
     * other user skips trucks and goes to trailers; every other app type loads trucks first. For
     * example, Vehicle with a non-Shovel user runs templates, trailers, locations, partner
     * locations, then the three cleanup steps.
     */
    private void proceedAfterTemplateSync() {
        switch (PreferencesHelper.getInstance().getAppType()) {
            case Vehicle:
                if (PreferencesHelper.getInstance().getUserType() == User.UserType.Shovel) {
                    finishSync();
                } else {
                    new LoadTrailersTask().execute();
                }
                break;
            default:
                new LoadTrucksTask().execute();
                break;
        }
    }

    /**
     * Sends the finished broadcast before deciding whether to rerun, so listeners get one
     * broadcast per pass, even when a queued pass starts straight after.
     */
    private void finishSync() {
        sendBroadcast(new Intent().setAction("com.lanribex.grip.syncfinished"));

        if (syncPending) {
            syncPending = false;
            startSync();
        } else {
            syncRunning = false;
            // stopSelf only asks the system to stop; onDestroy runs later on the main thread, so
            // the waybill check below still runs in this call.
            stopSelf();
        }

        if (checkWaybill) {
            // Also reached when a queued pass has just been restarted, so the check can overlap
            // the next pass.
            WaybillService.executeWaybillCheck(this);
        }
    }

    /**
     * Only triggers the download; the chain continues when a configuration broadcast arrives, not
     * from onPostExecute.
     */
    private class DownloadConfigurationTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            UserManager.downloadConfiguration(SyncService.this);
            return null;
        }
    }

    private class LoadTemplatesTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            TemplateManager.downloadTemplates(SyncService.this);
            return null;
        }
    }

    private class LoadTrailersTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            MaterialManager.downloadTrailers(SyncService.this);
            return null;
        }

    }

    private class LoadTrucksTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            MaterialManager.downloadTrucks(SyncService.this);
            return null;
        }
    }

    private class SendEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            Event.syncEvents(SyncService.this);
            // Each reporting step adds an equal share of 100: with numberOfSyncTasks at 4, each
            // broadcast carries 25.0. Because the division is in double, a count of 0 gives
            // Infinity instead of throwing.
            final double progressToUpdate = 100.0 / Grip.numberOfSyncTasks;
            SyncService.this.sendBroadcast(new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressToUpdate));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            new CleanEventsTask().execute();
        }
    }

    private class CleanTripHistoryTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            TripHistoryManager.cleanTripHistory(SyncService.this);

            final double progressToUpdate = 100.0 / Grip.numberOfSyncTasks;
            SyncService.this.sendBroadcast(new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressToUpdate));

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            new SendEventsTask().execute();
        }
    }

    private class CleanEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Converts the configured retention from days to hours before passing it on; for
            // example, 7 days gives 168.
            WorkPeriod.cleanWorkHistory(SyncService.this, ConfigurationHelper.getInstance().getDayTrackingStorageDays() * 24);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Last step of every pass except the Shovel vehicle path, which calls finishSync
            // directly from proceedAfterTemplateSync.
            finishSync();

        }
    }

    private class LoadPartnerLocationsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            // Downloads locations once for each partner id stored as a key of the partner sync
            // dates, one call after another on this background thread. A key that is not a decimal
            // integer makes Integer.valueOf throw NumberFormatException. With no keys, the task
            // goes straight on to cleanup.
            final Iterator<String> partnerSyncDates = PreferencesHelper.getInstance().getPartnerSyncDates().keys();
            while (partnerSyncDates.hasNext()) {
                String partnerId = partnerSyncDates.next();
                LocationManager.downloadLocations(SyncService.this, Integer.valueOf(partnerId));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Unlike the download steps, the cleanup steps chain directly here and not through
            // broadcasts.
            new CleanTripHistoryTask().execute();
        }
    }

    private class LoadLocationsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            LocationManager.downloadLocations(SyncService.this);
            return null;
        }
    }
}
