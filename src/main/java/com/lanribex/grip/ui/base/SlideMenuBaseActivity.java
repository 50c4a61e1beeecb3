/*
 * Base activity for the app's sliding-menu screens: it builds the side menu and ties the activity
 * lifecycle to broadcast receivers, bound services, headless task fragments and waybill check
 * results. On start it registers as a WaybillService listener, hides the ongoing-trip notification
 * and replays any waybill status that was held back. On stop it unbinds the tracking and location
 * services and, once the app has left the foreground, either switches GPS off or shows the
 * ongoing-trip notification. The unregister and license-check flows each run in a retained
 * fragment found by tag and report back through callbacks that drive one shared progress dialog.
 * Location and tracking services ask the activity to resolve settings problems, and the result
 * comes back through onActivityResult.
 */
package com.lanribex.grip.ui.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.slidemenu.SlideMenuFragment;
import com.lanribex.grip.taskfragments.CheckLicenseAvailabilityTaskFragment;
import com.lanribex.grip.taskfragments.UnregisterDriverTaskFragment;
import com.lanribex.grip.taskfragments.UnregisterTaskFragment;
import com.lanribex.grip.taskfragments.UnregisterTruckTaskFragment;
import com.lanribex.grip.ui.ActivityLauncher;
import com.lanribex.grip.ui.ActivityTrip;
import com.lanribex.lib.freetrack.service.FreetrackService;
import com.lanribex.lib.layout.LayoutUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public abstract class SlideMenuBaseActivity extends SlidingFragmentActivity
        implements UnregisterDriverTaskFragment.UnregisterDriverTaskCallbacks,
          UnregisterTaskFragment.UnregisterTaskCallbacks,
          WaybillService.WaybillServiceListener,
          FreetrackService.FreetrackForegroundProvider,
          LocationService.LocationForegroundProvider,
          CheckLicenseAvailabilityTaskFragment.CheckLicenseAvailabilityCallbacks,
          UnregisterTruckTaskFragment.UnregisterTruckTaskCallbacks {

    /**
     * Tags used to find the headless task fragments again after the activity is recreated, so a
     * running task is reused instead of started twice.
     */
    private static final String TAG_UNREGISTER_DRIVER_TASK_FRAGMENT = "unregister_driver_task_fragment";
    private static final String TAG_UNREGISTER_SESSION_TASK_FRAGMENT = "unregister_session_fragment";
    private static final String TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT = "base_check_license_task_fragment";
    private static final String TAG_UNREGISTER_TRUCK_TASK_FRAGMENT = "unregister_truck_task_fragment";

    /**
     * Request code passed to startResolutionForResult by both resolution callbacks;
     * onActivityResult uses it to forward the result to whichever service asked.
     */
    public static final int REQUEST_CHECK_SETTINGS = 23;

    private static final int REQUEST_PERMISSION_ACCESS_LOCATION = 22;
    private static final int REQUEST_PERMISSION_POST_NOTIFICATIONS = 23;

    /**
     * Either a freshly created SlideMenuFragment or the one the FragmentManager restored into
     * R.id.menu_frame.
     */
    protected Fragment menuFragment;
    private NotificationManager notificationManager;
    private UnregisterDriverTaskFragment mUnregisterDriverTaskFragment;
    private UnregisterTaskFragment mUnregisterTaskFragment;
    private UnregisterTruckTaskFragment mUnregisterTruckTaskFragment;
    private ProgressDialog mProgressDialog;
    /**
     * True while the waybill dialog is on screen; saved in onSaveInstanceState so the dialog can
     * be shown again after recreation.
     */
    private boolean mWaybillDialogVisible;
    /**
     * Every receiver registered through this activity's registerReceiver overrides, so onDestroy
     * can unregister them all in one pass.
     */
    private final Set<BroadcastReceiver> mRegisteredReceivers = new HashSet<>();

    /**
     * Set only once the tracking service has actually connected, not when the bind is requested.
     */
    private boolean mTrackingServiceBound;
    private ServiceConnection mFreetrackServiceConnection;
    private TrackingService mTrackingService;

    private LocationService locationService;
    /**
     * Bounded is true only between onServiceConnected and disconnect or unbind; BindRequested is
     * true from the bindService call on, so onStop can unbind even before the connection arrives.
     */
    private boolean locationServiceBounded;
    private boolean locationServiceBindRequested;
    private AlertDialog alertDialog;

    /**
     * Waybill status held back by handleDelayedWaybillCheckResult; onStart replays it and then
     * clears it.
     */
    private WaybillService.CheckWaybillStatus mDelayedWaybillStatus;

    private CheckLicenseAvailabilityTaskFragment mCheckLicenseAvailabilityTaskFragment;

    /**
     * Services waiting for the result of a settings resolution; each is cleared once the result
     * has been passed to it.
     */
    private TrackingService mFreetrackResolutionRequester;
    private LocationService mLocationResolutionRequester;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored NotificationManager is used to show and cancel the ongoing-trip notification.
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // No held-back waybill status survives into a new instance; only a later
        // handleDelayedWaybillCheckResult call sets one.
        mDelayedWaybillStatus = null;
        setBehindContentView(R.layout.menu_frame);
        // On a first launch the menu fragment is created. After recreation the FragmentManager has
        // already restored it, and adding another would put two menus in the frame.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            menuFragment = new SlideMenuFragment();
            t.replace(R.id.menu_frame, menuFragment);
            t.commit();
        } else {
            menuFragment = this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }
        //customize the SlidingMenu
        final SlidingMenu currentSlidingMenu = getSlidingMenu();
        currentSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        currentSlidingMenu.setShadowDrawable(R.drawable.slidemenushadow);
        mWaybillDialogVisible = false;
        // The menu widens by 20dp only when the font scale is exactly 1.3. For example, a base
        // width of 600px with 20dp worth 60px at density 3 gives 660px; any other scale keeps
        // 600px.
        int menuWidth = (int) (getResources().getConfiguration().fontScale == 1.3f
                ? getResources().getDimension(R.dimen.slidemenu_width) + LayoutUtils.convertDipToPixels(this, 20)
                : getResources().getDimension(R.dimen.slidemenu_width));
        currentSlidingMenu.setBehindWidth(menuWidth);
        currentSlidingMenu.setFadeDegree(0.5f);
        currentSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // The open and close listeners only forward to overridable hooks, so subclasses react to
        // menu movement without touching the SlidingMenu.
        currentSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                onOpenSlideMenu();
            }
        });
        currentSlidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                onCloseSlideMenu();
            }
        });
        setSlidingActionBarEnabled(false);
        // Both helpers register through this class's registerReceiver override, so their receivers
        // land in mRegisteredReceivers and are released in onDestroy.
        setupReceiver();
        setupLifecycleReceivers();
    }

    /**
     * Empty hooks called from the SlidingMenu listeners set in onCreate; subclasses override them.
     */
    protected void onOpenSlideMenu() {
    }

    protected void onCloseSlideMenu() {
    }

    @Override
    protected void onResume() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // When the preference asks for it, an open menu is closed without animation
        // (toggle(false)) before the screen resumes.
        if (PreferencesHelper.getInstance().getShouldHideSlidemenuOnFinish()) {
            if (getSlidingMenu().isMenuShowing())
                getSlidingMenu().toggle(false);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // This runs before Grip.activityStarted(), so the check sees the state as it was before
        // this activity counted as started.
        if (!Grip.isApplicationOnForeground()) {
            cancelNotificationIfShown();
        }
        super.onStart();
        Grip.activityStarted();

        // With no active trip and auto-finish-on-GPS configured, a broadcast asks for GPS to be
        // turned on. onStop sends the matching turn-off broadcast.
        if (Trip.getActiveTrip(this.getApplicationContext()) == null) {
            if (ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps())
                sendBroadcast(new Intent().setAction("com.lanribex.grip.turnongps"));
        }

        // The ongoing-trip notification only matters while no screen is visible, so it is removed
        // as soon as one starts.
        hideActiveTripNotification();
        WaybillService.addListener(this);

        // A waybill result that arrived while held back is handled now that the activity is
        // visible, using the waybill loaded from storage at this moment.
        if (mDelayedWaybillStatus != null) {
            onWaybillCheckSuccess(mDelayedWaybillStatus, Waybill.load(getApplicationContext()));
            mDelayedWaybillStatus = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Grip.activityStopped();
        // The tracking service is stopped only when it is bound and idle. A service that is still
        // tracking is left running and only unbound below.
        if (mTrackingServiceBound && mTrackingService != null) {
            if (!mTrackingService.isTracking()) {
                stopTrackingService();
            }
        }
        unbindTrackingService();
        // Unbinding a connection that was never bound throws, so the location unbind is guarded by
        // the bind-requested flag rather than the connected flag.
        if (locationServiceBindRequested) {
            unbindService(locationServiceConnection);
            if (locationService != null)
                locationService.removeProvider(this);
            locationService = null;
            locationServiceBounded = false;
            locationServiceBindRequested = false;
        }
        // Only the last activity to stop acts here: GPS is switched off when no trip is active,
        // and the ongoing-trip notification is shown when one is.
        if (!Grip.isApplicationOnForeground()) {
            if (Trip.getActiveTrip(this.getApplicationContext()) == null) {
                if (ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps())
                    sendBroadcast(new Intent().setAction("com.lanribex.grip.turnoffgps"));
            }
            if (Trip.getActiveTrip(this.getApplicationContext()) != null) {
                showActiveTripNotification();
            }
        }

        // The listener is dropped here, so waybill results that arrive while the activity is
        // stopped are not delivered to it.
        WaybillService.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every receiver still registered, including the ones set up in onCreate.
        unregisterAllReceivers();
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
        dismissProgressDialog();
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Task fragments survive recreation, so their references are looked up again by tag. The
        // progress dialog does not survive, so it is shown again for the first unregister task
        // found, checked in the order driver, session, truck. A running license check gets its
        // reference back but no dialog here.
        mCheckLicenseAvailabilityTaskFragment = (CheckLicenseAvailabilityTaskFragment) fm.findFragmentByTag(TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT);
        mUnregisterDriverTaskFragment = (UnregisterDriverTaskFragment) fm.findFragmentByTag(TAG_UNREGISTER_DRIVER_TASK_FRAGMENT);
        mUnregisterTaskFragment = (UnregisterTaskFragment) fm.findFragmentByTag(TAG_UNREGISTER_SESSION_TASK_FRAGMENT);
        mUnregisterTruckTaskFragment = (UnregisterTruckTaskFragment) fm.findFragmentByTag(TAG_UNREGISTER_TRUCK_TASK_FRAGMENT);
        if (mUnregisterDriverTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.unregister_user_msg), false);
        } else if (mUnregisterTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.unregister_progress_dialog_msg), false);
        } else if (mUnregisterTruckTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.unregister_truck_progress_dialog_msg), false);
        }
        // Restores the waybill-dialog flag written in onSaveInstanceState and shows the dialog
        // again if it was open.
        mWaybillDialogVisible = savedInstanceState.getBoolean("WaybillDialogVisible", false);
        if (mWaybillDialogVisible)
            showNewWaybillDialog();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("WaybillDialogVisible", mWaybillDialogVisible);
    }

    /**
     * All three registerReceiver overrides record the receiver before delegating, so
     * unregisterAllReceivers can release it later.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mRegisteredReceivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        mRegisteredReceivers.add(receiver);
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // ContextCompat.registerReceiver with an export flag arrives here.
        mRegisteredReceivers.add(receiver);
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Only receivers this activity recorded are passed to the platform, so unregistering an
        // unknown or already removed receiver is a no-op instead of an IllegalArgumentException.
        if (mRegisteredReceivers.remove(receiver)) {
            super.unregisterReceiver(receiver);
        }
    }

    public void unregisterAllReceivers() {
        // Calls super directly rather than the override, so the set is not modified while it is
        // being iterated; it is cleared once the loop ends.
        for (BroadcastReceiver receiver : mRegisteredReceivers) {
            super.unregisterReceiver(receiver);
        }
        mRegisteredReceivers.clear();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is always consumed. It toggles the menu only when sliding is enabled and
        // touches above the menu are not disabled.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (getSlidingMenu().isSlidingEnabled() && getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE)
                toggle();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Cancels notification id 4, which is separate from id 5 used for the ongoing-trip
     * notification.
     */
    public void cancelNotificationIfShown() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(4);
    }

    //Active trip
    private void showActiveTripNotification() {
        // The notification is posted on the app's fixed channel id, and tapping it opens
        // ActivityLauncher as a launcher intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.lanribex.grip.notification_channel")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notification_ongoingtrip));
        Intent notificationIntent = new Intent(this, ActivityLauncher.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // The current time is cast to int, keeping its low 32 bits (so the value may be negative),
        // and used as the request code. FLAG_IMMUTABLE is needed for PendingIntents on recent
        // Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);
        Notification n = builder.build();
        // Id 5 is also the id hideActiveTripNotification cancels, so a repeat call replaces the
        // notification rather than adding a second one.
        notificationManager.notify(5, n);
    }

    private void hideActiveTripNotification() {
        notificationManager.cancel(5);
    }

    //System receivers
    private void setupReceiver() {
        // Listens for the sync-finished broadcast and forwards it to the onDataSyncFinished hook.
        IntentFilter ifil = new IntentFilter("com.lanribex.grip.syncfinished");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDataSyncFinished();
            }
        };
        registerReceiver(broadcastReceiver, ifil);
    }

    /**
     * Empty hook that subclasses override to refresh after a data sync.
     */
    protected void onDataSyncFinished() {

    }

    private void setupLifecycleReceivers() {
        // The finish-activity broadcast reaches every screen built on this class, and each calls
        // onFinishReceived. The home variant only reaches the onHomeFinishReceived hook.
        IntentFilter ifil = new IntentFilter("com.lanribex.grip.finishactivity");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onFinishReceived();
            }
        };
        registerReceiver(broadcastReceiver, ifil);

        IntentFilter ifil1 = new IntentFilter("com.lanribex.grip.finishhomeactivity");
        BroadcastReceiver broadcastReceiver1 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onHomeFinishReceived();
            }
        };
        registerReceiver(broadcastReceiver1, ifil1);
    }

    /**
     * Closes the screen by default; the unregister success paths send this broadcast to close all
     * screens.
     */
    protected void onFinishReceived() {
        finish();
    }

    protected void onHomeFinishReceived() {

    }

    /**
     * Any dialog already showing is dismissed first, so at most one progress dialog is tracked.
     * Nothing is shown while the activity is finishing, which avoids opening a window on a screen
     * that is closing.
     */
    protected void showProgressDialog(String title, String message, boolean cancelable) {
        dismissProgressDialog();
        if (!isFinishing()) {
            mProgressDialog = ProgressDialog.show(this, title, message, true, cancelable);
        }
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * commitAllowingStateLoss is used because task callbacks may arrive after onSaveInstanceState,
     * when a normal commit would throw.
     */
    protected void removeFragmentWithTag(String tag) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        }
    }

    //Unregister user logic
    public void startUnregisterDriverTask() {
        // The fragment is looked up by tag first, so a task already running (also one restored
        // after recreation) is reused rather than started twice. The fragment is headless and
        // added without a container.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mUnregisterDriverTaskFragment = (UnregisterDriverTaskFragment) fm.findFragmentByTag(TAG_UNREGISTER_DRIVER_TASK_FRAGMENT);
            if (mUnregisterDriverTaskFragment == null) {
                mUnregisterDriverTaskFragment = UnregisterDriverTaskFragment.newInstance();
                fm.beginTransaction().add(mUnregisterDriverTaskFragment, TAG_UNREGISTER_DRIVER_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteUnregisterUserTask() {
        // The same message is used when onRestoreInstanceState shows the dialog again.
        showProgressDialog(null, getResources().getString(R.string.unregister_user_msg), false);
    }

    @Override
    public void onPostExecuteUnregisterUserTask() {
        removeFragmentWithTag(TAG_UNREGISTER_DRIVER_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onCancelledUnregisterUserTask() {
        removeFragmentWithTag(TAG_UNREGISTER_DRIVER_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    /**
     * Clears the stored user, closes every open screen through both finish broadcasts and then
     * opens the launcher.
     */
    @Override
    public void onUnregisterUserTaskSuccess() {
        PreferencesHelper.getInstance().resetUser();
        sendBroadcast(new Intent().setAction("com.lanribex.grip.finishactivity"));
        sendBroadcast(new Intent().setAction("com.lanribex.grip.finishhomeactivity"));
        startActivity(new Intent(this, ActivityLauncher.class));
    }

    @Override
    public void onUnregisterUserTaskError(Error e) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.unregister_user_error_alert_title));
        alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
        // Message shown as text then code in brackets; for example, message "Server error" with
        // code "E1" becomes "Server error (E1)".
        alertDialogBuilder.setMessage(String.format("%s (%s)", e.getMessage(), e.getCode()));
        // Stored in alertDialog so onDestroy can dismiss it if it is still showing.
        alertDialog = alertDialogBuilder.show();
    }

    //Unregister session logic
    public void startUnregisterTask() {
        // Same lookup-then-add pattern as the driver task, keyed by the session tag.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mUnregisterTaskFragment = (UnregisterTaskFragment) fm.findFragmentByTag(TAG_UNREGISTER_SESSION_TASK_FRAGMENT);
            if (mUnregisterTaskFragment == null) {
                mUnregisterTaskFragment = UnregisterTaskFragment.newInstance();
                fm.beginTransaction().add(mUnregisterTaskFragment, TAG_UNREGISTER_SESSION_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteUnregisterTask() {
        showProgressDialog(null, getResources().getString(R.string.unregister_progress_dialog_msg), false);
    }

    @Override
    public void onCancelledUnregisterTask() {
        removeFragmentWithTag(TAG_UNREGISTER_SESSION_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onPostExecuteUnregisterTask() {
        removeFragmentWithTag(TAG_UNREGISTER_SESSION_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    /**
     * The sync service is stopped before the screens close and the user is logged out; the
     * launcher is started last.
     */
    @Override
    public void onUnregisterTaskSuccess() {
        stopSyncServiceForced();
        sendBroadcast(new Intent().setAction("com.lanribex.grip.finishactivity"));
        sendBroadcast(new Intent().setAction("com.lanribex.grip.finishhomeactivity"));
        UserManager.logout(this);
        startActivity(new Intent(this, ActivityLauncher.class));
    }

    @Override
    public void onUnregisterTaskError(Error e) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.unregister_session_error_alert_title));
        alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
        alertDialogBuilder.setMessage(String.format("%s (%s)", e.getMessage(), e.getCode()));
        alertDialog = alertDialogBuilder.show();
    }

    private void stopSyncServiceForced() {
        Intent i = new Intent(this, SyncService.class);
        stopService(i);
    }

    //Check license logic
    protected final boolean startCheckLicenseAvailabilityTask() {
        // Returns true only when a new check fragment was added. It returns false when the
        // activity is finishing or a check is already running.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mCheckLicenseAvailabilityTaskFragment = (CheckLicenseAvailabilityTaskFragment)
                    fm.findFragmentByTag(TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT);
            if (mCheckLicenseAvailabilityTaskFragment == null) {
                mCheckLicenseAvailabilityTaskFragment = CheckLicenseAvailabilityTaskFragment.newInstance();
                fm.beginTransaction().add(mCheckLicenseAvailabilityTaskFragment,
                        TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT).commitAllowingStateLoss();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onPreExecuteCheckLicenseAvailabilityTask() {
        showProgressDialog(null, getResources().getString(R.string.check_license_progress_msg), false);
    }

    /**
     * Final callbacks: subclasses see only the handleCheckLicenseAvailabilityResult hook. The
     * reference is cleared so a later start adds a fresh fragment.
     */
    @Override
    public final void onCancelledCheckLicenseAvailabilityTask() {
        removeFragmentWithTag(TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT);
        mCheckLicenseAvailabilityTaskFragment = null;
        dismissProgressDialog();
    }

    @Override
    public final void onPostExecuteCheckLicenseAvailabilityTask(Error error) {
        removeFragmentWithTag(TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT);
        mCheckLicenseAvailabilityTaskFragment = null;
        dismissProgressDialog();

        // The error is logged under the concrete activity's class name and then passed unchanged
        // to the hook.
        if (error != null)
            Log.d(this.getLocalClassName(), "Error while checking license: " + error.getMessage() + " (" + error.getCode() + ")");
        handleCheckLicenseAvailabilityResult(error);
    }

    /**
     * Empty hook receiving the license check error, which is null when none was reported.
     */
    protected void handleCheckLicenseAvailabilityResult(Error error) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_LOCATION:
                // Index 1 is the second permission requested in bindLocationService,
                // ACCESS_FINE_LOCATION. When it is granted, bindLocationService runs again, finds
                // both permissions and binds.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    bindLocationService();
                    return;
                }
                onLocationServicePermissionsDenied();
                break;
            // The tracking service is bound whether or not notifications were granted. Passing
            // false skips the permission check, so a denial does not lead straight to a new
            // request.
            case REQUEST_PERMISSION_POST_NOTIFICATIONS:
                bindFreetrackService(false);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Empty hook called when the location permission request did not grant fine location.
     */
    protected void onLocationServicePermissionsDenied() {
    }

    /**
     * Both coarse and fine location must be granted before binding. Otherwise both are requested
     * and the result returns through onRequestPermissionsResult.
     */
    protected final void bindLocationService() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(this, LocationService.class);
            bindService(i, locationServiceConnection, Context.BIND_AUTO_CREATE);
            // Set right after bindService, so onStop unbinds even when the connection has not yet
            // been established.
            locationServiceBindRequested = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, REQUEST_PERMISSION_ACCESS_LOCATION);
        }
    }

    /**
     * Kept in a final field because unbindService must receive the same ServiceConnection instance
     * that was bound.
     */
    private final ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect, this activity is removed from the service's providers before the
            // reference is dropped.
            locationServiceBounded = false;
            if (locationService != null)
                locationService.removeProvider(SlideMenuBaseActivity.this);
            locationService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationServiceBounded = true;
            // The binder is cast to LocationService.LocationBinder, so this only works for a
            // service in the same process. The activity becomes the foreground provider before the
            // hook runs.
            LocationService.LocationBinder binder = (LocationService.LocationBinder) service;
            locationService = binder.getLocationServiceInstance();
            locationService.setForegroundProvider(SlideMenuBaseActivity.this);
            onLocationServiceConnected(locationService);
        }
    };

    protected void onLocationServiceConnected(LocationService service) {
    }

    /**
     * Returns null until the service has connected and again after onStop unbinds it, so callers
     * must check for null.
     */
    protected final LocationService getLocationService() {
        if (locationServiceBounded) {
            return locationService;
        }
        return null;
    }

    /**
     * Null when not connected; otherwise whatever the service reports as its last location, which
     * may itself be null.
     */
    protected final Location getLastKnownServiceLocation() {
        if (locationServiceBounded) {
            return locationService.getLastKnownLocation();
        }
        return null;
    }

    /**
     * Holds the status instead of acting on it; onStart handles it with the stored waybill the
     * next time the activity starts.
     */
    protected void handleDelayedWaybillCheckResult(WaybillService.CheckWaybillStatus status) {
        mDelayedWaybillStatus = status;
    }

    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus status, Waybill waybill) {
        // Two steps. First, an existing active trip is marked aborted or finished to match the
        // status. Then the status decides what the trip becomes next.
        if (status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted) {
            Trip trip = Trip.getActiveTrip(this.getApplicationContext());
            if (trip != null)
                trip.tripAlreadyAborted();
        } else if (status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted) {
            Trip trip = Trip.getActiveTrip(this.getApplicationContext());
            if (trip != null)
                trip.tripAlreadyFinished();
        }

        // For example, CurrentWaybillFinishedNewWaybillStarted marks the old trip finished and
        // then makes a trip from the new waybill active. ResumeCurrentWaybill keeps the trip. Any
        // other status, such as CurrentWaybillAbortedNothingStarted, removes the active trip.
        if (status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted ||
                status == WaybillService.CheckWaybillStatus.NewWaybillStarted) {
            // The new trip is built from the waybill passed in and stored as active before the
            // dialog reads it.
            Trip.setActiveTrip(
                    getApplicationContext(),
                    Trip.createTrip(waybill, getApplicationContext())
            );
            showNewWaybillDialog();
        } else if (status == WaybillService.CheckWaybillStatus.ResumeCurrentWaybill) {
            showNewWaybillDialog();
        } else {
            Trip.removeActiveTrip(getApplicationContext());
        }
    }

    private void showNewWaybillDialog() {
        String reference = null;
        // The reference comes from the active trip's waybill template and stays null when there is
        // no trip or no waybill.
        Trip currentTrip = Trip.getActiveTrip(this);
        if (currentTrip != null) {
            Waybill b = currentTrip.getWaybill();
            if (b != null)
                reference = b.getTemplateReference();
        }
        String truckLicense = PreferencesHelper.getInstance().getTruckLicense();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.waybill_active_alert_title);
        StringBuilder messageBuilder = new StringBuilder();
        // Four message formats. With both a reference and a truck license, both are shown. With
        // only one of them, only that one is shown. With neither, a plain message is shown.
        if (!TextUtils.isEmpty(reference)) {
            if (!TextUtils.isEmpty(truckLicense)) {
                messageBuilder.append(getString(R.string.waybill_active_alert_message_format_reference_license, reference, truckLicense));
            } else {
                messageBuilder.append(getString(R.string.waybill_active_alert_message_format_reference, reference));
            }
        } else {
            if (!TextUtils.isEmpty(truckLicense)) {
                messageBuilder.append(getString(R.string.waybill_active_alert_message_format_license, truckLicense));
            } else {
                messageBuilder.append(getString(R.string.waybill_active_alert_message));
            }
        }
        // User-type installs get an extra line appended, matching the truck unregister that the No
        // button starts for them.
        if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.User) {
            messageBuilder.append(getString(R.string.waybill_active_alert_message_unregister));
        }
        builder.setMessage(messageBuilder.toString());
        builder.setPositiveButton(R.string.yes_alert_btn_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes opens the trip screen and leaves the active trip in place.
                startActivity(new Intent(SlideMenuBaseActivity.this, ActivityTrip.class));
                mWaybillDialogVisible = false;
            }
        });

        builder.setNegativeButton(R.string.no_alert_btn_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No drops the active trip and its notification. For User-type installs it also
                // starts the truck unregister task.
                Trip.removeActiveTrip(getApplicationContext());
                hideActiveTripNotification();
                if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.User) {
                    startUnregisterTruckTask();
                }
                mWaybillDialogVisible = false;
            }
        });
        // The dialog cannot be cancelled, so it closes only through the two buttons, and each of
        // them clears the visibility flag.
        builder.setCancelable(false);
        // Set before show, so a save that happens while the dialog is up records it and
        // onRestoreInstanceState shows it again.
        mWaybillDialogVisible = true;
        alertDialog = builder.show();
    }


    @Override
    public void onWaybillCheckError(Error error) {
        // Errors with code "G391" are not reported. All others are sent to Crashlytics as a
        // non-fatal exception, and any failure while reporting is caught so the callback always
        // returns normally.
        if (!error.getCode().equals("G391")) {
            try {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(new Exception("Error while checking waybill: (" + error.getCode() + ") " + error.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Both services use the same request code, so the result is given to every requester
            // still waiting. Each is cleared so a later result is not delivered twice.
            case REQUEST_CHECK_SETTINGS:
                if (mFreetrackResolutionRequester != null) {
                    mFreetrackResolutionRequester.onResolutionResultReceived(resultCode, data);
                    mFreetrackResolutionRequester = null;
                }
                if (mLocationResolutionRequester != null) {
                    mLocationResolutionRequester.onResolutionResultReceived(resultCode, data);
                    mLocationResolutionRequester = null;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //Freetrack
    @Override
    public void resolutionRequiredForStatus(FreetrackService freetrackService, Status status) {
        // The freetrack service is cast to TrackingService, the type this activity binds. It is
        // remembered until onActivityResult delivers the settings result.
        mFreetrackResolutionRequester = (TrackingService) freetrackService;
        try {
            // Launches the system settings dialog. If the intent cannot be sent, nothing is
            // reported and the requester stays set.
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException ignored) {
        }
    }

    protected final void stopTrackingService() {
        // Tracking is stopped through the bound service first, which does nothing when not bound,
        // and then the service itself is asked to stop.
        stopTracking();
        Intent freetrackService = new Intent(this, TrackingService.class);
        stopService(freetrackService);
    }

    @Override
    public void resolutionRequiredForStatus(LocationService locationService, Status status) {
        // Same as the freetrack variant, but the requester is kept in the location field so its
        // result is forwarded separately.
        mLocationResolutionRequester = locationService;
        try {
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException ignored) {
        }
    }

    /**
     * Entry point for subclasses: it checks the notification permission first and asks for it when
     * missing.
     */
    protected final void bindFreetrackService() {
        bindFreetrackService(true);
    }

    private void bindFreetrackService(boolean checkPermission) {
        // When the permission is missing, the request is made and the bind is left to
        // onRequestPermissionsResult, which calls back with checkPermission false.
        if (checkPermission && !hasPostNotificationPermission()) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_PERMISSION_POST_NOTIFICATIONS
            );
            return;
        }
        // A new connection is created on each bind and stored, so unbindTrackingService releases
        // that exact instance.
        mFreetrackServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mTrackingServiceBound = false;
                mTrackingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mTrackingServiceBound = true;
                // Both the binder and the instance it returns are cast, so the bound service must
                // be a local TrackingService. Once connected, the activity becomes the foreground
                // provider and the onFreetrackServiceBound hook runs.
                FreetrackService.FreetrackBinder binder = (FreetrackService.FreetrackBinder) service;
                mTrackingService = (TrackingService) binder.getLocationServiceInstance();
                mTrackingService.setForegroundProvider(SlideMenuBaseActivity.this);
                onFreetrackServiceBound();
            }
        };
        // Bind to the tracking service
        Intent intent = new Intent(this, TrackingService.class);
        bindService(intent, mFreetrackServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean hasPostNotificationPermission() {
        // POST_NOTIFICATIONS became a runtime permission in API 33 (TIRAMISU); on older versions
        // it is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return !(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED);
    }

    protected final void unbindTrackingService() {
        // Needs only a connection; a bind still waiting for its callback is released too.
        // mTrackingServiceBound is set only in onServiceConnected together with mTrackingService.
        if (mFreetrackServiceConnection != null) {
            unbindService(mFreetrackServiceConnection);
            mFreetrackServiceConnection = null;
            mTrackingServiceBound = false;
            // The activity removes itself as provider, so the service no longer calls back into a
            // stopped screen.
            if (mTrackingService != null)
                mTrackingService.removeProvider(this);
            mTrackingService = null;
        }
    }

    protected final void startTracking() {
        // Does nothing until the service has connected. The start and its analytics event happen
        // only when the service is not already tracking.
        if (mTrackingServiceBound) {
            if (!mTrackingService.isTracking()) {
                mTrackingService.startTracking();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.logEvent("start_tracking", null);
            }
        }
    }

    protected final void stopTracking() {
        // Mirror of startTracking: it acts and logs "stop_tracking" only when connected and
        // currently tracking.
        if (mTrackingServiceBound) {
            if (mTrackingService.isTracking()) {
                mTrackingService.stopTracking();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.logEvent("stop_tracking", null);
            }
        }
    }

    /**
     * Null until the tracking service connects and again after unbindTrackingService, so callers
     * must check for null.
     */
    protected final TrackingService getTrackingService() {
        if (mTrackingServiceBound)
            return mTrackingService;
        return null;
    }

    /**
     * Empty hook run once the tracking service has connected and this activity is its foreground
     * provider.
     */
    protected void onFreetrackServiceBound() {
    }

    /**
     * The network and GPS warning callbacks do nothing here; subclasses override them to react.
     */
    @Override
    public void onNoNetworkConnectionWarning(Calendar time) {

    }

    @Override
    public void onNetworkConnectionReturned() {

    }

    @Override
    public void onNoGPSWarning(Calendar time) {

    }

    @Override
    public void onGPSReturned() {

    }
    
    // truck log off
    public void startUnregisterTruckTask() {
        // Same lookup-then-add pattern as the other unregister tasks. The waybill dialog's No
        // button also starts this task.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mUnregisterTruckTaskFragment = (UnregisterTruckTaskFragment) fm.findFragmentByTag(TAG_UNREGISTER_TRUCK_TASK_FRAGMENT);
            if (mUnregisterTruckTaskFragment == null) {
                mUnregisterTruckTaskFragment = UnregisterTruckTaskFragment.newInstance();
                fm.beginTransaction().add(mUnregisterTruckTaskFragment, TAG_UNREGISTER_TRUCK_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteUnregisterTruckTask() {
        showProgressDialog(null, getResources().getString(R.string.unregister_truck_progress_dialog_msg), false);
    }

    @Override
    public void onCancelledUnregisterTruckTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UNREGISTER_TRUCK_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteUnregisterTruckTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UNREGISTER_TRUCK_TASK_FRAGMENT);
    }

    @Override
    public void onUnregisterTruckTaskSuccess() {
        // A vehicle-unregister event is recorded only when day tracking is on and a work period is
        // stored (-1 is treated as none).
        if (ConfigurationHelper.getInstance().getUseDayTracking()) {
            if (PreferencesHelper.getInstance().getWorkPeriodId() != -1) {
                // The truck license is logged, or the truck reference when the license is empty.
                String logg = TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())
                        ? PreferencesHelper.getInstance().getTruckReference() : PreferencesHelper.getInstance().getTruckLicense();
                Coordinate coordinate = null;
                // The coordinate stays null when the tracking service is not connected or has no
                // last location, and the event is sent without one.
                TrackingService trackingService = getTrackingService();
                if (trackingService != null) {
                    Location location = trackingService.getLastKnownLocation();
                    if (location != null)
                        coordinate = new Coordinate(location);
                }
                EventService.handleEvent(this,
                        new Event(PreferencesHelper.getInstance().getWorkPeriodId(),
                                PreferencesHelper.getInstance().getTruckId(),
                                Event.EventType.unregisterVehicle, new GregorianCalendar(), coordinate, logg));
                // Tracking stops only after the event has been handed to EventService.
                stopTracking();
            }
        }
        // The truck is cleared and the menu is told to refresh whether or not an event was sent.
        PreferencesHelper.getInstance().resetTruck();
        sendBroadcast(new Intent().setAction("com.lanribex.grip.updateslidemenu"));
    }

    @Override
    public void onUnregisterTruckTaskError(Error e) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.unregister_vehicle_error_alert_title));
        alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
        // Same "message (code)" format as the other unregister error dialogs; the dialog is kept
        // in alertDialog for onDestroy.
        alertDialogBuilder.setMessage(String.format("%s (%s)", e.getMessage(), e.getCode()));
        alertDialog = alertDialogBuilder.show();
    }
}
