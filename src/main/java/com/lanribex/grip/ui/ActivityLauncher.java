/*
 * Runs the startup checks that come before syncing. First it checks whether Google Play services
 * is available and stores the push registration id; then it starts a version check in a
 * tag-tracked fragment. Two receivers registered in onCreate react to the version-check broadcasts
 * by starting sync, offering an optional update, or showing a blocking obsolete-version popup. The
 * chain is startSync, then checkGooglePlayServices, then registerGoogleCloudMessaging or the error
 * dialog, then startCheckVersionTask, then a receiver. Whether each dialog is showing is saved in
 * the instance state, and the dialog is rebuilt on restore.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.taskfragments.CheckVersionTaskFragment;

public class ActivityLauncher extends ActivityLauncherBase
    implements CheckVersionTaskFragment.CheckVersionTaskCallbacks {

  /**
   * Request code passed to getErrorPendingIntent. onActivityResult does not handle it here, so its
   * results fall through to the superclass.
   */
  public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  /**
   * Tag under which the version-check fragment is added, looked up and removed. Sharing it lets
   * startCheckVersionTask detect a check that is already running.
   */
  private static final String TAG_CHECK_VERSION_TASK_FRAGMENT = "check_version_task_fragment";

  /**
   * Dialog references are kept so onSaveInstanceState can record whether each is showing and
   * onDestroy can dismiss them.
   */
  private AlertDialog updateAvailableDialog;
  private AlertDialog playServicesErrorDialog;

  /**
   * Both receivers are created in setupReceiver and unregistered in onDestroy, which needs them
   * non-null, so registration must happen in onCreate.
   */
  private BroadcastReceiver versionCheckSucceededReceiver;
  private BroadcastReceiver versionCheckFailedReceiver;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupReceiver();
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * The update dialog is rebuilt directly. The Play services dialog is recreated by rerunning the
   * whole check, which queries availability again: if the problem was solved meanwhile, the flow
   * goes straight to registration and the version check with no dialog.
   */
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      // if the dialogs were showing in the previous instance, they must be recreated
      if (savedInstanceState.getBoolean("updateAvailableDialogShowing", false)) {
        showUpdateAvailableDialog();
      }
      if (savedInstanceState.getBoolean("playServicesErrorDialogShowing", false)) {
        checkGooglePlayServices();
      }
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These flags are what onRestoreInstanceState reads to decide which dialogs to recreate.
    outState.putBoolean("updateAvailableDialogShowing", updateAvailableDialog != null &&
        updateAvailableDialog.isShowing());
    outState.putBoolean("playServicesErrorDialogShowing", playServicesErrorDialog != null &&
        playServicesErrorDialog.isShowing());
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // unregister all broadcast receivers
    unregisterReceiver(versionCheckSucceededReceiver);
    unregisterReceiver(versionCheckFailedReceiver);
    // Hide the alerts
    if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) {
      updateAvailableDialog.dismiss();
      updateAvailableDialog = null;
    }
    if (playServicesErrorDialog != null && playServicesErrorDialog.isShowing()) {
      playServicesErrorDialog.dismiss();
      playServicesErrorDialog = null;
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 1100 is the request code used by showObsoleteAppWarning. Any result from that popup,
    // including backing out of it, finishes the activity, so an obsolete app cannot continue to
    // sync.
    if (requestCode == 1100) { // obsolete version warning dialog result
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Instead of syncing at once, this begins the Play services and version-check chain. Sync starts
   * only when a receiver or dialog callback later calls startSyncService.
   */
  @Override protected void startSync() {
    checkGooglePlayServices();
  }

  /**
   * Set up the broadcast receivers for the check version commands
   */
  private void setupReceiver() {
    IntentFilter filter = new IntentFilter("com.lanribex.grip.versionchecksucceeded");
    versionCheckSucceededReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // if no version needs to be updated, binding to the sync service can begin
        String server_version = intent.getStringExtra("version");
        String min_server_version = intent.getStringExtra("min_version");

        if (!TextUtils.isEmpty(min_server_version)
            && UserManager.compareVersions(Grip.getVersionName(), min_server_version) < 0) {
          showObsoleteAppWarning();
        } else if (server_version == null
            || UserManager.compareVersions(Grip.getVersionName(), server_version) >= 0) {
          startSyncService();
        } else {
          showUpdateAvailableDialog();
        }
      }
    };
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
    ContextCompat.registerReceiver(this, versionCheckSucceededReceiver, filter,
        ContextCompat.RECEIVER_NOT_EXPORTED);

    filter = new IntentFilter("com.lanribex.grip.versioncheckfailed");
    // A failed version check still starts sync, so a check error never blocks the user.
    versionCheckFailedReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        startSyncService();
      }
    };
    ContextCompat.registerReceiver(this, versionCheckFailedReceiver, filter,
        ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private void registerGoogleCloudMessaging() {
    // The token is stored before the version check starts, so everything that follows sees the
    // current id.
    String registrationId = FirebaseInstanceId.getInstance().getToken();
    PreferencesHelper.getInstance().setPushRegistrationId(registrationId);
    startCheckVersionTask();
  }

  /**
   * Checks that Google Play services is available (and offers to resolve the problem if it's not),
   * then stores the push registration id and starts the version check
   */
  private void checkGooglePlayServices() {

    // Any result other than SUCCESS takes the error branch, even one that is not user-recoverable.
    final int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

    if (error != ConnectionResult.SUCCESS) {
      // clear the push registration id while Google Play services are unavailable
      PreferencesHelper.getInstance().setPushRegistrationId("");

      // Errors the user cannot fix get no dialog; the version check starts straight away.
      if (GooglePlayServicesUtil.isUserRecoverableError(error)) {
        String button;
        final PendingIntent errorIntent =
            GooglePlayServicesUtil.getErrorPendingIntent(error, this, PLAY_SERVICES_RESOLUTION_REQUEST);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title, message and button text are picked by error code. Any other recoverable code gets
        // generic text and an OK button.
        if (error == ConnectionResult.SERVICE_MISSING) {
          builder.setTitle(getResources().getString(R.string.common_google_play_services_install_title));
          builder.setMessage(getResources().getString(R.string.google_play_services_install_text));
          button = getResources().getString(R.string.common_google_play_services_install_button);
        } else if (error == ConnectionResult.SERVICE_DISABLED) {
          builder.setTitle(getResources().getString(R.string.common_google_play_services_enable_title));
          builder.setMessage(getResources().getString(R.string.google_play_services_enable_text));
          button = getResources().getString(R.string.common_google_play_services_enable_button);
        } else if (error == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
          builder.setTitle(getResources().getString(R.string.common_google_play_services_update_title));
          builder.setMessage(getResources().getString(R.string.google_play_services_update_text));
          button = getResources().getString(R.string.common_google_play_services_update_button);
        } else {
          builder.setTitle(getResources().getString(R.string.google_play_services_unknown_error_title));
          builder.setMessage(getResources().getString(R.string.common_google_play_services_unknown_issue));
          button = getResources().getString(R.string.ok);
        }

        // The positive button, the negative button and cancelling all end in
        // startCheckVersionTask, so Play services trouble never stops startup.
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            try {
              // this action will open Google Play config if error resolution intent is required
              errorIntent.send();
            } catch (PendingIntent.CanceledException e) {
              Log.e("", "Sending Error PendingIntent failed");
            }
            catch (NullPointerException e) {
              Log.e("", "Sending Error PendingIntent is null");
            }
            startCheckVersionTask();
          }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            startCheckVersionTask();
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            startCheckVersionTask();
          }
        });
        // Stored so the showing state can be saved and the dialog dismissed in onDestroy.
        playServicesErrorDialog = builder.show();
      } else {
        startCheckVersionTask();
      }
    } else {
      registerGoogleCloudMessaging();
    }
  }

  /**
   * Show up a dialog asking the user to update to the latest version of the app
   */
  private void showUpdateAvailableDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(getResources().getString(R.string.updateavailabletitle));
    builder.setMessage(getResources().getString(R.string.playstoreupdateavailable));

    String packagename = getPackageName();
    // Debuggable variant suffixes are stripped so the store link targets the release package, e.g.
    // "x.beta" becomes "x".
    if (Grip.isDebuggable()) {
      packagename = packagename.replace(".alpha", "").replace(".beta", "").replace(".debug", "");
    }

    // Determine whether marketplace is available and create listeners for the dialog buttons
    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "market://details?id=" + packagename));
    final Intent alternateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "http://play.google.com/store/apps/details?id=" + packagename));

    // Each store link counts as usable only if some activity on the device resolves it.
    boolean isMarketIntentValid = false;
    boolean isAlternateIntentValid = false;

    PackageManager packageManager = getPackageManager();
    if (marketIntent.resolveActivity(packageManager) != null) {
      isMarketIntentValid = true;
    }

    if (alternateIntent.resolveActivity(packageManager) != null) {
      isAlternateIntentValid = true;
    }

    // With neither link usable, the dialog offers only OK, which continues to sync.
    if (!isMarketIntentValid && !isAlternateIntentValid) {
      builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          startSyncService();
        }
      });
    } else {
      // The market link is preferred; the web link is used only when no market app resolves.
      final boolean possitiveButtonIntentValid = isMarketIntentValid;
      builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          // if there is no market app on the device, at least try to open the website -
          // if this fails as well, tough luck.
          if (possitiveButtonIntentValid) {
            // Request code 1000 is not handled specially in onActivityResult, and this path does
            // not call startSyncService.
            startActivityForResult(marketIntent, 1000);
          } else {
            startActivityForResult(alternateIntent, 1000);
          }
        }
      });
      builder.setNegativeButton(getResources().getString(R.string.skip_alert_btn_title), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          startSyncService();
        }
      });
    }

    // Dismissing with back or outside touch behaves like Skip and starts sync.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        startSyncService();
      }
    });

    updateAvailableDialog = builder.show();
  }

  /**
   * Show up a more or less blocking popup to warn the user of the obsolete version
   */
  private void showObsoleteAppWarning() {
    // Popup opened with button_mode 1. Its result arrives under request code 1100, which makes
    // onActivityResult finish this activity.
    Intent i = new Intent(this, ActivityPopup.class);
    i.putExtra("title", getResources().getText(R.string.updaterequiredtitle));
    i.putExtra("text", getResources().getText(R.string.updaterequiredtext));
    i.putExtra("button_mode", 1);
    startActivityForResult(i, 1100);
  }

  /**
   * Uses commitAllowingStateLoss so removal still works when the callback arrives after the state
   * has been saved.
   */
  private void removeFragmentWithTag(String tag) {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
    if (fragment != null) {
      getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
  }

  private void startCheckVersionTask() {
    // No fragment is added once the activity is finishing, e.g. after the obsolete warning's
    // result.
    if (!isFinishing()) {
      FragmentManager fm = getSupportFragmentManager();
      CheckVersionTaskFragment updateFragment =
          (CheckVersionTaskFragment) fm.findFragmentByTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
      // Looking up by tag first means repeated calls, such as a restore and a dialog click, start
      // only one check.
      if (updateFragment == null) {
        // The first time this runs, you won't have a fragment yet, so you need to add it.
        updateFragment = CheckVersionTaskFragment.newInstance();
        fm.beginTransaction().add(updateFragment, TAG_CHECK_VERSION_TASK_FRAGMENT).commitAllowingStateLoss();
      }
    }
  }

  @Override
  public void onPreExecuteCheckVersionTask() {

  }

  @Override
  public void onPostExecuteCheckVersionTask() {
    // Removing the finished fragment lets a later startCheckVersionTask add a fresh one instead of
    // finding the stale one.
    removeFragmentWithTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
  }

  @Override
  public void onCancelledCheckVersionTask() {
    // A cancelled check is removed the same way, so the check can be started again later.
    removeFragmentWithTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
  }

}
