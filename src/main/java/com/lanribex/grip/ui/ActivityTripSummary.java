/*
 * Displays a read-only summary of the active trip's waybill and hands off to ActivitySignWaybill.
 * The summary covers origin, destination, delivery date, truck, product codes and amounts, plus
 * lists of the waybill's weighings and notes. onCreate binds the views, fills the waybill text
 * from Trip.getActiveTrip and PreferencesHelper, and builds the lists from saved state. Each
 * onResume adds a headless LoadTripSummaryTaskFragment under a fixed tag unless one is already
 * found; its callbacks replace the lists, rebuild the rows and remove the fragment. A signing
 * result or a waybill-check status that ends the waybill closes this screen and passes the result
 * on.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.layout.widget.WaybillBoldTextView;
import com.lanribex.grip.layout.widget.WaybillRegularTextView;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.taskfragments.LoadTripSummaryTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SectionHeader;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.TBLibrary;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Receives the task fragment's callbacks for the loaded notes and weighings, for a cancelled load,
 * and for the waybill check.
 */
public class ActivityTripSummary extends SlideMenuBaseActivity implements LoadTripSummaryTaskFragment.LoadDataTaskCallbacks {

	/**
	 * Task fragment that loads notes and weighings. It is null until startLoadDataTask or
	 * onRestoreInstanceState finds or creates one by tag.
	 */
	private LoadTripSummaryTaskFragment loadTripSummaryTaskFragment;
	
	/**
	 * Tag under which the task fragment is added and looked up. startLoadDataTask and
	 * onRestoreInstanceState use it to detect a load already in progress, and the callbacks use it
	 * to remove the finished fragment.
	 */
	private static final String TAG_LOAD_TRIP_SUMMARY_TASK_FRAGMENT = "load_trip_summary_task_fragment";
	
	/**
	 * Holds only the most recently shown dialog. Every new dialog overwrites it, so onDestroy can
	 * dismiss just that last one if it is still showing.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * Defaults to 4 when neither the intent nor saved state supplies it. It picks the header
	 * subtitle and is passed on to the signing screen; any value other than 2 or 4 leaves the
	 * subtitle unset.
	 */
	private int signatureIndex;	// 2 = Ontdoener, 4 = Ontvanger

	/**
	 * Replaced by the task fragment's result and stored in saved state. A null list makes the
	 * matching setup method do nothing at all, not even show the empty label.
	 */
	private ArrayList<Weighing> weighings;
	private ArrayList<Note> notes;
	
	
	// Origin
	private WaybillRegularTextView tvOriginValue;
	private WaybillRegularTextView tvOriginAddress;
	private WaybillRegularTextView tvOriginPostalCity;
	
	// Destination
	private WaybillRegularTextView tvDestinationValue;
	private WaybillRegularTextView tvDestinationAddress;
	private WaybillRegularTextView tvDestinationPostalCity;
	
	// DeliveryDate
	private WaybillRegularTextView tvDeliveryDateValue;
	
	
	// Truck 
	private WaybillBoldTextView tvLicenseText;
	private WaybillRegularTextView tvLicenseValue;
	
	// Repetitive
	private WaybillRegularTextView tvRepetitiveValue;
	
	// Product
	private WaybillRegularTextView tvProductValue;
	
	// WasteCode
	private WaybillRegularTextView tvWasteCodeValue;
	
	// ProcessMethod
	private WaybillRegularTextView tvProcessMethodValue;
	
	// EuralCode
	private WaybillRegularTextView tvEuralcodeValue;
	
	// Amount
	private WaybillRegularTextView tvAmountValue;
	
	// Reference
	private WaybillRegularTextView tvReferenceValue;
	
	// ReferenceNumber
	private WaybillRegularTextView tvReferenceNumberValue;
	
	// Serial
	private WaybillRegularTextView tvSerialValue;
	
	// Key
	private WaybillRegularTextView tvKeyValue;
	
	// UUID
	private WaybillRegularTextView tvUuidValue;
	
	// Goods item designation
	private WaybillRegularTextView tvGoodsItemDesignationValue;
	
	// Estimated amount
	private WaybillRegularTextView tvEstimatedAmountValue;
	

	// Weighings
	private LinearLayout weighingsContainer;
	/**
	 * Shows the "no weighings" text when the list is empty and is hidden otherwise. Its height is
	 * set to the standard row height once, after the first layout pass.
	 */
	private WaybillRegularTextView tvNoWeighings;

	// Notes
	private LinearLayout notesContainer;
	private WaybillRegularTextView tvNoNotes;
	
