/*
 * Shows the list of templates (or wastes, in shovel-waste mode) that the user picks to start work,
 * and runs the background jobs around it. Templates arrive through the load and download task
 * callbacks into allTemplates. setupTemplateList wraps them in a TemplateAdapter, and
 * filterAndSortTemplates narrows them to those within 1000 m of sortLocation when the header's
 * location toggle is on, then applies the search text. Each background job runs in a headless
 * fragment that is looked up by tag, so only one of each kind is ever attached, and its callback
 * removes it when done. Broadcast receivers drive version dialogs, mode switches, closing the menu
 * and location refreshes. The lifecycle methods keep the lists, search text, toggle and scroll
 * position across recreation.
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
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.adapters.TemplateAdapter;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.FreetrackDetectionListener;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.CheckVersionTaskFragment;
import com.lanribex.grip.taskfragments.DownloadTemplatesTaskFragment;
import com.lanribex.grip.taskfragments.LoadTemplatesTaskFragment;
import com.lanribex.grip.taskfragments.StopWorkPeriodTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.viewgroup.BoundedLinearLayout;
import com.lanribex.lib.layout.widget.IconButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * The activity is the callback target for all four task fragments, so every onPreExecute,
 * onPostExecute and onCancelled method below runs when the matching fragment reports back.
 */
