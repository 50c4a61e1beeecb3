/*
 * Lets the user pick a truck from a searchable list, register it, and see or deactivate the truck
 * currently stored in preferences. Loading and registering run in headless task fragments found by
 * tag. Their callbacks show and dismiss a progress dialog and feed results back into the list or
 * the stored truck details. The truck list, search text, scroll position, mode and pending
 * selection are saved in the instance bundle and restored after recreation. After a successful
 * registration, an open day-tracking work period gets vehicle events and a tracking restart. A
 * timed confirmation dialog follows, which closes the activity in picker mode.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.TruckAdapter;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.LoadTrucksTaskFragment;
import com.lanribex.grip.taskfragments.RegisterTruckTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Receives the callbacks of both task fragments, so a fragment that outlives a recreated activity
 * reports to the new instance.
 */
public class ActivityTruck extends SlideMenuBaseActivity implements LoadTrucksTaskFragment.LoadDataTaskCallbacks, RegisterTruckTaskFragment.RegisterTruckTaskCallbacks {

    /**
     * Tags are the only way the activity finds its running task fragments again, in
     * onRestoreInstanceState and before starting a task.
     */
    private static final String TAG_LOAD_DATA_TASK_FRAGMENT = "load_trucks_task_fragment";
    private static final String TAG_REGISTER_TRUCK_TASK_FRAGMENT = "register_truck_task_fragment";
    /**
     * In MODE_PICKER the activity finishes once the truck-selected confirmation is dismissed.
     * MODE_DEFAULT keeps it open.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PICKER = 1;

    private ListView lvTrucks;
    private SearchView searchView;
    private ReferenceView referenceView;
    private LicenseView licenseView;
    private FrameLayout licenseLayout;
    private RegularTextView tvNoTrucks;
    private FinishDialog finishDialog;

    private TruckAdapter truckAdapter;
    private LoadTrucksTaskFragment loadTrucksTaskFragment;

    /**
     * True only until the first onResume starts a load. It is saved, so a recreated activity
     * reuses the bundled list instead of loading again.
     */
    private boolean loadData;
    /**
     * Scroll state of the list, captured before each load and reapplied when the new adapter is
     * set.
     */
    private Parcelable listState;
    private ArrayList<Truck> trucks;
    private int mode;

    private BroadcastReceiver finishFromSlidemenuReceiver;

