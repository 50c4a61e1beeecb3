package com.lanribex.grip.ui;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.LocationAdapter;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.taskfragments.LoadLocationsTaskFragment;
import com.lanribex.grip.taskfragments.UpdateDestinationLocationTaskFragment;
import com.lanribex.grip.taskfragments.UpdateOriginLocationTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.viewgroup.BoundedLinearLayout;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user pick a location from a searchable list sorted by distance. What a pick does
 * depends on mode: it stores a load or unload location, updates the waybill origin or destination
 * through a task fragment, or chooses a planned origin or destination.
 */
public class ActivityLocation extends SlideMenuBaseActivity implements LoadLocationsTaskFragment.LoadDataTaskCallbacks, UpdateOriginLocationTaskFragment.UpdateOriginLocationTaskCallbacks,
                                                                       UpdateDestinationLocationTaskFragment.UpdateDestinationLocationTaskCallbacks {

    /**
     * Screen modes, read from the "mode" extra and kept across recreation, with LOAD as the
     * default. They choose the title, what a tap does, and which stored location back or cancel
     * undoes.
     */
    public static int LOAD = 0,
            UNLOAD = 1,
            PICK_ORIGIN = 2,
            PICK_DESTINATION = 3,
            PICK_PLANNED_ORIGIN = 4,
            PICK_PLANNED_DESTINATION = 5;

    /**
     * True until the first load is started in onResume; saved so recreation does not load again.
     */
    private boolean loadData;
    /**
     * Set when the origin update succeeds; saved so a recreated activity finishes instead of
     * staying open.
     */
    private boolean originLocationUpdated;
    private boolean destinationLocationUpdated;
    /**
     * Guards sortLocationsOnGpsPosition against a nested call.
     */
    private boolean isSorting;
    /**
     * Scroll position saved before a load and restored once the new adapter is set.
     */
    private Parcelable listState;
    /**
     * Last known position the list is sorted by; null means no sorting.
     */
    private Location sortLocation;
    private int mode;
    private ArrayList<TBLocation> allLocations;
    private SearchView searchView;
    private ListView lvLocations;
    private RegularTextView tvNoLocations;
    private LocationAdapter locationAdapter;
    private AlertDialog alertDialog;
    private FinishDialog finishDialog;

    private BroadcastReceiver locationAddSucceededReceiver;
    private BroadcastReceiver updateOriginLocationSucceededReceiver;
    private BroadcastReceiver updateOriginLocationFailedReceiver;
    private BroadcastReceiver updateDestinationLocationSucceededReceiver;
    private BroadcastReceiver updateDestinationLocationFailedReceiver;
    private BroadcastReceiver updateLocationListReceiver;

    private LoadLocationsTaskFragment loadLocationsTaskFragment;
    private UpdateOriginLocationTaskFragment updateOriginLocationTaskFragment;
    private UpdateDestinationLocationTaskFragment updateDestinationLocationTaskFragment;

    private final static String TAG_LOCATIONS_DATA_TASK_FRAGMENT = "load_locations_task_fragment";
    private final static String TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT = "update_origin_location_task_fragment";
    private final static String TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT = "update_destination_location_task_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Set layout
        setContentView(R.layout.activity_location);

        // Set default
        isSorting = false;

        // allLocations is not read here on recreation. It comes back in onRestoreInstanceState,
        // which runs after onStart, so the list is built there and the check below skips it.
        if(savedInstanceState != null) {
            // Obtain the saved parameters
            loadData = savedInstanceState.getBoolean("loadData",true);
            mode = savedInstanceState.getInt("mode", LOAD);
            listState = savedInstanceState.getParcelable("listState");
            originLocationUpdated = savedInstanceState.getBoolean("originLocationUpdated", false);
            destinationLocationUpdated = savedInstanceState.getBoolean("destinationLocationUpdated", false);
            sortLocation = savedInstanceState.getParcelable("sortLocation");
        } else {
            // Obtain the intent parameters
            loadData = true;
            // Only a fresh start takes mode and locations from the intent. Recreation takes them
            // from the saved state.
            mode = getIntent().getIntExtra("mode",LOAD);
            listState = null;
            originLocationUpdated= false;
            destinationLocationUpdated = false;
            // May be null, in which case the list appears only after the load task finishes.
            allLocations =  getIntent().getParcelableArrayListExtra("locations");
        }

        // Initialize the layout
        initLayout();

        // Setup the receivers
        setupReceivers();

        // Check if we have any locations
        if(allLocations != null) {
            // Setup the list
            setupLocationsList();
        }
    }

    @Override
    protected void onLocationServiceConnected(LocationService locationService){
        // May be null when no fix is known, in which case sortLocations keeps the current order.
        sortLocation = locationService.getLastKnownLocation();
        sortLocations();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Bound on every start; the last known location arrives through
        // onLocationServiceConnected.
        bindLocationService();
    }

    @Override
    public void toggle(){
        super.toggle();
        // Drops focus from the search field whenever the slide menu opens or closes.
        searchView.clearFocus();
    }

    /**
     * Runs after onStart and rebuilds the list from the saved locations.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Set the onRestoreInstanceState state
        super.onRestoreInstanceState(savedInstanceState);

        // Restore search filter
        searchView.setText(savedInstanceState.getString("searchFilter"));

        // Restore the saved locations
        allLocations = savedInstanceState.getParcelableArrayList("allLocations");

        // Rebuild the list from the restored locations and apply the search filter
        setupLocationsList();
        // Setting the text above may already have filtered, but no adapter existed then. The
        // filter is applied again to the adapter just built.
        filterList(searchView.getText());

        // Restore listState scroll position
        if(listState != null){
            // Restored only after the adapter is set, as the list has no rows to scroll to before
            // that.
            lvLocations.onRestoreInstanceState(listState);
        }

        // Restore the task fragment for updating the origin location if there is an active dialog
        updateOriginLocationTaskFragment = (UpdateOriginLocationTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);
        // A surviving task fragment means the update is still running. Its progress dialog was
        // dismissed in onDestroy of the old instance, so it is shown again.
        if(mode == PICK_ORIGIN && updateOriginLocationTaskFragment != null){
            showProgressDialog(getResources().getString(R.string.updatingoriginlocationtitle), getResources().getString(R.string.updatingoriginlocationmessage), false);
        }

        // Dismiss the dialog if we have finished already
        if(mode == PICK_ORIGIN && originLocationUpdated) {
            // The success broadcast arrived before recreation, and onDestroy dismissed the finish
            // dialog. The activity therefore finishes now instead of waiting for that dialog.
            onOriginLocationUpdatedDialogDismissed();
        }

        // Dismiss the dialog if we have finished already
        if(mode == PICK_DESTINATION && destinationLocationUpdated) {
            onDestinationLocationUpdatedDialogDismissed();
        }
    }

    /**
     * Starts the one load per activity once there is an active waybill, then sorts with whatever
     * position is known.
     */
    @Override
    protected void onResume() {
        // Set the onResume state
        super.onResume();

        // Set that we want the slidemenu to disappear when finishing activity
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(true);

        // Check if we have a waybill
        if (Trip.getActiveTrip(getApplicationContext()) != null && Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
            // Load the locations if this is the first time the activity is opened and we are not
            // planning a trip.
            if (loadData && mode != PICK_PLANNED_ORIGIN && mode != PICK_PLANNED_DESTINATION) {
                // Start the load locations task
                startLoadLocationsTask(Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateRelationId());

                // We do not want to load the data again onResume
                loadData = false;
            }
        }

        // Sort the locations
        sortLocations();

        // Hide the keyboard by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("loadData", loadData);
        savedInstanceState.putInt("mode", mode);
        // Saved so the list can be rebuilt without loading, since loadData stays false once a load
        // has started.
        savedInstanceState.putParcelableArrayList("allLocations", allLocations);
        // Restored in onRestoreInstanceState and reapplied to the rebuilt adapter.
        savedInstanceState.putString("searchFilter", searchView.getText().toString());
        savedInstanceState.putBoolean("originLocationUpdated", originLocationUpdated);
        savedInstanceState.putBoolean("destinationLocationUpdated", destinationLocationUpdated);
        savedInstanceState.putParcelable("sortLocation", sortLocation);
    }

    @Override
    protected void onDestroy() {
        // Call super
        super.onDestroy();

        // Dismiss dialogs
        dismissProgressDialog();

        // Dismissed so no dialog window outlives the activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
            finishDialog = null;
        }

        // Unregister the receivers
        unregisterReceiver(locationAddSucceededReceiver);
        unregisterReceiver(updateOriginLocationSucceededReceiver);
        unregisterReceiver(updateOriginLocationFailedReceiver);
        unregisterReceiver(updateDestinationLocationSucceededReceiver);
        unregisterReceiver(updateDestinationLocationFailedReceiver);
        unregisterReceiver(updateLocationListReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Check if this is called from ActivityAddLocation
        if(requestCode == 300){
            // Check if a location was set
            if(resultCode == Activity.RESULT_OK){
                // Start either the update origin or destination location network task (provide the location properties)
                if(mode == PICK_ORIGIN) {
                    // The location is taken from the stored current waybill origin, not from the
                    // result intent; data is not read here.
                    startUpdateOriginLocationTask(PreferencesHelper.getInstance().getCurrentWaybillOriginLocation());
                } else if (mode == PICK_DESTINATION) {
                    startUpdateDestinationLocationTask(PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation());
                } else {
                    // Return to the caller
                    startManualMutation();
                }
            }
        }
        // Check if this is called from ActivityMutation
        else if(requestCode == 401){
            // Check if the user pressed back or not
            // (we can set the result code of RESULT_CANCELED when calling finish())
            if(resultCode == Activity.RESULT_CANCELED){
                // Remove the last load or unload location that was added
                // as we did not create a ActivityMutation
                if(mode == LOAD) {
                    // Undoes the addLoadLocation or addUnloadLocation done in the item click
                    // handler, so a cancelled mutation leaves no extra stored location.
                    PreferencesHelper.getInstance().removeLastLoadLocation();
                } else if (mode == UNLOAD) {
                    PreferencesHelper.getInstance().removeLastUnloadLocation();
                }
            }
        }

        // Call super
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In planning modes going back clears the location picked for that field. Other modes leave
     * stored data as it is.
     */
    @Override
    public void onBackPressed() {
        // Check if we are planning a trip
        if(mode == PICK_PLANNED_ORIGIN){
            // Reset planned trip data
            PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(null);
        }
        // Check if we are planning a trip
        else if (mode == PICK_PLANNED_DESTINATION) {
            // Reset planned trip data
            PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(null);
        }

        // Call super
        super.onBackPressed();
    }

    /**
     * Sets up the header, search, list and buttons for the current mode. It must run before
     * anything that uses searchView or lvLocations.
     */
    private void initLayout() {
        // Set header view
        HeaderView headerView = (HeaderView) findViewById(R.id.location_header);
        // A mode outside these values leaves the title unset.
        if (mode == LOAD) {
            headerView.setTitle(getResources().getString(R.string.load_nav_bar_title));
        } else if (mode == UNLOAD) {
            headerView.setTitle(getResources().getString(R.string.unload_nav_bar_title));
        } else if (mode == PICK_ORIGIN || mode == PICK_PLANNED_ORIGIN) {
            headerView.setTitle(getResources().getString(R.string.choose_origin));
        } else if (mode == PICK_DESTINATION || mode == PICK_PLANNED_DESTINATION) {
            headerView.setTitle(getResources().getString(R.string.choose_destination));
        }
        headerView.setSubtitle(getResources().getString(R.string.selectlocation));

        // Check if we are planning a trip
        if(mode == PICK_PLANNED_ORIGIN || mode == PICK_PLANNED_DESTINATION){
            // Remove a swipe from the side where we can open our menu
            getSlidingMenu().setTouchModeAbove(2);
        }
        else {
            // Set that we can open up our menu
            headerView.enableLeftHeaderButton(true);
            headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
            headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
                @Override
                public void onHeaderButtonClicked(HeaderButton headerButton) {
                    toggle();
                }
            });
        }

        // Set searchview
        searchView = (SearchView) findViewById(R.id.location_searchview);
        searchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
            @Override
            public void onSearchInputChanged(CharSequence searchInput) {
                filterList(searchInput);
            }
        });

        // Set listview
        lvLocations = (ListView) findViewById(R.id.location_lvlocations);
        lvLocations.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taken from the adapter, so the position refers to the filtered and sorted rows,
                // not to the order of allLocations.
                TBLocation location = (TBLocation)adapterView.getItemAtPosition(i);

                // Check if we are picking an origin location
                if (mode == PICK_ORIGIN) {
                    // Start the update origin location settings task
                    startUpdateOriginLocationTask(location);
                }
                // Check if we are picking a destination location
                else if (mode == PICK_DESTINATION) {
                    // Start the update destination location settings task
                    startUpdateDestinationLocationTask(location);
                }
                // Check if we are planning a trip
                else if (mode == PICK_PLANNED_ORIGIN) {
                    // Set the current waybill origin location
                    PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(location);

                    // Return to the caller
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                // Check if we are planning a trip
                else if (mode == PICK_PLANNED_DESTINATION) {
                    // Set the current waybill destination location
                    PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(location);

                    // Return to the caller
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                // Just a manual partial mutation
                else {
                    // Add the load or unload location
                    if(mode == LOAD) {
                        // Removed again in onActivityResult when request 401 comes back cancelled.
                        PreferencesHelper.getInstance().addLoadLocation(location);
                    } else if (mode == UNLOAD) {
                        PreferencesHelper.getInstance().addUnloadLocation(location);
                    }

                    // Set last picked location
                    PreferencesHelper.getInstance().setPartialMutationLocationId(location.getLocationId());

                    // Return to the caller with the picked location
                    startManualMutation();
                }
            }
        });

        // Set nolocations label
        tvNoLocations = (RegularTextView) findViewById(R.id.location_tvnolocations);
        // Hidden until the adapter reports zero rows.
        tvNoLocations.setVisibility(View.GONE);
        tvNoLocations.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tvNoLocations.setText(getResources().getString(R.string.nolocationsavailable));

        // Set back button
        LargeButton btBack = (LargeButton) findViewById(R.id.location_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Set new location button
        LargeButton btNewLocation = (LargeButton) findViewById(R.id.location_btnewlocation);
        btNewLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Open a new activity
            Intent intent = new Intent(ActivityLocation.this, ActivityAddLocation.class);
            // The add screen gets the same mode, and its result comes back as request 300.
            intent.putExtra("mode", mode);
            startActivityForResult(intent, 300);
            }
        });

        // Hide new location button if we are planning trip
        if(mode == PICK_PLANNED_ORIGIN || mode == PICK_PLANNED_DESTINATION) {
            // Grab components
            LinearLayout llSeparator= (LinearLayout) findViewById(R.id.location_buttonseparator);
            FrameLayout flNewLocation = (FrameLayout) findViewById(R.id.location_btnewlocationcontainer);
            BoundedLinearLayout backButton = (BoundedLinearLayout) findViewById(R.id.location_btbackcontainer);

            // Remove the new location button
            flNewLocation.setVisibility(View.GONE);

            // Remove the separator
            llSeparator.setVisibility(View.GONE);

            // Center the back button
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)backButton.getLayoutParams();
            // The cast holds only while the back button sits in a FrameLayout. The button is
            // centered because the new-location button and separator are hidden.
            params.gravity = Gravity.CENTER;
            backButton.setLayoutParams(params);
        }
    }

    /**
     * Every path that hands a load or unload pick back to the caller ends here. The picked
     * location travels through preferences, not the result intent.
     */
    private void startManualMutation(){
        // Return to the caller
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Does nothing before the adapter exists; the search text is applied again when the list is
     * rebuilt.
     */
    private void filterList(CharSequence searchInput) {
        // Check if we have a loaded adapter
        if (locationAdapter != null) {
            // Filter the list
            locationAdapter.getFilter().filter(searchInput);
        }
    }

    /**
     * Builds a new adapter over allLocations each time. The same list object is later sorted in
     * place.
     */
    private void setupLocationsList() {
        // Check if we have locations
        if(allLocations != null){
            // Initialize the adapter
            locationAdapter = new LocationAdapter(ActivityLocation.this, R.layout.row_location, allLocations);
            // Filtering changes the count, so the empty label is refreshed on every change.
            locationAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateNoLocationsLabel();
                }
            });

            // Set the adapter
            lvLocations.setAdapter(locationAdapter);

            // Set no location label
            updateNoLocationsLabel();

            // Sort the locations by distance closest to the last position
            sortLocations();
        }
    }

    /**
     * Counts the filtered rows, so a search with no match also shows the label.
     */
    public void updateNoLocationsLabel() {
        // Check if we have a location adapter
        if (locationAdapter != null) {
            // Check if we have any locations for the search string
            if (locationAdapter.getCount() == 0) {
                tvNoLocations.setVisibility(View.VISIBLE);
            } else {
                tvNoLocations.setVisibility(View.GONE);
            }
        }
    }

    private void setupReceivers() {
        // Setup an insert done filter
        IntentFilter filter = new IntentFilter("com.lanribex.grip.locationaddsucceeded");

        // Register the receiver to filter on the insert done action
        locationAddSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reload the locations (will trigger the observer)
                startLoadLocationsTask(Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateRelationId());
            }
        };
        // Registered as not exported, so other apps cannot deliver these actions. Reloading here
        // needs an active trip with a waybill.
        ContextCompat.registerReceiver(this, locationAddSucceededReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup a update origin location done filter
        filter = new IntentFilter("com.lanribex.grip.updateoriginlocationsucceeded");

        // Register the receiver to filter on the update origin location done action
        updateOriginLocationSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Set the origin location updated
                originLocationUpdated = true;

                // Show origin location updated dialog
                showOriginLocationUpdatedDialog();
            }
        };
        ContextCompat.registerReceiver(this, updateOriginLocationSucceededReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup a update origin location failed filter
        filter = new IntentFilter("com.lanribex.grip.updateoriginlocationfailed");

        // Register the receiver to filter on the update origin location failed action
        updateOriginLocationFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Construct error dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLocation.this);
                builder.setTitle(getResources().getString(R.string.warning));
                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");
                // Check if this is a error the user can do something about
                if (!code.matches("[A-Za-z]*56")) {
                    builder.setPositiveButton(getResources().getString(R.string.ok), null);
                }
                builder.setNegativeButton(getResources().getString(R.string.skip_alert_btn_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog,int which){
                            // Set the origin location to empty
                            PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(TemplateManager.createEmptyLocation());

                            // Mark the origin location updated as done
                            onOriginLocationUpdatedDialogDismissed();
                        }
                    });
                builder.setMessage(getResources().getString(R.string.updateoriginlocationerror)+" "+error+" ("+code+")");

                // Show the alert dialog
                alertDialog = builder.show();
            }
        };
        ContextCompat.registerReceiver(this, updateOriginLocationFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup a update destination location done filter
        filter = new IntentFilter("com.lanribex.grip.updatedestinationlocationsucceeded");

        // Register the receiver to filter on the update destination location done action
        updateDestinationLocationSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Set the destination location updated
                destinationLocationUpdated = true;

                // Show destination location updated dialog
                showDestinationLocationUpdatedDialog();
            }
        };
        ContextCompat.registerReceiver(this, updateDestinationLocationSucceededReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup a update destination location failed filter
        filter = new IntentFilter("com.lanribex.grip.updatedestinationlocationfailed");

        // Register the receiver to filter on the update destination location failed action
        updateDestinationLocationFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Construct error dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLocation.this);
                builder.setTitle(getResources().getString(R.string.warning));
                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");
                // Check if this is a error the user can do something about
                if (!code.matches("[A-Za-z]*56")) {
                    builder.setPositiveButton(getResources().getString(R.string.ok), null);
                }
                builder.setNegativeButton(getResources().getString(R.string.skip_alert_btn_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which){
                                // Set the destination location to empty
                                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(TemplateManager.createEmptyLocation());

                                // Mark the destination location updated as done
                                onDestinationLocationUpdatedDialogDismissed();
                            }
                        });
                builder.setMessage(getResources().getString(R.string.updatedestinationlocationerror)+" "+error+" ("+code+")");

                // Show the alert dialog
                alertDialog = builder.show();
            }
        };
        ContextCompat.registerReceiver(this, updateDestinationLocationFailedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup a location update filter
        filter = new IntentFilter("com.lanribex.grip.updatelocationlist");

        // Register the receiver to filter on the location update action
        updateLocationListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sort list on new location
                sortLocation = getLastKnownServiceLocation();
                sortLocations();
            }
        };
        ContextCompat.registerReceiver(this, updateLocationListReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void showOriginLocationUpdatedDialog() {
        // Construct the finish dialog data
        finishDialog = new FinishDialog(ActivityLocation.this);
        finishDialog.setText(getResources().getString(R.string.originlocationupdated));
        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        // Dismisses itself after 2500 ms, and the listener below then finishes the activity.
        finishDialog.setTimerTime(2500);

        // Add dialog listener so we know when it is dismissed
        finishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                // Nullify dialog
                finishDialog = null;

                // Continue after showing originlocation updated message
                onOriginLocationUpdatedDialogDismissed();
            }
        });

        // Show finish dialog
        finishDialog.show();
    }

    /**
     * Both success and skip end here. The result carries no data.
     */
    private void onOriginLocationUpdatedDialogDismissed() {
        // Close this activity
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showDestinationLocationUpdatedDialog() {
        // Construct the finish dialog data
        finishDialog = new FinishDialog(ActivityLocation.this);
        finishDialog.setText(getResources().getString(R.string.destinationlocationupdated));
        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        finishDialog.setTimerTime(2500);

        // Add dialog listener so we know when it is dismissed
        finishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                // Nullify dialog
                finishDialog = null;

                // Continue after showing destinationlocation updated message
                onDestinationLocationUpdatedDialogDismissed();
            }
        });

        // Show finish dialog
        finishDialog.show();
    }

    /**
     * Both success and skip end here. The result carries no data.
     */
    private void onDestinationLocationUpdatedDialogDismissed() {
        // Close this activity
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Reloads after a sync, except in planning modes, which show only the intent's locations.
     */
    @Override
    protected void onDataSyncFinished(){
        // Check if we are planning a trip
        if(mode == PICK_PLANNED_ORIGIN || mode == PICK_PLANNED_DESTINATION) {
            // Do not reload since we are planning a trip
            return;
        }

        // Get the active trip
        Trip activeTrip = Trip.getActiveTrip(getApplicationContext());

        // Check if we have an active trip
        if(activeTrip != null){
            // Check if we have a waybill
            if(activeTrip.getWaybill() != null){
                // Load the locations
                startLoadLocationsTask(activeTrip.getWaybill().getTemplateRelationId());
            }
        }
    }

    private void sortLocations() {
        sortLocationsOnGpsPosition();
    }

    /**
     * Sorts allLocations in place and hands the same list back to the adapter with the current
     * search text, so the filter survives the reorder. Without a sortLocation the order stays as
     * loaded. isSorting makes a call arriving while a sort is in progress return without doing
     * anything.
     */
    private void sortLocationsOnGpsPosition() {
        // Check if we have locations, adapter and search view and are not already sorting the list
        if (allLocations != null && locationAdapter != null && searchView != null && !isSorting) {
            // Set flag
            isSorting = true;

            // Check if we have a location to sort on
            if(sortLocation != null){
                // Sort locations on closest to the last known location
                Collections.sort(allLocations, new LocationGpsComparator(sortLocation));
                locationAdapter.replaceDataAndFilter(allLocations, searchView.getText());
            }

            // Nullify flag
            isSorting = false;
        }
    }

    // Starts a load locations task fragment
    private void startLoadLocationsTask(int templateRelationId) {
        // Make sure we are not finished and that we don't already have a fragment for running the
        // load locations task. If we do this might be from when the user pressed home and reopened the app
        if(!isFinishing()) {
            // Get the fragment manager
            FragmentManager fm = getSupportFragmentManager();

            // Obtain data task fragment
            loadLocationsTaskFragment = (LoadLocationsTaskFragment) fm.findFragmentByTag(TAG_LOCATIONS_DATA_TASK_FRAGMENT);

            // If the fragment is null, setup and start it. Otherwise use the existing one
            if (loadLocationsTaskFragment == null) {
                // Create and add the fragment
                loadLocationsTaskFragment = LoadLocationsTaskFragment.newInstance(templateRelationId);
                // A fragment found by tag is reused, so a load still running is not started twice.
                // commitAllowingStateLoss lets this run from a broadcast or sync callback after
                // onSaveInstanceState, where commit() would throw IllegalStateException.
                fm.beginTransaction().add(loadLocationsTaskFragment, TAG_LOCATIONS_DATA_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    // Callback for pre-executing locations load task
    @Override
    public void onPreExecuteLoadLocationsTask() {
        // Show loading dialog
        showProgressDialog(getResources().getString(R.string.loadinglocationstitle), getResources().getString(R.string.loadinglocations), false);

        // Save listView state scroll position
        listState = lvLocations.onSaveInstanceState();
    }

    // Callback for cancelled locations load task
    @Override
    public void onCancelledLoadLocationsTask() {
        // Remove the locations load fragment
        removeFragmentWithTag(TAG_LOCATIONS_DATA_TASK_FRAGMENT);

        // Dismiss loading dialog
        dismissProgressDialog();
    }

    // Callback for finished locations load task
    @Override
    public void onPostExecuteLoadLocationsTask(ArrayList<TBLocation> locations) {
        // Set locations
        allLocations = locations;

        // Remove the locations load fragment
        removeFragmentWithTag(TAG_LOCATIONS_DATA_TASK_FRAGMENT);

        // Dismiss loading dialog
        dismissProgressDialog();

        // Setup the location list adapter
        setupLocationsList();

        // Restore listView state scroll position
        lvLocations.onRestoreInstanceState(listState);
    }


    // Starts the update origin location task
    private void startUpdateOriginLocationTask(TBLocation originLocation) {
        // Make sure we are not finished and that we don't already have a fragment for running the
        // update origin location settings task. If we do this might be from when the user pressed home and reopened the app
        if(!isFinishing()) {
            // Get the fragment manager
            FragmentManager fm = getSupportFragmentManager();

            // Obtain data task fragment
            updateOriginLocationTaskFragment = (UpdateOriginLocationTaskFragment) fm.findFragmentByTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);

            // If the fragment is null, setup and start it. Otherwise use the existing one
            if (updateOriginLocationTaskFragment == null) {
                // Get active trip
                Trip trip = Trip.getActiveTrip(getApplicationContext());

                // Make sure we have an active trip
                if (trip != null) {
                    // Create and add the fragment
                    updateOriginLocationTaskFragment = UpdateOriginLocationTaskFragment.newInstance(trip.getWaybill().getSerial(), originLocation);
                    // With no active trip nothing happens and no progress dialog appears. The tag
                    // lookup above keeps a second tap from starting a second update.
                    fm.beginTransaction().add(updateOriginLocationTaskFragment, TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT).commitAllowingStateLoss();
                }
            }
        }
    }

    // Callback for pre-executing update origin location task
    @Override
    public void onPreExecuteUpdateOriginLocationTask() {
        // Show loading dialog
        showProgressDialog(getResources().getString(R.string.updatingoriginlocationtitle), getResources().getString(R.string.updatingoriginlocationmessage), false);
    }

    // Callback for cancelled update origin location task
    @Override
    public void onCancelledUpdateOriginLocationTask() {
        // Remove the update origin location fragment
        removeFragmentWithTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);

        // Dismiss loading dialog
        dismissProgressDialog();
    }

    // Callback for finished update origin location task
    @Override
    public void onPostExecuteUpdateOriginLocationTask() {
        // Remove the update origin location settings fragment
        removeFragmentWithTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);

        // Dismiss loading dialog
        dismissProgressDialog();
    }

    // Starts the update destination location task
    private void startUpdateDestinationLocationTask(TBLocation destinationLocation) {
        // Make sure we are not finished and that we don't already have a fragment for running the
        // update destination location settings task. If we do this might be from when the user pressed home and reopened the app
        if(!isFinishing()) {
            // Get the fragment manager
            FragmentManager fm = getSupportFragmentManager();

            // Obtain data task fragment
            updateDestinationLocationTaskFragment = (UpdateDestinationLocationTaskFragment) fm.findFragmentByTag(TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);

            // If the fragment is null, setup and start it. Otherwise use the existing one
            if (updateDestinationLocationTaskFragment == null) {
                // Get active trip
                Trip trip = Trip.getActiveTrip(getApplicationContext());

                // Make sure we have an active trip
                if (trip != null) {
                    // Create and add the fragment
                    updateDestinationLocationTaskFragment = UpdateDestinationLocationTaskFragment.newInstance(trip.getWaybill().getSerial(), destinationLocation);
                    // Same rules as the origin update: no active trip means no task, and an
                    // existing fragment is reused.
                    fm.beginTransaction().add(updateDestinationLocationTaskFragment, TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT).commitAllowingStateLoss();
                }
            }
        }
    }

    // Callback for pre-executing update destination location task
    @Override
    public void onPreExecuteUpdateDestinationLocationTask() {
        // Show loading dialog
        showProgressDialog(getResources().getString(R.string.updatingdestinationlocationtitle), getResources().getString(R.string.updatingdestinationlocationmessage), false);
    }

    // Callback for cancelled update destination location task
    @Override
    public void onCancelledUpdateDestinationLocationTask() {
        // Remove the update destination location fragment
        removeFragmentWithTag(TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);

        // Dismiss loading dialog
        dismissProgressDialog();
    }

    // Callback for finished update destination location task
    @Override
    public void onPostExecuteUpdateDestinationLocationTask() {
        // Remove the update destination location settings fragment
        removeFragmentWithTag(TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);

        // Dismiss loading dialog
        dismissProgressDialog();
    }

    // Location gps position comparator
    public class LocationGpsComparator implements Comparator<TBLocation> {
        private Location currentLocation;

        /**
         * currentLocation must be non-null; sortLocationsOnGpsPosition only builds a comparator
         * when sortLocation is set.
         */
        public LocationGpsComparator(Location currentLocation) {
            this.currentLocation = currentLocation;
        }

        @Override
        public int compare(TBLocation lhsLocation, TBLocation rhsLocation) {
            // distanceTo gives meters, so locations without coordinates sort after any real
            // distance. They all compare equal, and Collections.sort is stable, so they keep their
            // relative order at the end of the list. E.g. 12,000 m against no coordinates gives a
            // negative result, so the located one comes first.
            final float LOCATIONS_WITH_NO_COORDINATES_WEIGHT = 1000000000;

            // -- Convert locations to gps coordinates
            // Lhs location gps location
            Location lhsGpsLocation = null;
            float lhsDistanceToCurrentLocation = LOCATIONS_WITH_NO_COORDINATES_WEIGHT;
            // Without coordinates, the weight above stands in for the distance.
            if(lhsLocation.hasGpsCoordinates()){
                lhsGpsLocation = lhsLocation.getLocation();
                // Get distance to the given location
                lhsDistanceToCurrentLocation = currentLocation.distanceTo(lhsGpsLocation);
            }

            // Rhs location gps location
            Location rhsGpsLocation = null;
            float rhsDistanceToCurrentLocation = LOCATIONS_WITH_NO_COORDINATES_WEIGHT;
            if(rhsLocation.hasGpsCoordinates()){
                rhsGpsLocation = rhsLocation.getLocation();
                // Get distance to the given location
                rhsDistanceToCurrentLocation = currentLocation.distanceTo(rhsGpsLocation);
            }

            // -- Compare the location on how far they are away from the current location
            return Float.compare(lhsDistanceToCurrentLocation, rhsDistanceToCurrentLocation);
        }
    }
}