public class ActivityTemplateList extends SlideMenuBaseActivity implements LoadTemplatesTaskFragment.LoadDataTaskCallbacks,
        CheckVersionTaskFragment.CheckVersionTaskCallbacks, DownloadTemplatesTaskFragment.DownloadTemplatesTaskCallbacks,
        StopWorkPeriodTaskFragment.StopWorkPeriodTaskCallbacks {

    /**
     * Chooses both the screen title and which template location is used for distance:
     * SHOVEL_WASTES uses the destination, and the other two modes use the origin.
     */
    public enum Mode {SHOVEL_TEMPLATES, SHOVEL_WASTES, DRIVER_TEMPLATES}

    /**
     * Request code for the rest-event screen, used by the pause button and by a resumed persisted
     * rest event; onActivityResult reads its "waybillstatus" extra.
     */
    private static final int REQUEST_ID_REST = 41;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; onStart compares this with the time elapsed
     * since the stored last-check timestamp.
     */
    private static final int VERSION_CHECK_INTERVAL = 86400000; // once a day

    /**
     * The tags are the only handle to the headless task fragments, so the same tag must be used to
     * add, find and remove each one.
     */
    private static final String TAG_CHECK_VERSION_TASK_FRAGMENT = "check_version_task_fragment";
    private static final String TAG_LOAD_TEMPLATES_TASK_FRAGMENT = "load_templates_task_fragment";
    private static final String TAG_DOWNLOAD_TEMPLATES_TASK_FRAGMENT = "download_templates_task_fragment";
    private static final String TAG_STOP_WORK_PERIOD_TASK_FRAGMENT = "stop_work_task_fragment";

    /**
     * The save logic uses a strict less-than, so 249 templates are written to the bundle and 250
     * are not; when they are skipped, onResume finds the lists null and reloads them from the
     * task.
     */
    private static final int MAX_BUNDLE_TEMPLATES = 250;

    /**
     * Stays null until initLayout fills it from the user type. After that it changes only through
     * the mode-change broadcast or setMode.
     */
    private Mode mMode;

    private ListView lvTemplates;
    private RegularTextView tvNoTemplates;

    private HeaderView headerView;
    private SearchView searchView;
    private AlertDialog updateAvailableDialog;
    private FinishDialog finishDialog;
    private AlertDialog alertDialog;
    private BroadcastReceiver versionCheckSucceededReceiver;
    private BroadcastReceiver showTemplatesReceiver;
    private BroadcastReceiver modeChangeReceiver;
    private BroadcastReceiver updateTemplateListReceiver;

    private CheckVersionTaskFragment checkVersionTaskFragment;
    private LoadTemplatesTaskFragment loadTemplatesTaskFragment;
    private DownloadTemplatesTaskFragment downloadTemplatesTaskFragment;
    private StopWorkPeriodTaskFragment mStopWorkPeriodTaskFragment;

    private TemplateAdapter templateAdapter;
    /**
     * Full template set from the last load or download. It is the source for every filter pass and
     * is sorted in place when the proximity filter is off.
     */
    private ArrayList<ListTemplate> allTemplates;
    /**
     * Proximity-filtered, distance-sorted subset. Right after a load it is the same list object as
     * allTemplates, until filterAndSortTemplates replaces it with a new list.
     */
    private ArrayList<ListTemplate> sortedTemplates;

    /**
     * Scroll position of the list, captured before a load or download replaces the adapter and
     * reapplied afterwards, so the user does not jump back to the top.
     */
    private Parcelable listState;
    /**
     * Reference point for the 1000 m filter and the distance sort. It is refreshed from the
     * location service on connect and on each update-template-list broadcast, and kept across
     * recreation.
     */
    private Location sortLocation;

    /**
     * Set only when the activity is rebuilt from saved state, so the first onStart after
     * recreation skips the waybill check. onStop clears it, so later starts run the check again.
     */
    private boolean mConfigurationChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template_list);

        // A non-null bundle means recreation: restore the sort point before initLayout and the
        // receivers can trigger a refilter.
        if (savedInstanceState != null) {
            sortLocation = savedInstanceState.getParcelable("sortLocation");
            mConfigurationChanged = true;
        }

        initLayout();
        // Must follow initLayout, which creates headerView with the location toggle disabled; this
        // call then enables it and applies the stored preference.
        updateGpsFilterButton();
        setupReceivers();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Runs after onStart, so the header toggle and search text set here are in place before
        // onResume decides whether to reload or refilter.
        super.onRestoreInstanceState(bundle);

        headerView.setRightHeaderButtonToggled(bundle.getBoolean("rightHeaderButtonToggled"));
        searchView.setText(bundle.getString("searchFilter"));

        // Both lists come back null when onSaveInstanceState skipped them for size;
        // setupTemplateList then does nothing and onResume starts a load.
        allTemplates = bundle.getParcelableArrayList("allTemplates");
        sortedTemplates = bundle.getParcelableArrayList("sortedTemplates");
        listState = bundle.getParcelable("listState");
        setupTemplateList();

        if (bundle.getBoolean("updateAvailableDialogShowing", false)) {
            showUpdateAvailableDialog();
        }

        if(listState != null) {
            lvTemplates.onRestoreInstanceState(listState);
        }

        // The load fragment may have survived recreation; holding a reference again lets the
        // running task keep reporting to this instance.
        FragmentManager fm = getSupportFragmentManager();
        loadTemplatesTaskFragment = (LoadTemplatesTaskFragment) fm.findFragmentByTag(TAG_LOAD_TEMPLATES_TASK_FRAGMENT);

        mStopWorkPeriodTaskFragment = (StopWorkPeriodTaskFragment) fm.findFragmentByTag(TAG_STOP_WORK_PERIOD_TASK_FRAGMENT);
        // A stop-work task still attached means the stop is in progress, so its blocking progress
        // dialog is shown again for the new instance.
        if(mStopWorkPeriodTaskFragment != null ) {
            showProgressDialog(null, getString(R.string.stop_work_period_alert_msg), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skips the waybill check on the start that immediately follows recreation; see
        // mConfigurationChanged.
        if (!mConfigurationChanged) {
            startCheckWaybill();
        }

        updateDaytrackingLayout();
        bindLocationService();

        // Restart the check only if there is no update alert shown during onRestoreInstanceState
        if (new GregorianCalendar().getTimeInMillis() - PreferencesHelper.getInstance().getLastVersionCheckTimestamp() > VERSION_CHECK_INTERVAL) {
            if (updateAvailableDialog == null || !updateAvailableDialog.isShowing()) {
                startCheckVersionTask();
            }
        }

        // With day tracking on, a work period id of -1 means no period has been started, so the
        // user is sent to the start screen and this activity finishes; otherwise the tracking
        // service is bound.
        if(ConfigurationHelper.getInstance().getUseDayTracking()) {
            if (PreferencesHelper.getInstance().getWorkPeriodId() == -1) {
                Intent intent = new Intent(this, ActivityStartWorkPeriod.class);
                startActivity(intent);
                finish();
            } else {
                bindFreetrackService();
            }
        }
    }

    @Override
    protected void onFreetrackServiceBound() {
        // Tracking starts only with day tracking on and a truck chosen (id above -1). The
        // start/stop detection listener is attached first, so it is in place when tracking begins.
        if(ConfigurationHelper.getInstance().getUseDayTracking() && PreferencesHelper.getInstance().getTruckId() > -1) {
            TrackingService trackingService = getTrackingService();
            if (trackingService != null) {
                trackingService.setStartStopDetectionListener
                        (new FreetrackDetectionListener(getApplicationContext()));
            }
            startTracking();
        }
    }

    @Override
    protected void onLocationServiceConnected(LocationService locationService) {
        // Shows at most one settings dialog, then applies the proximity filter now that a location
        // service exists, from the position the service already knows (as the update receiver does).
        checkGpsSettings(locationService);
        sortLocation = getLastKnownServiceLocation();
        filterAndSortTemplates();
    }

    @Override
    public void toggle() {
        // Clearing search focus when the sliding menu opens or closes keeps the soft keyboard from
        // staying up over the menu.
        super.toggle();
        searchView.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks that the slide menu should be hidden when a pushed screen finishes.
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(true);

        // The current template is cleared only when a reset is pending and no weighbill signature
        // is still outstanding.
        if(PreferencesHelper.getInstance().getShouldResetWeighbill() && !PreferencesHelper.getInstance().getShouldSignWeighbill()) {
            PreferencesHelper.getInstance().resetCurrentTemplate();
        }

        // Parsed before the load decision but only used by the sync check below; a missing or
        // unparseable date yields null and no forced download.
        GregorianCalendar lastSyncDate = DateTimeUtils.dateFromString(PreferencesHelper.getInstance().getTemplatesSyncDate());

        // Either list being null means nothing was loaded or restored, as happens after a
        // too-large save or on a fresh create.
        if (allTemplates == null || sortedTemplates == null) {
            startLoadDataTask(true);
        }

        // Force a template sync if it is yesterday's data OR 8 hours have passed since the last sync
        if ((lastSyncDate != null) &&
                (!DateUtils.isToday(lastSyncDate.getTimeInMillis()) ||
                new GregorianCalendar().getTimeInMillis() - lastSyncDate.getTimeInMillis() > 8 * 60 * 60 * 1000)) {
            startDownloadTemplatesTask();
        }

        // Before the location service connects there is nothing to sort by;
        // onLocationServiceConnected performs the first filter itself.
        if (getLocationService() != null) {
            filterAndSortTemplates();
        }

        // Registered on every resume and unregistered in onPause, so location refresh broadcasts
        // are only handled while the list is in the foreground.
        setupUpdateTemplateListReceiver();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; the other three receivers live from onCreate to
        // onDestroy.
        unregisterReceiver(updateTemplateListReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, the next onStart is a return from the background rather than a recreation,
        // so the waybill check should run again.
        mConfigurationChanged = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("updateAvailableDialogShowing", updateAvailableDialog != null && updateAvailableDialog.isShowing());
        bundle.putBoolean("rightHeaderButtonToggled", headerView.isRightHeaderButtonToggled());
        bundle.putString("searchFilter", searchView.getText());

        // only save the templates to the bundle if their number is smaller than the maximum
        if (allTemplates != null && allTemplates.size() < MAX_BUNDLE_TEMPLATES) {
            bundle.putParcelableArrayList("allTemplates", allTemplates);
            bundle.putParcelableArrayList("sortedTemplates", sortedTemplates);
            bundle.putParcelable("listState", listState);
        }

        // Saved unconditionally so that onCreate can restore the sort point even when the lists
        // were too large to save.
        bundle.putParcelable("sortLocation", sortLocation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the location service when the list screen goes away for good.
        stopService(new Intent(this, LocationService.class));

        if(finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
            finishDialog = null;
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) {
            updateAvailableDialog.dismiss();
            updateAvailableDialog = null;
        }

        // Receivers registered in onCreate
        if (versionCheckSucceededReceiver != null) {
            unregisterReceiver(versionCheckSucceededReceiver);
        }
        if (showTemplatesReceiver != null) {
            unregisterReceiver(showTemplatesReceiver);
        }
        if (modeChangeReceiver != null) {
            unregisterReceiver(modeChangeReceiver);
        }

        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 0 (location settings) and 1000 (store or browser) fall to the default
        // branch and get no handling here.
        switch (requestCode) {
            case REQUEST_ID_REST:
                if (intent != null && intent.hasExtra("waybillstatus")) {
                    // The extra must be the exact name of a CheckWaybillStatus constant, since
                    // valueOf matches by name.
                    handleDelayedWaybillCheckResult(WaybillService.CheckWaybillStatus.valueOf(intent.getStringExtra("waybillstatus")));
                }
                break;

            // Result of the obsolete-version popup from showObsoleteAppWarning, whatever its
            // result code: the app is shut down by broadcasting to the other screens.
            case 1100:
                // Send broadcast for the other activities to finish at update required
                Intent finishIntent = new Intent().setAction("com.lanribex.grip.finishactivity");
                sendBroadcast(finishIntent);

                // Send broadcast for the other home activity to finish at update required
                finishIntent = new Intent().setAction("com.lanribex.grip.finishhomeactivity");
                sendBroadcast(finishIntent);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void initLayout() {
        // The mode is derived only once: drivers get DRIVER_TEMPLATES and every other user type
        // gets SHOVEL_WASTES. A later call from the mode-change receiver keeps the mode that the
        // broadcast set.
        if( mMode == null) {
            if(PreferencesHelper.getInstance().getUserType() == User.UserType.Driver) {
                mMode = Mode.DRIVER_TEMPLATES;
            } else {
                mMode = Mode.SHOVEL_WASTES;
            }
        }

        // The header is configured only on the first call, so repeated initLayout calls from mode
        // changes do not stack duplicate button listeners.
        if (headerView == null) {
            headerView = findViewById(R.id.template_header);

            headerView.enableLeftHeaderButton(true);
            headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
            headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
                @Override
                public void onHeaderButtonClicked(HeaderButton headerButton) {
                    ActivityTemplateList.this.toggle();
                }
            });
            // Starts disabled; updateGpsFilterButton enables it, and filterAndSortTemplates
            // ignores the toggle while it is disabled.
            headerView.enableRightHeaderToggleButton(false);
            headerView.setRightHeaderButtonToggled(PreferencesHelper.getInstance().getUseProximityFilter());
            headerView.setRightHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_location_disabled), getResources().getDrawable(R.drawable.icon_location_enabled));
            headerView.setOnRightHeaderButtonToggleListener(new HeaderView.HeaderButtonToggleListener() {
                @Override
                public void onHeaderButtonToggled(HeaderButton headerButton, boolean isToggled) {
                    // The toggle state is persisted before refiltering, so the choice survives
                    // restarts and is reapplied by updateGpsFilterButton.
                    PreferencesHelper.getInstance().setUseProximityFilter(isToggled);
                    filterAndSortTemplates();
                }
            });
        }

        if(mMode == Mode.DRIVER_TEMPLATES || mMode == Mode.SHOVEL_TEMPLATES) {
            headerView.setTitle(getResources().getString(R.string.selecttemplate));
        } else {
            headerView.setTitle(getResources().getString(R.string.selectwaste));
        }

        // Search, list and empty-label views are looked up again on every call; the listeners are
        // plain reassignments, so a repeated call replaces them rather than adding more.
        searchView = findViewById(R.id.template_searchview);
        searchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
            @Override
            public void onSearchInputChanged(CharSequence filterString) {
                filterList(filterString);
            }
        });

        lvTemplates = findViewById(R.id.template_lvtemplates);
        lvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int itemIndex, long itemId) {
                // Reads the item through the list view rather than from allTemplates, because the
                // adapter holds the filtered and sorted data.
                ListTemplate listTemplate = (ListTemplate) listView.getItemAtPosition(itemIndex);
                Intent intent;
                // Waste picks open the shovel tabs with three separate fields, and the asn is
                // passed as the waste code; template picks pass the whole parcelable template.
                if (mMode == Mode.SHOVEL_WASTES) {
                    intent = new Intent(ActivityTemplateList.this, ActivityShovelTabs.class);
                    intent.putExtra("key_template_serial", listTemplate.getSerial());
                    intent.putExtra("key_template_wastecode", listTemplate.getAsn());
                    intent.putExtra("key_template_reference", listTemplate.getReference());
                } else {
                    intent = new Intent(ActivityTemplateList.this, ActivityTemplate.class);
                    intent.putExtra("template", listTemplate);
                }
                startActivity(intent);
            }
        });

        tvNoTemplates = findViewById(R.id.template_tvnotemplates);
        tvNoTemplates.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tvNoTemplates.setVisibility(View.GONE);
    }

    /**
     * Called on every onStart, so turning day tracking on or off in the configuration takes effect
     * on the next return to this screen.
     */
    private void updateDaytrackingLayout() {
           BoundedLinearLayout layButtonbar =  findViewById(R.id.template_daytrackinglayout);
        if(!ConfigurationHelper.getInstance().getUseDayTracking()) {
            layButtonbar.setVisibility(View.GONE);
            lvTemplates.setPadding(0,0,0,0);
            lvTemplates.setClipToPadding(true); // default
        } else {
            // The bottom padding equals the button bar height and clipping is off, so the last row
            // can scroll up above the bar instead of staying hidden behind it.
            lvTemplates.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.template_list_daytracking_button_bar_height));
            lvTemplates.setClipToPadding(false); // so that the last list item will be below the padding, but still visible
            IconButton btStop = findViewById(R.id.template_btstop);
            btStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTemplateList.this);
                    builder.setTitle(R.string.stop_workday_dialog_title);
                    builder.setMessage(R.string.stop_workday_dialog_message);
                    builder.setPositiveButton(getResources().getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stopping starts only after the user confirms; the progress dialog
                            // and the navigation away come from the stop-work callbacks.
                            startStopWorkPeriodTask();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no_label), null);
                    alertDialog = builder.show();
                }
            });

            IconButton btPause = findViewById(R.id.template_btpause);
            btPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityTemplateList.this, ActivityEvent.class);
                    intent.putExtra("eventtype", Event.EventType.rest.getValue());
                    // Opened for a result so that the waybill status set by the rest screen
                    // reaches handleDelayedWaybillCheckResult through onActivityResult.
                    startActivityForResult(intent, REQUEST_ID_REST);
                }
            });
        }
    }

    private void filterList(CharSequence filterString) {
        // Search input can arrive before any templates are loaded; the text is not lost, since
        // replaceDataAndFilter reapplies searchView's text later.
        if (templateAdapter != null) {
            templateAdapter.getFilter().filter(filterString);
        }
    }

    @Override
    protected void onDataSyncFinished() {
        // After a data sync the proximity toggle is re-enabled if needed and templates are
        // reloaded from storage.
        updateGpsFilterButton();
        startLoadDataTask(true);
    }

    private void setupReceivers() {
        IntentFilter intentFilter = new IntentFilter("com.lanribex.grip.versionchecksucceeded");
        versionCheckSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String recentVersionName = intent.getStringExtra("version");
                String minimumVersionName = intent.getStringExtra("min_version");

                // A non-empty minimum version that is newer than the installed one takes priority
                // and forces the obsolete-app popup; otherwise a newer recent version only offers
                // the optional update dialog.
                if(!TextUtils.isEmpty(minimumVersionName) && UserManager.compareVersions(Grip.getVersionName(), minimumVersionName) < 0) {
                    showObsoleteAppWarning();
                } else if (UserManager.compareVersions(Grip.getVersionName(), recentVersionName) < 0) {
                    showUpdateAvailableDialog();
                }
            }
        };
        ContextCompat.registerReceiver(this, versionCheckSucceededReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        intentFilter = new IntentFilter("com.lanribex.grip.showtemplates");
        showTemplatesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any component can send this broadcast to bring the list back into view when the
                // sliding menu covers it.
                getSlidingMenu().showContent(false);
            }
        };
        registerReceiver(showTemplatesReceiver, intentFilter);

        intentFilter = new IntentFilter("com.lanribex.grip.goalchange");
        modeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The new mode changes the title and whether distances use origin or destination,
                // so the layout is refreshed and the list refiltered.
                mMode = (Mode) intent.getSerializableExtra("mode");
                initLayout();
                filterAndSortTemplates();
            }
        };
        registerReceiver(modeChangeReceiver, intentFilter);
    }

    @Override
    protected void onFinishReceived() {}

    @Override
    protected void onHomeFinishReceived() {
        finish();
    }

    private void showObsoleteAppWarning() {
        Intent intent = new Intent(ActivityTemplateList.this, ActivityPopup.class);
        intent.putExtra("title", getResources().getText(R.string.updaterequiredtitle));
        intent.putExtra("text", getResources().getText(R.string.updaterequiredtext));
        // The result comes back as request code 1100, which broadcasts the finish actions in
        // onActivityResult.
        intent.putExtra("button_mode", 1);
        startActivityForResult(intent, 1100);
    }

    private void setupUpdateTemplateListReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.lanribex.grip.updatetemplatelist");
        updateTemplateListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast moves the sort point to the service's latest position, so the
                // 1000 m filter follows the device.
                sortLocation = ActivityTemplateList.this.getLastKnownServiceLocation();
                filterAndSortTemplates();
            }
        };
        registerReceiver(updateTemplateListReceiver, intentFilter);
    }

    /**
     * The three checks are tried in order and at most one dialog is shown. Example: network
     * provider present but off, and GPS required but off, matches the first branch only, which
     * gives the combined message.
     */
    private void checkGpsSettings(final LocationService locationService) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTemplateList.this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 0 has no case in onActivityResult, so returning from settings only
                // reaches the superclass.
                startActivityForResult(intent, 0);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        if (locationService.hasNetworkProvider() && (!locationService.isNetworkProviderEnabled()) && locationService.hasGpsProvider() && locationService.isGpsNecessary() && !locationService.isGpsProviderEnabled()) {
            // Network location provider not enabled, but GPS is necessary and not enabled
            builder.setMessage(getResources().getString(R.string.enablegpslocationservicemessage));
            alertDialog = builder.show();
        } else if (locationService.hasNetworkProvider() && (!locationService.isNetworkProviderEnabled())) {
            // Network location provider not enabled
            builder.setMessage(getResources().getString(R.string.enablelocationservicemessage));
            alertDialog = builder.show();
        } else if (locationService.hasGpsProvider() && locationService.isGpsNecessary() && !locationService.isGpsProviderEnabled()) {
            // GPS is necessary and not enabled
            builder.setMessage(getResources().getString(R.string.enablegpsmessage));
            alertDialog = builder.show();
        }
    }

    /**
     * Non-static because it reads the activity's current mMode to choose origin or destination for
     * each template.
     */
    public class TemplateGpsComparator implements Comparator<ListTemplate> {

        private final Location currentLocation;

        public TemplateGpsComparator(Location currentLocation) {
            this.currentLocation = currentLocation;
        }

        @Override
        public int compare(ListTemplate template1, ListTemplate template2) {
            ListTemplate.Location location1 = getLocationFromTemplate(template1, mMode);
            ListTemplate.Location location2 = getLocationFromTemplate(template2, mMode);

            float distance1 = currentLocation.distanceTo(location1.getCoordinate().toLocation());
            float distance2 = currentLocation.distanceTo(location2.getCoordinate().toLocation());

            if (distance1 > distance2) {
                return 1;
            } else if (distance2 > distance1) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    private static ListTemplate.Location getLocationFromTemplate(ListTemplate listTemplate, Mode mode) {
        // Shovel wastes are matched by where the load goes; driver and shovel templates by where
        // it starts.
        return mode == Mode.SHOVEL_WASTES ? listTemplate.getDestination() : listTemplate.getOrigin();
    }

    private void filterAndSortTemplates() {
        // Does nothing until templates, adapter and search view all exist, but the empty label is
        // still updated.
        if (allTemplates != null && templateAdapter != null && searchView != null) {
            // If enabled and toggled, only show templates, whose starting locations are closer than 1000m from the GPS location
            if (headerView.isRightHeaderButtonEnabled() && headerView.isRightHeaderButtonToggled()) {
                sortedTemplates = new ArrayList<ListTemplate>();

                // Without a known position the filtered list stays empty, which leads
                // updateNoTemplatesLabel to show the no-GPS message.
                if (sortLocation != null) {
                    ListTemplate.Location listTemplateLocation;
                    // Fill the new list according to function's constraints
                    for (ListTemplate listTemplate : allTemplates) {
                        listTemplateLocation = getLocationFromTemplate(listTemplate, mMode);
                        if (listTemplateLocation != null &&
                                listTemplateLocation.getCoordinate() != null &&
                                listTemplateLocation.getCoordinate().toLocation().distanceTo(sortLocation) <= 1000) {
                            sortedTemplates.add(listTemplate);
                        }
                    }
                }
                Collections.sort(sortedTemplates, new TemplateGpsComparator(sortLocation));
                // Passing the current search text reapplies the text filter to the new data in one
                // step.
                templateAdapter.replaceDataAndFilter(sortedTemplates, searchView.getText());
            } else {
                // Otherwise show all templates
                Collections.sort(allTemplates);
                templateAdapter.replaceDataAndFilter(allTemplates, searchView.getText());
            }
        }
        updateNoTemplatesLabel();
    }

    /**
     * Also called from the adapter's observer, so the label follows each search filter result, not
     * just data reloads.
     */
    public void updateNoTemplatesLabel() {
        if (templateAdapter != null) {
            if (templateAdapter.getCount() == 0) {
                tvNoTemplates.setVisibility(View.VISIBLE);
                // The empty message explains the cause: proximity filter on with a position means
                // nothing within 1000 m, filter on without a position means no GPS fix, otherwise
                // there are no templates at all.
                if (headerView.isRightHeaderButtonEnabled()
                        && headerView.isRightHeaderButtonToggled()) {
                    if (sortLocation != null) {
                        tvNoTemplates.setText(getResources().getString(R.string.notemplatesavailablewithinrange));
                    } else {
                        tvNoTemplates.setText(getResources().getString(R.string.notemplatesavailablenogps));
                    }
                } else {
                    tvNoTemplates.setText(getResources().getString(R.string.notemplatesavailable));
                }
            } else {
                tvNoTemplates.setVisibility(View.GONE);
            }
        }
    }

    private void updateGpsFilterButton() {
        // Only acts while the toggle is disabled, so a toggle the user has already changed is not
        // overwritten on later syncs.
        if (!headerView.isRightHeaderButtonEnabled()) {
            headerView.enableRightHeaderToggleButton(true);
            headerView.setRightHeaderButtonToggled(PreferencesHelper.getInstance().getUseProximityFilter());
        }
    }

    private void showUpdateAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTemplateList.this);
        builder.setTitle(getResources().getString(R.string.updateavailabletitle));
        builder.setMessage(getResources().getString(R.string.playstoreupdateavailable));

        String appPackageName = getPackageName();
        // In debuggable builds the .alpha, .beta and .debug parts are removed from the package
        // name, so that the store link points at the released app.
        if (Grip.isDebuggable()) {
            appPackageName = appPackageName.replace(".alpha", "");
            appPackageName = appPackageName.replace(".beta", "");
            appPackageName = appPackageName.replace(".debug", "");
        }
        final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
        PackageManager packageManager = getPackageManager();
        boolean isStoreIntentValid = (storeIntent.resolveActivity(packageManager) != null);
        boolean isBrowserIntentValid = (browserIntent.resolveActivity(packageManager) != null);
        // When neither the store app nor a browser can open the link, the dialog offers only OK
        // with no update action.
        if (!isStoreIntentValid && !isBrowserIntentValid) {
            builder.setPositiveButton(getResources().getString(R.string.ok), null);
        } else {
            // The store intent is preferred when both resolve; the web page is only a fallback.
            final boolean storeIntentValid = isStoreIntentValid;
            builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (storeIntentValid) {
                        startActivityForResult(storeIntent, 1000);
                    } else {
                        startActivityForResult(browserIntent, 1000);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.skip_alert_btn_title), null);
        }

        // Kept in a field so onSaveInstanceState can record whether it is showing and onStart can
        // avoid starting a second check while it is visible.
        updateAvailableDialog = builder.show();
    }

    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus checkWaybillStatus, Waybill waybill) {
        super.onWaybillCheckSuccess(checkWaybillStatus, waybill);

        // Only when no waybill is running can a persisted rest event be resumed: a rest event
        // reopens the rest screen, and any other saved event type is discarded.
        if (checkWaybillStatus == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted
                || checkWaybillStatus == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted
                || checkWaybillStatus == WaybillService.CheckWaybillStatus.NothingEndedNothingStarted) {
            // If there is a persisted event, load it
            Event event = Event.load(getApplicationContext());
            if (event != null) {
                if (event.getType() == Event.EventType.rest) {
                    Intent intent = new Intent(this, ActivityEvent.class);
                    intent.putExtra("eventtype", Event.EventType.rest.getValue());
                    startActivityForResult(intent, REQUEST_ID_REST);
                } else {
                    // Remove the event
                    Event.clearPreferences(getApplicationContext());
                }
            }
        }
    }

    @Override
    public void onWaybillCheckError(com.lanribex.grip.models.Error error) {
        // Remove the active trip
        Trip.removeActiveTrip(getApplicationContext());
        super.onWaybillCheckError(error);
    }

    private void startLoadDataTask(boolean bringToFront) {
        // The isFinishing guard avoids adding fragments to an activity that is closing; reusing a
        // fragment found by tag keeps a running load from being started twice.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            loadTemplatesTaskFragment = (LoadTemplatesTaskFragment) fm.findFragmentByTag(TAG_LOAD_TEMPLATES_TASK_FRAGMENT);

            if (loadTemplatesTaskFragment == null) {
                loadTemplatesTaskFragment = LoadTemplatesTaskFragment.newInstance(bringToFront);
                // Allowing state loss lets the task start even if this runs after the state has
                // been saved, for example from a receiver.
                fm.beginTransaction().add(loadTemplatesTaskFragment, TAG_LOAD_TEMPLATES_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteLoadDataTask(boolean bringToFront) {
        // Refresh listState, in case the device configuration changed during reading from the database
        if (lvTemplates != null) {
            listState = lvTemplates.onSaveInstanceState();
        }
    }

    @Override
    public void onCancelledLoadDataTask(boolean bringToFront) {
        // The progress dialog is dismissed only for background loads; both callers in this class
        // pass true, so it stays untouched here.
        if (!bringToFront) {
            dismissProgressDialog();
        }
        // Removing the fragment lets the next startLoadDataTask create a new one instead of
        // finding this finished one.
        removeFragmentWithTag(TAG_LOAD_TEMPLATES_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLoadDataTask(ArrayList<ListTemplate> allTemplates, boolean bringToFront) {
        if (!bringToFront) {
            dismissProgressDialog();
        }

        removeFragmentWithTag(TAG_LOAD_TEMPLATES_TASK_FRAGMENT);

        // Refresh all templates
        this.allTemplates = allTemplates;
        // Both fields point to the same list until filterAndSortTemplates builds a separate
        // filtered list.
        sortedTemplates = allTemplates;

        // The views may not exist yet if the task finishes very early; the data is kept and shown
        // on the next setup.
        if (lvTemplates != null) {
            setupTemplateList();

            // Restore lists state
            if (listState != null) {
                lvTemplates.onRestoreInstanceState(listState);
            }
        }
    }

    private void startDownloadTemplatesTask() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            // Same single-instance pattern as the load task, so an overdue sync noticed on several
            // resumes does not start parallel downloads.
            downloadTemplatesTaskFragment = (DownloadTemplatesTaskFragment) fm.findFragmentByTag(TAG_DOWNLOAD_TEMPLATES_TASK_FRAGMENT);

            if (downloadTemplatesTaskFragment == null) {
                downloadTemplatesTaskFragment = DownloadTemplatesTaskFragment.newInstance();
                fm.beginTransaction().add(downloadTemplatesTaskFragment, TAG_DOWNLOAD_TEMPLATES_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteDownloadTemplatesTask() {
        // Refresh listState, in case the device configuration changed during synchronization
        if (lvTemplates != null) {
            listState = lvTemplates.onSaveInstanceState();
        }
    }

    @Override
    public void onCancelledDownloadTemplatesTask() {
        removeFragmentWithTag(TAG_DOWNLOAD_TEMPLATES_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteDownloadTemplatesTask(ArrayList<ListTemplate> allTemplates) {
        removeFragmentWithTag(TAG_DOWNLOAD_TEMPLATES_TASK_FRAGMENT);

        // Refresh all templates
        this.allTemplates = allTemplates;
        // Downloaded data replaces the loaded data completely, and the same rebuild-and-restore
        // steps follow as after a load.
        sortedTemplates = allTemplates;

        if (lvTemplates != null) {
            setupTemplateList();

            // Restore lists state
            if (listState != null) {
                lvTemplates.onRestoreInstanceState(listState);
            }
        }
    }

    private void setupTemplateList() {
        if (sortedTemplates != null) {
            // A new adapter is created for each result instead of updating the old one. Its
            // observer keeps the empty label in step with every filter or data change.
            templateAdapter = new TemplateAdapter(ActivityTemplateList.this, R.layout.row_template, sortedTemplates);
            templateAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateNoTemplatesLabel();
                }
            });
            lvTemplates.setAdapter(templateAdapter);
            updateNoTemplatesLabel();

            // Reapplies the proximity filter and search text to the new adapter, since it starts
            // with the unfiltered list.
            filterAndSortTemplates();
        }
    }

    private void startCheckVersionTask() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            // The result itself arrives through the version-check broadcast handled in
            // setupReceivers; these callbacks only clear the fragment.
            checkVersionTaskFragment = (CheckVersionTaskFragment) fm.findFragmentByTag(TAG_CHECK_VERSION_TASK_FRAGMENT);

            if (checkVersionTaskFragment == null) {
                checkVersionTaskFragment = CheckVersionTaskFragment.newInstance();
                fm.beginTransaction().add(checkVersionTaskFragment, TAG_CHECK_VERSION_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteCheckVersionTask() {
    }

    @Override
    public void onCancelledCheckVersionTask() {
        removeFragmentWithTag(TAG_CHECK_VERSION_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteCheckVersionTask() {
        removeFragmentWithTag(TAG_CHECK_VERSION_TASK_FRAGMENT);

    }

    private void startCheckWaybill() {
        // Runs on the application context, and its result comes back through onWaybillCheckSuccess
        // or onWaybillCheckError.
        WaybillService.executeWaybillCheck(getApplicationContext());
    }

    private void startStopWorkPeriodTask() {
        if (!isFinishing() ) {
            FragmentManager fm = getSupportFragmentManager();
            mStopWorkPeriodTaskFragment = (StopWorkPeriodTaskFragment) fm.findFragmentByTag(TAG_STOP_WORK_PERIOD_TASK_FRAGMENT);

            if (mStopWorkPeriodTaskFragment == null) {
                mStopWorkPeriodTaskFragment = StopWorkPeriodTaskFragment.newInstance();
                fm.beginTransaction().add(mStopWorkPeriodTaskFragment, TAG_STOP_WORK_PERIOD_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteStopWorkPeriodTask() {
        // Blocking progress dialog while the period is being stopped; onRestoreInstanceState shows
        // it again if the activity is recreated mid-task.
        showProgressDialog(null, getString(R.string.stop_work_period_alert_msg), false);
    }

    @Override
    public void onCancelledStopWorkPeriodTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_STOP_WORK_PERIOD_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteStopWorkPeriodTask(int eventCode) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_STOP_WORK_PERIOD_TASK_FRAGMENT);

        // The vehicle is unregistered only if a truck is selected. The location may be unknown, in
        // which case the event carries a null coordinate, and the licence plate is used as the
        // name when set, else the truck reference.
        if(PreferencesHelper.getInstance().getTruckId() > -1) {
            Coordinate coordinate = null;

            // Get the last known location from the tracking service, if available
            TrackingService trackingService = getTrackingService();
            if (trackingService != null) {
                Location location = trackingService.getLastKnownLocation();

                if (location != null) {
                    coordinate = new Coordinate(location);
                }
            }
            String truckName;
            if(TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())) {
                truckName = PreferencesHelper.getInstance().getTruckReference();
            } else {
                truckName = PreferencesHelper.getInstance().getTruckLicense();
            }

            // Sends unregister event
            EventService.handleEvent(this, new Event(eventCode, PreferencesHelper.getInstance().getTruckId(), Event.EventType.unregisterVehicle, new GregorianCalendar(), coordinate, truckName));
        }

        // Tracking is stopped after the unregister event is handed off, then the user goes back to
        // start a new work period and this screen closes.
        stopTracking();
        stopTrackingService();

        Intent intent = new Intent(this, ActivityStartWorkPeriod.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPostExecuteStopWorkPeriodTask(com.lanribex.grip.models.Error error) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_STOP_WORK_PERIOD_TASK_FRAGMENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTemplateList.this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setCancelable(false);
        // Example message: the failure text, then the error's message and its code in parentheses,
        // such as "... timeout (504)".
        builder.setMessage(getString(R.string.stop_workperiod_failed_message) + " " + error.getMessage() + " (" + error.getCode() + ")");

        // Not cancelable, so OK is the only way out; its handler clears the dialog field so
        // onDestroy does not dismiss a dialog that is already gone.
        builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialogInterface, int i) {
                alertDialog = null;
            }
        });
        alertDialog = builder.show();
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        // Only stores the mode. The title and list are not refreshed until initLayout and
        // filterAndSortTemplates run, as the mode-change receiver does.
        this.mMode = mode;
    }
}
