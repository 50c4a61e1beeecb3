/*
 * Shows the vehicles available for a template passed in the launching intent and deploys that
 * template as a waybill on the vehicle the user picks. Vehicles are loaded by a task fragment and
 * the deploy runs in a second task fragment. Each fragment is added under its own tag and reports
 * back through the callback methods here, which close the progress dialog and remove the fragment.
 * mLoadData and the saved-state bundle decide whether a recreated screen reloads from the task or
 * rebuilds from the saved list. A version-check broadcast received while the screen exists can
 * raise an update or obsolete-app dialog on top of it.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.adapters.VehicleAdapter;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.models.Vehicle;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.DeployTemplateTaskFragment;
import com.lanribex.grip.taskfragments.LoadVehiclesTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;

import java.util.ArrayList;

/**
 * Implements both task fragments' callback interfaces so load and deploy progress, cancellation,
 * success and failure are all handled on this screen.
 */
public class ActivityVehicleList extends SlideMenuBaseActivity implements
		DeployTemplateTaskFragment.DeployTemplateTaskCallbacks, LoadVehiclesTaskFragment.LoadVehiclesTaskCallbacks {

	/**
	 * Tags used with findFragmentByTag so a task that is still in flight is reused instead of
	 * being started a second time.
	 */
	private static final String TAG_DEPLOY_TASK_FRAGMENT = "deploy_task_fragment";
	private static final String TAG_LOAD_VEHICLE_TASK_FRAGMENT = "load_vehicle_task_fragement";

	private HeaderView mHeaderView;
	private SearchView mSearchView;

	private ListView mLvVehicles;
	/**
	 * Textview displayed when there are no vehicles
	 */
	private TextView mTvNoVehicles;

	/**
	 * Template corresponding to a single task
	 */
	private Template mTemplate;

	/**
	 * Vehicle list and adapter
	 */
	private ArrayList<Vehicle> mVehicles;
	private VehicleAdapter mVehicleAdapter;

	/**
	 * List scroll state, taken only from the saved bundle and reapplied to the ListView in
	 * onRestoreInstanceState; it stays null on a fresh start.
	 */
	private Parcelable mListState;

	/**
	 * True on a fresh start so the first onResume loads vehicles. It is then cleared, and the
	 * cleared value is what gets saved, so a recreated screen rebuilds from the saved list instead
	 * of reloading.
	 */
	private boolean mLoadData;

	private LoadVehiclesTaskFragment mLoadVehiclesTaskFragment;
	private DeployTemplateTaskFragment mDeployTemplateTaskFragment;

	/**
	 * Dialog to confirm a deploy action
	 */
	private AlertDialog mDeployConfirmationDialog;

	/**
	 * Dialog to warn when a template is not available anymore or a deploy failed
	 */
	private AlertDialog mAlertDialog;

	/**
	 * Holds the dialog built by showUpdateAvailableDialog.
	 */
	private AlertDialog mUpdateAvailableDialog;

	/**
	 * Dialog shown when a deploy succeeded
	 */
	private FinishDialog mDeploySucceededDialog;

	/**
	 * Created and registered in setupReceivers, which onCreate calls.
	 */
	private BroadcastReceiver mVersionCheckSucceededReceiver;

	/**
	 * Set from the failed deploy callback just before showDeployFailedDialog reads them into its
	 * message.
	 */
	private String mDeployFailedErrorCode;
	private String mDeployFailedErrorMessage;

	/*
	 * #######################################################################
	 * Activity related
	 * ##########################################################################
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vehicle_list);

		if (savedInstanceState != null) {
			mLoadData = savedInstanceState.getBoolean("loadData");
			mListState = savedInstanceState.getParcelable("listState");
		} else {
			mLoadData = true;
			mListState = null;
		}

		// The template may be null if the extra is missing. startDeployTask checks for this, but
		// the confirmation dialog and startLoadVehiclesTask read it directly.
		mTemplate = (Template) getIntent().getParcelableExtra("template");

		initLayout();
		setupReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared on every resume, not only the first.
		PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(false);

		// Start load vehicles task
		if (mLoadData) {
			// Only the first resume after a fresh creation loads here; later reloads come from
			// onDataSyncFinished.
			startLoadVehiclesTask();
			mLoadData = false;
		}

		// Set soft input mode
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the search text, the loaded list and the scroll state so onRestoreInstanceState
		// can rebuild the screen without a new load.
		outState.putBoolean("loadData", mLoadData);

		outState.putString("searchFilter", mSearchView.getText());
		outState.putParcelableArrayList("vehicles", mVehicles);

		outState.putParcelable("listState", mListState);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// onRestoreInstanceState runs after onCreate, so mSearchView and mLvVehicles already exist
		// here.
		mSearchView.setText(savedInstanceState.getString("searchFilter"));

		// A new adapter is built from the saved list, and the saved search text is then applied to
		// it. Otherwise the full list would show under a non-empty search box.
		mVehicles = savedInstanceState.getParcelableArrayList("vehicles");
		setupVehiclesList();
		// Apply filter
		filterList(mSearchView.getText());

		if (mListState != null) {
			mLvVehicles.onRestoreInstanceState(mListState);
		}

		// If a load fragment survived recreation, the progress dialog is shown again so the user
		// sees that loading continues; the fragment's post-execute or cancel callback dismisses
		// it.
		mLoadVehiclesTaskFragment = (LoadVehiclesTaskFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_LOAD_VEHICLE_TASK_FRAGMENT);
		if (mLoadVehiclesTaskFragment != null) {
			showProgressDialog(getResources().getString(R.string.loadingmaterialtitle), getResources().getString(
					R.string.loadingmaterial), false);
		}
	}

	/*
	 * ######################################################################## Private methods
	 * ####################################################################
	 */

	private void setupReceivers() {
		IntentFilter intentFilter = new IntentFilter("com.lanribex.grip.versionchecksucceeded");
		mVersionCheckSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, with min_version "3.0" and a lower running version, compareVersions
				// returns a negative value and the obsolete-app warning is shown. A missing or
				// empty min_version skips straight to the stable-version check.
				String stableVersion = intent.getStringExtra("version");
				String minimumVersion = intent.getStringExtra("min_version");

				if (!TextUtils.isEmpty(minimumVersion)
						&& UserManager.compareVersions(Grip.getVersionName(), minimumVersion) < 0) {
					showObsoleteAppWarning();
				} else {
					// Compare current version to stable version and warn the user
					if (UserManager.compareVersions(Grip.getVersionName(), stableVersion) < 0) {
						showUpdateAvailableDialog();
					}
				}
			}
		};
		// RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app reach the
		// receiver.
		ContextCompat.registerReceiver(this, mVersionCheckSucceededReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void showUpdateAvailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.updateavailabletitle));
		builder.setMessage(getResources().getString(R.string.playstoreupdateavailable));

		String packageName = getPackageName();
		// Debug builds strip their flavour suffix to point to the released app
		if (Grip.isDebuggable()) {
			// Each substring is removed wherever it occurs. For example
			// "com.lanribex.grip.debug" becomes "com.lanribex.grip".
			packageName = packageName.replace(".alpha", "").replace(".beta", "").replace(".debug", "");
		}

		// The store URI is preferred and the web URL is the fallback. Both use the possibly
		// stripped package name.
		Intent intentToStore = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s",
				packageName)));
		Intent intentToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
				"http://play.google.com/store/apps/details?id=%s", packageName)));

		PackageManager packageManager = getPackageManager();
		// resolveActivity returns null when no installed app can handle the intent; that result
		// decides which buttons the dialog gets.
		boolean canHandleIntentToStore = (intentToStore.resolveActivity(packageManager) != null);
		boolean canHandleIntentToWeb = (intentToWeb.resolveActivity(packageManager) != null);

		// With neither intent resolvable, the dialog offers only OK, so there is nothing to
		// launch.
		if (!canHandleIntentToStore && !canHandleIntentToWeb) {
			builder.setPositiveButton(getResources().getString(R.string.ok), null);

		} else {
			// A final copy lets the anonymous click listener read which intent to use.
			final boolean intentToStoreValid = canHandleIntentToStore;
			builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (intentToStoreValid) {
						// Request code 1000 has no case in onActivityResult, so whatever the store
						// returns is ignored.
						startActivityForResult(intentToStore, 1000);
					} else {
						startActivityForResult(intentToWeb, 1000);
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.skip_alert_btn_title), null);
		}

		mUpdateAvailableDialog = builder.show();
	}

	private void initLayout() {
		// Header
		mHeaderView = (HeaderView) findViewById(R.id.vehicles_header);
		// The left header button calls toggle() from the base activity to open or close the slide
		// menu.
		mHeaderView.enableLeftHeaderButton(true);
		mHeaderView.setLeftHeaderButtonDrawables(ContextCompat.getDrawable(
                this, R.drawable.icon_menu), ContextCompat.getDrawable(this, R.drawable.icon_menu));
		mHeaderView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {

			@Override
			public void onHeaderButtonClicked(HeaderButton headerButton) {
				toggle();
			}
		});
		mSearchView = (SearchView) findViewById(R.id.vehicles_searchview);
		mSearchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
			@Override
			public void onSearchInputChanged(CharSequence input) {
				// Every change to the search input reapplies the adapter filter, which then drives
				// the empty-list label through the observer set in setupVehiclesList.
				filterList(input);
			}
		});
		mHeaderView.setTitle(getString(R.string.selecttruck));

		// Cancel button
		LargeButton largeBtnCancel = (LargeButton) findViewById(R.id.vehicles_btback);
		largeBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Listview
		mLvVehicles = (ListView) findViewById(R.id.vehicles_lvvehicles);
		mLvVehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The vehicle is read from the parent rather than from mVehicles, so the position
				// matches the filtered rows shown.
				Vehicle vehicle = (Vehicle) parent.getItemAtPosition(position);

				// The configuration decides whether the route confirmation dialog comes first or
				// the deploy starts at once.
				if (ConfigurationHelper.getInstance().getConfirmTrip()) {
					showDeployConfirmation(vehicle);
				} else {
					askNote(vehicle.getVehicleId());
				}
			}
		});

		mTvNoVehicles = (RegularTextView) findViewById(R.id.vehicles_tvnovehicles);
		// Hidden until updateNoVehiclesLabel finds an adapter with no rows.
		mTvNoVehicles.setVisibility(View.GONE);
		mTvNoVehicles.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mTvNoVehicles.setText(getResources().getString(R.string.notrucksavailable));
	}

	/**
	 * Starts the deploy task for the given vehicle
	 * 
	 * @param vehicleId
	 *            The vehicle the waybill is issued for
	 */
	private void askNote(int vehicleId) {
		// Goes straight to the deploy task; no note screen is opened on this path.
		startDeployTask(vehicleId);
	}

	private void startNoteActivity(int vehicleId) {
		Intent intent = new Intent(this, ActivityNote.class);
		intent.putExtra("notemode", 0);
		intent.putExtra("vehicleId", vehicleId);
		// Request code 500 is handled in onActivityResult, which deploys using the vehicleId
		// returned in the result intent.
		startActivityForResult(intent, 500);
	}

	/**
	 * Asks user confirmation for starting the trip on the given vehicle
	 * 
	 * @param vehicle
	 *            The vehicle the user chose
	 */
	private void showDeployConfirmation(final Vehicle vehicle) {
		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.confirmtriptitle));
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.start_trip_alert_btn_title),
				new SingleDialogOnClickListener() {

					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						// The dialog is closed before the deploy starts, so the deploy progress
						// dialog is not shown beneath it.
						mDeployConfirmationDialog.dismiss();
						askNote(vehicle.getVehicleId());
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new SingleDialogOnClickListener() {

			@Override
			public void onSingleClick(DialogInterface dialog, int which) {
				// Cancelling clears the current waybill's stored origin and destination in
				// preferences.
				PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(null);
				PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(null);
			}
		});

		// Set content view
		ScrollView routeView = (ScrollView) getLayoutInflater().inflate(R.layout.deployconfirmview, null);
		((RegularTextView) routeView.findViewById(R.id.deployconfirmview_tvconfirmation)).setSingleLine(false);

		LicenseView license = ((LicenseView) routeView.findViewById(R.id.deployconfirmview_lvtruck));
		license.setRoundedCorners(true);
		ReferenceView reference = (ReferenceView) routeView.findViewById(R.id.deployconfirmview_truckreferenceview);
		reference.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_truck));
		// A plate is shown only for a positive id with a non-empty license. For example, id 0 or
		// an empty license shows the reference title with a truck icon instead.
		if (vehicle.getVehicleId() > 0 && !TextUtils.isEmpty(vehicle.getLicense())) {
			license.setVisibility(View.VISIBLE);
			license.setLicense(vehicle.getLicense(), vehicle.getCountryCode());
			reference.setVisibility(View.GONE);
		} else {
			license.setVisibility(View.GONE);
			reference.setVisibility(View.VISIBLE);
			reference.setTitle(vehicle.getReference());
		}
		LinearLayout trailerView = (LinearLayout) routeView.findViewById(R.id.deployconfirmview_trailerview);
		// The trailer section is always hidden on this screen.
		trailerView.setVisibility(View.GONE);

		// Product and travel data
		if (mTemplate.getOriginLocation() != null) {
			RegularTextView originName = (RegularTextView) routeView.findViewById(R.id.deployconfirmview_tvoriginname);
			RegularTextView originAddress = (RegularTextView) routeView
					.findViewById(R.id.deployconfirmview_tvoriginaddress);
			RegularTextView originPostalCity = (RegularTextView) routeView
					.findViewById(R.id.deployconfirmview_tvoriginpostalcity);

			TBLocation location = mTemplate.getOriginLocation();
			if (location != null) {
				originName.setText(location.getName());
				originAddress.setText(location.getAddress());
				// Postal code and city join with one space, e.g. "1000" and "Brussels" give "1000
				// Brussels".
				originPostalCity.setText(location.getPostalCode() + " " + location.getCity());
			}
		} else {
			LinearLayout routeOrigin = (LinearLayout) routeView.findViewById(R.id.deployconfirmview_originview);
			routeOrigin.setVisibility(View.GONE);
		}
		if (mTemplate.getDestinationLocation() != null) {
			RegularTextView destinationName = (RegularTextView) routeView
					.findViewById(R.id.deployconfirmview_tvdestinationname);
			RegularTextView destinationAddress = (RegularTextView) routeView
					.findViewById(R.id.deployconfirmview_tvdestinationaddress);
			RegularTextView destinationPostalCity = (RegularTextView) routeView
					.findViewById(R.id.deployconfirmview_tvdestinationpostalcity);

			TBLocation location = mTemplate.getDestinationLocation();
			if (location != null) {
				destinationName.setText(location.getName());
				destinationAddress.setText(location.getAddress());
				destinationPostalCity.setText(location.getPostalCode() + " " + location.getCity());
			}
		} else {
			LinearLayout routeDestination = (LinearLayout) routeView.findViewById(R.id.deployconfirmview_destinationview);
			routeDestination.setVisibility(View.GONE);
		}

		builder.setView(routeView);
		mDeployConfirmationDialog = builder.show();
	}

	/**
	 * Starts the task for deploying the template
	 * 
	 * @param vehicleId
	 *            The vehicle the waybill is issued for
	 */
	private void startDeployTask(int vehicleId) {
		// Skips the fragment transaction while the activity is finishing, and reuses a deploy
		// fragment that is already running so a second tap cannot start a second deploy.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			mDeployTemplateTaskFragment = (DeployTemplateTaskFragment) fm.findFragmentByTag(TAG_DEPLOY_TASK_FRAGMENT);
			if (mDeployTemplateTaskFragment == null) {
				if (mTemplate == null) {
					// Without a template, nothing is deployed; the warning dialog's OK button
					// finishes the activity.
					showTemplateNotAvailable();
					return;
				}

				// Passes the last known service location from the base activity and the
				// SHOVEL_WASTES mode along with the vehicle and template.
				mDeployTemplateTaskFragment = DeployTemplateTaskFragment.newInstance(vehicleId, mTemplate,
						getLastKnownServiceLocation(), ActivityTemplateList.Mode.SHOVEL_WASTES);
				// commitAllowingStateLoss lets the add go through even after onSaveInstanceState,
				// at the cost of the transaction being lost if the state is later restored.
				fm.beginTransaction().add(mDeployTemplateTaskFragment, TAG_DEPLOY_TASK_FRAGMENT).commitAllowingStateLoss();
			}
		}
	}

	private void filterList(CharSequence input) {
		// Before the first load there is no adapter, so input typed then is not applied until
		// onRestoreInstanceState filters again.
		if (mVehicleAdapter != null) {
			mVehicleAdapter.getFilter().filter(input);
		}
	}

	private void showObsoleteAppWarning() {
		Intent intent = new Intent(this, ActivityPopup.class);
		intent.putExtra("title", getResources().getText(R.string.updaterequiredtitle));
		intent.putExtra("text", getResources().getText(R.string.updaterequiredtext));
		// Request code 1100 is not handled in onActivityResult.
		intent.putExtra("button_mode", 1);

		startActivityForResult(intent, 1100);
	}

	/*
	 * #######################################################################
	 * Base activity related
	 * ##################################################
	 * ########################
	 */

	@Override
	protected void onDataSyncFinished() {
		// Soft update data
		startLoadVehiclesTask();
	}

	/*
	 * #######################################################################
	 * Grip general related
	 * ####################################################################
	 */

	public void updateNoVehiclesLabel() {
		// Does nothing until an adapter exists, so the label stays hidden during the first load.
		if (mVehicleAdapter != null) {
			if (mVehicleAdapter.getCount() == 0) {
				mTvNoVehicles.setVisibility(View.VISIBLE);
			} else {
				mTvNoVehicles.setVisibility(View.GONE);
			}
		}
	}

	private void showTemplateNotAvailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warning));
		// The dialog cannot be dismissed by back or an outside tap, so OK, which finishes the
		// activity, is the only way out.
		builder.setCancelable(false);
		builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {

			@Override
			public void onSingleClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setMessage(getResources().getString(R.string.templatenotavailable));
		mAlertDialog = builder.show();
	}

	/*
	 * #######################################################################
	 * DeployTemplateTaskFragment related
	 * ##################################################
	 * ################
	 */

	@Override
	public void onPreExecuteDeployTask() {
		// The progress message comes without a title; each deploy callback below dismisses it.
		showProgressDialog(null, getResources().getString(R.string.deploy_waybill_alert_msg), false);
	}

	@Override
	public void onCancelledDeployTask() {
		dismissProgressDialog();
		// Removing the fragment by tag lets the next startDeployTask create a fresh one.
		removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteDeployTask(Waybill waybill) {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);

		showDeploySucceededDialog();
	}

	@Override
	public void onPostExecuteDeployTask(String errorCode, String errorMessage) {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);

		// The values are stored in fields before the dialog is built, because
		// showDeployFailedDialog reads them from there.
		mDeployFailedErrorCode = errorCode;
		mDeployFailedErrorMessage = errorMessage;
		showDeployFailedDialog();

	}

	private void showDeployFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setCancelable(false);
		// For example, message "timeout" and code "504" give the failed-deploy text followed by "
		// timeout (504)". Null values appear as the text "null" through string concatenation.
		builder.setMessage(getResources().getString(R.string.deployfailedmessage1) + " " + mDeployFailedErrorMessage
				+ " (" + mDeployFailedErrorCode + ")");
		builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {

			@Override
			public void onSingleClick(DialogInterface dialog, int which) {
				// OK only drops the reference; the user stays on the list and can pick a vehicle
				// again.
				mAlertDialog = null;
			}
		});
		mAlertDialog = builder.show();
	}

	private void showDeploySucceededDialog() {
		mDeploySucceededDialog = new FinishDialog(this);
		mDeploySucceededDialog.setText(getResources().getString(R.string.waybilldeployed));
		mDeploySucceededDialog.setTextColor(ContextCompat.getColor(this, R.color.textcolor));
		mDeploySucceededDialog.setImage(ContextCompat.getDrawable(this, R.drawable.icon_complete_small));
		// When the dialog dismisses, the listener below sets RESULT_OK and finishes, so the caller
		// receives the success result only after the dialog is gone.
		mDeploySucceededDialog.setTimerTime(2500);
		mDeploySucceededDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {

			@Override
			public void onDialogDismissed() {
				mDeploySucceededDialog = null;
				setResult(RESULT_OK);
				finish();
			}
		});

		mDeploySucceededDialog.show();
	}

	/*
	 * #######################################################################
	 * Activity result related
	 * ###############################################
	 * ###########################
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the note screen's request code 500 is handled; results for 1000 and 1100 fall
		// through.
		switch (requestCode) {
		case 500:
			if (resultCode == RESULT_OK && data != null) {
				// A missing vehicleId extra defaults to 0.
				startDeployTask(data.getIntExtra("vehicleId", 0));
			}

			break;
		}
	}

	/*
	 * #######################################################################
	 * LoadVehiclesTaskFragment related
	 * ##################################################
	 * ################
	 */

	private void startLoadVehiclesTask() {
		// Don't execute the fragment transaction when the activity is finishing
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			// An existing load fragment is reused, so repeated sync notifications start at most
			// one load at a time.
			mLoadVehiclesTaskFragment = (LoadVehiclesTaskFragment) fm.findFragmentByTag(TAG_LOAD_VEHICLE_TASK_FRAGMENT);
			if (mLoadVehiclesTaskFragment == null) {
				// The template's serial is passed to the load task.
				mLoadVehiclesTaskFragment = LoadVehiclesTaskFragment.newInstance(true, mTemplate.getSerial());
				fm.beginTransaction().add(mLoadVehiclesTaskFragment, TAG_LOAD_VEHICLE_TASK_FRAGMENT)
						.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPreExecuteLoadVehiclesTask(boolean showProgress) {
		// Without the progress flag, the load runs with no dialog on screen.
		if (showProgress) {
			showProgressDialog(getResources().getString(R.string.retrievevehiclestitle), getResources().getString(
					R.string.retrievevehicles), false);
		}
	}

	@Override
	public void onCancelledLoadVehiclesTask(boolean showProgress) {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_LOAD_VEHICLE_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteLoadVehiclesTask(boolean showProgress, ArrayList<Vehicle> vehicles) {
		// The loaded list replaces the current one, and setupVehiclesList then builds a new
		// adapter for it.
		mVehicles = vehicles;

		dismissProgressDialog();
		removeFragmentWithTag(TAG_LOAD_VEHICLE_TASK_FRAGMENT);

		setupVehiclesList();
	}

	@Override
	public void onPostExecuteLoadVehiclesTask(boolean showProgress, com.lanribex.grip.models.Error error) {
		// On error, the previous list and adapter stay as they were; only the dialog and the
		// fragment are cleared.
		dismissProgressDialog();
		removeFragmentWithTag(TAG_LOAD_VEHICLE_TASK_FRAGMENT);
	}

	private void setupVehiclesList() {
		if (mVehicles != null) {
			// A new observer is registered on each new adapter, so the empty label follows every
			// filter result.
			mVehicleAdapter = new VehicleAdapter(this, R.layout.row_vehicle, mVehicles);
			mVehicleAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					super.onChanged();

					updateNoVehiclesLabel();
				}
			});
			mLvVehicles.setAdapter(mVehicleAdapter);

			// Called directly as well, because registering the observer does not notify it of the
			// initial row count.
			updateNoVehiclesLabel();
		}
	}
}
