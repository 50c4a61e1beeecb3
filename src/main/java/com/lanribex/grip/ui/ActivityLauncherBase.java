/*
 * Runs the launch sequence: it applies one-time data migrations after an app upgrade, makes sure
 * there is a login and a refreshed session, syncs data through SyncService when needed and then
 * opens the working screen. showLoginOrContinue is the central step and is re-entered after each
 * stage finishes: after a register screen returns, after the session task reports back and after
 * the update popup closes. Progress and the outcome of each sync part arrive as app-internal
 * broadcasts that set the flags held in the fields. Those flags are saved and restored across
 * recreation, so a sync that finished while the activity was being rebuilt still leads on to the
 * next screen.
 */
package com.lanribex.grip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.data.MaterialManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.UpdateSessionTaskFragment;
import com.lanribex.lib.freetrack.Freetrack;
import com.lanribex.lib.layout.view.ProgressView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityLauncherBase extends FragmentActivity implements UpdateSessionTaskFragment.UpdateSessionTaskCallbacks {
	private BroadcastReceiver dataSyncFinishedReceiver;
	private BroadcastReceiver locationSyncFailedReceiver;
	private BroadcastReceiver templateSyncFailedReceiver;
	private BroadcastReceiver truckSyncFailedReceiver;
	private BroadcastReceiver trailerSyncFailedReceiver;
	private BroadcastReceiver updateProgressReceiver;
	private BroadcastReceiver updateSessionSucceededReceiver;
	private BroadcastReceiver updateSessionFailedReceiver;

	private ProgressView mProgressView;
	private RegularTextView mTvProgress;
	private AlertDialog mAlertDialog;

	/**
	 * Running sum of the progress increments sent by the sync service, kept as a double so that
	 * fractional steps add up before being truncated to an int for the progress view.
	 */
	private double mProgress;
	private boolean mSyncing;
	/**
	 * The four part-success flags start true and are only ever set false by the matching failure
	 * broadcast, so they must be reset to true before each new sync.
	 */
	private boolean mTemplateSyncSucceeded;
	private boolean mTruckSyncSucceeded;
	private boolean mTrailerSyncSucceeded;
	private boolean mLocationSyncSucceeded;
	private boolean mPartialSyncFail;
	private boolean mSyncFinished;
	private boolean mSessionUpdated;
	/**
	 * Passed once to the register screen so it can tell that the previous session was invalidated,
	 * then cleared.
	 */
	private boolean mInvalidatedSession;
	
	public static final String INTENT_KEY_SESSION_INVALIDATED = "intent_key_session_invalidated";

	private static final String TAG_UPDATE_SESSION_TASK_FRAGMENT = "update_session_task_fragment";

	/** Async fragment handling the update session task */
	private UpdateSessionTaskFragment mUpdateSessionTaskFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Grip.setDebuggable(this);
		
		// Restored values take priority over the launch intent, so a recreated activity keeps its
		// own flags and does not re-read the invalidation extra.
		if (savedInstanceState != null) {
			mProgress = savedInstanceState.getDouble("mProgress", 0);
			mSyncing = savedInstanceState.getBoolean("mSyncing", false);
			mTemplateSyncSucceeded = savedInstanceState.getBoolean("mTemplateSyncSucceeded", true);
			mTruckSyncSucceeded = savedInstanceState.getBoolean("mTruckSyncSucceeded", true);
			mTrailerSyncSucceeded = savedInstanceState.getBoolean("mTrailerSyncSucceeded", true);
			mLocationSyncSucceeded = savedInstanceState.getBoolean("mLocationSyncSucceeded", true);
			mPartialSyncFail = savedInstanceState.getBoolean("mPartialSyncFail", false);
			mSyncFinished = savedInstanceState.getBoolean("mSyncFinished", false);
			mSessionUpdated = savedInstanceState.getBoolean("sessionUpdated", false);
			mInvalidatedSession = savedInstanceState.getBoolean("invalidatedSession", false);
		} else {
			mProgress = 0;
			mSyncing = false;
			mTemplateSyncSucceeded = true;
			mTruckSyncSucceeded = true;
			mTrailerSyncSucceeded = true;
			mLocationSyncSucceeded = true;
			mPartialSyncFail = false;
			mSyncFinished = false;
			mSessionUpdated = false;
			mInvalidatedSession = getIntent().getBooleanExtra(INTENT_KEY_SESSION_INVALIDATED, false);
		}
		if (Grip.isDebuggable()) {
			Log.i(getResources().getString(R.string.app_name), "Starting application in debug mode");
		} else {
			android.util.Log.i(getResources().getString(R.string.app_name), "Starting application");
		}

		Freetrack.isGooglePlayServicesAvailable(this);
		LocationService.isGooglePlayServicesAvailable(this);

		setContentView(R.layout.activity_launcher);

		initLayout();

		setupReceiver();

		// The migration and login flow starts only on a fresh launch; after recreation the running
		// sync service keeps broadcasting to the newly registered receivers instead.
		if (savedInstanceState == null) {
			checkUpdateScenarios();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only an intent that carries the extra changes the flag, so a plain relaunch intent
		// leaves an earlier invalidation in place.
		if (intent.hasExtra(INTENT_KEY_SESSION_INVALIDATED)) {
			mInvalidatedSession = intent.getBooleanExtra(INTENT_KEY_SESSION_INVALIDATED, false);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Covers the case where the finish broadcast arrived before the activity was rebuilt;
			// mProgressView is already set because onCreate runs first.
			if (mSyncFinished) {
				mProgressView.setProgress(100);

				proceedAfterSync();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putDouble("mProgress", mProgress);
		outState.putBoolean("mSyncing", mSyncing);
		outState.putBoolean("mTemplateSyncSucceeded", mTemplateSyncSucceeded);
		outState.putBoolean("mTruckSyncSucceeded", mTruckSyncSucceeded);
		outState.putBoolean("mTrailerSyncSucceeded", mTrailerSyncSucceeded);
		outState.putBoolean("mLocationSyncSucceeded", mLocationSyncSucceeded);
		outState.putBoolean("mPartialSyncFail", mPartialSyncFail);
		outState.putBoolean("mSyncFinished", mSyncFinished);
		outState.putBoolean("sessionUpdated", mSessionUpdated);
		outState.putBoolean("invalidatedSession", mInvalidatedSession);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All eight receivers from setupReceiver are unregistered here, matching the registration
		// made in every onCreate.
		unregisterReceiver(dataSyncFinishedReceiver);
		unregisterReceiver(updateProgressReceiver);
		unregisterReceiver(templateSyncFailedReceiver);
		unregisterReceiver(truckSyncFailedReceiver);
		unregisterReceiver(trailerSyncFailedReceiver);
		unregisterReceiver(locationSyncFailedReceiver);
		unregisterReceiver(updateSessionSucceededReceiver);
		unregisterReceiver(updateSessionFailedReceiver);
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 801 is the request code of the login registration screen, 802 that of user registration
		// and 1300 that of the update popup; cancelling either registration screen closes the
		// app's launcher.
		if (requestCode == 801) {
			if (resultCode == Activity.RESULT_OK) {
				showLoginOrContinue();
			} else if (resultCode == Activity.RESULT_CANCELED){
				finish();
			}
		} else if (requestCode == 802) {
			if (resultCode == Activity.RESULT_OK) {
				// mSyncing is set before the sync starts so that a later showLoginOrContinue does
				// not start a second sync.
				mSyncing = true;
				initFreetrack();
				startSync();
			} else if (resultCode == Activity.RESULT_CANCELED){
				finish();
			}
		} else if (requestCode == 1300) {
			// The popup's result code is ignored; any way of closing it continues the launch.
			showLoginOrContinue();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initLayout() {
		mProgressView = (ProgressView) findViewById(R.id.launcher_progressview);
		mTvProgress = (RegularTextView) findViewById(R.id.launcher_tvprogress);
		mTvProgress.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Only the top padding is replaced; setPadding takes raw pixels.
		mTvProgress.setPadding(mTvProgress.getPaddingLeft(), 20, mTvProgress.getPaddingRight(), mTvProgress.getPaddingBottom());
	}
	
	private void startNextActivity() {
		User.UserType utype = PreferencesHelper.getInstance().getUserType();
		// Only Driver and Shovel users go on into the app; every other user type is logged out and
		// sent back through the login flow.
		if (utype == User.UserType.Driver || utype == User.UserType.Shovel) {
			final Intent intent;
			// With day tracking on and a work period id of -1, the user is asked to start a work
			// period before seeing the template list.
			if (ConfigurationHelper.getInstance().getUseDayTracking() && PreferencesHelper.getInstance().getWorkPeriodId() == -1) {
				intent = new Intent(this, ActivityStartWorkPeriod.class);
			} else {
				intent = new Intent(this, ActivityTemplateList.class);
			}

			startActivity(intent);
			// The launcher finishes so that Back from the next screen does not return to it.
			finish();

		} else {
			UserManager.logout(this);
			// The flags are cleared so that the next pass through showLoginOrContinue updates the
			// session and syncs again.
			mSyncing = false;
			mSyncFinished = false;
			mSessionUpdated = false;
			showLoginOrContinue();
		}

	}

	@Override
	public void onBackPressed() {
		// The sync service is stopped before leaving so it does not keep running without the
		// launcher listening to it.
		stopSyncServiceForced();

		super.onBackPressed();
	}

	public void stopSyncServiceForced() {
		stopService(new Intent(this, SyncService.class));
	}

	protected final void showLoginOrContinue() {
		// Without an access token the user must register first; with one, the session is refreshed
		// once per launch before any sync.
		if (PreferencesHelper.getInstance().getAccessToken() != null) {
			if (!mSessionUpdated) {
				startUpdateSessionTask();
			} else {
				// For the Vehicle app type, a user id of 0 sends the user to user registration,
				// whose OK result (802) starts the sync directly.
				if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.Vehicle && PreferencesHelper.getInstance().getUserId() == 0) {
					// No user registered yet
					Intent intent = new Intent(ActivityLauncherBase.this, ActivityRegisterUser.class);
					startActivityForResult(intent, 802);

				} else {
					initFreetrack();

					// The guard keeps repeated calls, for example from the session-succeeded
					// broadcast, from starting a second sync.
					if (!mSyncing && !mSyncFinished) {
						mSyncing = true;
						checkIfSyncRequired();
					}
				}
			}
		} else {
			Intent intent = new Intent(ActivityLauncherBase.this, ActivityRegister.class);
			intent.putExtra(INTENT_KEY_SESSION_INVALIDATED, mInvalidatedSession);
			startActivityForResult(intent, 801);
			// Cleared after being handed over so a later trip to the register screen does not
			// report the invalidation again.
			mInvalidatedSession = false;
		}
	}

	protected final void initFreetrack() {
		Freetrack.init(ActivityLauncherBase.this, PreferencesHelper.getInstance().getAccessToken(), getResources().getString(R.string.FT_BASE_URL));
	}

	protected final void checkIfSyncRequired() {
		// A date that cannot be parsed gives null and is treated like no sync at all, so a full
		// sync runs.
		GregorianCalendar syncDate = DateTimeUtils.dateFromString(PreferencesHelper.getInstance().getTemplatesSyncDate());
		if (syncDate != null) {
			GregorianCalendar today = new GregorianCalendar();
			// The year and the day of the year are compared. A sync from the same calendar day
			// counts as today's and skips the sync.
			if (syncDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && syncDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				mProgressView.setProgress(100);
				// Synchronisation vom heutigen Tag, direkt weiter machen!
				startNextActivity();
			} else {
				startSync();
			}
		} else {
			startSync();
		}
	}

	protected void startSync() {
		startSyncService();
	}

	public void startSyncService() {
		// Resets every flag set by the receivers so the results of an earlier run do not leak into
		// this one.
		mTemplateSyncSucceeded = true;
		mTruckSyncSucceeded = true;
		mTrailerSyncSucceeded = true;
		mLocationSyncSucceeded = true;
		mPartialSyncFail = false;
		mSyncFinished = false;
		mProgress = 0;

		mProgressView.setProgress((int) mProgress);

		startService(new Intent(this, SyncService.class));
	}

	private void setupReceiver() {
		IntentFilter filter = new IntentFilter("com.lanribex.grip.syncfinished");
		// Marks the sync finished before proceeding, so that a recreation during the follow-up
		// dialog still sees the finished state and shows the dialog again.
		dataSyncFinishedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mSyncFinished = true;

				if (PreferencesHelper.getInstance().isFirstUse()) {
					PreferencesHelper.getInstance().setFirstUse(false);
				}

				mProgressView.setProgress(100);

				mSyncing = false;
				proceedAfterSync();
			}
		};
		ContextCompat.registerReceiver(this, dataSyncFinishedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.updatesyncprogress");
		updateProgressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast adds its increment; a broadcast without the extra subtracts 1.
				// Example: 0 + 12.5 + 12.5 gives 25.0, shown as 25.
				mProgress += intent.getDoubleExtra("progressupdate", -1d);
				mProgressView.setProgress((int) mProgress);
			}
		};
		ContextCompat.registerReceiver(this, updateProgressReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.templatesyncfailed");
		// The four failure receivers work alike: each marks its own part as failed and sets the
		// shared partial-failure flag that proceedAfterSync checks.
		templateSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTemplateSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		ContextCompat.registerReceiver(this, templateSyncFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.trucksyncfailed");
		truckSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTruckSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		ContextCompat.registerReceiver(this, truckSyncFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.trailersyncfailed");
		trailerSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTrailerSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		ContextCompat.registerReceiver(this, trailerSyncFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.locationsyncfailed");
		locationSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mLocationSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		ContextCompat.registerReceiver(this, locationSyncFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.updatesessionsucceeded");
		updateSessionSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Re-enters the main flow; if a session task is still attached,
				// startUpdateSessionTask adds no second one.
				showLoginOrContinue();
			}
		};
		ContextCompat.registerReceiver(this, updateSessionSucceededReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter("com.lanribex.grip.updatesessionfailed");
		updateSessionFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLauncherBase.this);
				// The dialog cannot be dismissed without pressing OK, and OK retries the session
				// update.
				builder.setCancelable(false);
				builder.setTitle(getResources().getString(R.string.error));
				builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						startUpdateSessionTask();
					}
				});
				// Shows the server's error text followed by its code in brackets.
				builder.setMessage(String.format("%s (%s)", intent.getStringExtra("error"), intent.getStringExtra("code")));
				mAlertDialog = builder.show();
			}
		};
		ContextCompat.registerReceiver(this, updateSessionFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
	}

	private void proceedAfterSync() {
		// On a partial failure the user sees which parts failed and then still proceeds to the
		// next screen after pressing OK.
		if (mPartialSyncFail) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.partialsyncfailtitle));
			builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startNextActivity();
				}
			});
			StringBuilder messageSb = new StringBuilder();
			messageSb.append(getResources().getString(R.string.partialsyncfail));
			messageSb.append("\n\n");
			if (!mTemplateSyncSucceeded) {
				messageSb.append("- ").append(getResources().getString(R.string.templates_label_upper)).append("\n");
			}
			if (!mTruckSyncSucceeded) {
				messageSb.append("- ").append(getResources().getString(R.string.trucks)).append("\n");
			}
			if (!mTrailerSyncSucceeded) {
				messageSb.append("- ").append(getResources().getString(R.string.trailers)).append("\n");
			}
			if (!mLocationSyncSucceeded) {
				messageSb.append("- ").append(getResources().getString(R.string.locations)).append("\n");
			}
			builder.setMessage(messageSb.toString());
			mAlertDialog = builder.show();
		} else {
			startNextActivity();
		}
	}

	private void checkUpdateScenarios() {
		// The current version is saved before any migration runs, so each migration step runs once
		// per upgrade, even if the app is closed during a step.
		int currentVersion = Grip.getVersionCode();
		int lastSavedVersion = PreferencesHelper.getInstance().getLastKnownVersionCode();

		PreferencesHelper.getInstance().setLastKnownVersionCode(currentVersion);

		// A saved version of zero or less skips all migrations, as does a launch without a version
		// increase.
		if (lastSavedVersion > 0 && currentVersion > lastSavedVersion) {
			// Each block runs when the upgrade crosses its threshold, so one upgrade can run
			// several blocks in order. Example: from 330500 to 360100 the 340000, 350000 and
			// 360000 blocks run, but neither the 330000 nor the 380000 block does.
			if (currentVersion >= 320000 && lastSavedVersion < 320000) {
				PreferencesHelper.getInstance().setLocationsSyncDate("");
				PreferencesHelper.getInstance().setTrucksSyncDate("");
				PreferencesHelper.getInstance().setTrailerssSyncDate("");
			}
			if (currentVersion >= 330000 && lastSavedVersion < 330000) {
				MaterialManager.deleteAllTrucks(this);
				MaterialManager.deleteAllTrailers(this);
				LocationManager.deleteAllLocations(this);

				PreferencesHelper.getInstance().resetTruck();
				PreferencesHelper.getInstance().resetTrailer();

				PreferencesHelper.getInstance().setTrucksSyncDate("");
				PreferencesHelper.getInstance().setTrailerssSyncDate("");
				PreferencesHelper.getInstance().setLocationsSyncDate("");
			}
			if (currentVersion >= 340000 && lastSavedVersion < 340000) {
				PreferencesHelper.getInstance().resetTruck();
				PreferencesHelper.getInstance().resetTrailer();
				MaterialManager.deleteAllTrucks(this);
				MaterialManager.deleteAllTrailers(this);
				PreferencesHelper.getInstance().setTrucksSyncDate("");
				PreferencesHelper.getInstance().setTrailerssSyncDate("");
			}
			if (currentVersion >= 350000 && lastSavedVersion < 350000) {
				PreferencesHelper.getInstance().resetTruck();
				PreferencesHelper.getInstance().resetTrailer();
				TripHistoryManager.cleanTripHistory(this, 0);
			}
			if (currentVersion >= 360000 && lastSavedVersion < 360000) {
				PreferencesHelper.getInstance().resetTruck();
				PreferencesHelper.getInstance().resetTrailer();
				MaterialManager.deleteAllTrucks(this);
				MaterialManager.deleteAllTrailers(this);
				PreferencesHelper.getInstance().setTrucksSyncDate("");
				PreferencesHelper.getInstance().setTrailerssSyncDate("");
			}

			if (currentVersion >= 380000 && lastSavedVersion < 380000) {
				PreferencesHelper.getInstance().setLocationsSyncDate("");
			}

			if (currentVersion >= 400000 && lastSavedVersion < 400000) {
				UserManager.logout(this);
			}

			if (currentVersion >= 407000 && lastSavedVersion < 407000) {
				PreferencesHelper.getInstance().setLocationsSyncDate("");
				PreferencesHelper.getInstance().resetCurrentTemplate();
				Waybill.clearStorage(this);
			}
			Log.i("", "Version updated");
		} 

		// Uses the same crossing test as the block above; the popup's result (1300) continues into
		// showLoginOrContinue, so the popup replaces the direct call in that case.
		if (currentVersion >= 400000 && lastSavedVersion > 0 && lastSavedVersion < 400000) {
			// Update to 4.x popup
			showGripUpdate4Popup();
		} else {
			showLoginOrContinue();
		}
	}

	private void showGripUpdate4Popup() {
		Intent intent = new Intent(this, ActivityPopup.class);
		intent.putExtra("title", (CharSequence) getResources().getText(R.string.update_4_0_0_popup_nav_title));
		intent.putExtra("text", (CharSequence) getResources().getText(R.string.update_4_0_0_popup_msg));
		intent.putExtra("button_mode", 2);
		startActivityForResult(intent, 1300);
	}

	private void removeFragmentWithTag(String tag) {
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		if (f != null) {
			// commitAllowingStateLoss lets the removal go through even after the state has been
			// saved, where a plain commit would throw.
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}

	}

	private void startUpdateSessionTask() {
		// No task is added to an activity that is already finishing.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			// The lookup by tag finds a task fragment that is still attached, for example after
			// recreation, so only one session update runs at a time.
			mUpdateSessionTaskFragment = (UpdateSessionTaskFragment) fm.findFragmentByTag(TAG_UPDATE_SESSION_TASK_FRAGMENT);
			// Only start a new task if none is running yet
			if (mUpdateSessionTaskFragment == null) {
				mUpdateSessionTaskFragment = UpdateSessionTaskFragment.newInstance();

				fm.beginTransaction().add(mUpdateSessionTaskFragment, TAG_UPDATE_SESSION_TASK_FRAGMENT).commitAllowingStateLoss();

			}
		}
	}

	@Override
	public void onCancelledUpdateSessionTask() {
		removeFragmentWithTag(TAG_UPDATE_SESSION_TASK_FRAGMENT);
	}

	@Override
	public void onPreExecuteUpdateSessionTask() {

	}

	@Override
	public void onPostExecuteUpdateSessionTask() {
		removeFragmentWithTag(TAG_UPDATE_SESSION_TASK_FRAGMENT);
	}

	/**
	 * Success and error are handled alike: the session counts as updated and the flow continues,
	 * so a failed update does not block the sync.
	 */
	@Override
	public void onUpdateSessionTaskSuccess() {
		mSessionUpdated = true;
		showLoginOrContinue();
	}

	@Override
	public void onUpdateSessionTaskError(com.lanribex.grip.models.Error error) {
		mSessionUpdated = true;
		showLoginOrContinue();
	}
}
