/*
 * Home screen for starting a work period: it shows a time-of-day greeting, runs a daily
 * app-version check and starts the work period through headless task fragments looked up by tag,
 * so a running task is reused rather than duplicated. The version check reports back through a
 * broadcast that onStart registers and onStop unregisters. Its receiver shows either a blocking
 * update popup or an optional update dialog. When starting succeeds and a truck id is set, a
 * registerVehicle event is sent, a Freetrack listener is attached and a license check may run; a
 * timed success dialog then opens the template list and finishes. Whether dialogs are showing is
 * saved in the instance state and they are rebuilt on restore.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.FreetrackDetectionListener;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.taskfragments.CheckVersionTaskFragment;
import com.lanribex.grip.taskfragments.StartWorkPeriodTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.IconButton;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityStartWorkPeriod extends SlideMenuBaseActivity
                                     implements CheckVersionTaskFragment.CheckVersionTaskCallbacks,
                                                StartWorkPeriodTaskFragment.StartWorkPeriodTaskCallbacks {

    /**
     * Tags under which the task fragments are added. Looking up these tags finds a fragment that
     * is already present, including after recreation.
     */
    private static final String TAG_CHECK_VERSION_TASK_FRAGMENT = "check_version_task_fragment";
    private static final String TAG_START_WORK_PERIOD_TASK_FRAGMENT = "start_work_period_task_fragment";
    // Time in ms (24hrs) when next to check for a new version of the app:
    private static final int VERSION_CHECK_INTERVAL = 24 * 60 * 60 * 1000;

    private CheckVersionTaskFragment checkVersionTaskFragment;
    private BroadcastReceiver versionCheckSucceededReceiver;
    private AlertDialog updateAvailableDialog;
    /**
     * Non-null from showStartSucceededDialog until its dismiss listener runs, which is the state
     * onSaveInstanceState records.
     */
    private FinishDialog mStartWorkPeriodSucceededDialog;
    private StartWorkPeriodTaskFragment mStartWorkPeriodTaskFragment;
    /**
     * Registered in onCreate and kept until onDestroy, unlike the version receiver, which lives
     * only between onStart and onStop.
     */
    private BroadcastReceiver showWorkPeriodReceiver;
    private AlertDialog mAlertDialog;   // general alert dialog

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_startworkperiod);

        initLayout();
        setupMenuReceivers();
    }

    private void initLayout() {
        HeaderView header = (HeaderView) this.findViewById(R.id.start_header);
        header.setTitle(this.getResources().getString(R.string.start_workperiod_title));
        header.enableLeftHeaderButton(true);
        header.setLeftHeaderButtonDrawables(this.getResources().getDrawable(R.drawable.icon_menu),
                this.getResources().getDrawable(R.drawable.icon_menu));
        header.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {

            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                toggle();
            }
        });

        // Create a personal greeting:
        BoldTextView tvGreeting = (BoldTextView) this.findViewById(R.id.start_titletextview);
        String greeting = createGreeting();
        tvGreeting.setText(greeting);

        IconButton btStart = (IconButton) this.findViewById(R.id.start_startbutton);
        btStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startWorkPeriodTask();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on each start and unregistered in onStop, so the version broadcast is handled
        // only while the screen is started.
        setupReceivers();

        // Check for a new version once per interval, unless the update dialog is already showing:
        GregorianCalendar now = new GregorianCalendar();
        // If the last check was 25 hours ago, the difference is 90,000,000 ms, above the
        // 86,400,000 ms interval, so a check starts; at 23 hours it does not.
        if ((now.getTimeInMillis() - PreferencesHelper.getInstance().getLastVersionCheckTimestamp()) > VERSION_CHECK_INTERVAL) {
            // No check is started while the update dialog is showing.
            if(!(updateAvailableDialog != null && updateAvailableDialog.isShowing()))
                startCheckVersionTask();
        }

        bindFreetrackService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with setupReceivers in onStart; without this, each start would add another
        // registration.
        unregisterReceiver(versionCheckSucceededReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved as flags only; onRestoreInstanceState rebuilds the dialogs from them rather than
        // restoring the dialog objects.
        outState.putBoolean("updateAvailableDialogShowing", updateAvailableDialog != null && updateAvailableDialog.isShowing());
        // Tests the field rather than isShowing, because only the dialog's dismiss listener clears
        // the field.
        outState.putBoolean("startSucceededDialogShowing", mStartWorkPeriodSucceededDialog != null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Re-fetches the task fragments held by the fragment manager, so the fields point at the
        // current instances.
        checkVersionTaskFragment = (CheckVersionTaskFragment) fragmentManager
                .findFragmentByTag(TAG_CHECK_VERSION_TASK_FRAGMENT);

        mStartWorkPeriodTaskFragment = (StartWorkPeriodTaskFragment) fragmentManager
                .findFragmentByTag(TAG_START_WORK_PERIOD_TASK_FRAGMENT);
        // If the start task fragment is still present, it has not reported back yet, so its
        // progress dialog is shown again.
        if(mStartWorkPeriodTaskFragment != null) {
            showProgressDialog(null, getString(R.string.start_work_period_alert_msg), false);
        }

        if(outState.getBoolean("updateAvailableDialogShowing", false))
            showUpdateAvailableDialog();

        // Showing it again builds a new dialog with its own 2500 ms timer and the same dismiss
        // handling.
        if(outState.getBoolean("startSucceededDialogShowing", false))
            showStartSucceededDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the registration in setupMenuReceivers.
        if (showWorkPeriodReceiver != null) {
            unregisterReceiver(showWorkPeriodReceiver);
            showWorkPeriodReceiver = null;
        }

        if(updateAvailableDialog != null && updateAvailableDialog.isShowing()) {
            updateAvailableDialog.dismiss();
            updateAvailableDialog = null;
        }

        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if(mStartWorkPeriodSucceededDialog != null && mStartWorkPeriodSucceededDialog.isShowing()) {
            mStartWorkPeriodSucceededDialog.dismiss();
            mStartWorkPeriodSucceededDialog = null;
        }

        dismissProgressDialog();
    }

    @Override
    protected void onFinishReceived() {

    }

    @Override
    protected void onHomeFinishReceived() {
        finish();
    }

    private void setupReceivers() {
        IntentFilter versionCheckSucceededFilter = new IntentFilter("com.lanribex.grip.versionchecksucceeded");
        versionCheckSucceededReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // With version 2.3.0 installed and min_version 2.4.0, compareVersions is negative,
                // so the mandatory-update popup is shown and the optional dialog is not
                // considered.
                String currentVersion = intent.getStringExtra("version");
                String minimumVersion = intent.getStringExtra("min_version");
                // An empty min_version skips the mandatory check, leaving only the comparison with
                // the current version.
                if (!TextUtils.isEmpty(minimumVersion)
                        && (UserManager.compareVersions(Grip.getVersionName(), minimumVersion) < 0)) {
                    // The installed version is older than the minimum version:
                    showObsoleteAppWarning();
                } else if (UserManager.compareVersions(Grip.getVersionName(), currentVersion) < 0) {
                    // There's a new version available at the Google play store:
                    showUpdateAvailableDialog();
                }
            }
        };
        //noinspection UnspecifiedRegisterReceiverFlag
        ContextCompat.registerReceiver(this, versionCheckSucceededReceiver, versionCheckSucceededFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupMenuReceivers() {
        IntentFilter showWorkPeriodFilter = new IntentFilter("com.lanribex.grip.showstartworkperiod");
        showWorkPeriodReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Close the sliding menu and show this screen's content:
                getSlidingMenu().showContent(false);
            }
        };
        //noinspection UnspecifiedRegisterReceiverFlag
        registerReceiver(showWorkPeriodReceiver, showWorkPeriodFilter);
    }

    private void showObsoleteAppWarning() {
        // Opens the popup activity with button_mode 1 and request code 1100; onActivityResult here
        // only passes results to the superclass.
        Intent intent = new Intent(this, ActivityPopup.class);
        intent.putExtra("title", this.getResources().getText(R.string.updaterequiredtitle));
        intent.putExtra("text", this.getResources().getText(R.string.updaterequiredtext));
        intent.putExtra("button_mode", 1);
        this.startActivityForResult(intent, 1100);
    }

    private void showUpdateAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.updateavailabletitle));
        builder.setMessage(this.getResources().getString(R.string.playstoreupdateavailable));

        String appPackageName = getPackageName();
        // In debuggable builds these suffixes are stripped, so that a package name ending in .beta
        // points the store link at the same name without it.
        if (Grip.isDebuggable()) {
            appPackageName = appPackageName
                    .replace(".alpha", "")
                    .replace(".beta", "")
                    .replace(".debug", "");
        }

        final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
        PackageManager packageManager = this.getPackageManager();

        // resolveActivity returns null when no installed app handles the intent, so each link is
        // checked before it is offered.
        final boolean isStoreIntentValid = storeIntent.resolveActivity(packageManager) != null;
        final boolean isBrowserIntentValid = browserIntent.resolveActivity(packageManager) != null;

        // If neither link resolves, the dialog offers only OK and no update action.
        if(isStoreIntentValid || isBrowserIntentValid) {
            builder.setPositiveButton(this.getResources().getString(R.string.update),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The store-app link is preferred; the web link is used only when no
                            // store app resolves.
                            if(isStoreIntentValid) {
                                startActivityForResult(storeIntent, 1000);
                            } else {
                                startActivityForResult(browserIntent, 1000);
                            }
                        }
                    });
            builder.setNegativeButton(this.getResources().getString(R.string.skip_alert_btn_title), null);
        } else {
            builder.setPositiveButton(this.getResources().getString(R.string.ok), null);
        }

        // Kept so that onStart, onSaveInstanceState and onDestroy can test whether it is showing.
        this.updateAvailableDialog = builder.show();
    }

    private String createGreeting() {
        String userName = PreferencesHelper.getInstance().getUserName();
        final Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, and HOUR_OF_DAY runs from 0 to
        // 23.
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        // When a user name is stored, it is passed as a format argument to the named greeting;
        // otherwise the plain variants are used.
        if (!TextUtils.isEmpty(userName)) {
            // Hours 0–4 and 21–23 are night, 5–11 morning, 12–16 afternoon and 17–20 evening; for
            // example, 16:59 greets with afternoon and 17:00 with evening.
            if ((hourOfDay >= 0) && (hourOfDay < 5)) {
                 return getString(R.string.user_greeting_night_name, userName);
            } else if ((hourOfDay >= 5) && (hourOfDay < 12)) {
                return getString(R.string.user_greeting_morning_name, userName);
            } else if ((hourOfDay >= 12) && (hourOfDay < 17)) {
                return getString(R.string.user_greeting_afternoon_name, userName);
            } else if ((hourOfDay >= 17) && (hourOfDay < 21)) {
                return getString(R.string.user_greeting_evening_name, userName);
            } else if ((hourOfDay >= 21) && (hourOfDay < 24)) {
                return getString(R.string.user_greeting_night_name, userName);
            }
            return getString(R.string.user_greeting_placeholder);
        } else {
            if ((hourOfDay >= 0) && (hourOfDay < 5)) {
                return getString(R.string.user_greeting_night);
            } else if ((hourOfDay >= 5) && (hourOfDay < 12)) {
                return getString(R.string.user_greeting_morning);
            } else if ((hourOfDay >= 12) && (hourOfDay < 17)) {
                return getString(R.string.user_greeting_afternoon);
            } else if ((hourOfDay >= 17) && (hourOfDay < 21)) {
                return getString(R.string.user_greeting_evening);
            } else if ((hourOfDay >= 21) && (hourOfDay < 24)) {
                return getString(R.string.user_greeting_night);
            }
            return getString(R.string.user_greeting_placeholder);
        }
    }

    private void showStartSucceededDialog() {
        // A new dialog object is made on each call; the field stays set until the dismiss listener
        // clears it.
        mStartWorkPeriodSucceededDialog = new FinishDialog(this);
        mStartWorkPeriodSucceededDialog.setText(getString(R.string.workperiod_started));
        mStartWorkPeriodSucceededDialog.setTextColor(this.getResources().getColor(R.color.textcolor));
        mStartWorkPeriodSucceededDialog.setImage(this.getResources().getDrawable(R.drawable.icon_complete_small));
        mStartWorkPeriodSucceededDialog.setTimerTime(2500);
        // Whenever the dialog is dismissed, this listener opens the template list and finishes
        // this screen.
        mStartWorkPeriodSucceededDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                // Cleared first, so a later state save does not record the dialog as showing.
                mStartWorkPeriodSucceededDialog = null;
                Intent intent = new Intent(ActivityStartWorkPeriod.this, ActivityTemplateList.class);
                startActivity(intent);
                finish();
            }
        });
        mStartWorkPeriodSucceededDialog.show();
    }

    /** Starts the version check task unless it is already running */
    private void startCheckVersionTask() {
        // Nothing is started once the activity is finishing.
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            checkVersionTaskFragment = (CheckVersionTaskFragment) fragmentManager
                    .findFragmentByTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
            // At most one fragment is added per tag, so repeated onStart calls while a check is
            // running reuse it.
            if (checkVersionTaskFragment == null) {
                checkVersionTaskFragment = CheckVersionTaskFragment.newInstance();
                // commitAllowingStateLoss lets the add go through even after the instance state
                // has been saved, where commit would throw.
                fragmentManager.beginTransaction()
                        .add(checkVersionTaskFragment, TAG_CHECK_VERSION_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    /** Called when the check version task has started */
    @Override
    public void onPreExecuteCheckVersionTask() {
    }

    /** Called when the check version task has been cancelled */
    @Override
    public void onCancelledCheckVersionTask() {
        // Removing the fragment lets the next startCheckVersionTask add a fresh one.
        removeFragmentWithTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
    }

    /** Called when the check version task has finished */
    @Override
    public void onPostExecuteCheckVersionTask() {
        removeFragmentWithTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
    }

    /** Starts the start work period task unless it is already running */
    private void startWorkPeriodTask() {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mStartWorkPeriodTaskFragment = (StartWorkPeriodTaskFragment) fragmentManager
                    .findFragmentByTag(TAG_START_WORK_PERIOD_TASK_FRAGMENT);
            // Taps while a start is in progress find the existing fragment and add nothing.
            if (mStartWorkPeriodTaskFragment == null) {
                mStartWorkPeriodTaskFragment = StartWorkPeriodTaskFragment.newInstance();
                fragmentManager.beginTransaction()
                        .add(mStartWorkPeriodTaskFragment, TAG_START_WORK_PERIOD_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteStartWorkPeriodTask() {
        final String msg = getString(R.string.start_work_period_alert_msg);
        // onRestoreInstanceState shows the same message again if the task is still present after
        // recreation.
        showProgressDialog(null, msg, false);
    }

    /** Called when the start work period task has been cancelled */
    @Override
    public void onCancelledStartWorkPeriodTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_START_WORK_PERIOD_TASK_FRAGMENT);
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onPostExecuteStartWorkPeriodTask(WorkPeriod workPeriod) {
        removeFragmentWithTag(TAG_START_WORK_PERIOD_TASK_FRAGMENT);
        dismissProgressDialog();

        // A vehicle registration event is sent only when the truck id is 0 or more; otherwise the
        // success dialog shows at once.
        if(PreferencesHelper.getInstance().getTruckId() > -1) {
            // Uses the stored truck license when it is non-empty, and the truck reference
            // otherwise.
            String truckReference = (TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense()))
                    ? PreferencesHelper.getInstance().getTruckReference()
                    : PreferencesHelper.getInstance().getTruckLicense();
            // Stays null when the tracking service is unavailable or has no last known location,
            // in which case the event is sent without a position.
            Coordinate coordinate = null;
            TrackingService trackingService = getTrackingService();
            if (trackingService != null) {
                Location location = trackingService.getLastKnownLocation();
                if (location != null) {
                    coordinate = new Coordinate(location);
                }
            }

            Event event = new Event(PreferencesHelper.getInstance().getWorkPeriodId(),
                    PreferencesHelper.getInstance().getTruckId(),
                    Event.EventType.registerVehicle,
                    new GregorianCalendar(),
                    coordinate,
                    truckReference);
            EventService.handleEvent(this, event);

            // Register the Freetrack detection start/stop listener if a connection could be established:
            if (trackingService != null) {
                final FreetrackDetectionListener listener = new FreetrackDetectionListener(getApplicationContext());
                trackingService.setStartStopDetectionListener(listener);
            }
            // The success dialog is shown here only when this returns false; otherwise
            // handleCheckLicenseAvailabilityResult below shows it.
            if(!this.startCheckLicenseAvailabilityTask()) {
                showStartSucceededDialog();
            }
        } else {
            showStartSucceededDialog();
        }
    }

    @Override
    protected void handleCheckLicenseAvailabilityResult(com.lanribex.grip.models.Error error) {
        // Tracking starts only when the license check returned no error, and the success dialog
        // appears either way.
        if(error == null) {
            startTracking();
        }
        showStartSucceededDialog();
    }

    @Override
    public void onPostExecuteStartWorkPeriodTask(com.lanribex.grip.models.Error error) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_START_WORK_PERIOD_TASK_FRAGMENT);

        // Alert the user to this error:
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStartWorkPeriod.this);
        builder.setTitle(this.getResources().getString(R.string.warning));
        // Not cancelable, so it closes only through OK, whose listener clears mAlertDialog.
        builder.setCancelable(false);
        // An error with message Timeout and code 408 gives the failure text followed by " Timeout
        // (408)".
        builder.setMessage(getString(R.string.start_workperiod_failed_message)
                + " " + error.getMessage() + " (" + error.getCode() + ")");
        builder.setNeutralButton(ActivityStartWorkPeriod.this.getResources().getString(R.string.ok),
                new SingleDialogOnClickListener() {

                    @Override
                    public void onSingleClick(DialogInterface dialogInterface, int i) {
                        mAlertDialog = null;
                    }
                });
        mAlertDialog = builder.show();
    }
}
