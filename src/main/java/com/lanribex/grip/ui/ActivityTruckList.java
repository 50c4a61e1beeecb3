/*
 * Shows the trucks available for a trip template, lets the user filter them, and deploys the
 * template for the truck the user picks. Trucks come from a LoadTrucksTaskFragment that reports
 * back through the LoadDataTaskCallbacks methods, and the deploy runs in a
 * DeployTemplateTaskFragment that reports through DeployTemplateTaskCallbacks. Each task fragment
 * is found by its tag, so while one is attached no second task is started, and each is removed
 * when it finishes or is cancelled. A tap on a truck goes to an optional confirmation dialog and
 * then to startDeployTask; a successful deploy ends the activity with RESULT_OK. A broadcast
 * receiver also listens for version-check results and shows an update prompt or a required-update
 * screen.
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
import androidx.fragment.app.FragmentTransaction;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.adapters.TruckAdapter;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.DeployTemplateTaskFragment;
import com.lanribex.grip.taskfragments.LoadTrucksTaskFragment;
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

public class ActivityTruckList extends SlideMenuBaseActivity implements LoadTrucksTaskFragment.LoadDataTaskCallbacks, DeployTemplateTaskFragment.DeployTemplateTaskCallbacks {
    /**
     * True only until the first load is started; kept in the saved state so a recreated activity
     * restores trucks from the bundle instead of loading them again.
     */
    private boolean mLoadData;
    private HeaderView mHeaderView;
    private SearchView mSearchView;

    private ListView mLvTrucks;
    private TextView mTvNoTrucks;

    /**
     * The full loaded list, kept so it can be written into the saved state; null until the first
     * load finishes.
     */
    private ArrayList<Truck> mTrucks;
    private TruckAdapter mTruckAdapter;

    // Task fragments
    private LoadTrucksTaskFragment mLoadTrucksTaskFragment;
    /**
     * Tag used to find a running load task again, including after the activity is recreated.
     */
    private static final String TAG_LOAD_DATA_TASK_FRAGMENT = "load_trucks_task_fragment";

    /**
     * Scroll position of the list, captured when a load starts and applied after the new adapter
     * is set.
     */
    private Parcelable mListState;
    private AlertDialog mUpdateAvailableDialog;
    private AlertDialog mAlertDialog;
    private BroadcastReceiver mVersionCheckSucceededReceiver;
    private AlertDialog mDeployConfirmationDialog;

    /**
     * Tag used to find a running deploy task; while a fragment with this tag is attached,
     * startDeployTask adds no second one.
     */
    private static final String TAG_DEPLOY_TASK_FRAGMENT = "deploy_task_fragment";
    private DeployTemplateTaskFragment mDeployTemplateTaskFragment;
    /**
     * Filled by the failed-deploy callback just before showDeployFailedDialog reads it into the
     * message.
     */
    private String mDeployFailedErrorCode;
    private String mDeployFailedErrorMessage;
    private FinishDialog mDeploySucceededDialog;
    /**
     * Template passed in by the caller; it may be null, and then the confirmation step is skipped
     * and startDeployTask shows a warning that finishes the activity.
     */
    private Template mTemplate;

    /* Lifecycle methods */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // getBoolean defaults to false, so a bundle without "loadData" means no reload.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_truck_list);

        // Determine if data should be loaded. If the activity is being recreated, the data already exists
        if (savedInstanceState != null) {
            mLoadData = savedInstanceState.getBoolean("loadData");
            mListState = savedInstanceState.getParcelable("listState");
        } else {
            mLoadData = true;
            mListState = null;
        }

        // Read before initLayout so that the truck click handler can check for a template.
        mTemplate = getIntent().getParcelableExtra("template");

        initLayout();

        // Registered after the layout is built because the receiver can open dialogs on this
        // activity.
        setupReceivers();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // When the list activity is shown, it should be allowed to show the slidemenu if a side bar swipe is made.
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(false);
    	
        // Determine if data should be loaded.
        if (mLoadData) {
            // Load only once per activity instance; clearing the flag right away stops a reload
            // each time the user comes back from another screen.
            startLoadTrucksTask();
            mLoadData = false;
        }

        // Keep the keyboard hidden and pan the window when it is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // mLoadData is normally already false here because onResume has started the load.
        outState.putBoolean("loadData", mLoadData);
        outState.putString("searchFilter", mSearchView.getText());
        // The loaded trucks travel in the bundle, so recreation does not need a new load.
        outState.putParcelableArrayList("trucks", mTrucks);
        // This is the position captured at the last load start, not the current scroll position.
        outState.putParcelable("listState", mListState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after super so that the restored filter text is what the search view keeps.
        mSearchView.setText(savedInstanceState.getString("searchFilter"));
        mTrucks = savedInstanceState.getParcelableArrayList("trucks");
        // A fresh adapter is built from the saved trucks; if no load had finished, mTrucks is null
        // and the list stays empty.
        setupTruckList();
        // Reapplies the saved search text to the new adapter, which starts unfiltered.
        filterList(mSearchView.getText());

        // Restore the list position
        if (mListState != null) {
            // The position is applied after the adapter is set; it would have no rows to act on
            // before.
            mLvTrucks.onRestoreInstanceState(mListState);
        }

        // Re-show any dialogs if needed
        FragmentManager fm = getSupportFragmentManager();
        // A load task fragment that outlives the recreation is still running, but its progress
        // dialog is gone.
        mLoadTrucksTaskFragment = (LoadTrucksTaskFragment) fm
                .findFragmentByTag(TAG_LOAD_DATA_TASK_FRAGMENT);
        if (mLoadTrucksTaskFragment != null) {
            // Same non-dismissable progress dialog that onPreExecuteLoadDataTask shows.
            showProgressDialog(getResources().getString(R.string.loadingmaterialtitle),
                    getResources().getString(R.string.loadingmaterial),
                    false);
        }
    }

	/**
	 * Only request 500 is acted on: a RESULT_OK with data starts the deploy for the returned
	 * truckId, which falls back to 0 if the extra is missing.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
        // The user has entered a note
        if (requestCode == 500 && resultCode == RESULT_OK && data != null) {
            // Start the deploy process
            startDeployTask(data.getIntExtra("truckId", 0));
        }
	}
    
    /* Layout */

	/**
	 * Initializes the layout with objects.
	 */
	private void initLayout() {
		// Header
        mHeaderView = (HeaderView) findViewById(R.id.trucks_header);
		// The left header button is set up as the menu button and calls the base activity's
		// toggle().
		mHeaderView.enableLeftHeaderButton(true);
        mHeaderView.setLeftHeaderButtonDrawables(ContextCompat.getDrawable(this, R.drawable.icon_menu),
				ContextCompat.getDrawable(this, R.drawable.icon_menu));
        mHeaderView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
			@Override
			public void onHeaderButtonClicked(final HeaderButton headerButton) {
				toggle();
			}
		});

        mSearchView = (SearchView) findViewById(R.id.trucks_searchview);
        // Every change in the search input is applied to the adapter filter at once.
        mSearchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
            @Override
            public void onSearchInputChanged(final CharSequence input) {
                filterList(input);
            }
        });

        mHeaderView.setTitle(getString(R.string.selecttruck));

		// The back button goes through onBackPressed so it acts like the system back key.
		LargeButton btBack = (LargeButton) findViewById(R.id.trucks_btback);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				onBackPressed();
			}
		});
		
		// Items are the Truck objects held by the adapter, so the position maps straight to a
		// Truck.
		mLvTrucks = (ListView) findViewById(R.id.trucks_lvtrucks);
		mLvTrucks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Reading the item through the parent uses the position in the current, possibly
                // filtered, adapter.
                Truck truck = (Truck) parent.getItemAtPosition(position);

                // Ask for confirmation first if the configuration requires it. Without a template
                // there is nothing to confirm, and startDeployTask says so.
                if (ConfigurationHelper.getInstance().getConfirmTrip() && mTemplate != null) {
                    showDeployConfirmation(truck);
                } else {
                    askNote(truck.getVehicleID());
                }
            }
        });
		
		// Hidden until a load reports an empty result; updateNoTrucksLabel toggles it afterwards.
		mTvNoTrucks = (RegularTextView) findViewById(R.id.trucks_tvnotrucks);
		mTvNoTrucks.setVisibility(View.GONE);
		mTvNoTrucks.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mTvNoTrucks.setText(getResources().getString(R.string.notrucksavailable));
	}

    /**
     * Goes straight to the deploy task; no note screen is opened from here.
     */
    private void askNote(final int vehicleId) {
        startDeployTask(vehicleId);
    }

    private void startNoteActivity(final int truckId) {
        Intent intent = new Intent(this, ActivityNote.class);
        intent.putExtra("notemode", 0);
        intent.putExtra("truckId", truckId);
        startActivityForResult(intent, 500);
    }

    /**
     * Builds a dialog that shows the chosen truck and the template's origin and destination; only
     * its positive button goes on to the deploy. Requires mTemplate to be non-null, because its
     * locations are read without a check.
     */
    private void showDeployConfirmation(final Truck truck) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.confirmtriptitle));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.start_trip_alert_btn_title), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(final DialogInterface dialog, final int which) {
                // Closes the dialog itself before the deploy starts and shows its own progress
                // dialog.
                mDeployConfirmationDialog.dismiss();
                askNote(truck.getVehicleID());
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(final DialogInterface dialog, final int which) {
                // Cancelling clears the current waybill origin and destination stored in
                // preferences.
                PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(null);
                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(null);
            }
        });

        // Inflated with no parent, so the layout gets its parent only when passed to setView.
        ScrollView view = (ScrollView) getLayoutInflater().inflate(R.layout.deployconfirmview, null);
        RegularTextView tvConfirmation = (RegularTextView) view
                .findViewById(R.id.deployconfirmview_tvconfirmation);
        tvConfirmation.setSingleLine(false);

        LicenseView lvTruck = (LicenseView) view
                .findViewById(R.id.deployconfirmview_lvtruck);
        lvTruck.setRoundedCorners(true);

        ReferenceView truckReferenceView = (ReferenceView) view
                .findViewById(R.id.deployconfirmview_truckreferenceview);
        truckReferenceView.setIcon(ContextCompat.getDrawable(this,
                R.drawable.icon_truck));

        // A license plate is only shown for a real vehicle ID with a license; for example ID 0, or
        // ID 7 with an empty license, shows the truck reference with the truck icon instead.
        if (truck.getVehicleID() > 0 && !TextUtils.isEmpty(truck.getLicense())) {
            lvTruck.setVisibility(View.VISIBLE);
            lvTruck.setLicense(truck.getLicense(), truck.getCountryCode());
            truckReferenceView.setVisibility(View.GONE);
        } else {
            lvTruck.setVisibility(View.GONE);
            truckReferenceView.setVisibility(View.VISIBLE);
            truckReferenceView.setTitle(truck.getReference());
        }

        // Trailers are never part of this confirmation, so their section is always hidden.
        LinearLayout llTrailers = (LinearLayout) view.findViewById(R.id.deployconfirmview_trailerview);
        llTrailers.setVisibility(View.GONE);

        // A missing origin hides its whole block instead of leaving empty fields; the destination
        // below works the same way.
        if (mTemplate.getOriginLocation() != null) {
            RegularTextView tvOriginName = (RegularTextView) view.findViewById(R.id.deployconfirmview_tvoriginname);
            RegularTextView tvOriginAddress = (RegularTextView) view.findViewById(R.id.deployconfirmview_tvoriginaddress);
            RegularTextView tvOriginPostalCity = (RegularTextView) view.findViewById(R.id.deployconfirmview_tvoriginpostalcity);

            TBLocation originLocation = mTemplate.getOriginLocation();
            if (originLocation != null) {
                tvOriginName.setText(originLocation.getName());
                tvOriginAddress.setText(originLocation.getAddress());
                tvOriginPostalCity.setText(originLocation.getPostalCode() + " " + originLocation.getCity());
            }
        } else {
            LinearLayout originView = (LinearLayout) view.findViewById(R.id.deployconfirmview_originview);
            originView.setVisibility(View.GONE);
        }

        if (mTemplate.getDestinationLocation() != null) {
            RegularTextView tvDestinationName = (RegularTextView) view.findViewById(R.id.deployconfirmview_tvdestinationname);
            RegularTextView tvDestinationAddress = (RegularTextView) view.findViewById(R.id.deployconfirmview_tvdestinationaddress);
            RegularTextView tvDestinationPostalCity = (RegularTextView) view.findViewById(R.id.deployconfirmview_tvdestinationpostalcity);

            TBLocation destinationLocation = mTemplate.getDestinationLocation();
            if (destinationLocation != null) {
                tvDestinationName.setText(destinationLocation.getName());
                tvDestinationAddress.setText(destinationLocation.getAddress());
                tvDestinationPostalCity.setText(destinationLocation.getPostalCode() + " " + destinationLocation.getCity());
            }
        } else {
            LinearLayout destinationView = (LinearLayout) view.findViewById(R.id.deployconfirmview_destinationview);
            destinationView.setVisibility(View.GONE);
        }

        dialogBuilder.setView(view);
        // Kept so the positive button can dismiss the dialog it belongs to.
        mDeployConfirmationDialog = dialogBuilder.show();
    }

    /**
     * Adds the deploy task fragment for the truck unless the activity is finishing or a deploy
     * fragment is already attached, so repeated taps or a recreation do not start a second deploy.
     */
    private void startDeployTask(final int truckId) {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            // After recreation a retained deploy fragment may still be attached and running under
            // this tag.
            mDeployTemplateTaskFragment = (DeployTemplateTaskFragment) fm.findFragmentByTag(TAG_DEPLOY_TASK_FRAGMENT);

            // The template check is made only when no deploy is running, since a running one
            // already has its template.
            if (mDeployTemplateTaskFragment == null) {
                if (mTemplate == null) {
                    showTemplateNotAvailable();
                    return;
                }

                // The last known service location from the base activity is sent along with the
                // truck ID and template.
                mDeployTemplateTaskFragment = DeployTemplateTaskFragment.newInstance(truckId,
                        mTemplate,
                        getLastKnownServiceLocation(),
                        ActivityTemplateList.Mode.SHOVEL_WASTES);

                // The fragment has no view; it is added by tag only, which is how the lookup above
                // finds it.
                FragmentTransaction trans = fm.beginTransaction();
                trans.add(mDeployTemplateTaskFragment, TAG_DEPLOY_TASK_FRAGMENT);
                // commitAllowingStateLoss does not throw if the state was already saved, for
                // example when this runs from onActivityResult; the add may then be lost if the
                // activity is recreated.
                trans.commitAllowingStateLoss();
            }
        }
    }

    /* Search */

	private void filterList(final CharSequence text) {
		// Before the first load no adapter exists and the text is ignored; onRestoreInstanceState
		// and the adapter setup keep the filter in step later.
		if (mTruckAdapter != null){
			mTruckAdapter.getFilter().filter(text);
		}
	}

    /* Version check */

    private void setupReceivers() {
        // Add version check receiver.
        final IntentFilter versionCheckIntentFilter = new IntentFilter("com.lanribex.grip.versionchecksucceeded");

        // Reacts to the "versionchecksucceeded" broadcast with extras "version" and "min_version".
        mVersionCheckSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String latestVersion = intent.getStringExtra("version");
                String minVersion = intent.getStringExtra("min_version");

                // The required version is checked first and wins; for example with min_version set
                // and the running version reported below it, only the obsolete warning appears,
                // even if a newer latest version also exists. An empty min_version skips straight
                // to the latest-version check.
                if (!TextUtils.isEmpty(minVersion) && UserManager.compareVersions(
                        Grip.getVersionName(), minVersion) < 0) {
                    showObsoleteAppWarning();
                } else if (UserManager.compareVersions(Grip.getVersionName(), latestVersion) < 0) {
                    showUpdateAvailableDialog();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, mVersionCheckSucceededReceiver, versionCheckIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Offers an update link, preferring the Play Store app and falling back to the Play web page;
     * if neither can be opened, only an OK button is shown.
     */
    private void showUpdateAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.updateavailabletitle));
        builder.setMessage(getResources().getString(R.string.playstoreupdateavailable));

        // Determine package name
        String packageName = getPackageName();
        if (Grip.isDebuggable()) {
            // Every occurrence of each marker is removed, not only a trailing one. For example,
            // "com.lanribex.grip.debug" becomes "com.lanribex.grip", so the store link
            // points at the release package.
            packageName = packageName.replace(".alpha", "").replace(".beta", "").replace(".debug", "");
        }

        // Determine if the Play Store app is available.
        final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Determine if a web browser is available
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        // resolveActivity returns null when no installed activity can handle the intent, so this
        // tests each link before offering it.
        PackageManager packageManager = getPackageManager();
        boolean isStoreIntentSafe = storeIntent.resolveActivity(packageManager) != null;
        boolean isBrowserIntentSafe = browserIntent.resolveActivity(packageManager) != null;

        if (isStoreIntentSafe || isBrowserIntentSafe) {
            // A final copy is needed so the anonymous click listener can read the choice.
            final boolean storeIntentValid = isStoreIntentSafe;
            builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (storeIntentValid) {
                        startActivityForResult(storeIntent, 1000);
                    } else {
                        startActivityForResult(browserIntent, 1000);
                    }
                }
            });
            // A null listener just closes the dialog.
            builder.setNegativeButton(getResources().getString(R.string.skip_alert_btn_title), null);
        } else {
            // No handler for either link, so the dialog only informs the user.
            builder.setPositiveButton(getResources().getString(R.string.ok), null);
        }

        // Kept as a field so the dialog stays reachable after it is shown.
        mUpdateAvailableDialog = builder.show();
    }

    /**
     * Opens the popup activity with the required-update title and text; button_mode 1 is passed
     * through as is.
     */
    private void showObsoleteAppWarning() {
        Intent intent = new Intent(this, ActivityPopup.class);
        intent.putExtra("title", getResources().getText(R.string.updaterequiredtitle));
        intent.putExtra("text", getResources().getText(R.string.updaterequiredtext));
        intent.putExtra("button_mode", 1);
        startActivityForResult(intent, 1100);
    }

    /**
     * After a data sync the trucks are loaded again; if a load is still running,
     * startLoadTrucksTask starts nothing new.
     */
    @Override
    protected void onDataSyncFinished() {
        startLoadTrucksTask();
    }

    /* Truck loading */

    private void startLoadTrucksTask() {
        // Same single-instance rule as startDeployTask: a fragment already found under the tag is
        // reused, not doubled.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mLoadTrucksTaskFragment = (LoadTrucksTaskFragment) fm.findFragmentByTag(TAG_LOAD_DATA_TASK_FRAGMENT);

            if (mLoadTrucksTaskFragment == null) {
                mLoadTrucksTaskFragment = LoadTrucksTaskFragment.newInstance();

                FragmentTransaction trans = fm.beginTransaction();
                trans.add(mLoadTrucksTaskFragment, TAG_LOAD_DATA_TASK_FRAGMENT);
                // Allows the add even after the state was saved, at the cost that it may be lost
                // if the activity is recreated.
                trans.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Called when the load begins; the position is saved before setupTruckList replaces the
     * adapter, since a new adapter starts the list at the top.
     */
    @Override
    public void onPreExecuteLoadDataTask() {
        // Show a progress dialog that cannot be dismissed manually
        showProgressDialog(getResources().getString(R.string.loadingmaterialtitle),
                getResources().getString(R.string.loadingmaterial),
                false);

        mListState = mLvTrucks.onSaveInstanceState();
    }

    @Override
    public void onCancelledLoadDataTask() {
        dismissProgressDialog();
        // Removing the fragment frees the tag so the next startLoadTrucksTask can create a new
        // task.
        removeFragmentWithTag(TAG_LOAD_DATA_TASK_FRAGMENT);
    }

    /**
     * Order matters: the tag is freed, then the new adapter is set, then the position saved at
     * load start is reapplied, so a reload after a sync keeps the user's scroll spot.
     */
    @Override
    public void onPostExecuteLoadDataTask(final ArrayList<Truck> trucks) {
        mTrucks = trucks;

        dismissProgressDialog();
        removeFragmentWithTag(TAG_LOAD_DATA_TASK_FRAGMENT);

        setupTruckList();
        mLvTrucks.onRestoreInstanceState(mListState);
    }

    /**
     * Creates a new adapter each time, so observers and filters from an earlier adapter are left
     * behind.
     */
    private void setupTruckList() {
        if (mTrucks != null) {
            mTruckAdapter = new TruckAdapter(this,
                    R.layout.row_truck,
                    mTrucks);
            // The observer keeps the empty label in step with later data changes, such as filter
            // results.
            mTruckAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateNoTrucksLabel();
                }
            });
            mLvTrucks.setAdapter(mTruckAdapter);
            // Called once directly because the observer only fires on later changes; a load that
            // returns 0 trucks shows the label at once.
            updateNoTrucksLabel();
        }
    }

    /**
     * The label is visible exactly when the adapter reports zero rows; with no adapter yet, it
     * keeps the state set in initLayout.
     */
    public void updateNoTrucksLabel() {
        if (mTruckAdapter != null) {
            if (mTruckAdapter.getCount() == 0) {
                mTvNoTrucks.setVisibility(View.VISIBLE);
            } else {
                mTvNoTrucks.setVisibility(View.GONE);
            }
        }
    }

    /* Deploy job */

    private void showTemplateNotAvailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        // Not cancelable, so the only way out is OK, which closes the activity since nothing can
        // be deployed without a template.
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.ok),
                new SingleDialogOnClickListener() {

                    @Override
                    public void onSingleClick(final DialogInterface dialog,
                                              final int which) {
                        finish();
                    }
                });
        builder.setMessage(getResources().getString(R.string.templatenotavailable));
        mAlertDialog = builder.show();
    }

    /**
     * Uses the same non-dismissable progress dialog as the load, with no title.
     */
    @Override
    public void onPreExecuteDeployTask() {
        showProgressDialog(null,
                getResources().getString(R.string.deploy_waybill_alert_msg),
                false);
    }

    /**
     * Freeing the tag lets a later tap start a new deploy.
     */
    @Override
    public void onCancelledDeployTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);
    }

    /**
     * The returned waybill is not used here; success only shows the finish dialog, which closes
     * the activity.
     */
    @Override
    public void onPostExecuteDeployTask(Waybill deployedWaybill) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);
        showDeploySucceededDialog();
    }

    /**
     * On failure the activity stays open so another truck can be chosen; the error is stored
     * before showDeployFailedDialog reads it.
     */
    @Override
    public void onPostExecuteDeployTask(String errorCode, String errorMessage) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);
        mDeployFailedErrorMessage = errorMessage;
        mDeployFailedErrorCode = errorCode;
        showDeployFailedDialog();
    }

    private void showDeployFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setCancelable(false);
        // The message joins the failure text with the error details; for example message "Timeout"
        // and code "E12" give the text followed by " Timeout (E12)".
        builder.setMessage(getResources().getString(R.string.deployfailedmessage1) + " "
                + mDeployFailedErrorMessage + " (" + mDeployFailedErrorCode + ")");
        builder.setNeutralButton(getResources().getString(R.string.ok),
                new SingleDialogOnClickListener() {

                    @Override
                    public void onSingleClick(final DialogInterface dialog, final int which) {
                        mAlertDialog = null;
                    }
                });
        mAlertDialog = builder.show();
    }

    /**
     * Shows a self-closing confirmation, and only after it is dismissed does the activity return
     * RESULT_OK and finish.
     */
    private void showDeploySucceededDialog() {

        mDeploySucceededDialog = new FinishDialog(this);
        mDeploySucceededDialog.setText((getResources().getString(R.string.waybilldeployed)));
        mDeploySucceededDialog.setTextColor(ContextCompat.getColor(this, R.color.textcolor));
        mDeploySucceededDialog.setImage(ContextCompat.getDrawable(this, R.drawable.icon_complete_small));
        // The timer value is passed straight to FinishDialog, which closes the dialog when it runs
        // out.
        mDeploySucceededDialog.setTimerTime(2500);
        mDeploySucceededDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {

            @Override
            public void onDialogDismissed() {
                mDeploySucceededDialog = null;
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
        mDeploySucceededDialog.show();
    }
}
