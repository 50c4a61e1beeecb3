/*
 * Shows one running loading, unloading or rest event with a running timer and ends it by stopping
 * or aborting it, returning any reported waybill check status to the caller. onCreate either
 * resumes the event saved in preferences or builds a new one from the intent extras and saves it;
 * stopping hands it to EventService and clears it from preferences. A waybill may require a
 * weighing, mutation or partial estimation before a load or unload can be stopped, which runs
 * through overlay fragments and headless task fragments that call back into this activity.
 * Receivers registered in onStart and removed in onStop deliver results, and a completed weighing
 * or estimate feeds back into the description and into which button is shown.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.service.TrackingService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.taskfragments.DownloadWeighingTaskFragment;
import com.lanribex.grip.taskfragments.MutationTaskFragment;
import com.lanribex.grip.taskfragments.SearchNearbyBridgesTaskFragment;
import com.lanribex.grip.taskfragments.SearchWeighingTaskFragment;
import com.lanribex.grip.taskfragments.SendPartialEstimatedAmountTaskFragment;
import com.lanribex.grip.taskfragments.WeighingTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.grip.ui.tripfragments.FragmentMutation;
import com.lanribex.grip.ui.tripfragments.FragmentWaitForWeighing;
import com.lanribex.grip.ui.tripfragments.FragmentWeighing;
import com.lanribex.grip.ui.views.CircularTimerView;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.IconButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implements the listeners of the three overlay fragments and the callbacks of six kinds of task
 * fragment, so all of them report back to this one activity instance.
 */