	/**
	 * Section headers whose titles carry the current item count, for example the weighings title
	 * followed by " (3)". The count is refreshed on every list rebuild.
	 */
	private SectionHeader shWeighings;
	private SectionHeader shNotes;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tripsummary);

		
		// load saved data
		if (savedInstanceState != null) {
			// A recreated instance gets its lists back from onSaveInstanceState, so rows show
			// before the reload finishes. A missing key yields null, which skips that list's
			// setup.
			signatureIndex = savedInstanceState.getInt("signature_index", 4);
			
			weighings = savedInstanceState.getParcelableArrayList("weighings");
			notes = savedInstanceState.getParcelableArrayList("notes");
		}
		else {
			// On a fresh start the index comes from the launching intent (default 4). The lists
			// start empty, so the empty labels show until the load task returns.
			signatureIndex = getIntent().getIntExtra("signature_index", 4);
			
			weighings = new ArrayList<Weighing>();
			notes = new ArrayList<Note>();
		}
		
		
		// Binds every view field first. The three setup calls below read those fields and would
		// hit null views if run before it.
		initLayout();

		setupTemplateData();
		
		setupWeighingList();
		
		setupNoteList();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Refreshes the waybill text after restore. It is skipped when no trip is active,
			// since setTemplateText reads the active trip without checking.
			if (Trip.getActiveTrip(getApplicationContext()) != null) {
	    		setupTemplateData();
			}
			
			// A fragment still found by tag means a load survived recreation. The previous
			// instance dismissed its progress dialog in onDestroy, so it is shown again here until
			// a load callback dismisses it.
			loadTripSummaryTaskFragment = (LoadTripSummaryTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOAD_TRIP_SUMMARY_TASK_FRAGMENT);
			
			if (loadTripSummaryTaskFragment != null) {
				showProgressDialog(getResources().getString(R.string.loadingbgbtitle), getResources().getString(R.string.loadingtemplate), false);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(true);
		
		// Runs on every resume. The callbacks remove the finished fragment, so coming back to this
		// screen starts a new load, while a load still in progress is reused rather than
		// duplicated.
		startLoadDataTask();
		
		// Keep the soft keyboard hidden and let the window resize for it
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save current data
		outState.putInt("signature_index", signatureIndex);
		
		// Both lists go into the bundle as parcelables so onCreate can rebuild the rows without
		// waiting for the load; the signature index is stored with them.
		outState.putParcelableArrayList("weighings", weighings);
		outState.putParcelableArrayList("notes", notes);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses only the dialog held in alertDialog; dialogs shown before it are no longer
		// referenced here.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		// The progress dialog is closed here too; onRestoreInstanceState shows it again if the
		// load fragment is still attached after recreation.
		dismissProgressDialog();
	}
	
	
	private void initLayout() {

		HeaderView headerView = (HeaderView) findViewById(R.id.tripsummary_header);
		headerView.setTitle(getResources().getString(R.string.signweighbill));
		headerView.enableLeftHeaderButton(true);
		headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
		headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
			@Override
			public void onHeaderButtonClicked(HeaderButton headerButton) {
				toggle();
			}
		});
		
		// Only 2 and 4 set a subtitle; any other value leaves the header without one.
		switch (signatureIndex) {
		case 2:
			headerView.setSubtitle(getResources().getString(R.string.weighbillsummary_ontdoener));
			break;
		case 4:
			headerView.setSubtitle(getResources().getString(R.string.weighbillsummary_ontvanger));
			break;
		}

		LargeButton btConfirm = (LargeButton) findViewById(R.id.tripsummary_btconfirm);
		btConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActivityTripSummary.this, ActivitySignWaybill.class);
				intent.putExtra("signature_index", signatureIndex);
				// Request code 600 ties the signing screen's result back to onActivityResult,
				// which closes this screen on success or on a cancel that carries status and
				// waybill.
				ActivityTripSummary.this.startActivityForResult(intent, 600);
			}
		});
		
		LargeButton btBack = (LargeButton) findViewById(R.id.tripsummary_btback);
		btBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Routes through onBackPressed, so this button asks the same skip-signing
				// confirmation as the system back key.
				onBackPressed();
			}
		});
		
		
		tvOriginValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvoriginname);
		tvOriginAddress = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvoriginaddress);
		tvOriginPostalCity = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvoriginpostalcity);
		
		tvDestinationValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvdestinationname);
		tvDestinationAddress = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvdestinationaddress);
		tvDestinationPostalCity = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvdestinationpostalcity);
		
		tvDeliveryDateValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvdeliverydatevalue);
		
		tvLicenseText = (WaybillBoldTextView) findViewById(R.id.tripsummary_tvlicensetext);
		tvLicenseValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvlicensename);
		
		tvRepetitiveValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvrepetitivevalue);
		
		tvProductValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvproductname);
		
		tvWasteCodeValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvwastecodename);
		
		tvProcessMethodValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvprocessmethodvalue);
		
		tvEuralcodeValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tveuralcodevalue);
		
		tvAmountValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvamountname);
		
		tvReferenceValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvreferencename);
		
		tvReferenceNumberValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvreferencenumbervalue);
		
		tvSerialValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvserialname);
		
		tvKeyValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvkeyname);
		
		tvUuidValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvuuidname);
		// UUID and goods item designation can be longer than one line, so single-line mode is
		// turned off for both.
		tvUuidValue.setSingleLine(false);
		
		tvNoWeighings = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvnoweighings);
		tvNoNotes = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvnonotes);
		
		tvGoodsItemDesignationValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvgoodsitemdesignationvalue);
        tvGoodsItemDesignationValue.setSingleLine(false);
        
        tvEstimatedAmountValue = (WaybillRegularTextView) findViewById(R.id.tripsummary_tvestimatedamountvalue);

		shWeighings = (SectionHeader) findViewById(R.id.tripsummary_shweighings);
		shWeighings.setTitle(getResources().getString(R.string.weighings));
		shWeighings.enableRoundedTopCorners(true);
		
		shNotes = (SectionHeader) findViewById(R.id.tripsummary_shnotes);
		shNotes.setTitle(getResources().getString(R.string.notes));
		shNotes.enableRoundedTopCorners(true);
		
		weighingsContainer = (LinearLayout) findViewById(R.id.tripsummary_lvweighingscontainer);
		notesContainer = (LinearLayout) findViewById(R.id.tripsummary_lvnotescontainer);
		// A one-shot global layout listener sets both empty-state labels to the standard row
		// height after the first layout pass. It then removes itself so later layout passes don't
		// repeat the work.
		ViewTreeObserver vto = notesContainer.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@SuppressWarnings("deprecation")
			@Override 
			public void onGlobalLayout() { 
				ViewGroup.LayoutParams params = tvNoNotes.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(ActivityTripSummary.this);
				tvNoNotes.setLayoutParams(params);
				
				params = tvNoWeighings.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(ActivityTripSummary.this);
				tvNoWeighings.setLayoutParams(params);
				
				// removeOnGlobalLayoutListener exists only from API 16; older levels need the
				// deprecated removeGlobalOnLayoutListener, hence the SuppressWarnings.
				if (Build.VERSION.SDK_INT >= 16) {
					notesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else {
					notesContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			} 
		});
		
		// The amount description is set only here, once per onCreate; setTemplateText does not
		// refresh it.
		if (Trip.getActiveTrip(getApplicationContext()) != null) {
			tvAmountValue.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getAmountDescription());
		}
	}
	
	/**
	 * Fills every waybill text field from the active trip's waybill and from PreferencesHelper.
	 * Callers must check first that an active trip exists, because each lookup below uses
	 * Trip.getActiveTrip without a null check.
	 */
	private void setTemplateText() {
		
    	// Origin
		if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableOrigin() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning()) {
			tvOriginValue.setText(getResources().getString(R.string.multipleoriginlocationsname));
			tvOriginAddress.setVisibility(View.GONE);
			tvOriginPostalCity.setVisibility(View.GONE);
	       
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
			layoutParams.height = LayoutUtils.getRowHeight(this);
			tvOriginValue.setLayoutParams(layoutParams);
		}
		else {
			// With planning, or a template that lets a location be chosen, the origin comes from
			// the location stored in preferences. If none is stored, a not-known label is shown in
			// the same collapsed row form.
			if (PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || Trip.getActiveTrip(getApplicationContext()).getWaybill().isTemplateChooseOrigin()) {
		    	if (PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() != null) {
		    		TBLocation originLocation = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation();
		    		
		    		tvOriginValue.setText(originLocation.getName());
		    		tvOriginAddress.setText(originLocation.getAddress());
		    		tvOriginPostalCity.setText(originLocation.getPostalCode() + " " + originLocation.getCity());
			       
		    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
		    		// WRAP_CONTENT undoes a row-height pin left by an earlier pass, since this
		    		// method runs again after restore.
		    		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		    		tvOriginValue.setLayoutParams(layoutParams);
		    	}
		    	else {
		    		tvOriginValue.setText(getResources().getString(R.string.location_not_known_label));
		    		tvOriginAddress.setVisibility(View.GONE);
		    		tvOriginPostalCity.setVisibility(View.GONE);
		       
		    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
		    		layoutParams.height = LayoutUtils.getRowHeight(this);
		    		tvOriginValue.setLayoutParams(layoutParams);
		    	}
		    }
			else {
		    	// Otherwise the waybill's own origin is shown. The address lines are made visible
		    	// again in case an earlier pass hid them.
		    	tvOriginValue.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().getName());
		    	tvOriginAddress.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().getAddress());
		    	tvOriginPostalCity.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().getPostalCode() + " " + Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().getCity());
			   
		    	tvOriginAddress.setVisibility(View.VISIBLE);
		    	tvOriginPostalCity.setVisibility(View.VISIBLE);
			   
		    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
		    	layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		    	tvOriginValue.setLayoutParams(layoutParams);
			}
		}
		
    	// Destination
		if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableDestination() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning()) {
			tvDestinationValue.setText(getResources().getString(R.string.multipledestinationlocationsname));
			tvDestinationAddress.setVisibility(View.GONE);
			tvDestinationPostalCity.setVisibility(View.GONE);
	       
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
			layoutParams.height = LayoutUtils.getRowHeight(this);
			tvDestinationValue.setLayoutParams(layoutParams);
		}
		else {
			if (PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || Trip.getActiveTrip(getApplicationContext()).getWaybill().isTemplateChooseDestination()) {
		    	if (PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() != null) {
		    		TBLocation destinationLocation = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation();
		    		
		    		tvDestinationValue.setText(destinationLocation.getName());
		    		tvDestinationAddress.setText(destinationLocation.getAddress());
		    		tvDestinationPostalCity.setText(destinationLocation.getPostalCode() + " " + destinationLocation.getCity());
			       
		    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
		    		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		    		tvDestinationValue.setLayoutParams(layoutParams);
		    	}
		    	else {
		    		tvDestinationValue.setText(getResources().getString(R.string.location_not_known_label));
		    		tvDestinationAddress.setVisibility(View.GONE);
		    		tvDestinationPostalCity.setVisibility(View.GONE);
		       
		    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
		    		layoutParams.height = LayoutUtils.getRowHeight(this);
		    		tvDestinationValue.setLayoutParams(layoutParams);
		    	}
			}
		    else {
		    	tvDestinationValue.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().getName());
		    	tvDestinationAddress.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().getAddress());
		    	tvDestinationPostalCity.setText(Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().getPostalCode() + " " + Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().getCity());
			   
		    	tvDestinationAddress.setVisibility(View.VISIBLE);
		    	tvDestinationPostalCity.setVisibility(View.VISIBLE);
			   
		    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
		    	layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		    	tvDestinationValue.setLayoutParams(layoutParams);
			}
		}

        // Delivery date
        GregorianCalendar gregorianCalendar = Trip.getActiveTrip(getApplicationContext()).getWaybill().getDeliveryDate();
        // A missing delivery date shows a hyphen. Otherwise the display date string is shown with
        // its first character capitalized.
        if (gregorianCalendar != null) {
        	tvDeliveryDateValue.setText(Utilities.capitalizeFirstCharacter(DateTimeUtils.getDisplayDateString(this, gregorianCalendar)));
        }
        else {
        	tvDeliveryDateValue.setText(getResources().getString(R.string.hyphen_character));
        }
        
		// Truck
		String truckLicense = PreferencesHelper.getInstance().getTruckLicense();
		
		// TextUtils.isEmpty treats null and "" alike. With no license, the label switches to the
		// material text and the truck reference is shown instead.
		if (TextUtils.isEmpty(truckLicense)) {
			tvLicenseText.setText(getResources().getString(R.string.material));
			tvLicenseValue.setText(PreferencesHelper.getInstance().getTruckReference());
		}
		else {
			tvLicenseText.setText(getResources().getString(R.string.license_label));
			tvLicenseValue.setText(truckLicense);
		}
		
		// Repetitive
		if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isTemplateRepetitive()) {
			tvRepetitiveValue.setText(getResources().getString(R.string.yes_label));
		}
		else {
			tvRepetitiveValue.setText(getResources().getString(R.string.no_label));
		}
		
		// The remaining fields read from this one waybill reference instead of looking up the
		// active trip for each line.
		Waybill currentWaybill = Trip.getActiveTrip(getApplicationContext()).getWaybill();
		
		// Product
		tvProductValue.setText(currentWaybill.getTemplateProduct());
		
		// WasteCode
		tvWasteCodeValue.setText(currentWaybill.getTemplateWasteCode());
		
		// Process method
		tvProcessMethodValue.setText(currentWaybill.getProcessMethod());
		
		// EuralCode
		tvEuralcodeValue.setText(currentWaybill.getEuralCode());
		
		// Reference
		tvReferenceValue.setText(currentWaybill.getTemplateReference());
		
		// ReferenceNumber
		tvReferenceNumberValue.setText(currentWaybill.getReferenceNumber());
		
		// Serial
		tvSerialValue.setText(currentWaybill.getSerial());
		
		// Key
		tvKeyValue.setText(currentWaybill.getKey());
		
		// UUID
		tvUuidValue.setText(currentWaybill.getUuid());
		
		// Goods item designation
		tvGoodsItemDesignationValue.setText(currentWaybill.getGoodsItemDesignation());
		
		// Estimated amount
		BigDecimal estimatedAmount = new BigDecimal(currentWaybill.getEstimatedAmount().doubleValue());
		
		// The estimated amount is compared with zero after conversion through double. Zero or more
		// shows formatAmount's text, a space, then the unit type's text, so 12.5 shows as its
		// formatted amount followed by the unit. Any negative value, such as -1, shows a hyphen
		// instead.
		if (estimatedAmount.compareTo(BigDecimal.ZERO) >= 0) {
			tvEstimatedAmountValue.setText(String.format("%s %s", Utilities.formatAmount(currentWaybill.getEstimatedAmount().doubleValue(), currentWaybill.getTemplateUnitType()), UnitTypes.stringForUnitType(this, currentWaybill.getTemplateUnitType())));
		}
		else {
			tvEstimatedAmountValue.setText(getResources().getString(R.string.hyphen_character));
		}
	}
	
	/**
	 * Guard used by onCreate: without an active trip, the fields keep whatever the layout set.
	 */
	private void setupTemplateData() {
		if (Trip.getActiveTrip(getApplicationContext()) != null) {
			setTemplateText();
		}
	}
	
	/*
	 * Adds one row per weighing to the weighings container 
	 */
	private void setupWeighingList() {
		
		// Rebuilds rather than appends. The header count is refreshed, old rows are removed by
		// marker id and new rows are inflated in list order, so calling it again after the load
		// shows no duplicates.
		if (weighings != null) {
			
			shWeighings.setTitle(getResources().getString(R.string.weighings) + " (" + weighings.size() + ")" );
			
			removeRows(weighingsContainer, R.id.weighingrow_mainlayout);
			
			if (weighings.size() > 0) {
				tvNoWeighings.setVisibility(View.GONE);
				
				LayoutInflater inflater = LayoutInflater.from(this);
				StringBuilder weighingString = new StringBuilder();
				for (int i = 0; i < weighings.size(); i++) {
					final Weighing weighing = weighings.get(i);
					
					FrameLayout parent = (FrameLayout) inflater.inflate(R.layout.row_weighing,
							null, false);
					
					// set background color
					FrameLayout mainLayout = (FrameLayout) parent
							.findViewById(R.id.weighingrow_mainlayout);
					// Even positions get background 1 and odd ones background 2, so rows 0, 1 and
					// 2 alternate 1, 2, 1.
					if (i % 2 == 0) {
						setRowBackgroundColor(mainLayout, 1);
					} else {
						setRowBackgroundColor(mainLayout, 2);
					}

					WaybillRegularTextView tvWeight = (WaybillRegularTextView) parent.findViewById(R.id.weighingrow_tvweight);
					WaybillRegularTextView tvTimestamp = (WaybillRegularTextView) parent.findViewById(R.id.weighingrow_tvtimestamp);

					tvTimestamp.setText(DateTimeUtils.getDisplayDateTimeString(this, weighing.getTimestamp()));
					tvWeight.setText(weighing.getWeightDisplayString(this));
			        
					// Tapping a row opens the options dialog for that weighing; the final local
					// lets the listener capture it.
					parent.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showWeighingOptions(weighing);
						}
					});
					
					// The minimum height keeps short rows at the standard row height while taller
					// content can still grow.
					parent.setMinimumHeight(LayoutUtils
							.getRowHeight(ActivityTripSummary.this));
					
					LinearLayout separator = (LinearLayout) parent.findViewById(R.id.weighingrow_separator);
					separator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
					
					// Rows are appended to the container. Rows that were added earlier were
					// removed above.
					weighingsContainer.addView(parent);
				}
				
				tvNoWeighings.setSingleLine(false);
				tvNoWeighings.setText(weighingString.toString());
			}
			else {
				tvNoWeighings.setVisibility(View.VISIBLE);
				tvNoWeighings.setText(getResources().getString(R.string.no_weighings_label));
			}
		}
	}
	
	/*
	 * Adds one row per note to the notes container 
	 */
	private void setupNoteList() {
		
		if (notes != null) {
			
			// Same rebuild as the weighings list: the count goes into the header, old note rows
			// are removed by marker id, and new ones are inflated in order.
			shNotes.setTitle(getResources().getString(R.string.notes) + " (" + notes.size() + ")");
			
			removeRows(notesContainer, R.id.noterow_mainlayout);

			if (notes.size() > 0) {
				tvNoNotes.setVisibility(View.GONE);
				
				LayoutInflater inflater = LayoutInflater.from(this);
				StringBuilder noteString = new StringBuilder();
				for (int i = 0; i < notes.size(); i++) {
					final Note note = notes.get(i);
					
					FrameLayout parent = (FrameLayout) inflater.inflate(R.layout.row_note,
							null, false);
					
					// set background color
					FrameLayout mainLayout = (FrameLayout) parent
							.findViewById(R.id.noterow_mainlayout);
					if (i % 2 == 0) {
						setRowBackgroundColor(mainLayout, 1);
					} else {
						setRowBackgroundColor(mainLayout, 2);
					}
					
					WaybillRegularTextView tvNoteText = (WaybillRegularTextView) parent.findViewById(R.id.noterow_tvnotetext);
					// Text sizes are set in code, 18 for the note and 16 for the timestamp. The
					// single-argument setTextSize reads these as scaled pixels.
					tvNoteText.setTextSize(18);
					WaybillRegularTextView tvTimestamp = (WaybillRegularTextView) parent.findViewById(R.id.noterow_tvtimestamp);
					tvTimestamp.setTextSize(16);

					tvNoteText.setText(note.getNoteText());
					tvTimestamp.setText(DateTimeUtils.getDisplayDateTimeString(this, note.getTimestamp()));
					
			        
					parent.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							// Shows the full note text in a plain dialog. The reference goes into
							// alertDialog so onDestroy can dismiss it.
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTripSummary.this);
							builder.setTitle(getResources().getString(R.string.note));
							builder.setMessage(note.getNoteText());
					        builder.setNeutralButton(getResources().getString(R.string.ok), null);
					        
							alertDialog = builder.show();
						}
					});
					
					parent.setMinimumHeight(LayoutUtils
							.getRowHeight(ActivityTripSummary.this));
					
					LinearLayout separator = (LinearLayout) parent.findViewById(R.id.noterow_separator);
					separator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
					
					notesContainer.addView(parent);
				}
				
				tvNoNotes.setSingleLine(false);
				tvNoNotes.setText(noteString.toString());
			}
			else {
				tvNoNotes.setVisibility(View.VISIBLE);
				tvNoNotes.setText(getResources().getString(R.string.no_notes_label));
			}
		}
	}
	
	/**
	 * Walks the children from last to first, so removing one doesn't shift the indexes still to be
	 * visited. A child is removed when findViewById finds the marker id on it or on a descendant;
	 * children without that id stay.
	 */
	private void removeRows(LinearLayout container, int rowMarkerId) {
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			if (container.getChildAt(i).findViewById(rowMarkerId) != null) {
				container.removeViewAt(i);
			}
		}
	}
	
	/*
	 * @param frame frame to set the background of
	 * @param index 1 selects the first row background color, any other value the second
	 */
	@SuppressWarnings("deprecation")
	public void setRowBackgroundColor(FrameLayout frame, int index) {
		// Builds a two-state background. StateListDrawable uses the first matching state, so the
		// pressed entry, added first, wins over the enabled one while the row is touched.
		StateListDrawable stateListDrawable = new StateListDrawable();

		// All eight radii are zero, giving square corners; the pressed and default drawables share
		// this shape.
		float[] outerR = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		RoundRectShape rr = new RoundRectShape(outerR, null, null);

		ShapeDrawable pressedDrawable = new ShapeDrawable(rr);
		pressedDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressedDrawable.getPaint().setColor(getResources().getColor(R.color.bgbbuttoncolor));

		ShapeDrawable defaultDrawable = new ShapeDrawable(rr);
		defaultDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		
		if (index == 1) {
			defaultDrawable.getPaint().setColor(getResources().getColor(R.color.listviewrow1background));
		} else {
			defaultDrawable.getPaint().setColor(getResources().getColor(R.color.listviewrow2background));
		}

		stateListDrawable.addState(
				new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(
				new int[] { android.R.attr.state_enabled }, defaultDrawable);

		// setBackground exists only from API 16, so older levels use the deprecated
		// setBackgroundDrawable.
		if (TBLibrary.getApiLevel() < 16) {
			frame.setBackgroundDrawable(stateListDrawable);
		} else {
			frame.setBackground(stateListDrawable);
		}
	}
	
	private void showWeighingOptions(final Weighing weighing) {
		// Item 0 is always the details entry. Item 1, opening the URL, is added only when the
		// weighing has a non-empty URL, so which == 1 arrives only in that case.
		ArrayList<OptionsItem> optionsItems = new ArrayList<OptionsItem>();
		optionsItems.add(new OptionsItem(null, getResources().getString(R.string.showweighingdetails)));
		
		if (!TextUtils.isEmpty(weighing.getUrl())) {
			optionsItems.add(new OptionsItem(null, getResources().getString(R.string.openweighingurl)));
		}
			
		OptionsItemAdapter optionsItemAdapter = new OptionsItemAdapter(this, R.layout.row_optionsitem, optionsItems);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.weighing));
		builder.setAdapter(optionsItemAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        // The 'which' argument contains the index position of the selected item
				switch (which) {
				case 0:
					// Show weighing overview in custom alert dialog
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTripSummary.this);
					builder.setTitle(getResources().getString(R.string.weighing));
					builder.setCancelable(true);
					builder.setNeutralButton(getResources().getString(R.string.ok), null);
					
					LayoutInflater inflater = getLayoutInflater();
					ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.weighingdetailsview, null);
					
			        // Serial
					RegularTextView tvWeighingSerialName = (RegularTextView) scrollView.findViewById(R.id.weighingdetails_tvserialname);
					tvWeighingSerialName.setText(weighing.getWeighingSerial());
			        
					// Date
					RegularTextView tvDateName = (RegularTextView) scrollView.findViewById(R.id.weighingdetails_tvdatename);
					tvDateName.setText(DateTimeUtils.getDisplayDateTimeString(ActivityTripSummary.this, weighing.getTimestamp()));

					// Type
					RegularTextView tvTypeName = (RegularTextView) scrollView.findViewById(R.id.weighingdetails_tvtypename);
					
					// Weight
					DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);

					LinearLayout weightLayout1 = (LinearLayout) scrollView.findViewById(R.id.weighingdetails_weight1layout);
					BoldTextView tvWeight1Text = (BoldTextView) scrollView.findViewById(R.id.weighingdetails_tvweight1text);
					RegularTextView tvWeight1Name = (RegularTextView) scrollView.findViewById(R.id.weighingdetails_tvweight1name);
					// Weights use the German number format, with dot grouping and comma decimals,
					// so 12345.5 prints as "12.345,5" before the kg text.
					tvWeight1Name.setText(decimalFormat.format(weighing.getWeight1()) + " " +  getResources().getString(R.string.kg));

					LinearLayout weightLayout2 = (LinearLayout) scrollView.findViewById(R.id.weighingdetails_weight2layout);
					BoldTextView tvWeight2Text = (BoldTextView) scrollView.findViewById(R.id.weighingdetails_tvweight2text);
					RegularTextView tvWeight2Name = (RegularTextView) scrollView.findViewById(R.id.weighingdetails_tvweight2name);
					tvWeight2Name.setText(decimalFormat.format(weighing.getWeight2()) + " " +  getResources().getString(R.string.kg));
					
					BoldTextView tvNettoText = (BoldTextView) scrollView.findViewById(R.id.weighingdetails_tvnettoweighttext);
					RegularTextView tvNettoName = (RegularTextView) scrollView.findViewById(R.id.weighingdetails_tvnettoweightname);
					// The net weight uses the weighing's own display string, the same text shown
					// in its list row.
					tvNettoName.setText(weighing.getWeightDisplayString(ActivityTripSummary.this));
					
					// The Weighing, ComboWeighing and TarraWeighing types use the bruto and tarra
					// labels, and SecondWeighing uses the first and second weighing labels.
					// Mutation, ManualWeighing and any other type hide both weight rows and keep
					// only the net value.
					switch (weighing.getType()) {
					case Weighing:
						tvTypeName.setText(getResources().getString(R.string.weighing));
						
						tvWeight1Text.setText(getResources().getString(R.string.bruto_weight_label));
						tvWeight2Text.setText(getResources().getString(R.string.tarra_weight_label));
						break;
					case ComboWeighing:
						tvTypeName.setText(getResources().getString(R.string.comboweighing));
						
						tvWeight1Text.setText(getResources().getString(R.string.bruto_weight_label));
						tvWeight2Text.setText(getResources().getString(R.string.tarra_weight_label));
						break;
					case SecondWeighing:
						tvTypeName.setText(getResources().getString(R.string.firstsecondweighing));
						
						tvWeight1Text.setText(getResources().getString(R.string.firstweighing));
						tvWeight2Text.setText(getResources().getString(R.string.secondweighing));
						break;
					case TarraWeighing:
						tvTypeName.setText(getResources().getString(R.string.tarraweighing));
						
						tvWeight1Text.setText(getResources().getString(R.string.bruto_weight_label));
						tvWeight2Text.setText(getResources().getString(R.string.tarra_weight_label));
						break;
					case Mutation:
						tvTypeName.setText(getResources().getString(R.string.mutation_label));
						
						weightLayout1.setVisibility(View.GONE);
						weightLayout2.setVisibility(View.GONE);
						break;
					case ManualWeighing:
						tvTypeName.setText(getResources().getString(R.string.manual_weight));
						
						weightLayout1.setVisibility(View.GONE);
						weightLayout2.setVisibility(View.GONE);
						break;
					default:
						tvTypeName.setText(getResources().getString(R.string.unknown));
						
						weightLayout1.setVisibility(View.GONE);
						weightLayout2.setVisibility(View.GONE);
						break;
					}
		        	
					builder.setView(scrollView);
					
					alertDialog = builder.show();
					
					break;
				case 1:
					// Open the weighing URL
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.WN_BASE_URL) + weighing.getUrl()));
					
					// Start an activity if it's safe
					boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;

					// queryIntentActivities with no flags checks for a handler first, because
					// startActivity without one throws ActivityNotFoundException. In that case a
					// warning dialog is shown instead.
					if (isIntentSafe) {
						startActivity(intent);
					}
					else {
						// Show an alert dialog to notify user
						AlertDialog.Builder warningBuilder = new AlertDialog.Builder(ActivityTripSummary.this);
						warningBuilder.setTitle(getResources().getString(R.string.warning));
						warningBuilder.setMessage(getResources().getString(R.string.cannotopenweighingurl));
				        warningBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
				        
						alertDialog = warningBuilder.show();
					}
					
					break;
				}
		    }
		});
		// Cancel just closes the options list. This dialog stays in alertDialog until a chosen
		// option shows another dialog and replaces it.
		builder.setNeutralButton(getResources().getString(R.string.cancel), null);
		alertDialog = builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 600 from the signing screen is handled here. RESULT_OK passes success on
		// and closes this screen, and a cancel carrying both status and waybill extras is
		// forwarded unchanged. A plain cancel keeps the summary open.
		if (requestCode == 600) {
			if (resultCode == RESULT_OK) {
				
				setResult(RESULT_OK);
	        	finish();
		    }
			else if (resultCode == RESULT_CANCELED) {
				if (data != null) {
		    		if (data.hasExtra("status") && data.hasExtra("waybill")) {
		    			setResult(RESULT_CANCELED, data);
		    			finish();
		    		}
		    	}
	        }
		}
		else {
			// Any other request code goes to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Ask for confirmation before skipping the signing
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setMessage(getResources().getString(R.string.skipsigning));
        builder.setPositiveButton(getResources().getString(R.string.yes_alert_btn_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	// Yes clears the should-sign preference and finishes without setResult, so the
            	// caller gets the default RESULT_CANCELED with no data. No just closes the dialog.
            	PreferencesHelper.getInstance().setShouldSignWeighbill(false);
            	finish();
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.no_alert_btn_title), null);
        
		alertDialog = builder.show();
	}
	
	private void startLoadDataTask() {
		// Skipped while finishing so no fragment is added to a closing activity.
		// commitAllowingStateLoss lets the add go through even after state has been saved.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			
			loadTripSummaryTaskFragment = (LoadTripSummaryTaskFragment) fm.findFragmentByTag(TAG_LOAD_TRIP_SUMMARY_TASK_FRAGMENT);
			
			// If the Fragment is non-null, then it is currently being
		    // retained across a configuration change.
			if (loadTripSummaryTaskFragment == null) {
				Trip trip = Trip.getActiveTrip(getApplicationContext());
				
				// Without an active trip there is no waybill serial to load by, so no task starts
				// and the lists stay as they are.
				if (trip != null) {
					loadTripSummaryTaskFragment = LoadTripSummaryTaskFragment.newInstance(trip.getWaybill().getSerial());
					fm.beginTransaction().add(loadTripSummaryTaskFragment, TAG_LOAD_TRIP_SUMMARY_TASK_FRAGMENT).commitAllowingStateLoss();
				}
			}
		}
	}
	
	
	/** LoadDataTaskCallbacks **/
	@Override
	public void onPreExecuteLoadDataTask() {
	        
	}
	
	@Override
	public void onCancelledLoadDataTask() {
		// A cancelled load removes the fragment and closes the progress dialog but leaves the
		// current lists and rows untouched.
		removeFragmentWithTag(TAG_LOAD_TRIP_SUMMARY_TASK_FRAGMENT);
		dismissProgressDialog();
	}

	@Override
	public void onPostExecuteLoadDataTask(ArrayList<Note> notes, ArrayList<Weighing> weighings) {
		
		// The returned lists replace the fields, so they are what onSaveInstanceState stores next.
		// The rows are rebuilt before the fragment is removed.
		this.notes = notes;
		this.weighings = weighings;
		
		setupWeighingList();
		setupNoteList();
		
		removeFragmentWithTag(TAG_LOAD_TRIP_SUMMARY_TASK_FRAGMENT);
		dismissProgressDialog();
	}
	
	@Override
	public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus checkWaybillResult, Waybill newWaybill) {
		
		// Only these four statuses, in which the current waybill was aborted or finished, close
		// the screen. The result carries the status name and the new waybill as JSON under the
		// same extras onActivityResult forwards; any other status leaves the summary open.
		if (checkWaybillResult == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted ||
			checkWaybillResult == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted ||
			checkWaybillResult == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted ||
			checkWaybillResult == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted) {
			
			Intent intent = new Intent();
			intent.putExtra("status", checkWaybillResult.name());
			intent.putExtra("waybill", newWaybill.toJson().toString());
			setResult(RESULT_CANCELED, intent);
        	finish();
		}
	}
}