    private RegisterTruckTaskFragment mRegisterTruckTaskFragment;
    /**
     * Set on item click and cleared after a register success or error. It is saved so a recreated
     * activity can finish the picker flow.
     */
    private Truck selectedTruck;
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck);

        // A restored activity takes its flags from the bundle. A fresh start always loads and
        // reads the mode from the launching intent.
        if (savedInstanceState != null) {
            loadData = savedInstanceState.getBoolean("loadData");
            listState = savedInstanceState.getParcelable("listState");
            mode = savedInstanceState.getInt("mode", MODE_DEFAULT);
            selectedTruck = savedInstanceState.getParcelable("truck");
        } else {
            loadData = true;
            listState = null;
            mode = getIntent().getIntExtra("mode", MODE_DEFAULT);
        }

        initLayout();
        setupReceiver();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // The search text is restored before the adapter is rebuilt and the filter reapplied. The
        // trucks must be assigned first, because filterList does nothing without an adapter.
        searchView.setText(savedInstanceState.getString("searchFilter"));
        trucks = savedInstanceState.getParcelableArrayList("trucks");
        setupTruckList();
        filterList(searchView.getText());

        if (listState != null) {
            lvTrucks.onRestoreInstanceState(listState);
        }

        // Progress dialogs are not restored with the activity, so one is shown again for whichever
        // task fragment is still attached. The load task is checked first.
        FragmentManager fm = getSupportFragmentManager();
        loadTrucksTaskFragment = (LoadTrucksTaskFragment) fm.findFragmentByTag(TAG_LOAD_DATA_TASK_FRAGMENT);
        mRegisterTruckTaskFragment = (RegisterTruckTaskFragment) fm.findFragmentByTag(TAG_REGISTER_TRUCK_TASK_FRAGMENT);

        if (loadTrucksTaskFragment != null) {
            showProgressDialog(getResources().getString(R.string.loadingmaterialtitle), getResources().getString(R.string.loadingmaterial), false);
        } else if (mRegisterTruckTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.register_truck_progress_dialog_msg), false);
        }

        // A truck still selected at save time is treated as if its confirmation dialog had been
        // dismissed, unless its register task is still running and will report the result. In
        // picker mode the restored activity then closes at once.
        if (selectedTruck != null && mRegisterTruckTaskFragment == null) {
            onTruckSelectedDialogDismissed();
        }
    }

    @Override
    public void toggle() {
        super.toggle();
        // Clears search focus when the slide menu toggles, so the keyboard does not stay up behind
        // the menu.
        searchView.clearFocus();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The tracking service is bound only when day tracking is enabled and a work period is
        // open, meaning an id above -1.
        if (ConfigurationHelper.getInstance().getUseDayTracking() && PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
            bindFreetrackService();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is reset on every resume, before a load is started.
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(false);

        // Runs only once per fresh activity. Later reloads come from onDataSyncFinished.
        if (loadData) {
            startLoadTrucksTask();
            loadData = false;
        }

        // Keeps the keyboard hidden on entry and pans the window instead of resizing when it does
        // appear.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Everything onCreate and onRestoreInstanceState read back is written here, including the
        // pending selectedTruck.
        outState.putBoolean("loadData", loadData);
        outState.putString("searchFilter", searchView.getText());
        outState.putParcelableArrayList("trucks", trucks);
        outState.putParcelable("listState", listState);
        outState.putInt("mode", mode);
        outState.putParcelable("truck", selectedTruck);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dialogs still showing are dismissed so their windows are not left attached to a
        // destroyed activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
            finishDialog = null;
        }

        dismissProgressDialog();
    }

    private void initLayout()
    {
        HeaderView header = (HeaderView) findViewById(R.id.truck_header);
        header.setTitle(getResources().getString(R.string.select_truck_nav_bar_title));
        header.enableLeftHeaderButton(true);
        header.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
        header.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                toggle();
            }
        });

        searchView = (SearchView) findViewById(R.id.truck_searchview);
        searchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
            @Override
            public void onSearchInputChanged(CharSequence text)
            {
                filterList(text);
            }
        });

        lvTrucks = (ListView) findViewById(R.id.truck_lvtrucks);
        lvTrucks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The chosen truck is kept in a field because the register callbacks carry no
                // truck. Only its vehicle id goes to the task.
                selectedTruck = (Truck) adapterView.getItemAtPosition(position);

                startRegisterTruckTask(selectedTruck.getVehicleID());
            }
        });

        tvNoTrucks = (RegularTextView) findViewById(R.id.truck_tvnotrucks);
        tvNoTrucks.setVisibility(View.GONE);
        tvNoTrucks.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tvNoTrucks.setText(getResources().getString(R.string.notrucksavailable));

        LargeButton btBack = (LargeButton) findViewById(R.id.truck_btback);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        licenseLayout = (FrameLayout) findViewById(R.id.truck_licenselayout);
        licenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Only the positive button starts the unregister
                // task, and No simply closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTruck.this);
                builder.setTitle(getResources().getString(R.string.deactivatetrucktitle));
                builder.setPositiveButton(getResources().getString(R.string.yes_alert_btn_title), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUnregisterTruckTask();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no_alert_btn_title), null);

                builder.setMessage(getResources().getString(R.string.truck_deactivatetruckmessage));

                // Kept in a field so onDestroy can dismiss it.
                alertDialog = builder.show();
            }

        });

        licenseView = (LicenseView) findViewById(R.id.truck_licenseview);
        licenseView.setRoundedCorners(true);

        referenceView = (ReferenceView) findViewById(R.id.truck_referenceview);
        referenceView.setVisibility(View.GONE);
        referenceView.setIcon(getResources().getDrawable(R.drawable.ic_tractor_grey));

        // Shows the stored truck, if any, as soon as the layout is built, before any load
        // finishes.
        updateLicenseView();
    }

    private void filterList(CharSequence text)
    {
        // The adapter is null until the first load or restore. Filtering then runs through the
        // adapter's Filter, and its data-set change updates the empty label.
        if (truckAdapter != null) {
            truckAdapter.getFilter().filter(text);
        }
    }

    private void showTruckSelectedDialog()
    {
        // The dialog closes itself after 2500 ms. The listener clears the field before handling
        // the dismissal, so onDestroy does not touch a closed dialog.
        finishDialog = new FinishDialog(this);
        finishDialog.setText(getResources().getString(R.string.truckselected));
        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        finishDialog.setTimerTime(2500);

        finishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                finishDialog = null;
                onTruckSelectedDialogDismissed();
            }
        });

        finishDialog.show();
    }

    private void onTruckSelectedDialogDismissed()
    {
        // In MODE_DEFAULT nothing happens, and the user stays on the list with the new truck
        // shown.
        if (mode == MODE_PICKER) {
            finish();
        }
    }

    private void updateLicenseView()
    {
        // A truck id above 0 counts as a registered truck. If it has no license, its reference is
        // shown instead. For example, an empty license with a reference set shows the reference
        // view, and license "AB12" shows the license view with the country code.
        if (PreferencesHelper.getInstance().getTruckId() > 0) {
            licenseLayout.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())) {
                referenceView.setVisibility(View.VISIBLE);
                licenseView.setVisibility(View.GONE);
                referenceView.setTitle(PreferencesHelper.getInstance().getTruckReference());
            } else {
                referenceView.setVisibility(View.GONE);
                licenseView.setVisibility(View.VISIBLE);
                licenseView.setLicense(PreferencesHelper.getInstance().getTruckLicense(), PreferencesHelper.getInstance().getTruckCountryCode());
            }
        } else {
            licenseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWaybillCheckError(com.lanribex.grip.models.Error error)
    {
        // Clears the active trip before the base class handles the waybill error.
        Trip.removeActiveTrip(getApplicationContext());
        super.onWaybillCheckError(error);
    }

    private void setupReceiver()
    {
        // Lets the slide menu close this activity by broadcasting this action.
        IntentFilter filter = new IntentFilter("com.lanribex.grip.finishfromslidemenu");

        finishFromSlidemenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(finishFromSlidemenuReceiver, filter);
    }

    @Override
    protected void onDataSyncFinished()
    {
        // After a sync, the list is reloaded and the stored truck display refreshed, since either
        // may have changed.
        startLoadTrucksTask();
        updateLicenseView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startLoadTrucksTask()
    {
        // A task is added only if none with the tag is attached, so repeated calls never run two
        // loads. commitAllowingStateLoss lets the add go through even when called after the state
        // has been saved.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            loadTrucksTaskFragment = (LoadTrucksTaskFragment) fm.findFragmentByTag(TAG_LOAD_DATA_TASK_FRAGMENT);

            if (loadTrucksTaskFragment == null) {
                loadTrucksTaskFragment = LoadTrucksTaskFragment.newInstance();
                fm.beginTransaction().add(loadTrucksTaskFragment, TAG_LOAD_DATA_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteLoadDataTask()
    {
        // The current scroll position is captured before the list is replaced, so
        // onPostExecuteLoadDataTask can put it back.
        showProgressDialog(getResources().getString(R.string.loadingmaterialtitle), getResources().getString(R.string.loadingmaterial), false);
        listState = lvTrucks.onSaveInstanceState();
    }

    @Override
    public void onCancelledLoadDataTask()
    {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_LOAD_DATA_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLoadDataTask(ArrayList<Truck> trucks)
    {
        // The fragment is removed after each result, so the next startLoadTrucksTask creates a
        // fresh one. A fragment left attached would block new loads.
        this.trucks = trucks;
        dismissProgressDialog();
        removeFragmentWithTag(TAG_LOAD_DATA_TASK_FRAGMENT);
        setupTruckList();
        lvTrucks.onRestoreInstanceState(listState);
    }

    private void setupTruckList()
    {
        // A new adapter is built for every list. The observer refreshes the "no trucks" label
        // whenever filtering changes the visible rows.
        if (trucks != null) {
            truckAdapter = new TruckAdapter(this, R.layout.row_truck, trucks);

            truckAdapter.registerDataSetObserver(new DataSetObserver() {

                @Override
                public void onChanged()
                {
                    super.onChanged();
                    updateNoTrucksLabel();
                }
            });

            lvTrucks.setAdapter(truckAdapter);
            updateNoTrucksLabel();
        }
    }

    public void updateNoTrucksLabel()
    {
        if (truckAdapter != null) {
            // The count is the filtered count, so a search with no match also shows the label.
            if (truckAdapter.getCount() == 0) {
                tvNoTrucks.setVisibility(View.VISIBLE);
            } else {
                tvNoTrucks.setVisibility(View.GONE);
            }
        }
    }

    private void startRegisterTruckTask(int vehicleId)
    {
        // If a register fragment is still attached, no new task is added and this vehicle id goes
        // unused.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mRegisterTruckTaskFragment = (RegisterTruckTaskFragment) fm.findFragmentByTag(TAG_REGISTER_TRUCK_TASK_FRAGMENT);

            if (mRegisterTruckTaskFragment == null) {
                mRegisterTruckTaskFragment = RegisterTruckTaskFragment.newInstance(vehicleId);
                fm.beginTransaction().add(mRegisterTruckTaskFragment, TAG_REGISTER_TRUCK_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteRegisterTruckTask()
    {
        // The progress dialog has no title, matching the one re-shown in onRestoreInstanceState.
        showProgressDialog(null, getResources().getString(R.string.register_truck_progress_dialog_msg), false);
    }

    @Override
    public void onCancelledRegisterTruckTask()
    {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_REGISTER_TRUCK_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteRegisterTruckTask()
    {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_REGISTER_TRUCK_TASK_FRAGMENT);
    }

    @Override
    public void onRegisterTruckTaskSuccess()
    {
        // Vehicle events are sent only when day tracking is enabled and a work period is open. The
        // position is the tracking service's last known location, or null when unbound or unknown.
        if (selectedTruck != null) {
            if (ConfigurationHelper.getInstance().getUseDayTracking() && PreferencesHelper.getInstance().getWorkPeriodId() != -1) {
                Coordinate c = null;

                TrackingService trackingService = getTrackingService();

                if (trackingService != null) {
                    Location l = trackingService.getLastKnownLocation();

                    if (l != null) {
                        c = new Coordinate(l);
                    }
                }

                // A stored truck id above -1 means a previous truck exists. An unregister event is
                // sent for it with its license, or its reference if the license is empty, and
                // tracking stops. For example, with work period 7, old truck 12 and selection 15,
                // this gives an unregister event for 12, then a register event for 15.
                if (PreferencesHelper.getInstance().getTruckId() > -1) {
                    String truckLicense = TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense()) ? PreferencesHelper.getInstance().getTruckReference() : PreferencesHelper.getInstance().getTruckLicense();

                    EventService.handleEvent(this, new Event(PreferencesHelper.getInstance().getWorkPeriodId(), PreferencesHelper.getInstance().getTruckId(), Event.EventType.unregisterVehicle,
                            new GregorianCalendar(), c, truckLicense));

                    stopTracking();
                }

                String truckLicense = TextUtils.isEmpty(selectedTruck.getLicense()) ? selectedTruck.getReference() : selectedTruck.getLicense();

                EventService.handleEvent(this, new Event(PreferencesHelper.getInstance().getWorkPeriodId(), selectedTruck.getVehicleID(), Event.EventType.registerVehicle,
                        new GregorianCalendar(), c, truckLicense));
            }

            // The selected truck's details replace the stored ones after the events, so the
            // unregister event above still reads the old truck.
            PreferencesHelper.getInstance().setTruckId(selectedTruck.getVehicleID());
            PreferencesHelper.getInstance().setTruckLicense(selectedTruck.getLicense());
            PreferencesHelper.getInstance().setTruckVolume(selectedTruck.getVolume());
            PreferencesHelper.getInstance().setTruckTonnage(selectedTruck.getTonnage());
            PreferencesHelper.getInstance().setTruckWeight(selectedTruck.getTarra());
            PreferencesHelper.getInstance().setTruckReference(selectedTruck.getReference());
            PreferencesHelper.getInstance().setTruckCountryCode(selectedTruck.getCountryCode());

            updateLicenseView();

            // The availability check is started only under day tracking with an open work period.
            // If it starts (returns true), the broadcast, confirmation and waybill check are left
            // to handleCheckLicenseAvailabilityResult.
            if (ConfigurationHelper.getInstance().getUseDayTracking() && PreferencesHelper.getInstance().getWorkPeriodId() > -1 && startCheckLicenseAvailabilityTask()) {
                selectedTruck = null;
                return;
            }

            sendBroadcast(new Intent().setAction("com.lanribex.grip.updateslidemenu"));

            showTruckSelectedDialog();

            WaybillService.executeWaybillCheck(getApplicationContext());
        }

        // Cleared on every path, so a restored activity does not run the picker finish again.
        selectedTruck = null;
    }

    @Override
    protected void handleCheckLicenseAvailabilityResult(com.lanribex.grip.models.Error error)
    {
        // Tracking restarts only when the availability check returned no error. The confirmation
        // steps run either way.
        if (error == null) {
            startTracking();
        }

        sendBroadcast(new Intent().setAction("com.lanribex.grip.updateslidemenu"));

        showTruckSelectedDialog();

        WaybillService.executeWaybillCheck(getApplicationContext());
    }

    @Override
    public void onRegisterTruckTaskError(com.lanribex.grip.models.Error error)
    {
        selectedTruck = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.register_vehicle_error_alert_title));
        builder.setNeutralButton(getResources().getString(R.string.ok), null);

        // Shows the error as message followed by its code in parentheses.
        builder.setMessage(String.format("%s (%s)", error.getMessage(), error.getCode()));

        alertDialog = builder.show();
    }

    @Override
    public void onUnregisterTruckTaskSuccess()
    {
        super.onUnregisterTruckTaskSuccess();

        // Refreshes the display after the base class has handled the unregistration, so a cleared
        // truck hides the license layout.
        updateLicenseView();
    }

    @Override
    public void onUnregisterTruckTaskError(com.lanribex.grip.models.Error error)
    {
        // The pending selection is dropped before the base class handles the error.
        selectedTruck = null;
        super.onUnregisterTruckTaskError(error);
    }
}