public class ActivityEvent extends SlideMenuBaseActivity implements
		FragmentMutation.FragmentMutationEventListener, FragmentWeighing.FragmentWeighingEventListener,
		FragmentWaitForWeighing.FragmentWaitForWeighingEventListener, MutationTaskFragment.MutationTaskCallbacks,
		SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks,
		DownloadWeighingTaskFragment.DownloadWeighingTaskCallbacks,
		SearchNearbyBridgesTaskFragment.SearchNearbyBridgesTaskCallbacks,
		SearchWeighingTaskFragment.SearchWeighingTaskCallbacks, WeighingTaskFragment.WeighingTaskCallbacks {

	/**
	 * Intent extra keys read in onCreate and createOrLoadEvent: the event type as an
	 * Event.EventType int value, an optional product name and an optional TBLocation parcelable.
	 */
	public static final String INTENT_KEY_EVENT_TYPE = "eventtype";
	public static final String INTENT_KEY_PRODUCT_NAME = "product";
	public static final String INTENT_KEY_LOCATION = "location";

	/**
	 * Result extra holding the name of the last CheckWaybillStatus; it is present only when
	 * onWaybillCheckSuccess has run before the activity finishes.
	 */
	public static final String RESULT_KEY_WAYBILLSTATUS = "waybillstatus";

	/**
	 * Lets onActivityResult recognise the note editor's result; any other request code goes to the
	 * superclass.
	 */
	private static final int REQUEST_CODE_EDIT_NOTE = 73;

	/**
	 * Tags of the overlay fragments added to the event frame layout; the wait-for-weighing
	 * fragment added by handleWeighing is added without a tag.
	 */
	private static final String TAG_FRAGMENT_MUTATION = "fragment_mutation";
	private static final String TAG_FRAGMENT_WAIT_FOR_WEIGHING = "fragment_wait_for_weighing";
	private static final String TAG_FRAGMENT_WEIGHING = "fragment_weighing";

	/**
	 * Tags of the headless task fragments; each start method looks its tag up first so at most one
	 * task of each kind is added, and onRestoreInstanceState uses them to find tasks that survived
	 * recreation.
	 */
	private static final String TAG_MUTATION_TASK_FRAGMENT = "mutation_task_fragment";
	private static final String TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT = "send_partial_estimation_task_fragment";
	private static final String TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT = "download_weighing_task_fragment";
	private static final String TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT = "search_nearby_bridges_task_fragment";
	private static final String TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT = "search_weighing_task_fragment";
	private static final String TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT = "weighing_task_fragment";

	private HeaderView mHeaderView;
	private RegularTextView mDescriptionLabel;
	private CircularTimerView mCircularTimerView;
	private IconButton mStopButton;
	private IconButton mWeighButton;
	/**
	 * mAlertDialog holds whichever alert was shown last, so each new alert replaces the reference;
	 * the combination confirmation has its own field. Both, and mFinishDialog, are dismissed in
	 * onDestroy.
	 */
	private AlertDialog mAlertDialog, mCheckCombinationAlertDialog;
	private FinishDialog mFinishDialog;

	/**
	 * Null after createOrLoadEvent only when there was neither a saved event nor an event type
	 * extra, in which case onCreate finishes the activity.
	 */
	private Event mEvent;
	private String mProductName;
	/**
	 * When null, the last load or unload location from preferences is used instead, both for new
	 * event details and for the description.
	 */
	private TBLocation mLocation;

	/**
	 * Fresh instances are created in each registerReceivers call from onStart and unregistered in
	 * onStop.
	 */
	private BroadcastReceiver mMutationSucceededReceiver;
	private BroadcastReceiver mMutationFailedReceiver;
	private BroadcastReceiver mGpsBridgeSucceededReceiver;
	private BroadcastReceiver mGpsBridgeFailedReceiver;
	private BroadcastReceiver mWeighingReceivedReceiver;
	private BroadcastReceiver mWeighingDownloadSucceededReceiver;
	private BroadcastReceiver mWeighingDownloadFailedReceiver;
	private BroadcastReceiver mWeighingSucceededReceiver;
	private BroadcastReceiver mWeighingFailedReceiver;

	/**
	 * Set by onWaybillCheckSuccess, kept across recreation by name, and copied into the result
	 * intent.
	 */
	private WaybillService.CheckWaybillStatus mCheckWaybillStatus;

	/**
	 * Once set, the weigh button stays hidden and, with no overlay visible, the back button stops
	 * the event instead of asking to abort it.
	 */
	private boolean mWeighingCompleted;
	/**
	 * The estimated weight takes precedence over the weighing both in the description and in
	 * stopEvent, where only one of them is attached to the event.
	 */
	private Weighing mWeighing;
	private EstimatedWeight mEstimatedWeight;
	/**
	 * True while this activity has switched notifications off; onResume, and the mutation failure
	 * receiver when no mutation overlay exists, switch them back on and clear it.
	 */
	private boolean mResetPush;

	/** The capacity type (volume or tonnage) chosen for the combination mutation */
	private UnitTypes.UnitType mSelectedCapacityType;

    // Fragments
	private FragmentMutation mFragmentMutation;
	/**
	 * Non-null while the overlay has been added; fragmentFinished clears the matching field, which
	 * lets the start methods add a new one.
	 */
	private FragmentWaitForWeighing mFragmentWaitForWeighing;
	private FragmentWeighing mFragmentWeighing;
	/**
	 * Refreshed from the fragment manager by tag in each start method and in
	 * onRestoreInstanceState.
	 */
	private MutationTaskFragment mMutationTaskFragment;
	private SendPartialEstimatedAmountTaskFragment mSendPartialEstimatedAmountTaskFragment;
	private DownloadWeighingTaskFragment mDownloadWeighingTaskFragment;
	private SearchNearbyBridgesTaskFragment mSearchNearbyBridgesTaskFragment;
	private SearchWeighingTaskFragment mSearchWeighingTaskFragment;
	private WeighingTaskFragment mWeighingTaskFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		// Starts with no waybill status and no completed weighing; onRestoreInstanceState later
		// overwrites both from saved state.
		mCheckWaybillStatus = null;
		mWeighingCompleted = false;

		if (getIntent().hasExtra(INTENT_KEY_PRODUCT_NAME)) {
			mProductName = getIntent().getStringExtra(INTENT_KEY_PRODUCT_NAME);
		}

		if (getIntent().hasExtra(INTENT_KEY_LOCATION)) {
			mLocation = getIntent().getParcelableExtra(INTENT_KEY_LOCATION);
		}

		// Only the capacity type is restored here, defaulting to CUBIC; the remaining saved fields
		// are restored in onRestoreInstanceState.
		if(savedInstanceState != null) {
            mSelectedCapacityType = UnitTypes.UnitType.fromInt(savedInstanceState.getInt("selectedCapacityType", UnitTypes.UnitType.CUBIC.getValue()));
        } else {
            mSelectedCapacityType = UnitTypes.UnitType.CUBIC;
        }

		// Runs after mLocation and mProductName are read, because a new event's location id and
		// details are built from them.
		createOrLoadEvent();

		if (mEvent != null) {
			initLayout();
		} else {
			Log.d(ActivityEvent.class.getName(),
					"Activity started without event, finishing immediately");
			// Calling finish inside onCreate makes Android skip onStart and go to onDestroy, which
			// checks the timer view for null because initLayout never ran.
			setResult(RESULT_CANCELED, createResultIntent());
			finish();
		}

		// Disable touch mode above the sliding menu
		getSlidingMenu().setTouchModeAbove(2);
	}

	/**
	 * Without an event type extra, the saved event from Event.load is used as is, possibly null;
	 * with one, the saved event is kept only when its type matches, otherwise a new event is built
	 * and saved. Example: a saved rest event and a loading extra give a fresh loading event that
	 * replaces it in preferences.
	 */
	private void createOrLoadEvent() {
		// See if we need to create a new event based on the passed extras
		Event.EventType eventType = null;
		if (getIntent().hasExtra(INTENT_KEY_EVENT_TYPE)) {
			// The default given to getIntExtra is never used, because hasExtra was checked just
			// before.
			int eventTypeInt = getIntent().getIntExtra(INTENT_KEY_EVENT_TYPE,
					Event.EventType.rest.getValue());
			eventType = Event.EventType.fromValue(eventTypeInt);
		}

		// Try to see if we have a last event and if so, if this was the same type
		// as the one requested
		mEvent = Event.load(getApplicationContext());

		if (eventType != null) {
			if (mEvent == null || mEvent.getType() != eventType) {
				// These values of -1 and empty details remain for rest events and for loading or
				// unloading with neither a known location nor a product name.
				int locationId = -1;
				String details = "";

				switch (eventType) {
					case loading:
						// Example: product "Gravel" at location "Quay 3" gives the load details
						// label formatted with both; the location alone gives just its name; the
						// product alone gives just the product name.
						TBLocation location = mLocation;

						// Make sure to re-use the last load location (in case of simple location choice)
						if (location == null) { location = PreferencesHelper.getInstance().getLastLoadLocation(); }

						if (location != null) {
							locationId = location.getLocationId();

							if (TextUtils.isEmpty(mProductName)) {
								details = location.getName();
							} else {
								details = getString(R.string.load_event_details_label,
										mProductName, location.getName());
							}
						} else if (!TextUtils.isEmpty(mProductName)) {
							details = mProductName;
						}
						break;
					case unloading:
						location = mLocation;

						// Make sure to re-use the last unload location (in case of simple location choice)
						if (location == null) { location = PreferencesHelper.getInstance().getLastUnloadLocation(); }

						if (location != null) {
							locationId = location.getLocationId();

							if (TextUtils.isEmpty(mProductName)) {
								details = location.getName();
							} else {
								details = getString(R.string.unload_event_details_label,
										mProductName, location.getName());
							}
						} else if (!TextUtils.isEmpty(mProductName)) {
							details = mProductName;
						}
						break;
					default:
						break;
				}

				// Retrieve last known GPS position
				Coordinate coordinate = null;
				// The coordinate stays null when no tracking service is available or it has no
				// last location; stopEvent tries again to fill it.
				TrackingService trackingService = getTrackingService();
				if (trackingService != null) {
					Location gpsLocation = trackingService.getLastKnownLocation();
					if (gpsLocation != null) {
						coordinate = new Coordinate(gpsLocation);
					}
				}

				// Create event and save it to Preferences
				String waybillSerial = Trip.getActiveWaybillSerial(getApplicationContext());
				// The waybill serial is attached only when an active waybill serial exists;
				// otherwise the constructor without it is used.
				if(TextUtils.isEmpty(waybillSerial)) {
					mEvent = new Event(PreferencesHelper.getInstance()
							.getWorkPeriodId(), locationId, eventType,
							new GregorianCalendar(), coordinate, details);
				} else {
					mEvent = new Event(PreferencesHelper.getInstance()
							.getWorkPeriodId(), locationId, eventType,
							new GregorianCalendar(), coordinate, details,
                            waybillSerial);
				}

				// Saving the event lets a recreated or relaunched activity resume the same event
				// and its original start time.
				mEvent.saveInPreferences(getApplicationContext());
			}
		}
	}

	/**
	 * Additional actions to setup the layout
	 */
	private void initLayout() {
		// The timer counts from the event's start date, so a resumed event shows the time elapsed
		// since it began rather than since this activity opened.
		mHeaderView = (HeaderView) findViewById(R.id.event_header);
		mDescriptionLabel = (RegularTextView) findViewById(R.id.event_descriptionlabel);
		mCircularTimerView = (CircularTimerView) findViewById(R.id.event_timer);
		mCircularTimerView.startTimer(mEvent.getStartDate());

		// Setup header view
		mHeaderView.setRightHeaderButtonDrawables(
				getResources().getDrawable(R.drawable.icon_note),
				getResources().getDrawable(R.drawable.icon_note));

		// Open the note editor for this event
		mHeaderView.setOnRightHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {

			@Override
			public void onHeaderButtonClicked(HeaderButton button) {
				// The note editor receives the current note and returns the edited text under the
				// same key, which onActivityResult copies into mEvent.
				Intent intent = new Intent(ActivityEvent.this,
						ActivityEventNote.class);
				intent.putExtra(ActivityEventNote.INTENT_KEY_NOTE,
						mEvent.getNote());
				startActivityForResult(intent, REQUEST_CODE_EDIT_NOTE);
			}
		});

		// Enable note button
		mHeaderView.enableRightHeaderButton(true);

		// Stop button
		mStopButton = (IconButton) findViewById(R.id.event_stopbtn);
		mStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				stopEvent();
			}
		});

		// Weigh button
		mWeighButton = (IconButton) findViewById(R.id.event_weighbtn);
		mWeighButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens without an active trip and waybill. Unloading with an
				// overridable destination opens the mutation overlay in mode 4, loading with an
				// overridable origin opens it in mode 3, and any other case shows the weighing
				// options.
				if (Trip.getActiveTrip(getApplicationContext()) != null) {
					if (Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
						if (mEvent.getType() == Event.EventType.unloading
								&& Trip.getActiveTrip(getApplicationContext())
										.getWaybill()
										.isSettingOverridableDestination()) {
							startFragmentManualMutationWithMode(4);
						} else if (mEvent.getType() == Event.EventType.loading
								&& Trip.getActiveTrip(getApplicationContext())
										.getWaybill()
										.isSettingOverridableOrigin()) {
							startFragmentManualMutationWithMode(3);
						} else {
							showWeighingOptions();
						}
					}
				}
			}
		});

		// Sets titles, texts and button visibility now that every view and listener is bound.
		updateLayoutBasedOnEvent();
	}

	/**
	 * Updates header, buttons and description for the type of the current event
	 */
	private void updateLayoutBasedOnEvent() {
		// For loading and unloading, everything except the title and stop button text depends on
		// the waybill; without an active trip the description and button visibility keep their
		// layout defaults.
		Waybill waybill = null;
		Trip trip = Trip.getActiveTrip(getApplicationContext());
		if (trip != null) {
			waybill = trip.getWaybill();
		}

		// Start times are shown as hours and minutes, e.g. an event started at 14:05 shows
		// "14:05".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

		switch (mEvent.getType()) {
			case loading:
				mHeaderView.setTitle(getString(R.string.event_load_header_title));
				mStopButton.setText(getString(R.string.finish_load_button_title));

				if (waybill != null) {

					// An overridable origin relabels the weigh button for entering a partial
					// estimation.
					if (waybill.isSettingOverridableOrigin()) {
						mWeighButton.setText(getString(R.string.enter_partial_estimation_btn_title));
					}

					TBLocation location = mLocation;

					// Make sure to re-use the last load location (in case of simple location choice)
					if (location == null) { location = PreferencesHelper.getInstance().getLastLoadLocation(); }

					StringBuilder descriptionBuilder = new StringBuilder();

                    String weightDisplayString;
                    // The estimated weight wins over a weighing; either becomes a suffix of a
                    // space plus its display string in parentheses, and with neither the suffix is
                    // empty.
                    if(mEstimatedWeight != null) {
                        weightDisplayString = " (" + mEstimatedWeight.getWeightDisplayString(getApplicationContext(), waybill.getTemplateUnitType()) + ")";
                    } else if(mWeighing != null) {
                        weightDisplayString = " (" + mWeighing.getWeightDisplayString(getApplicationContext()) + ")";
                    } else {
                        weightDisplayString = "";
                    }

					// Four description formats cover location and product name present or absent;
					// each receives the weight suffix and the start time.
					if (location != null) {
						if (TextUtils.isEmpty(mProductName)) {
							descriptionBuilder
									.append(getString(
											R.string.event_load_description_message_format_location,
											location.getName(),
                                            weightDisplayString,
											sdf.format(mEvent.getStartDate()
													.getTime())));
						} else {
							descriptionBuilder
									.append(getString(
											R.string.event_load_description_message_format_product_location,
											mProductName,
											location.getName(),
                                            weightDisplayString,
											sdf.format(mEvent.getStartDate()
													.getTime())));
						}
					} else {
						if (TextUtils.isEmpty(mProductName)) {
							descriptionBuilder.append(getString(
									R.string.event_load_description_message,
                                    weightDisplayString,
									sdf.format(mEvent.getStartDate().getTime())));
						} else {
							descriptionBuilder.append(getString(
									R.string.event_load_description_message_format_product,
									mProductName,
                                    weightDisplayString,
									sdf.format(mEvent.getStartDate().getTime())));
						}
					}

					// The weigh button replaces the stop button while the waybill has an
					// overridable origin or destination or a weighing moment setting of 1 or 2, no
					// weighing has completed here, and preferences do not record one as executed
					// before trip end.
					if ((waybill.isSettingOverridableOrigin()
							|| waybill.isSettingOverridableDestination()
							|| waybill.getSettingWeighingMoment() == 1 || waybill.getSettingWeighingMoment() == 2)
							&& !mWeighingCompleted
							&& !PreferencesHelper.getInstance()
									.getWeighingExecutedBeforeTripEnd()) {
						// Show weigh button
						mWeighButton.setVisibility(View.VISIBLE);
						mStopButton.setVisibility(View.GONE);

						// Estimation wording is appended for an overridable origin, weighing
						// wording otherwise.
						descriptionBuilder.append(" ");

						if (waybill.isSettingOverridableOrigin()) {
							descriptionBuilder
									.append(getString(R.string.event_estimation_description));
						} else {
							descriptionBuilder
									.append(getString(R.string.event_weighing_description));
						}
					} else {
						// Show stop button
						mWeighButton.setVisibility(View.GONE);
						// With no weighing required or one already done, the event can be finished
						// directly.
						mStopButton.setVisibility(View.VISIBLE);

						descriptionBuilder.append(" ").append(
								getString(R.string.stop_load_description));
					}
					mDescriptionLabel.setText(descriptionBuilder.toString());
				}
				break;

			case unloading:
				mHeaderView.setTitle(String
						.format(getString(R.string.event_unload_header_title)));
				mStopButton.setText(getString(R.string.finish_unload_btn_title));

				if (waybill != null) {

					// Built the same way as loading, but from the unload location, the unload
					// strings and the overridable destination setting.
					if (waybill.isSettingOverridableDestination()) {
						mWeighButton.setText(getString(R.string.enter_partial_estimation_btn_title));
					}

					TBLocation location = mLocation;

					// Make sure to re-use the last unload location (in case of simple location choice)
					if (location == null) { location = PreferencesHelper.getInstance().getLastUnloadLocation(); }

					StringBuilder descriptionBuilder = new StringBuilder();

                    String weightDisplayString;
                    if(mEstimatedWeight != null) {
                        weightDisplayString = " (" + mEstimatedWeight.getWeightDisplayString(getApplicationContext(), waybill.getTemplateUnitType()) + ")";
                    } else if(mWeighing != null) {
                        weightDisplayString = " (" + mWeighing.getWeightDisplayString(getApplicationContext()) + ")";
                    } else {
                        weightDisplayString = "";
                    }

					if (location != null) {
						if (TextUtils.isEmpty(mProductName)) {
							descriptionBuilder
									.append(getString(
											R.string.event_unload_description_message_format_location,
											location.getName(),
                                            weightDisplayString,
											sdf.format(mEvent.getStartDate()
													.getTime())));
						} else {
							descriptionBuilder
									.append(getString(
											R.string.event_unload_description_message_format_product_location,
											mProductName,
											location.getName(),
                                            weightDisplayString,
											sdf.format(mEvent.getStartDate()
													.getTime())));
						}
					} else {
						if (TextUtils.isEmpty(mProductName)) {
							descriptionBuilder.append(getString(
									R.string.event_unload_description_message,
                                    weightDisplayString,
									sdf.format(mEvent.getStartDate().getTime())));
						} else {
							descriptionBuilder.append(getString(
									R.string.event_unload_description_message_format_product,
									mProductName,
                                    weightDisplayString,
									sdf.format(mEvent.getStartDate().getTime())));
						}
					}

					// For unloading, the weighing moment setting that asks for a weighing is 0
					// instead of 1 or 2.
					if ((waybill.isSettingOverridableOrigin()
							|| waybill.isSettingOverridableDestination()
							|| waybill.getSettingWeighingMoment() == 0)
							&& !mWeighingCompleted
							&& !PreferencesHelper.getInstance()
									.getWeighingExecutedBeforeTripEnd()) {
						// Show weigh button
						mWeighButton.setVisibility(View.VISIBLE);
						mStopButton.setVisibility(View.GONE);

						descriptionBuilder.append(" ");

						if (waybill.isSettingOverridableDestination()) {
							descriptionBuilder
									.append(getString(R.string.event_estimation_description));
						} else {
							descriptionBuilder
									.append(getString(R.string.event_weighing_description));
						}
					} else {
						// Show stop button
						mWeighButton.setVisibility(View.GONE);
						mStopButton.setVisibility(View.VISIBLE);

						descriptionBuilder
								.append(" ")
								.append(getString(R.string.stop_unload_description));
					}
					mDescriptionLabel.setText(descriptionBuilder.toString());
				}
				break;

			// Rest events never need a weighing, so only the stop button shows and the waybill is
			// not consulted.
			case rest:
				mHeaderView.setTitle(getResources().getString(
						R.string.event_rest_header_title));
				mStopButton.setText(getResources().getString(
						R.string.finish_break_btn_title));
				mDescriptionLabel.setText(getResources().getString(
						R.string.event_rest_description_message,
						sdf.format(mEvent.getStartDate().getTime())));
				// Show stop button
				mStopButton.setVisibility(View.VISIBLE);
				mWeighButton.setVisibility(View.GONE);
				break;

			default:
				break;
		}
	}

	/** Stops this event by handing it to the event service and quitting the activity */
	private void stopEvent() {
		// The end date is taken at the moment of stopping, before anything else is recorded on the
		// event.
		mEvent.setEndDate(new GregorianCalendar());

		// Save location if necessary
		if (mEvent.getCoordinate() == null) {
			// Retrieve last known GPS position
			TrackingService trackingService = getTrackingService();
			// Fills the coordinate only if creation could not, so a position captured at the start
			// is kept.
			if (trackingService != null) {
				Location gpsLocation = trackingService.getLastKnownLocation();
				if (gpsLocation != null) {
					mEvent.setCoordinate(new Coordinate(gpsLocation));
				}
			}
		}

		// Only one reference is attached: the estimated weight id if there is an estimate,
		// otherwise the weighing serial if there is a weighing.
		if (mEstimatedWeight != null) {
			mEvent.setEstimatedWeightId(mEstimatedWeight.getId());
		} else if (mWeighing != null) {
			mEvent.setWeighingSerial(mWeighing.getWeighingSerial());
		}

		// Update load/unload performed bools
		if (mEvent.getType() == Event.EventType.loading) {
			PreferencesHelper.getInstance().setLoadPerformed(true);
		} else if (mEvent.getType() == Event.EventType.unloading) {
			PreferencesHelper.getInstance().setUnloadPerformed(true);
		}

		// Hand the event to the event service
		EventService.handleEvent(getApplicationContext(), mEvent);

		// Clear event from Preferences
		Event.clearPreferences(getApplicationContext());

		// Quit activity with result
		setResult(RESULT_OK, createResultIntent());
		// Returns RESULT_OK, with the waybill status extra when onWaybillCheckSuccess has reported
		// one.
		finish();
	}

	/**
	 * Records completion, then refreshes the layout only when neither the wait-for-weighing nor
	 * the mutation overlay is visible and the weighing overlay is absent or visible; when skipped,
	 * fragmentFinished refreshes the layout once the overlay is removed.
	 */
	private void onWeighingCompleted() {
		mWeighingCompleted = true;
		// Don't update event layout if we are showing the wait for weighing
		// fragment, as this will erase it
		if (mFragmentWaitForWeighing == null
				|| !mFragmentWaitForWeighing.isVisible()) {
			// Also don't update if we are showing mutation
			if (mFragmentMutation == null || !mFragmentMutation.isVisible()) {
				if (mFragmentWeighing == null
						|| mFragmentWeighing.isVisible()) {
					updateLayoutBasedOnEvent();
				}
			}
		}
	}

	/**
	 * Stores the estimate before the refresh so the description shows its weight and stopEvent
	 * attaches its id.
	 */
	private void onWeighingCompleted(EstimatedWeight estimatedWeight) {
		this.mEstimatedWeight = estimatedWeight;
		onWeighingCompleted();
	}

	/**
	 * Stores the weighing before the refresh; when it is null and no estimate exists, the weight
	 * suffix stays empty.
	 */
	private void onWeighingCompleted(Weighing weighing) {
		this.mWeighing = weighing;
		onWeighingCompleted();
	}

	/**
	 * Only a non-null note from a successful edit replaces the event's note; the change lives in
	 * mEvent and reaches EventService when stopEvent hands the event over.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_EDIT_NOTE:
			if (resultCode == RESULT_OK) {
				String newNote = data
						.getStringExtra(ActivityEventNote.INTENT_KEY_NOTE);
				if (newNote != null && mEvent != null) {
					mEvent.setNote(newNote);
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Resumes the timer, binds services and registers receivers; onStop pauses the timer and
	 * unregisters the receivers, so the two must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Start circular timer view
		mCircularTimerView.resumeTimer();

		bindFreetrackService();

		registerReceivers();

		bindLocationService();
	}

	/**
	 * Creates nine receivers, one per broadcast action, each updating this activity's state;
	 * onStop unregisters them one by one, so any receiver added here needs a matching unregister
	 * there.
	 */
	private void registerReceivers(){
		// Records the weighing, then, only while the mutation overlay exists, passes it with the
		// active waybill to that overlay and shows the mutation executed dialog.
		mMutationSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Weighing weighing = intent
						.getParcelableExtra("weighing");
				onWeighingCompleted(weighing);

				if (mFragmentMutation != null) {
					mFragmentMutation.mutationSucceeded(Trip
							.getActiveTrip(getApplicationContext())
							.getWaybill(), weighing);

					showFinishedDialog(R.drawable.icon_complete_small,
							getResources().getString(R.string.mutationexecuted),
							null);
				}
			}
		};
		registerLocalReceiver(mMutationSucceededReceiver, new IntentFilter("com.lanribex.grip.mutationsucceeded"));

		IntentFilter gpsBridgesSucceededIntentFilter = new IntentFilter("com.lanribex.grip.gpsbridgessucceeded");
		mGpsBridgeSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The bridge list reaches the weighing overlay only if that overlay exists and the
				// extra is present.
				ArrayList bridges = intent.getParcelableArrayListExtra("bridges");

				if(mFragmentWeighing != null && bridges != null) {
					mFragmentWeighing.showNearbyBridgesList(bridges);
				}
			}
		};
		registerLocalReceiver(mGpsBridgeSucceededReceiver, gpsBridgesSucceededIntentFilter);

		IntentFilter gpsBridgesFailedIntentFilter = new IntentFilter("com.lanribex.grip.gpsbridgesfailed");
		mGpsBridgeFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For the code "W303" only the error message is shown; any other code gets the
				// bridge error text, the message and the code in parentheses, e.g. message
				// "timeout" with code "E1" ends in "timeout (E1)".
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEvent.this);
				builder.setTitle(getResources().getString(R.string.warning));
				String errorMessage = intent.getStringExtra("error");
				String errorCode = intent.getStringExtra("code");

				StringBuilder builderString = new StringBuilder();

				if(errorCode.equals("W303")){
					builderString.append(errorMessage);
				}
				else{
					builderString.append(getResources().getString(R.string.gpsbridgeerror))
							.append(" ")
							.append(errorMessage)
							.append(" (")
							.append(errorCode)
							.append(")");
				}

				builder.setMessage(builderString.toString());
				builder.setNeutralButton(getResources().getString(R.string.ok), null);
				mAlertDialog = builder.show();
			}
		};
		registerLocalReceiver(mGpsBridgeFailedReceiver, gpsBridgesFailedIntentFilter);

		// A downloaded weighing is recorded like any other completed weighing.
		mWeighingDownloadSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Weighing weighing = intent.getParcelableExtra("weighing");
				onWeighingCompleted(weighing);
			}
		};
		registerLocalReceiver(mWeighingDownloadSucceededReceiver,
				new IntentFilter("com.lanribex.grip.downloadweighingsucceeded"));

		IntentFilter downloadWeighingFailedIntentFilter = new IntentFilter(
				"com.lanribex.grip.downloadweighingfailed");
		mWeighingDownloadFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Shown only while the wait-for-weighing overlay exists and no other alert is on
				// screen, so repeated failures do not stack dialogs.
				if (mFragmentWaitForWeighing != null
						&& (mAlertDialog == null || !mAlertDialog.isShowing())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ActivityEvent.this);
					builder.setTitle(getResources().getString(R.string.warning));
					String errorMessage = intent
							.getStringExtra("error");
					String errorCode = intent
							.getStringExtra("code");
					// The message reads: first error text, the error, second error text, then the
					// code in parentheses, separated by spaces.
					builder.setMessage(getResources().getString(R.string.downloadweighingerror1)
							+ " "
							+ errorMessage
							+ " "
							+ getResources().getString(R.string.downloadweighingerror2) + " (" + errorCode + ")");
					builder.setNeutralButton(getResources().getString(R.string.ok), null);
					mAlertDialog = builder.show();
				}
			}
		};
		registerLocalReceiver(mWeighingDownloadFailedReceiver,
				downloadWeighingFailedIntentFilter);

		IntentFilter weighingReceivedIntentFilter = new IntentFilter(
				"com.lanribex.grip.weighingreceived");
		mWeighingReceivedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A received weighing carries a weighing serial and a second serial, which
				// handleWeighing passes on as the waybill serial of the download task.
				String weighingSerial = intent
						.getStringExtra("weighing_serial");
				String bgbSerial = intent
						.getStringExtra("bgb_serial");

				// Handle the weighing
				handleWeighing(weighingSerial, bgbSerial);
			}
		};
		registerLocalReceiver(mWeighingReceivedReceiver,
				weighingReceivedIntentFilter);

		mWeighingSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The weighing is recorded even when null; only a non-null one is handed to the
				// weighing overlay.
				Weighing weighing = intent
						.getParcelableExtra("weighing");
				onWeighingCompleted(weighing);
				if (weighing != null && mFragmentWeighing != null) {
					mFragmentWeighing.handleWeighing(weighing);
				}
			}
		};
		registerLocalReceiver(mWeighingSucceededReceiver, new IntentFilter(
				"com.lanribex.grip.weighingsucceeded"));
		
		mWeighingFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Closes the progress dialog opened by the weighing task before passing the error
				// message and code to the weighing overlay, if it exists.
				dismissProgressDialog();

				Bundle b = intent.getExtras();
				String message = b.getString("error");
				String code = b.getString("code");

				if (mFragmentWeighing != null) {
					mFragmentWeighing.handleFailedWeighing(message, code);
				}
			}
		};
		registerLocalReceiver(mWeighingFailedReceiver, new IntentFilter(
				"com.lanribex.grip.weighingfailed"));

		IntentFilter mutationFailedIntentFilter = new IntentFilter("com.lanribex.grip.mutationfailed");
		mMutationFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// With the mutation overlay open, Skip records the weighing as executed before
				// trip end and closes that overlay; Retry has no listener and only closes the
				// alert.
				if (mFragmentMutation != null) {
					String errorMessage = intent
							.getStringExtra("error");
					String errorCode = intent
							.getStringExtra("code");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ActivityEvent.this);
					builder.setTitle(getResources().getString(R.string.warning));
					builder.setMessage(getResources().getString(R.string.mutationerrormessage1)
							+ " "
							+ errorMessage
							+ " "
							+ getResources().getString(R.string.mutationerrormessage2) + " (" + errorCode + ")");
					builder.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
							new SingleDialogOnClickListener() {

								@Override
								public void onSingleClick(DialogInterface dialog, int which) {
									if (mFragmentMutation != null) {
										PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
										fragmentFinished(mFragmentMutation);
									}
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.retry), null);
					mAlertDialog = builder.show();
				}else{
					// Without the mutation overlay, notifications switched off by this activity
					// are switched back on before the alert; Skip calls checkRepetitive on the
					// active trip and Retry only closes the alert.
					if (mResetPush == true) {
						PreferencesHelper.getInstance().setShouldShowNotification(
								true);
						mResetPush = false;
					}
					
					String errorMessage = intent
							.getStringExtra("error");
					String errorCode = intent
							.getStringExtra("code");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ActivityEvent.this);
					builder.setTitle(getResources().getString(R.string.warning));
					builder.setMessage(getResources().getString(R.string.mutationerrormessage1)
							+ " "
							+ errorMessage
							+ " "
							+ getResources().getString(R.string.mutationerrormessage2) + " (" + errorCode + ")");
					builder.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
							new SingleDialogOnClickListener() {

								@Override
								public void onSingleClick(DialogInterface dialog, int which) {
									Trip.getActiveTrip(getApplicationContext()).checkRepetitive();
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.retry), null);
					mAlertDialog = builder.show();
				}
			}
		};
		registerLocalReceiver(mMutationFailedReceiver, mutationFailedIntentFilter);
	}

	/**
	 * Registers with RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach these
	 * receivers; onStop removes them with unregisterReceiver.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Switches notifications back on whenever the activity resumes after suppressing them, e.g.
	 * when returning from another screen during a weighing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mResetPush == true) {
			PreferencesHelper.getInstance().setShouldShowNotification(true);
			mResetPush = false;
		}
	}

	/**
	 * Pauses the timer and unregisters each receiver registered in onStart, so none of them runs
	 * while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Stop circular timer view
		mCircularTimerView.pauseTimer();

		unregisterReceiver(mMutationSucceededReceiver);
		unregisterReceiver(mWeighingReceivedReceiver);
		unregisterReceiver(mMutationFailedReceiver);
		unregisterReceiver(mWeighingDownloadFailedReceiver);
		unregisterReceiver(mWeighingFailedReceiver);
		unregisterReceiver(mWeighingSucceededReceiver);
		unregisterReceiver(mGpsBridgeSucceededReceiver);
		unregisterReceiver(mGpsBridgeFailedReceiver);
		unregisterReceiver(mWeighingDownloadSucceededReceiver);
	}

	/**
	 * Dismisses each dialog still referenced so no dialog window outlives the activity, and stops
	 * the timer; the null check covers an activity finished in onCreate before initLayout.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		if (mFinishDialog != null && mFinishDialog.isShowing()) {
			mFinishDialog.dismiss();
			mFinishDialog = null;
		}
		if (mCheckCombinationAlertDialog != null && mCheckCombinationAlertDialog.isShowing()) {
			mCheckCombinationAlertDialog.dismiss();
			mCheckCombinationAlertDialog = null;
		}
		if (mCircularTimerView != null) {
			mCircularTimerView.stopTimer();
		}
	}

	/**
	 * The waybill status is stored by enum name and parsed back with valueOf; the weighing and
	 * estimate are stored as parcelables, either of which may be null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCheckWaybillStatus != null) {
			outState.putString("mCheckWaybillStatus",
					mCheckWaybillStatus.name());
		}
		outState.putBoolean("mWeighingCompleted", mWeighingCompleted);
		outState.putParcelable("mWeighing", mWeighing);
		outState.putParcelable("mEstimatedWeight", mEstimatedWeight);
		outState.putBoolean("mResetPush", mResetPush);
        outState.putInt("selectedCapacityType", mSelectedCapacityType.getValue());
	}

	/**
	 * Runs after onStart, when initLayout has already bound the views, so a completed weighing can
	 * be replayed through onWeighingCompleted to rebuild the description and buttons.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String checkWaybillStatus = savedInstanceState.getString(
				"mCheckWaybillStatus", "");
		// The default passed to getString covers the case where no status was saved.
		if (!TextUtils.isEmpty(checkWaybillStatus)) {
			mCheckWaybillStatus = WaybillService.CheckWaybillStatus
					.valueOf(checkWaybillStatus);
		} else {
			mCheckWaybillStatus = null;
		}
		mWeighingCompleted = savedInstanceState.getBoolean("mWeighingCompleted", false);
		mWeighing = savedInstanceState.getParcelable("mWeighing");
		mEstimatedWeight = savedInstanceState.getParcelable("mEstimatedWeight");
		// The estimate is preferred, matching the priority used in the description and in
		// stopEvent.
		if(mWeighingCompleted){
			if(mEstimatedWeight != null){
				onWeighingCompleted(mEstimatedWeight);
			}
			else {
				onWeighingCompleted(mWeighing);				
			}
		}
		mResetPush = savedInstanceState.getBoolean("mResetPush", false);

		// Reconnects to task fragments that survived recreation, found by their tags.
		mDownloadWeighingTaskFragment = (DownloadWeighingTaskFragment)
				getSupportFragmentManager().findFragmentByTag(TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);

		mMutationTaskFragment = (MutationTaskFragment)
				getSupportFragmentManager().findFragmentByTag(TAG_MUTATION_TASK_FRAGMENT);

		mSendPartialEstimatedAmountTaskFragment = (SendPartialEstimatedAmountTaskFragment)
				getSupportFragmentManager().findFragmentByTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);

		mSearchNearbyBridgesTaskFragment = (SearchNearbyBridgesTaskFragment)
				getSupportFragmentManager().findFragmentByTag(TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);

		mSearchWeighingTaskFragment = (SearchWeighingTaskFragment)
				getSupportFragmentManager().findFragmentByTag(TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);

		mWeighingTaskFragment = (WeighingTaskFragment)
				getSupportFragmentManager().findFragmentByTag(TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);

		// Reopens a progress dialog for one surviving task, checked in this order: mutation,
		// partial estimation, bridge search, then weighing search or weighing; a surviving
		// download shows none.
		if (mMutationTaskFragment != null) {
			showProgressDialog(getResources().getString(R.string.executingmutation_title),
					getResources().getString(R.string.executingmutation), false);
		} else if (mSendPartialEstimatedAmountTaskFragment != null) {
			showProgressDialog(getResources().getString(R.string.executingmutation_title),
					getResources().getString(R.string.executingmutation), false);
		} else if (mSearchNearbyBridgesTaskFragment != null) {
			showProgressDialog(getResources().getString(R.string.searchingbridges_title),
					getResources().getString(R.string.searchingbridges), false);
		} else if (mSearchWeighingTaskFragment != null || mWeighingTaskFragment != null) {
			showProgressDialog(getResources().getString(R.string.executingweighing_title),
					getResources().getString(R.string.executingweighing), false);
		}
	}

	/**
	 * Back first closes the visible overlay, checked as wait-for-weighing, mutation, then
	 * weighing, and only if that overlay allows it; with no overlay, a completed weighing stops
	 * the event normally and otherwise an abort confirmation appears.
	 */
	@Override
	public void onBackPressed() {
		if (mFragmentWaitForWeighing != null
				&& mFragmentWaitForWeighing.isVisible()) {
			if (mFragmentWaitForWeighing.allowsBack()) {
				fragmentFinished(mFragmentWaitForWeighing);
			}
		} else if (mFragmentMutation != null && mFragmentMutation.isVisible()) {
			if (mFragmentMutation.allowsBack()) {
				fragmentFinished(mFragmentMutation);
			}
		} else if (mFragmentWeighing != null && mFragmentWeighing.isVisible()) {
			if (mFragmentWeighing.allowsBack()) {
				fragmentFinished(mFragmentWeighing);
			}
		} else {
			if (mWeighingCompleted) {
				stopEvent();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.warning));
				builder.setCancelable(false);
				String titleAddition = "";
				switch (mEvent.getType()) {
					case loading:
						titleAddition = getString(R.string.abort_event_alert_msg_loading_addition);
						break;
					case rest:
						titleAddition = getString(R.string.abort_event_alert_msg_rest_addition);
						break;
					case unloading:
						titleAddition = getString(R.string.abort_event_alert_msg_unloading_addition);
						break;
					// Event types without an abort message are cancelled immediately without
					// asking.
					default:
						setResult(RESULT_CANCELED, createResultIntent());
						// Clear event from Preferences
						Event.clearPreferences(getApplicationContext());
						finish();
						return;
				}
				builder.setMessage(getResources().getString(R.string.abort_event_alert_msg_format, titleAddition));
				builder.setPositiveButton(R.string.abort_alert_btn_title, new SingleDialogOnClickListener(){

					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						// Aborting never hands the event to EventService; it clears the saved
						// event and finishes with RESULT_CANCELED.
						mAlertDialog = null;
						setResult(RESULT_CANCELED, createResultIntent());
						// Clear event from Preferences
						Event.clearPreferences(getApplicationContext());

						Trip currentTrip = Trip
								.getActiveTrip(getApplicationContext());

						if (currentTrip != null) {
							if (currentTrip.getWaybill() != null) {
								// A loading abort with an overridable origin removes the last load
								// location, and an unloading abort with an overridable destination
								// removes the last unload location; createOrLoadEvent and
								// updateLayoutBasedOnEvent fall back on those stored values.
								if (mEvent.getType() == Event.EventType.loading
										&& currentTrip.getWaybill()
												.isSettingOverridableOrigin()) {
									// Forget the last load location
									PreferencesHelper.getInstance()
											.removeLastLoadLocation();
								} else if (mEvent.getType() == Event.EventType.unloading
										&& currentTrip.getWaybill()
												.isSettingOverridableDestination()) {
									// Forget the last unload location
									PreferencesHelper.getInstance()
											.removeLastUnloadLocation();
								}
							}
						}

						ActivityEvent.this.finish();
					}
					
				});
				builder.setNegativeButton(R.string.cancel, new SingleDialogOnClickListener(){

					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						// Cancel only drops the reference; the event keeps running.
						mAlertDialog = null;
					}
					
				});
				mAlertDialog = builder.show();
			}
		}
	}

	/**
	 * Only records the status; it reaches the caller through createResultIntent when the activity
	 * finishes.
	 */
	@Override
	public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus status, Waybill waybill) {
		mCheckWaybillStatus = status;
	}

	/**
	 * Creates the resulting {@link Intent} to return from this Activity
	 * 
	 * @return The resulting {@link Intent}
	 */
	private Intent createResultIntent() {
		// Without a reported status the intent carries no extras.
		Intent resultIntent = new Intent();
		if (mCheckWaybillStatus != null) {
			resultIntent.putExtra(RESULT_KEY_WAYBILLSTATUS,
					mCheckWaybillStatus.name());
		}
		return resultIntent;
	}

	/**
	 * Ignored during rest. Otherwise notifications are switched off, the wait-for-weighing overlay
	 * is added if absent, and a download task starts; a second notice while a download is running
	 * adds no new task because of the tag lookup.
	 */
	private void handleWeighing(String weighingSerial, String bgbSerial) {
		// Don't handle weighing if rest event
		if (mEvent.getType() == Event.EventType.rest) {
			return;
		}

		PreferencesHelper.getInstance().setShouldShowNotification(false);
		mResetPush = true;

		if (mFragmentWaitForWeighing == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mFragmentWaitForWeighing = new FragmentWaitForWeighing();
			// Added without a tag, unlike the same overlay added by startFragmentWaitForWeighing.
			ft.add(R.id.event_fragment_framelayout, mFragmentWaitForWeighing);
			ft.commit();
		}
		startDownloadWeighingTask(weighingSerial, bgbSerial);
	}

	/**
	 * Offers the finish types the waybill enables, tagged 1 manual mutation, 2 wait for weighing,
	 * 3 execute weighing, 4 volume combination and 5 tonnage combination; a single option runs
	 * directly and several are shown as a list.
	 */
	private void showWeighingOptions() {
		ArrayList<OptionsItem> arrayOfOptionsItems = new ArrayList<OptionsItem>();
		OptionsItem mutationManualOption = new OptionsItem(null, getResources()
				.getString(R.string.finish_option_mutation),
				1);
		OptionsItem weighingReceivedOption = new OptionsItem(null, getResources()
				.getString(R.string.finish_option_wait_for_weighing),
				2);
		OptionsItem doWeighingOption = new OptionsItem(null, getResources()
				.getString(R.string.finish_option_weighing),
				3);
		// Negative combination capacities are shown as 0.00; e.g. a volume of -3 prints "0.00" and
		// 12.5 prints "12.50".
		DecimalFormat decimalFormat = new DecimalFormat("0.00");

		StringBuilder volumeMutationBuilder = new StringBuilder().append(String
				.format(getResources().getString(R.string.finish_option_volume_mutation),
						decimalFormat.format(
								(Truck.getCombinationVolume().compareTo(BigDecimal.ZERO) < 0
								? new BigDecimal(0).setScale(2, BigDecimal.ROUND_CEILING)
								: Truck.getCombinationVolume()))));
		OptionsItem volumeMutationOption = new OptionsItem(null, volumeMutationBuilder.toString(),
				4);

		StringBuilder tonnageMutationBuilder = new StringBuilder().append(String
				.format(getResources().getString(R.string.finish_option_tonnage_mutation),
						decimalFormat.format(
								(Truck.getCombinationTonnage().compareTo(BigDecimal.ZERO) < 0
								? new BigDecimal(0).setScale(2, BigDecimal.ROUND_CEILING)
								: Truck.getCombinationTonnage()))));
		OptionsItem tonnageMutationOption = new OptionsItem(null, tonnageMutationBuilder.toString(),
				5);

		Trip trip = Trip.getActiveTrip(getApplicationContext());

		// Each enabled finish type adds its option in the fixed order of the tags.
		if (trip != null) {
			// Add manual mutation
			if (trip.getWaybill().isSettingFinishTypeManualMutation()) {
				arrayOfOptionsItems.add(mutationManualOption);
			}

			// Add waiting for weighing
			if (trip.getWaybill().isSettingFinishTypeWaitForWeighing()) {
				arrayOfOptionsItems.add(weighingReceivedOption);
			}

			// Add doing a weighing
			if (trip.getWaybill().isSettingFinishTypeExecuteWeighing()) {
				arrayOfOptionsItems.add(doWeighingOption);
			}

			// Add volume combination mutation
			if (trip.getWaybill().isSettingFinishTypeCombinationMutation()) {
				arrayOfOptionsItems.add(volumeMutationOption);
			}

			// Add tonnage combination mutation
			if (trip.getWaybill().isSettingFinishTypeTonnageMutation()) {
				arrayOfOptionsItems.add(tonnageMutationOption);
			}
		}

		// With no active trip or no enabled finish type, all five options are offered.
		if (arrayOfOptionsItems.size() == 0) {
			// Add manual mutation
			arrayOfOptionsItems.add(mutationManualOption);

			// Add waiting for weighing
			arrayOfOptionsItems.add(weighingReceivedOption);

			// Add doing a weighing
			arrayOfOptionsItems.add(doWeighingOption);

			// Add volume combination mutation
			arrayOfOptionsItems.add(volumeMutationOption);

			// Add tonnage combination mutation
			arrayOfOptionsItems.add(tonnageMutationOption);
		}

		// Example: a waybill enabling only the tonnage combination skips the list and goes
		// straight to the load and capacity checks with TONNE.
		if (arrayOfOptionsItems.size() == 1) {
			OptionsItem item = arrayOfOptionsItems.get(0);
			if (item.getTag() == 1) {
				// Manual mutation
				startFragmentManualMutationWithMode(0);
			} else if (item.getTag() == 2) {
				// Wait for weighing
				startFragmentWaitForWeighing();
			} else if (item.getTag() == 3) {
				// Do weighing
				startFragmentWeighing();
			} else if (item.getTag() == 4) {
                // The field must be set before the checks because performCombinationMutation reads
                // it rather than the argument.
                mSelectedCapacityType = UnitTypes.UnitType.CUBIC;
                checkCheckLoadSetting(mSelectedCapacityType);
			} else if (item.getTag() == 5) {
                mSelectedCapacityType = UnitTypes.UnitType.TONNE;
                checkCheckLoadSetting(mSelectedCapacityType);
			}
		} else {
			OptionsItemAdapter adapter = new OptionsItemAdapter(this,
					R.layout.row_optionsitem, arrayOfOptionsItems);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.chooseweighingtypetitle));
			builder.setAdapter(adapter, new SingleDialogOnClickListener() {
				@Override
				public void onSingleClick(DialogInterface dialog, int which) {
					// A choice made after the trip has ended does nothing.
					Trip trip = Trip.getActiveTrip(getApplicationContext());
					if (trip != null) {
						OptionsItem item = adapter.getItem(which);
						switch (item.getTag()) {
							case 1:
								startFragmentManualMutationWithMode(0);
								break;
							case 4:
                                mSelectedCapacityType = UnitTypes.UnitType.CUBIC;
                                checkCheckLoadSetting(mSelectedCapacityType);
								break;
							case 5:
                                mSelectedCapacityType = UnitTypes.UnitType.TONNE;
								checkCheckLoadSetting(mSelectedCapacityType);
								break;
							case 2:
								startFragmentWaitForWeighing();
								break;
							case 3:
								startFragmentWeighing();
								break;
						}
					}
				}
			});
			builder.setNeutralButton(getResources().getString(R.string.cancel), null);
			mAlertDialog = builder.show();
		}
	}

	/**
	 * If checkLoad should happen, then start showing the checkLoadDialog
	 * Else start checking for capacity combination
     */
	private void checkCheckLoadSetting(UnitTypes.UnitType capacityType) {
		// Requires an active trip; when the waybill asks for a load check the user confirms it
		// first, and either way checkCombination follows.
		Trip trip = Trip.getActiveTrip(getApplicationContext());
		boolean needCheckLoad = trip.getWaybill().isCheckLoad();

		if (needCheckLoad) {
			showCheckloadDialog(capacityType);
		} else {
			checkCombination(capacityType);
		}
	}

	/**
	 * Show a dialog asking the user to check the load
     */
	private void showCheckloadDialog(UnitTypes.UnitType capacityType) {
		// Closes the options list or any earlier alert before mAlertDialog is reused for this one.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.check_load_title));
		builder.setMessage(getResources().getString(R.string.check_load_msg));
		// The only button continues with the combination check for the capacity type chosen
		// earlier.
		builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener(){

			@Override
			public void onSingleClick(DialogInterface dialog, int which) {
				checkCombination(capacityType);
			}

		});
		mAlertDialog = builder.show();
	}

	/**
	 * Check whether the truck (or trailer, if one is coupled) has a capacity set. If not, warn the user;
     * otherwise ask the user to confirm the combination mutation
     */
	private void checkCombination(UnitTypes.UnitType capacityType) {
		// Picks the truck and trailer capacity for the unit type; any other unit type returns
		// without showing a dialog.
		BigDecimal combinationCapacity;
		BigDecimal assetCapacity;

		if (capacityType == UnitTypes.UnitType.CUBIC) {
			combinationCapacity = PreferencesHelper.getInstance().getTruckVolume();
			assetCapacity = PreferencesHelper.getInstance().getTrailerVolume();
		} else if (capacityType == UnitTypes.UnitType.TONNE) {
			combinationCapacity = PreferencesHelper.getInstance().getTruckTonnage();
			assetCapacity = PreferencesHelper.getInstance().getTrailerTonnage();
		} else {
			return;
		}

		// A positive trailer id means a trailer is coupled and only its capacity is checked,
		// otherwise only the truck's. Example: trailer id 12 with trailer volume 0 shows the
		// no-trailer-volume warning even when the truck volume is 30.
		if (PreferencesHelper.getInstance().getTrailerId() > 0) {
			// Trailer
			if (assetCapacity.compareTo(BigDecimal.ZERO) <= 0) {
				// No trailer volume. Show warning.
				showNoCapacityDialog(capacityType,
						getResources().getString(R.string.templatedetails_notrailervolumeduringtrip));
			} else {
				showCombinationMutationConfirmation(capacityType);
			}
		} else {
			// No trailer
			if (combinationCapacity.compareTo(BigDecimal.ZERO) <= 0) {
				// No truck volume. Show warning.
				showNoCapacityDialog(capacityType,
						getResources().getString(R.string.templatedetails_notruckvolumeduringtrip));
			} else {
				showCombinationMutationConfirmation(capacityType);
			}
		}
	}

    /**
     * Show a Dialog to confirm the capacity mutation
     */
	private void showCombinationMutationConfirmation(UnitTypes.UnitType capacityType) {
		// The capacity shown comes from Truck.getCombinationVolume or getCombinationTonnage, not
		// from the preference values checked just before, and is printed with BigDecimal.toString
		// followed by the unit label.
		BigDecimal capacity;
		String kindCapacity;

		if (capacityType == UnitTypes.UnitType.CUBIC) {
			capacity = Truck.getCombinationVolume();
			kindCapacity = getResources().getString(R.string.amounttype_m3);
		} else if (capacityType == UnitTypes.UnitType.TONNE) {
			capacity = Truck.getCombinationTonnage();
			kindCapacity = getResources().getString(R.string.amounttype_t);
		} else {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message1 = getResources().getString(R.string.trip_performcombinationmutation1);
		String message2 = getResources().getString(R.string.trip_performcombinationmutation2);

		// Not cancelable, so the dialog closes only through Continue or Cancel.
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.executemutationtitle));
		builder.setMessage(message1 + " " + String.valueOf(capacity)
				+ " " + kindCapacity + " " + message2);
		builder.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title),
				new SingleDialogOnClickListener() {
					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						performCombinationMutation();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		// Kept apart from mAlertDialog so later alerts do not overwrite the reference onDestroy
		// uses to dismiss it.
		mCheckCombinationAlertDialog = builder.show();
	}

    /**
     * Do a combination mutation for the selected capacity type.
     */
	private void performCombinationMutation() {
        // Switches notifications off until onResume or a mutation failure switches them back on,
        // then starts the mutation task with the combination capacity in the chosen unit; no task
        // starts without an active trip.
        PreferencesHelper.getInstance().setShouldShowNotification(false);
        mResetPush = true;
        BigDecimal capacity;
        UnitTypes.UnitType type;

		// Calculate combination volume/tonnage
		if (mSelectedCapacityType == UnitTypes.UnitType.CUBIC) {
			capacity = Truck.getCombinationVolume();
			type = UnitTypes.UnitType.CUBIC;
		} else if (mSelectedCapacityType == UnitTypes.UnitType.TONNE) {
			capacity = Truck.getCombinationTonnage();
			type = UnitTypes.UnitType.TONNE;
		} else {
			return;
		}

        Trip currentTrip = Trip.getActiveTrip(getApplicationContext());

        if (currentTrip != null) {
            startMutationTask(capacity, type, currentTrip.getWaybill().getKey());
        }
    }

	/**
	 * Continue lets the active trip override the missing-capacity warning; no mutation is started
	 * from here, and Cancel only closes the dialog.
	 */
	public void showNoCapacityDialog(final UnitTypes.UnitType capacityType, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setMessage(message);
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.setPositiveButton(
				getResources().getString(R.string.continue_alert_btn_title),
				new SingleDialogOnClickListener() {
					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						Trip.getActiveTrip(getApplicationContext()).noCapacityWarningOverridden();
					}
				});
		mAlertDialog = builder.show();
	}

	/**
	 * Switches notifications off and adds the mutation overlay only if none is open, so a second
	 * call keeps the first overlay and its mode.
	 */
	private void startFragmentManualMutationWithMode(int mode) {
		PreferencesHelper.getInstance().setShouldShowNotification(false);
		mResetPush = true;

		if (mFragmentMutation == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mFragmentMutation = new FragmentMutation();
			mFragmentMutation.mode = mode;

			Trip trip = Trip.getActiveTrip(getApplicationContext());
			if (trip != null) {
				Waybill waybill = trip.getWaybill();

				// Mode 0 on a waybill with an overridable origin prefills the amount with the sum
				// of the waybill's estimated weights in its template unit; e.g. estimates of 3.5
				// and 4.25 give 7.75.
				if (mode == 0 && waybill != null
						&& waybill.isSettingOverridableOrigin()) {
					double totalAmount = 0;
					for (EstimatedWeight estimation : waybill.getEstimatedWeights()) {
						totalAmount += estimation.getWeight(waybill.getTemplateUnitType());
					}
					mFragmentMutation.setAmount(new BigDecimal(totalAmount));
				}
			}

			ft.add(R.id.event_fragment_framelayout, mFragmentMutation, TAG_FRAGMENT_MUTATION);
			ft.commit();
		}
	}

	/**
	 * Same pattern as the mutation overlay: notifications switched off, overlay added with its tag
	 * only when none exists.
	 */
	private void startFragmentWaitForWeighing() {
		PreferencesHelper.getInstance().setShouldShowNotification(false);
		mResetPush = true;

		if (mFragmentWaitForWeighing == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mFragmentWaitForWeighing = new FragmentWaitForWeighing();
			ft.add(R.id.event_fragment_framelayout, mFragmentWaitForWeighing, TAG_FRAGMENT_WAIT_FOR_WEIGHING);
			ft.commit();
		}
	}

	/**
	 * Adds the weighing overlay only when none exists; its bridge lists, weighings and errors
	 * arrive through the receivers and task callbacks of this activity.
	 */
	private void startFragmentWeighing() {
		PreferencesHelper.getInstance().setShouldShowNotification(false);
		mResetPush = true;

		if (mFragmentWeighing == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			mFragmentWeighing = new FragmentWeighing();
			ft.add(R.id.event_fragment_framelayout, mFragmentWeighing, TAG_FRAGMENT_WEIGHING);
			ft.commit();
		}
	}

	/**
	 * Shows a finish dialog with the given icon and text; the optional caller listener is added
	 * alongside listeners that clear mFinishDialog on dismissal, so onDestroy only dismisses a
	 * dialog still showing.
	 */
	public void showFinishedDialog(int resId, String text, FinishDialog.FinishDialogListener listener) {
		mFinishDialog = new FinishDialog(this);
		mFinishDialog = new FinishDialog(this);
		mFinishDialog.setText(text);
		mFinishDialog.setTextColor(getResources().getColor(R.color.textcolor));
		mFinishDialog.setImage(getResources().getDrawable(resId));
		mFinishDialog.setTimerTime(2500);
		if(listener != null){
			mFinishDialog.addFinishDialogListener(listener);
		}

		mFinishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener(){

			@Override
			public void onDialogDismissed() {
				mFinishDialog = null;
			}
			
		});
		mFinishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener(){

			@Override
			public void onDialogDismissed() {
				mFinishDialog = null;
			}
			
		});
		mFinishDialog.show();
	}

	/**
	 * Shows alerts built by the overlays through mAlertDialog so onDestroy can dismiss them.
	 */
	@Override
	public void showAlertDialog(AlertDialog.Builder alertDialog) {
		mAlertDialog = alertDialog.show();
	}

	/**
	 * Lets overlays retitle and recolour the header; updateLayoutBasedOnEvent resets the title but
	 * not the colour.
	 */
	@Override
	public void setHeader(String title, int color) {
		mHeaderView.setTitle(title);
		mHeaderView.setBackgroundColor(color);
	}

	@Override
	public void setHeaderSubtitle(String subtitle) {
		mHeaderView.setSubtitle(subtitle);
	}

	/**
	 * Does nothing unless the active trip agrees through shouldFragmentFinish. Otherwise the
	 * overlay is removed with commitAllowingStateLoss, which still commits after state was saved,
	 * its field is cleared so a start method can add a new one, and the layout is rebuilt.
	 */
	@Override
	public void fragmentFinished(Fragment fragment) {
		if (Trip.getActiveTrip(getApplicationContext()).shouldFragmentFinish()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			ft.remove(fragment);
			ft.commitAllowingStateLoss();

			// Reset the member variable that keeps a reference to the fragment
			if (fragment instanceof FragmentMutation) {
				mFragmentMutation = null;
			} else if (fragment instanceof FragmentWaitForWeighing) {
				mFragmentWaitForWeighing = null;
			} else if (fragment instanceof FragmentWeighing) {
				mFragmentWeighing = null;
			}

			// Update layout
			updateLayoutBasedOnEvent();
		}
	}

	/**
	 * The confirmation reads the formatted amount, the lower-cased unit name and the loaded word;
	 * when the dialog is dismissed a load-amount-entered broadcast is sent.
	 */
	@Override
	public void fragmentMutationCompleted(BigDecimal amount, UnitTypes.UnitType unitType) {
		showFinishedDialog(R.drawable.icon_complete_small, Utilities.formatAmount(amount, unitType) + " "
				+ UnitTypes.stringForUnitType(this, unitType)
				.toLowerCase(Locale.getDefault())
				+ " "
				+ getResources().getString(R.string.loaded_lowercase),
				new FinishDialog.FinishDialogListener() {

					@Override
					public void onDialogDismissed() {
						sendBroadcast(new Intent()
								.setAction("com.lanribex.grip.loadamountentered"));
					}

				});
		// Completion is marked while the mutation overlay is still visible, so that refresh is
		// skipped; fragmentFinished then removes the overlay and refreshes once.
		onWeighingCompleted();
		fragmentFinished(mFragmentMutation);
	}

	@Override
	public void fragmentMutationstartsMutation(BigDecimal amount, UnitTypes.UnitType unitType, String waybillKey) {
		// Unlike the combination path, this mutation also passes the waybill's overridable origin
		// and destination flags to the task.
		startMutationTaskWithLocations(amount, unitType, waybillKey);
	}

	@Override
	public void fragmentMutationstartsEstimationLoad(BigDecimal amount) {
		// Relies on a last load location being stored in preferences for the location id.
		startPartialEstimationTask(amount, PreferencesHelper.getInstance()
				.getLastLoadLocation().getLocationId());
	}

	@Override
	public void fragmentMutationstartsEstimationUnLoad(BigDecimal amount) {
		// Relies on a last unload location being stored in preferences for the location id.
		startPartialEstimationTask(amount, PreferencesHelper.getInstance()
				.getLastUnloadLocation().getLocationId());
	}

	@Override
	public void downloadWeighing(String weighingSerial, String waybillSerial) {
		startDownloadWeighingTask(weighingSerial, waybillSerial);
	}

	/**
	 * Returns true whenever a last known location exists, even if a bridge search is already
	 * running and no new task is added; without one it returns false and shows the no-GPS alert
	 * only when asked to.
	 */
	@Override
	public boolean searchForBridges(boolean showErrorDialog) {
		if (getLastKnownServiceLocation() != null) {
			startSearchNearbyBridgesTask();
			return true;
		} else if (showErrorDialog) {
			AlertDialog.Builder messagebox = new AlertDialog.Builder(this);
			messagebox.setTitle(getResources().getString(R.string.nogpsavailabletitle));
			messagebox.setCancelable(true);
			messagebox.setNeutralButton(getResources().getString(R.string.ok), null);
			messagebox.setMessage(getResources().getString(R.string.nogpsavailablemessage));
			mAlertDialog = messagebox.show();
		}
		return false;
	}

	@Override
	public void searchForWeighing(Weighing.WeighingType type) {
		// Searches with the active waybill's serial and key and the last weighing description from
		// preferences; nothing happens without an active trip.
		Trip activeTrip = Trip.getActiveTrip(getApplicationContext());

		if (activeTrip != null) {
			startSearchWeighingTask(activeTrip.getWaybill().getSerial(),
					activeTrip.getWaybill().getKey(),
					type,
					PreferencesHelper.getInstance().getLastWeighingDescription());
		}
	}

	@Override
	public void startWeighing(String licensePlate, Weighing.WeighingType type,
			String trailerLicensePlate, String description, int axleCount,
			String scaleName, String remarks) {
		startWeighingTask(licensePlate, type, trailerLicensePlate, description, axleCount,
				scaleName, remarks);
	}

	@Override
	public void saveEstimatedWeight(BigDecimal weight) {
	}

	/**
	 * Skipped while finishing. The tag lookup keeps at most one mutation task; a new one is added
	 * as a headless fragment with the waybill serial, key and last known location, committed
	 * allowing state loss.
	 */
	private void startMutationTask(BigDecimal amount, UnitTypes.UnitType unitType, String waybillKey) {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();
			this.mMutationTaskFragment = (MutationTaskFragment)fm.findFragmentByTag(TAG_MUTATION_TASK_FRAGMENT);

			if (this.mMutationTaskFragment == null) {
				Trip activeTrip = Trip.getActiveTrip(getApplicationContext());

				if (activeTrip != null) {
					mMutationTaskFragment = MutationTaskFragment.newInstance(amount,
							unitType,
							activeTrip.getWaybill().getSerial(),
							waybillKey,
							getLastKnownServiceLocation());
					fm.beginTransaction().add(mMutationTaskFragment, TAG_MUTATION_TASK_FRAGMENT)
							.commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Same as startMutationTask, plus the overridable origin and destination flags passed as
	 * changeRight and changeLeft.
	 */
	private void startMutationTaskWithLocations(BigDecimal amount, UnitTypes.UnitType unitType, String waybillKey) {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();
			this.mMutationTaskFragment = (MutationTaskFragment)fm.findFragmentByTag(TAG_MUTATION_TASK_FRAGMENT);

			if (this.mMutationTaskFragment == null) {
				boolean changeRight = Trip.getActiveTrip(getApplicationContext())
						.getWaybill().isSettingOverridableOrigin();
				boolean changeLeft = Trip.getActiveTrip(getApplicationContext())
						.getWaybill().isSettingOverridableDestination();
				Trip activeTrip = Trip.getActiveTrip(getApplicationContext());

				if (activeTrip != null) {
					mMutationTaskFragment = MutationTaskFragment
							.newInstance(
									amount,
									unitType,
									activeTrip.getWaybill().getSerial(),
									waybillKey,
									getLastKnownServiceLocation(),
									changeRight,
									changeLeft);
					fm.beginTransaction().add(mMutationTaskFragment, TAG_MUTATION_TASK_FRAGMENT)
							.commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Shows the mutation progress dialog; onRestoreInstanceState shows the same one again if the
	 * task survives recreation.
	 */
	@Override
	public void onPreExecuteMutationTask() {
		showProgressDialog(getResources().getString(R.string.executingmutation_title),
				getResources().getString(R.string.executingmutation), false);
	}

	/**
	 * Both end callbacks close the progress dialog and hand the tag to removeFragmentWithTag; the
	 * start method creates a new task only when the lookup by this tag returns null.
	 */
	@Override
	public void onCancelledMutationTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_MUTATION_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteMutationTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_MUTATION_TASK_FRAGMENT);
	}

	/**
	 * Sends the partial estimate as a double together with the active waybill, the location id and
	 * the last known location; the tag lookup keeps at most one such task.
	 */
	private void startPartialEstimationTask(BigDecimal amount, int locationId) {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();
			mSendPartialEstimatedAmountTaskFragment = (SendPartialEstimatedAmountTaskFragment) fm
					.findFragmentByTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);

			if (mSendPartialEstimatedAmountTaskFragment == null) {
				if (Trip.getActiveTrip(getApplicationContext()) != null) {
					mSendPartialEstimatedAmountTaskFragment = SendPartialEstimatedAmountTaskFragment
							.newInstance(amount.doubleValue(),
									Trip.getActiveTrip(getApplicationContext())
											.getWaybill(),
									locationId, getLastKnownServiceLocation());
					fm.beginTransaction()
							.add(mSendPartialEstimatedAmountTaskFragment,
									TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT)
							.commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public void onPreExecuteSendPartialEstimatedAmountTask() {
		showProgressDialog(getResources().getString(R.string.executingmutation_title),
				getResources().getString(R.string.executingmutation), false);
	}

	@Override
	public void onCancelledSendPartialEstimatedAmountTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);
	}

	/**
	 * The trip handles the estimate first, then onWeighingCompleted stores it for the description
	 * and stopEvent, and finally the mutation overlay is told with the active waybill.
	 */
	@Override
	public void onPostExecuteSendPartialEstimatedAmountTask(EstimatedWeight weight) {
		dismissProgressDialog();

		removeFragmentWithTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);
		Trip trip = Trip.getActiveTrip(getApplicationContext());
		trip.handleEstimatedWeight(weight);
		onWeighingCompleted(weight);
		mFragmentMutation.partialEstimationSucceeded(
				Trip.getActiveTrip(getApplicationContext()).getWaybill(), weight);
	}

	/**
	 * The error reads first text, message, second text and code in parentheses; Skip closes the
	 * mutation overlay if it is open, Retry only closes the alert.
	 */
	@Override
	public void onPostExecuteSendPartialEstimatedAmountTask(com.lanribex.grip.models.Error error) {
		dismissProgressDialog();

		removeFragmentWithTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setMessage(getResources().getString(R.string.mutationerrormessage1)
				+ " "
				+ error.getMessage()
				+ " "
				+ getResources().getString(R.string.mutationerrormessage2) + " (" + error.getCode() + ")");
		builder.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
				new SingleDialogOnClickListener() {
					@Override
					public void onSingleClick(DialogInterface dialog, int which) {
						if (mFragmentMutation != null) {
							fragmentFinished(mFragmentMutation);
						}
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.retry), null);
		mAlertDialog = builder.show();
	}

	/**
	 * No progress dialog accompanies downloads, since onPreExecuteDownloadWeighingTask is empty
	 * and onRestoreInstanceState shows none for them.
	 */
	private void startDownloadWeighingTask(String weighingSerial,
			String waybillSerial) {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();
			mDownloadWeighingTaskFragment = (DownloadWeighingTaskFragment) fm
					.findFragmentByTag(TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);

			if (mDownloadWeighingTaskFragment == null) {
				mDownloadWeighingTaskFragment = DownloadWeighingTaskFragment
						.newInstance(weighingSerial, waybillSerial);
				fm.beginTransaction()
						.add(mDownloadWeighingTaskFragment,
								TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT)
						.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPreExecuteDownloadWeighingTask() {
	}

	@Override
	public void onCancelledDownloadWeighingTask() {
		removeFragmentWithTag(TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);
	}

	/**
	 * Tells the wait-for-weighing overlay, if open, that an attempt finished; this callback
	 * carries no weighing.
	 */
	@Override
	public void onPostExecuteDownloadWeighingTask() {
		removeFragmentWithTag(TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);
		if (mFragmentWaitForWeighing != null) {
			mFragmentWaitForWeighing.onWeighingAttempted();
		}
	}

	/**
	 * A last known location is required, so no search task is added without one.
	 */
	private void startSearchNearbyBridgesTask() {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();
			this.mSearchNearbyBridgesTaskFragment = (SearchNearbyBridgesTaskFragment) fm
					.findFragmentByTag(TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);

			if (this.mSearchNearbyBridgesTaskFragment == null
					&& getLastKnownServiceLocation() != null) {
				mSearchNearbyBridgesTaskFragment = SearchNearbyBridgesTaskFragment
						.newInstance(getLastKnownServiceLocation());
				fm.beginTransaction()
						.add(mSearchNearbyBridgesTaskFragment, TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT)
						.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPreExecuteSearchNearbyBridgesTask() {
		showProgressDialog(getResources().getString(R.string.searchingbridges_title),
				getResources().getString(R.string.searchingbridges), false);
	}

	@Override
	public void onCancelledSearchNearbyBridgesTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteSearchNearbyBridgesTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);
	}

	private void startSearchWeighingTask(String waybillSerial, String waybillKey,
										 Weighing.WeighingType type, String weighingDescription) {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();

			this.mSearchWeighingTaskFragment = (SearchWeighingTaskFragment) fm
					.findFragmentByTag(TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);

			if (this.mSearchWeighingTaskFragment == null) {
				mSearchWeighingTaskFragment = SearchWeighingTaskFragment
						.newInstance(waybillSerial, type, waybillKey, weighingDescription);
				fm.beginTransaction()
						.add(mSearchWeighingTaskFragment, TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT)
						.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPreExecuteSearchWeighingTask() {
		showProgressDialog(getResources().getString(R.string.executingweighing_title),
				getResources().getString(R.string.executingweighing), false);
	}

	@Override
	public void onCancelledSearchWeighingTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);
	}

	/**
	 * The found weighing, possibly null, is passed to the weighing overlay if it is open.
	 */
	@Override
	public void onPostExecuteSearchWeighingTask(Weighing weighing) {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);
		if (mFragmentWeighing != null) {
			mFragmentWeighing.searchWeighingFinished(weighing);
		}
	}

	/**
	 * Starts one weighing task with the active waybill serial, the vehicle and scale details and
	 * the last known location; nothing starts without an active trip.
	 */
	private void startWeighingTask(String licensePlate, Weighing.WeighingType type,
								   String trailerLicensePlate, String description, int axleAmount, String scaleName,
								   String remarks) {
		if (!isFinishing()) {
			FragmentManager fm = this.getSupportFragmentManager();
			this.mWeighingTaskFragment = (WeighingTaskFragment) fm
					.findFragmentByTag(TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);

			if (this.mWeighingTaskFragment == null) {
				Trip activeTrip = Trip.getActiveTrip(getApplicationContext());
				if (activeTrip != null) {
					this.mWeighingTaskFragment = WeighingTaskFragment.newInstance(activeTrip
									.getWaybill().getSerial(), licensePlate, type, trailerLicensePlate,
							description, axleAmount, scaleName, remarks, getLastKnownServiceLocation());
					fm.beginTransaction()
							.add(mWeighingTaskFragment, TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT)
							.commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public void onPreExecuteWeighingTask() {
		showProgressDialog(getResources().getString(R.string.executingweighing_title),
				getResources().getString(R.string.executingweighing), false);
	}

	@Override
	public void onCancelledWeighingTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);
	}

	/**
	 * Carries no weighing; the weighing succeeded and weighing failed receivers are where a
	 * weighing or an error is passed to the overlay.
	 */
	@Override
	public void onPostExecuteWeighingTask() {
		dismissProgressDialog();
		removeFragmentWithTag(TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);
		if (mFragmentWeighing != null) {
			mFragmentWeighing.weighingFinished();
		}
	}
}
