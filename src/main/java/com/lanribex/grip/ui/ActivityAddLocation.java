/*
 * Shows a form for a new location's name and address, prefills it by a reverse address lookup of
 * the device's last known position, and hands the entered location to a task fragment that adds
 * it. Once the location service connects, a lookup fragment is started, and the resolveAddress
 * flag, kept in saved state, stops it from being started again. The lookup result comes back by
 * broadcast and overwrites only the fields it returns non-empty. The add result also comes back by
 * broadcast: on success the location is stored through PreferencesHelper according to the mode
 * extra, a timed confirmation shows, and the activity finishes with RESULT_OK. Form text,
 * coordinates, country code, mode and the pending location survive recreation through the saved
 * instance state.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.AddLocationTaskFragment;
import com.lanribex.grip.taskfragments.LookupAddressTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.widget.CheckBox;
import com.lanribex.lib.layout.widget.LargeButton;

import java.util.Locale;

public class ActivityAddLocation extends SlideMenuBaseActivity implements AddLocationTaskFragment.AddLocationTaskCallbacks, LookupAddressTaskFragment.LookupAddressTaskCallbacks
{
	// Activity UI
	private HeaderView headerView;
	private InputView ivName;
	private InputView ivStreet;
	private InputView ivHouseNumber;
	private InputView ivPostalcode;
	private InputView ivCity;
	private LargeButton btBack;
	private LargeButton btAdd;
	private CheckBox cbSave;
	private LinearLayout singleUseLayout;

	// Layout
	private FinishDialog finishDialog;
	private AlertDialog alertDialog;

	// Add location
	private AddLocationTaskFragment addLocationTaskFragment;
	/**
	 * Tag under which the add fragment is added and later looked up; the fragment is removed when
	 * its task completes or is cancelled, so finding it means the add has not yet reported back.
	 */
	private static final String TAG_ADD_LOCATION_DATA_TASK_FRAGMENT = "add_location_task_fragment";

	// Lookup address
	private LookupAddressTaskFragment lookupAddressTaskFragment;
	/**
	 * Same scheme as the add tag: a fragment found under this tag means the address lookup has not
	 * yet reported back.
	 */
	private static final String TAG_LOOKUP_ADDRESS_DATA_TASK_FRAGMENT = "lookup_address_task_fragment";
	private BroadcastReceiver locationLookupSucceededReceiver;
	private BroadcastReceiver locationLookupFailedReceiver;
	/**
	 * True until the first service connection starts the lookup; it is saved and restored, so a
	 * recreated activity does not look up the address again.
	 */
	private boolean resolveAddress;
	private String countryCode;
	/**
	 * Together with longitude, -1000 is outside any valid coordinate range and stays until
	 * startLookupAddressTask gets a last known location; both values go into the added TBLocation
	 * as they are.
	 */
	private double latitude;
	private double longitude;

	// Location to add
	private BroadcastReceiver locationAddSucceededReceiver;
	private BroadcastReceiver locationAddFailedReceiver;
	/**
	 * Set by startAddLocationTask and read by the success receiver, which stamps the returned ID
	 * on it; it is parcelled so it survives recreation while the task runs.
	 */
	private TBLocation locationToAdd;
	/**
	 * True once the add succeeded; onRestoreInstanceState uses it to finish at once if the
	 * activity was recreated before the confirmation was dismissed.
	 */
	private boolean locationAdded;
	/**
	 * One of the ActivityLocation constants, LOAD by default; the add success receiver uses it to
	 * decide where the new location is stored.
	 */
	private int mode;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addlocation);

        // Only non-view state is restored here; form fields and the checkbox are restored in
        // onRestoreInstanceState, after initLayout has created the views.
        if( savedInstanceState != null )
        {
        	resolveAddress = savedInstanceState.getBoolean("resolveAddress", true);
        	countryCode = savedInstanceState.getString("countryCode");
        	latitude = savedInstanceState.getDouble("latitude", -1000.0);
        	longitude = savedInstanceState.getDouble("longitude", -1000.0);
        	locationAdded = savedInstanceState.getBoolean("locationAdded", false);
        	mode = savedInstanceState.getInt("mode", ActivityLocation.LOAD);
        	locationToAdd = savedInstanceState.getParcelable("locationToAdd");
        }
        else
        {
        	resolveAddress = true;
        	countryCode = "";
        	latitude = -1000;
        	longitude = -1000;
        	locationAdded = false;
        	// A fresh start takes the mode from the launching intent, falling back to LOAD.
        	mode = getIntent().getIntExtra("mode", ActivityLocation.LOAD);
        	locationToAdd = null;
        }

        initLayout();

        // The add receivers stay registered until onDestroy, so an add result is received even
        // while paused, unlike lookup results, which are only received while resumed.
        setupAddLocationReceivers();
    }

    @Override
    protected void onLocationServiceConnected( LocationService service )
    {
    	if( resolveAddress == true )
    	{
    		startLookupAddressTask();
    		// Cleared even when startLookupAddressTask finds no last known location and starts
    		// nothing, so a later reconnect of the service does not retry the lookup.
    		resolveAddress = false;
    	}
    }

    @Override
	protected void onStart()
    {
		super.onStart();
		bindLocationService();
	}

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
    	super.onRestoreInstanceState(savedInstanceState);

    	if( savedInstanceState != null )
    	{
    		ivName.setText( savedInstanceState.getString("name", null) );
    		ivStreet.setText( savedInstanceState.getString("street", null) );
    		ivHouseNumber.setText( savedInstanceState.getString("houseNumber", null) );
    		ivPostalcode.setText( savedInstanceState.getString("postal", null) );
    		ivCity.setText( savedInstanceState.getString("city", null) );
    		cbSave.setChecked( savedInstanceState.getBoolean("singleUseChecked", false) );

    		// Fragments found by tag were added before recreation and have not reported
    		// completion, so the matching progress dialog is shown again; a pending add takes
    		// precedence over a pending lookup.
    		FragmentManager fm = getSupportFragmentManager();
    		addLocationTaskFragment = (AddLocationTaskFragment) fm.findFragmentByTag(TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
    		lookupAddressTaskFragment = (LookupAddressTaskFragment) fm.findFragmentByTag(TAG_LOOKUP_ADDRESS_DATA_TASK_FRAGMENT);

    		if( addLocationTaskFragment != null )
    			showProgressDialog(getResources().getString(R.string.addlocationtitle), getResources().getString(R.string.addinglocation), false);
    		else if( lookupAddressTaskFragment != null )
    			showProgressDialog(getResources().getString(R.string.addresslookuptitle), getResources().getString(R.string.lookingupaddress), false);

    		// If the add succeeded before recreation, the confirmation dialog is gone, so the
    		// activity finishes with RESULT_OK directly instead of showing it again.
    		if (locationAdded == true)
                onLocationAddedDialogDismissed();
        }
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(true);
    	
    	// Paired with the unregister calls in onPause, so lookup broadcasts are only handled while
    	// the activity is in the foreground.
    	setupLookupReceivers();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterReceiver(locationLookupFailedReceiver);
        unregisterReceiver(locationLookupSucceededReceiver);
    }

    @Override
	protected void onSaveInstanceState( Bundle outState )
    {
    	// Each key written here is read back either in onCreate or in onRestoreInstanceState;
    	// renaming it on one side only loses that value.
    	outState.putString("name", ivName.getText().toString());
    	outState.putString("street", ivStreet.getText().toString());
    	outState.putString("houseNumber", ivHouseNumber.getText().toString());
    	outState.putString("postal", ivPostalcode.getText().toString());
    	outState.putString("city", ivCity.getText().toString());
    	outState.putBoolean("resolveAddress", resolveAddress);
    	outState.putDouble("latitude", latitude);
    	outState.putDouble("longitude", longitude);
    	outState.putString("countryCode", countryCode);
    	outState.putBoolean("singleUseChecked", cbSave.isChecked());
    	outState.putBoolean("locationAdded", locationAdded);
    	outState.putInt("mode", mode);
    	outState.putParcelable("locationToAdd", locationToAdd);

    	super.onSaveInstanceState(outState);
	}

	@Override
    protected void onDestroy()
    {
		if( finishDialog != null )
		{
			if( finishDialog.isShowing() )
			{
				finishDialog.dismiss();
				finishDialog = null;
			}
		}

		if( alertDialog != null )
		{
			if( alertDialog.isShowing() )
			{
				alertDialog.dismiss();
				alertDialog = null;
			}
		}

		dismissProgressDialog();

		// Receivers registered in onCreate
		unregisterReceiver(locationAddSucceededReceiver);
		unregisterReceiver(locationAddFailedReceiver);

    	super.onDestroy();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
    }

	private void initLayout()
    {
		// Header view
        headerView = (HeaderView) findViewById(R.id.addlocation_header);
        headerView.setTitle(getResources().getString(R.string.add_location_nav_bar_title));
        headerView.enableLeftHeaderButton(true);
        headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
        headerView.setOnLeftHeaderButtonClickListener( new HeaderView.HeaderButtonClickListener() {
           
            @Override
            public void onHeaderButtonClicked( HeaderButton headerButton )
            {
            	toggle();
            }
        } );

        // Buttons
        btBack = (LargeButton) findViewById(R.id.addlocation_btback);
        btBack.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View v )
            {
                onBackPressed();
            }
        } );

        btAdd = (LargeButton) findViewById(R.id.addlocation_btaddlocation);
        btAdd.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View v )
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityAddLocation.this);
            	dialog.setTitle(getResources().getString(R.string.invalidinput));
            	dialog.setNeutralButton(getResources().getString(R.string.ok), null);

                // Only the name is checked; an empty name shows this error dialog and nothing is
                // added, while the other fields may stay empty.
                if( ivName.getText().equals("") )
                {
                	dialog.setMessage(getResources().getString(R.string.entervalidname));
                	// Kept in the field so onDestroy can dismiss it if it is still showing.
                	alertDialog = dialog.create();
                	alertDialog.show();
                }
                else
                	startAddLocationTask();
            }
        } );

        // Input views
    	ivName = (InputView) findViewById(R.id.addlocation_ivname);
    	ivName.setHint(getResources().getString(R.string.enter_name_hint_label));

    	ivStreet = (InputView) findViewById(R.id.addlocation_ivstreet);
    	ivStreet.setHint(getResources().getString(R.string.enter_street_hint_label));

    	ivHouseNumber = (InputView) findViewById(R.id.addlocation_ivhousenumber);
    	ivHouseNumber.setHint(getResources().getString(R.string.enter_housenumber_hint_label));

    	ivPostalcode = (InputView) findViewById(R.id.addlocation_ivpostal);
    	ivPostalcode.setHint(getResources().getString(R.string.enter_postal_code_hint_label));
    	// startAddLocationTask also upper-cases the postal code, so lowercase text from typing or
    	// from the lookup still ends up in capitals.
    	ivPostalcode.enableCapsTextInput();

    	ivCity = (InputView) findViewById(R.id.addlocation_ivcity);
    	ivCity.setHint(getResources().getString(R.string.enter_city_hint_label));

    	// Single use checkbox
     	singleUseLayout = (LinearLayout) findViewById(R.id.addlocation_singleuseview);
     	cbSave = (CheckBox) findViewById(R.id.addlocation_cbsingleuse);
     	cbSave.setChecked(false);

     	// When new locations default to single use, the row is hidden and the checkbox stays
     	// unchecked and disabled, so the add task gets true as its second argument.
     	if (ConfigurationHelper.getInstance().getDefaultNewLocationSingleUse() == true)
     	{
     		cbSave.setEnabled(false);
            { singleUseLayout.setVisibility(View.GONE); }
     	}
     	else
     	{
     		cbSave.setEnabled(true);
     		// Tapping anywhere on the row flips the checkbox, not only the box itself.
     		singleUseLayout.setOnClickListener(new View.OnClickListener()
     		{
     			public void onClick(View v)
     			{
				cbSave.setChecked(!cbSave.isChecked());
    	   		}
     		});
     	}
    }

    private void setupLookupReceivers()
    {
        //-------------------------
        // LOCATION RETREIVED RECEIVER
        //-------------------------

        IntentFilter locationLookupSucceededFilter = new IntentFilter("com.lanribex.grip.locationlookupsucceeded");
		locationLookupSucceededReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                // Get retreived data
                String name = intent.getStringExtra("name");
                String houseNumber = intent.getStringExtra("housenumber");
                String street = intent.getStringExtra("street");
                String postalcode = intent.getStringExtra("postalcode");
                String city = intent.getStringExtra("city");

                // Overwrite field values with retreived values when available
                if( !name.equals("") )
                {
                	ivName.setText(name);
                }

                if( !houseNumber.equals("") )
                {
                	ivHouseNumber.setText(houseNumber);
                }

                if( !street.equals("") )
                {
                	ivStreet.setText(street);
                }

                if( !postalcode.equals("") )
                {
                	ivPostalcode.setText(postalcode);
                }

                if( !city.equals("") )
                {
                	ivCity.setText(city);
                }

                // The country code is taken as sent, even when empty, and is later passed into the
                // added TBLocation.
                countryCode = intent.getStringExtra("countrycode");
            }
        };
        ContextCompat.registerReceiver(this, locationLookupSucceededReceiver, locationLookupSucceededFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //-------------------------
        // LOCATION LOOKUP FAILED RECEIVER
        //-------------------------

        IntentFilter locationLookupFailedFilter = new IntentFilter("com.lanribex.grip.locationlookupfailed");
        locationLookupFailedReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
            		// Do nothing
            }
        };
        ContextCompat.registerReceiver(this, locationLookupFailedReceiver, locationLookupFailedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupAddLocationReceivers()
    {
        //-------------------------
        // ADD LOCATION SUCCEEDED RECEIVER
        //-------------------------

        IntentFilter locationAddSucceededFilter = new IntentFilter("com.lanribex.grip.locationaddsucceeded");
		locationAddSucceededReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                // Extract the location ID from the result
                int locationId = intent.getIntExtra("location_id", -1);
                // locationToAdd was set by startAddLocationTask before the task fragment was
                // added; -1 is stored as the ID when the broadcast carries none.
                locationToAdd.setLocationId(locationId);

                // Add the location
                if (mode == ActivityLocation.PICK_ORIGIN)
                    PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(locationToAdd);
                else if (mode == ActivityLocation.PICK_DESTINATION)
                    PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(locationToAdd);
                else
                {
                    // Modes other than the two pick modes record the new ID as the partial
                    // mutation location; LOAD and UNLOAD also add the location to their list,
                    // while any other mode stores only the ID.
                    PreferencesHelper.getInstance().setPartialMutationLocationId(locationToAdd.getLocationId());
                    if (mode == ActivityLocation.LOAD)
                        PreferencesHelper.getInstance().addLoadLocation(locationToAdd);
                    else if (mode == ActivityLocation.UNLOAD)
                        PreferencesHelper.getInstance().addUnloadLocation(locationToAdd);
                }

                // Confirm dialog
                locationAdded = true;
                // locationAdded is set before the dialog shows, so a recreation while the dialog
                // is up still ends in finishing with RESULT_OK.
                showLocationAddedDialog();
            }
        };
        ContextCompat.registerReceiver(this, locationAddSucceededReceiver, locationAddSucceededFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //-------------------------
        // ADD LOCATION FAILED RECEIVER
        //-------------------------

        IntentFilter locationAddFailedFilter = new IntentFilter("com.lanribex.grip.locationaddfailed");
        locationAddFailedReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                // Get error info
                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");

                // Show alert dialog
                AlertDialog.Builder alert = new AlertDialog.Builder(ActivityAddLocation.this);
                alert.setTitle(getResources().getString(R.string.warning));
                alert.setCancelable(false);
                // The message is the localized prefix, the error and the code in brackets, e.g.
                // error "x" and code "7" give prefix then " x (7)"; the form stays filled so the
                // user can try again.
                alert.setMessage(getResources().getString(R.string.addlocationerror)+ " " + error + " (" + code + ")");
                alert.setNeutralButton(getResources().getString(R.string.ok), null);

                alertDialog = alert.show();
            }
        };
        ContextCompat.registerReceiver(this, locationAddFailedReceiver, locationAddFailedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        
    }

    private void showLocationAddedDialog()
    {
        finishDialog = new FinishDialog(this);
        finishDialog.setText(getResources().getString(R.string.locationadded));
        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        // When the timer runs out the dialog closes, and the listener below then finishes the
        // activity.
        finishDialog.setTimerTime(2500);
        finishDialog.addFinishDialogListener( new FinishDialog.FinishDialogListener() {
           
            @Override
            public void onDialogDismissed()
            {
                // Cleared before finishing so onDestroy finds no dialog to dismiss.
                finishDialog = null;
                onLocationAddedDialogDismissed();
            }
        } );

        finishDialog.show();
    }
    
    private void onLocationAddedDialogDismissed()
    {
        // No data intent is attached; the new location reaches other screens only through what the
        // success receiver stored in PreferencesHelper.
        setResult(RESULT_OK);
        finish();
    }

    //-----------------------------------
    // 4. FRAGMENT FUNCTIONS
    //-----------------------------------

    //--------------
    // 4a. ADD LOCATION
    //--------------

    private void startAddLocationTask()
    {
    	// Skipped while finishing, and skipped when a fragment with the tag already exists, so
    	// repeated taps on Add start only one task.
    	if( isFinishing() == false )
    	{
	    	FragmentManager fm = getSupportFragmentManager();
			addLocationTaskFragment = (AddLocationTaskFragment) fm.findFragmentByTag(TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
	
			if( addLocationTaskFragment == null )
			{
				// The remaining constructor arguments are fixed empty strings, false and 0; the
				// coordinates are those taken before the lookup, or -1000 each when no last known
				// location was found.
				TBLocation location = new TBLocation(ivName.getText(),
						ivStreet.getText(),
						ivHouseNumber.getText(),
						ivPostalcode.getText().toUpperCase(Locale.getDefault()),
						ivCity.getText(),
						"",
						countryCode,
						latitude,
						longitude,
						"",
						false,
						"",
						0);
				locationToAdd = location;
				// The fragment receives the negation of the checkbox, so an unchecked box passes
				// true.
				addLocationTaskFragment = AddLocationTaskFragment.newInstance(location, !cbSave.isChecked());
				// commitAllowingStateLoss lets the add go through even after state has been saved,
				// where a plain commit would throw.
				fm.beginTransaction().add(addLocationTaskFragment, TAG_ADD_LOCATION_DATA_TASK_FRAGMENT).commitAllowingStateLoss();
			}
    	}
    }

    @Override
    public void onPreExecuteAddLocationTask()
    {
		showProgressDialog(getResources().getString(R.string.addlocationtitle), getResources().getString(R.string.addinglocation), false);
    }

	@Override
	public void onCancelledAddLocationTask()
	{
		dismissProgressDialog();
		// Removing the fragment lets a later tap start a new add task and keeps
		// onRestoreInstanceState from showing the progress dialog again.
		removeFragmentWithTag(TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteAddLocationTask()
	{
		dismissProgressDialog();
		removeFragmentWithTag(TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
	}

    //--------------
    // 4b. LOOKUP ADDRESS
    //--------------

    private void startLookupAddressTask()
    {
    	if( isFinishing() == false )
    	{
	    	FragmentManager fm = getSupportFragmentManager();
			lookupAddressTaskFragment = (LookupAddressTaskFragment) fm.findFragmentByTag(TAG_LOOKUP_ADDRESS_DATA_TASK_FRAGMENT);
	
			if( lookupAddressTaskFragment == null )
			{
				// Last known location from the location service
				Location location = getLastKnownServiceLocation();
				// Without a last known location no lookup starts, the coordinates stay at -1000
				// and the form stays empty for manual entry.
				if (location != null) {
                    // Coordinates are stored before the lookup starts, so they go into the added
                    // location even if the lookup fails.
                    this.latitude = location.getLatitude();
                    this.longitude = location.getLongitude();

                    lookupAddressTaskFragment = LookupAddressTaskFragment.newInstance(location);
                    fm.beginTransaction().add(lookupAddressTaskFragment, TAG_LOOKUP_ADDRESS_DATA_TASK_FRAGMENT).commitAllowingStateLoss();
                }
			}
    	}
    }

	@Override
	public void onPreExecuteLookupAddressTask()
	{
		showProgressDialog(getResources().getString(R.string.addresslookuptitle), getResources().getString(R.string.lookingupaddress), false);
	}

	@Override
	public void onCancelledLookupAddressTask()
	{
		dismissProgressDialog();
		removeFragmentWithTag(TAG_LOOKUP_ADDRESS_DATA_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteLookupAddressTask()
	{
		dismissProgressDialog();
		removeFragmentWithTag(TAG_LOOKUP_ADDRESS_DATA_TASK_FRAGMENT);
	}
}
