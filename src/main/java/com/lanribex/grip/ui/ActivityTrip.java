/*
 * Runs the trip screen for the active waybill. It keeps a trip fragment from the layout and opens
 * overlay fragments (mutation, wait for weighing, weighing, location picker, add location) on top
 * of it in one frame layout. It answers callbacks from those fragments and from the Trip it
 * registers with as TripProcessListener. Server and disk work runs in headless task fragments
 * added under fixed tags, so a recreated activity finds them again and reshows the matching
 * progress dialog. Service results arrive as app-internal broadcasts: receivers are registered
 * when the trip starts (onStart) and on every onResume, and unregistered in onStop.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.WeighBridge;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.NoteService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.AbortWaybillTaskFragment;
import com.lanribex.grip.taskfragments.AddLocationTaskFragment;
import com.lanribex.grip.taskfragments.CheckSignatureTaskFragment;
import com.lanribex.grip.taskfragments.DownloadLocationsTaskFragment;
import com.lanribex.grip.taskfragments.DownloadWeighingTaskFragment;
import com.lanribex.grip.taskfragments.EstimatedAmountTaskFragment;
import com.lanribex.grip.taskfragments.FinishWaybillTaskFragment;
import com.lanribex.grip.taskfragments.LoadLocationsTaskFragment;
import com.lanribex.grip.taskfragments.LookupAddressTaskFragment;
import com.lanribex.grip.taskfragments.MutationTaskFragment;
import com.lanribex.grip.taskfragments.SearchNearbyBridgesTaskFragment;
import com.lanribex.grip.taskfragments.SearchWeighingTaskFragment;
import com.lanribex.grip.taskfragments.SendPartialEstimatedAmountTaskFragment;
import com.lanribex.grip.taskfragments.UpdateDeliveryDateTaskFragment;
import com.lanribex.grip.taskfragments.UpdateDestinationLocationTaskFragment;
import com.lanribex.grip.taskfragments.UpdateOriginLocationTaskFragment;
import com.lanribex.grip.taskfragments.WeighingTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.grip.ui.tripfragments.DayTrackingFragmentTrip;
import com.lanribex.grip.ui.tripfragments.DefaultFragmentTrip;
import com.lanribex.grip.ui.tripfragments.FragmentAddLocation;
import com.lanribex.grip.ui.tripfragments.FragmentLocation;
import com.lanribex.grip.ui.tripfragments.FragmentMutation;
import com.lanribex.grip.ui.tripfragments.FragmentWaitForWeighing;
import com.lanribex.grip.ui.tripfragments.FragmentWeighing;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrip extends SlideMenuBaseActivity implements DefaultFragmentTrip.FragmentTripEventListener,
        FragmentWaitForWeighing.FragmentWaitForWeighingEventListener, FragmentMutation.FragmentMutationEventListener,
        FragmentWeighing.FragmentWeighingEventListener, FragmentLocation.FragmentLocationEventListener,
        FragmentAddLocation.FragmentAddLocationEventListener, AbortWaybillTaskFragment.AbortWaybillTaskCallbacks,
        MutationTaskFragment.MutationTaskCallbacks, CheckSignatureTaskFragment.CheckSignatureTaskCallbacks,
        FinishWaybillTaskFragment.FinishWaybillTaskCallbacks,
        UpdateDeliveryDateTaskFragment.UpdateDeliveryDateTaskCallbacks,
        UpdateOriginLocationTaskFragment.UpdateOriginLocationTaskCallbacks,
        UpdateDestinationLocationTaskFragment.UpdateDestinationLocationTaskCallbacks,
        DownloadLocationsTaskFragment.DownloadLocationsTaskCallbacks,
        DownloadWeighingTaskFragment.DownloadWeighingTaskCallbacks,
        EstimatedAmountTaskFragment.EstimatedAmountTaskCallbacks, WeighingTaskFragment.WeighingTaskCallbacks,
        SearchNearbyBridgesTaskFragment.SearchNearbyBridgesTaskCallbacks,
        SearchWeighingTaskFragment.SearchWeighingTaskCallbacks, Trip.TripProcessListener,
        LoadLocationsTaskFragment.LoadDataTaskCallbacks, AddLocationTaskFragment.AddLocationTaskCallbacks,
        LookupAddressTaskFragment.LookupAddressTaskCallbacks,
        SendPartialEstimatedAmountTaskFragment.SendPartialEstimatedAmountTaskCallbacks {

    // Request codes for ActivityEvent when a rest, unloading or loading event is resumed or
    // started. onActivityResult switches on these next to the literal codes 401, 500, 600, 601,
    // 700, 900, 901 and 1400 that other methods of this class pass to startActivityForResult.
    private static final int REQUEST_ID_REST = 41;
    private static final int REQUEST_ID_UNLOAD = 42;
    private static final int REQUEST_ID_LOAD = 43;

    // Tags under which task fragments and overlay fragments go into the FragmentManager. Each
    // start method looks its tag up first and adds a new task only when none is found, so a second
    // tap while a task runs does not start a duplicate. onRestoreInstanceState uses the same tags
    // to reattach running tasks and open overlays after the activity is recreated.
    private static final String TAG_ABORT_TASK_FRAGMENT = "abort_task_fragment";
    private static final String TAG_ADD_LOCATION_DATA_TASK_FRAGMENT = "add_location_task_fragment";
    private static final String TAG_CHECK_SIGNATURE_TASK_FRAGMENT = "check_signature_task_fragment";
    private static final String TAG_DOWNLOAD_LOCATIONS_TASK_FRAGMENT = "download_locations_task_fragment";
    private static final String TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT = "download_weighing_task_fragment";
    private static final String TAG_FINISH_WAYBILL_TASK_FRAGMENT = "finish_waybill_task_fragment";
    private static final String TAG_FRAGMENT_ADD_LOCATION = "fragment_add_location";
    private static final String TAG_FRAGMENT_LOCATIONS = "fragment_locations";
    private static final String TAG_FRAGMENT_MUTATION = "fragment_mutation";
    private static final String TAG_FRAGMENT_WAIT_FOR_WEIGHING = "fragment_wait_for_weighing";
    private static final String TAG_FRAGMENT_WEIGHING = "fragment_weighing";
    private static final String TAG_LOCATIONS_DATA_TASK_FRAGMENT = "load_locations_task_fragment";
    private static final String TAG_LOOKUP_ADDRESS_TASK_FRAGMENT = "lookup_address_task_fragment";
    private static final String TAG_MUTATION_TASK_FRAGMENT = "mutation_task_fragment";
    private static final String TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT = "search_nearby_bridges_task_fragment";
    private static final String TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT = "search_weighing_task_fragment";
    private static final String TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT = "send_partial_estimation_task_fragment";
    private static final String TAG_UPDATE_DELIVERY_DATE_TASK_FRAGMENT = "update_delivery_date_task_fragment";
    private static final String TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT =
            "update_destination_location_task_fragment";
    private static final String TAG_UPDATE_ESTIMATED_AMOUNT_TASK_FRAGMENT = "update_estimated_amount_task_fragment";
    private static final String TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT = "update_origin_location_task_fragment";
    private static final String TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT = "weighing_task_fragment";

    // Overlays stacked over the trip fragment in tripmanager_fragment_framelayout; a null field
    // means that overlay is not open. The start methods create one only when its field is null,
    // and returnToFragment sets the field back to null on removal. onBackPressed and the broadcast
    // receivers therefore read these fields as "is this screen open" flags.
    private DefaultFragmentTrip mFragmentTrip;
    private FragmentWaitForWeighing mFragmentWaitForWeighing;
    private FragmentMutation mFragmentMutation;
    private FragmentWeighing mFragmentWeighing;
    private FragmentLocation mFragmentLocation;
    private FragmentAddLocation mFragmentAddLocation;

    private HeaderView mHeaderView;
    // Timed confirmation dialog. showFinishedDialog replaces it, and its own dismiss listener sets
    // it back to null, so onDestroy finds null once it has closed by itself.
    private FinishDialog mFinishDialog;

    // Receiver instances are kept in fields because unregisterReceiver in onStop needs the very
    // objects that the setup methods registered.
    private BroadcastReceiver loadAmountEnteredReceiver;
    private BroadcastReceiver weighingReceivedReceiver;
    private BroadcastReceiver mutationFailedReceiver;
    private BroadcastReceiver abortFailedReceiver;
    private BroadcastReceiver finishFailedReceiver;
    private BroadcastReceiver weighingSucceededReceiver;
    private BroadcastReceiver weighingFailedReceiver;
    private BroadcastReceiver destinationReachedReceiver;
    private BroadcastReceiver destinationLeftReceiver;
    private BroadcastReceiver gpsBridgeSucceededReceiver;
    private BroadcastReceiver gpsBridgeFailedReceiver;
    private BroadcastReceiver updateDeliveryDateSucceededReceiver;
    private BroadcastReceiver updateDeliveryDateFailedReceiver;
    private BroadcastReceiver downloadLocationsFailedReceiver;
    private BroadcastReceiver updateEstimatedWeightFailedReceiver;
    private BroadcastReceiver weighingDownloadFailedReceiver;
    private BroadcastReceiver mUpdateLocationListReceiver;
    private BroadcastReceiver mLocationLookupSucceededReceiver;
    private BroadcastReceiver mLocationAddSucceededReceiver;

    // Set when the driver confirms the origin weighing alert; after that showOriginWeighingAlert
    // returns without showing anything. It is kept in the saved state so a rotation does not bring
    // the alert back.
    private boolean originWeighingAlertDismissed;
    // When restored as true, onRestoreInstanceState calls proceedAfterWeighing again. The
    // signature check callbacks and proceedAfterWeighing reset it to false.
    private boolean proceedAfterWeighing;
    // True while a finish confirmation dialog from onBackPressed or showFinishConfirmationDialog
    // is open. showDestinationReachedDialog checks it so the GPS destination dialog does not stack
    // over the confirmation. Both buttons of those dialogs reset it.
    private boolean confirmationShown;
    // Keeps setupDestinationReceivers from registering the destination pair twice, and tells
    // onStop whether that pair needs unregistering.
    private boolean destinationReceiversRegistered;
    // True after this screen switched push notifications off with
    // setShouldShowNotification(false). onResume, and the mutation failure receiver when no
    // mutation overlay is open, switch them back on and clear the flag.
    private boolean resetPush;

    // Last known instance per task tag. Each start method refreshes its field from the
    // FragmentManager before use. After recreation, onRestoreInstanceState uses the non-null ones
    // to pick the progress dialog to reshow.
    private AbortWaybillTaskFragment abortWaybillTaskFragment;
    private MutationTaskFragment mutationTaskFragment;
    private UpdateDeliveryDateTaskFragment updateDeliveryDateTaskFragment;
    private CheckSignatureTaskFragment checkSignatureTaskFragment;
    private FinishWaybillTaskFragment finishWaybillTaskFragment;
    private EstimatedAmountTaskFragment estimatedAmountTaskFragment;
    private WeighingTaskFragment weighingTaskFragment;
    private SearchWeighingTaskFragment searchWeighingTaskFragment;
    private SearchNearbyBridgesTaskFragment searchNearbyBridgesTask;
    private UpdateOriginLocationTaskFragment updateOriginLocationTaskFragment;
    private UpdateDestinationLocationTaskFragment updateDestinationLocationTaskFragment;
    private DownloadLocationsTaskFragment downloadLocationsTaskFragment;
    private DownloadWeighingTaskFragment downloadWeighingTaskFragment;
    private AddLocationTaskFragment mAddLocationTaskFragment;
    private LookupAddressTaskFragment mLookupAddressTaskFragment;
    private SendPartialEstimatedAmountTaskFragment mSendPartialEstimatedAmountTaskFragment;

    // Dialogs are kept so onDestroy can dismiss those still showing and onSaveInstanceState can
    // record which were open. Every generic alert is stored in alertDialog, so that field always
    // holds the most recent one.
    private AlertDialog alertDialog;
    private AlertDialog destinationReachedDialog;
    private AlertDialog chooseOriginDialog;
    private AlertDialog chooseDestinationDialog;
    private AlertDialog destinationsDialog;
    private AlertDialog deployFailedDialog;
    private AlertDialog checkCombinationAlertDialog;
    private AlertDialog checkLoadAlertDialog;

    // Error message and code of a failed deployment, carried through the saved-state bundle across
    // recreation.
    private String deployFailedErrorCode;
    private String deployFailedErrorMessage;

    // Set in onCreate and cleared after the first onLocationServiceConnected, so trip setup there
    // runs once per activity instance even if the service connects again.
    private boolean firstLoad;

    // Why the current waybill ended; it picks the text in showEndedWaybillDialog and
    // showNewWaybillDialog. It is saved by name, and Finished is the default when nothing was
    // saved.
    private enum WaybillEndedCause {
        Aborted,
        Finished
    }

    // True while the progress dialog of startCheckWaybill is up. onWaybillCheckSuccess clears it,
    // and onRestoreInstanceState reshows the dialog while it is set.
    private boolean mCheckWaybillDialogShown;
    // These two flags mirror whether the ended-waybill or new-waybill dialog is open. They are
    // saved so the non-cancelable dialog comes back after recreation, and each dialog's OK button
    // clears its flag before finishing.
    private boolean mEndWaybillDialogVisible;
    private boolean mNewWaybillDialogVisible;
    private WaybillEndedCause mWaybillEndedCause;
    // Marks that onStart itself started a license availability check for a freetrack waybill.
    // handleCheckLicenseAvailabilityResult handles the result here only while this is set, and
    // passes other results to the base class.
    private boolean mStartedWaybillLicenseCheck;
    // True when onCreate received saved state, meaning a recreation rather than a fresh start.
    // onStart then skips the waybill status check, and onStop resets the flag so later starts
    // check again.
    private boolean mConfigurationChanged;
    // Set when the screen opened with request code 401 returns RESULT_OK. onStart clears it and
    // opens the weighing options.
    private boolean mPartialMutationSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Day tracking together with a known work period (id above -1) uses the day-tracking
        // layout. Any other case, including day tracking with id -1, gets the default layout.
        if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
            setContentView(R.layout.activity_trip_manager_daytracking);
        } else {
            setContentView(R.layout.activity_trip_manager);
        }

        // Defaults first. The saved bundle below overrides some of them, and
        // onRestoreInstanceState later restores the dialog flags.
        firstLoad = true;
        mCheckWaybillDialogShown = false;
        mEndWaybillDialogVisible = false;
        mNewWaybillDialogVisible = false;
        mStartedWaybillLicenseCheck = false;
        mPartialMutationSuccess = false;

        mWaybillEndedCause = WaybillEndedCause.Finished;

        if (savedInstanceState != null) {

            confirmationShown = savedInstanceState.getBoolean("confirmationShown", false);
            destinationReceiversRegistered = savedInstanceState.getBoolean("destinationReceiversRegistered", false);
            resetPush = savedInstanceState.getBoolean("resetPush", false);
            originWeighingAlertDismissed = savedInstanceState.getBoolean("originWeighingAlertDismissed", false);
            proceedAfterWeighing = savedInstanceState.getBoolean("updateAfterWeighing", false);

            deployFailedErrorMessage = savedInstanceState.getString("deployFailedErrorMessage");
            deployFailedErrorCode = savedInstanceState.getString("deployFailedErrorCode");
            // A saved bundle means this is a recreation, such as a rotation, and onStart uses that
            // to skip the waybill status check.
            mConfigurationChanged = true;

            mStartedWaybillLicenseCheck = savedInstanceState.getBoolean("StartedWaybillLicenseCheck", false);
        }

        // initLayout must run before anything touches mHeaderView. The trip fragment is declared
        // in the layout, so it can only be found after setContentView.
        initLayout();

        mFragmentTrip = (DefaultFragmentTrip) getSupportFragmentManager().findFragmentById(
                R.id.tripmanager_fragment_trip);

        // The previous instance's registrations went away with it, so the restored flag is cleared
        // first. Otherwise setupDestinationReceivers would see true and skip registering for this
        // instance.
        if (destinationReceiversRegistered) {
            destinationReceiversRegistered = false;
            setupDestinationReceivers();
        }

        // Check if active event exists
        Event activeEvent = Event.load(getApplicationContext());
        // A stored rest event always reopens ActivityEvent. A loading or unloading event reopens
        // it only when its subject id equals the id of the last stored load or unload location.
        // Any other event, for example a loading whose stored location is missing or different, is
        // cleared from preferences instead.
        if (activeEvent != null) {
            if (activeEvent.getType() == Event.EventType.rest) {
                Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                intent.putExtra("eventtype", Event.EventType.rest.getValue());
                startActivityForResult(intent, REQUEST_ID_REST);
            } else if (activeEvent.getType() == Event.EventType.loading &&
                    PreferencesHelper.getInstance().getLastLoadLocation() != null &&
                    activeEvent.getSubjectId() == PreferencesHelper.getInstance().getLastLoadLocation()
                            .getLocationId()) {
                Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                intent.putExtra("eventtype", Event.EventType.loading.getValue());
                startActivityForResult(intent, REQUEST_ID_LOAD);
            } else if (activeEvent.getType() == Event.EventType.unloading &&
                    PreferencesHelper.getInstance().getLastUnloadLocation() != null &&
                    activeEvent.getSubjectId() == PreferencesHelper.getInstance().getLastUnloadLocation()
                            .getLocationId()) {
                Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                intent.putExtra("eventtype", Event.EventType.unloading.getValue());
                startActivityForResult(intent, REQUEST_ID_UNLOAD);
            } else {
                Event.clearPreferences(getApplicationContext());
            }
        }
    }

    // Called once the base class has bound the location service. The first call either restarts
    // the already active trip or builds one from the stored waybill. With no stored waybill, the
    // template-not-available dialog ends the screen.
    @Override
    protected void onLocationServiceConnected(LocationService locationService) {
        if (firstLoad) {
            if (Trip.getActiveTrip(getApplicationContext()) != null) {
                Trip.getActiveTrip(getApplicationContext()).onTripStarted();
            } else {
                Waybill currentWaybill = Waybill.load(ActivityTrip.this);

                if (currentWaybill != null) {
                    // The order matters. The trip must be active before initTrip attaches this
                    // activity as its listener and before the trip fragment reads it.
                    // onTripStarted comes last so the callbacks it triggers reach an attached
                    // listener.
                    Trip.setActiveTrip(getApplicationContext(), Trip.createTrip(currentWaybill,
                            getApplicationContext()));

                    initTrip();

                    if (mFragmentTrip != null && !mFragmentTrip.isDetached()) {
                        mFragmentTrip.initTrip();
                    }

                    Trip.getActiveTrip(getApplicationContext()).onTripStarted();
                    loadNotesAndWeighings();
                } else {
                    showTemplateNotAvailable();
                }
            }

            firstLoad = false;
        }
    }

    // Sets the header title, a note button on the right and a slide-menu button on the left.
    private void initLayout() {
        mHeaderView = (HeaderView) findViewById(R.id.tripmanager_header);
        mHeaderView.setTitle(getResources().getString(R.string.trip_nav_bar_title));

        mHeaderView.setRightHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_note),
                getResources().getDrawable(R.drawable.icon_note));
        // Opens the note screen in note mode 1 for the active waybill's serial. Request code 500
        // lets onActivityResult reload the lists on OK, or apply a waybill status carried by a
        // cancelled result. Without an active trip the tap does nothing.
        mHeaderView.setOnRightHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    Intent intent = new Intent(ActivityTrip.this, ActivityNote.class);
                    intent.putExtra("notemode", 1);
                    intent.putExtra("weighbillSerial", trip.getWaybill().getSerial());
                    startActivityForResult(intent, 500);
                }
            }
        });

        mHeaderView.enableLeftHeaderButton(true);
        mHeaderView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources()
                .getDrawable(R.drawable.icon_menu));
        mHeaderView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                toggle();
            }
        });
    }

    @Override
    protected void onStart() {

        // Runs before super.onStart. The server waybill check starts only when Grip reports the
        // application is not in the foreground and the activity was not just recreated, so a
        // rotation does not trigger a new check.
        if (!Grip.isApplicationOnForeground() && !mConfigurationChanged) {
            startCheckWaybill();
        }

        super.onStart();

        // While the check-license flag is set, a freetrack waybill outside day tracking starts a
        // license check. If that check starts, freetrack is switched off until
        // handleCheckLicenseAvailabilityResult decides, and that handler calls continueWithStart.
        // Every other trip continues at once. The flag is then cleared so this branch runs for one
        // start.
        if (ConfigurationHelper.getInstance().getCheckLicense()) {
            if (Trip.getActiveTrip(this) != null && Trip.getActiveTrip(this).getWaybill() != null &&
                    Trip.getActiveTrip(this).getWaybill().isUseFreetrack() &&
                    !ConfigurationHelper.getInstance().getUseDayTracking()) {
                if (startCheckLicenseAvailabilityTask()) {
                    ConfigurationHelper.getInstance().setUseFreetrack(false);
                    mStartedWaybillLicenseCheck = true;
                }
            } else {
                continueWithStart();
            }
            ConfigurationHelper.getInstance().setCheckLicense(false);
        } else {
            // With no license check pending, the freetrack service is bound only when freetrack is
            // on and day tracking is off. The binding leads to onFreetrackServiceBound, which
            // starts tracking.
            if (ConfigurationHelper.getInstance().getUseFreetrack() &&
                    !ConfigurationHelper.getInstance().getUseDayTracking()) {
                bindFreetrackService();
            }
            continueWithStart();
        }

        // A partial mutation that succeeded through request code 401 reopens the weighing choice
        // so the driver can pick the next step.
        if (mPartialMutationSuccess) {
            mPartialMutationSuccess = false;
            showWeighingOptions();
        }
    }

    // The location service is bound first, initTrip then attaches the trip listener and views, and
    // the broadcast receivers are registered last. handleCheckLicenseAvailabilityResult also calls
    // this when onStart deferred the start.
    private void continueWithStart() {
        bindLocationService();
        initTrip();
        setupReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Tracking stops only when the activity is really finishing and day tracking is off. A
        // plain stop, such as switching apps, leaves tracking running.
        if (isFinishing()) {
            if (!ConfigurationHelper.getInstance().getUseDayTracking()) {
                stopTrackingService();
            }
        }

        // Cleared so the next start of this same instance counts as a return from the background
        // and runs the waybill check again.
        mConfigurationChanged = false;

        Trip trip = Trip.getActiveTrip(getApplicationContext());

        // Detaching the listener keeps trip callbacks from reaching a stopped activity; initTrip
        // attaches it again on the next start.
        if (trip != null) {
            trip.removeTripProcessListener(this);
        }

        // These cover the receivers of setupReceivers, setupChangeStatusReceivers and
        // setupMutationReceivers. The destination pair is unregistered only when its flag says it
        // was registered, and the flag is reset.
        unregisterReceiver(weighingReceivedReceiver);
        unregisterReceiver(mutationFailedReceiver);
        unregisterReceiver(abortFailedReceiver);
        unregisterReceiver(finishFailedReceiver);
        unregisterReceiver(weighingDownloadFailedReceiver);
        unregisterReceiver(weighingFailedReceiver);
        unregisterReceiver(weighingSucceededReceiver);
        unregisterReceiver(gpsBridgeSucceededReceiver);
        unregisterReceiver(gpsBridgeFailedReceiver);
        unregisterReceiver(loadAmountEnteredReceiver);
        unregisterReceiver(updateDeliveryDateSucceededReceiver);
        unregisterReceiver(updateDeliveryDateFailedReceiver);
        unregisterReceiver(downloadLocationsFailedReceiver);
        unregisterReceiver(updateEstimatedWeightFailedReceiver);
        unregisterReceiver(mUpdateLocationListReceiver);
        unregisterReceiver(mLocationLookupSucceededReceiver);
        unregisterReceiver(mLocationAddSucceededReceiver);

        if (destinationReceiversRegistered) {
            unregisterReceiver(destinationReachedReceiver);
            unregisterReceiver(destinationLeftReceiver);
            destinationReceiversRegistered = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Fields are null again after recreation, while the FragmentManager has restored the
        // fragments themselves, so each overlay and task fragment is looked up again by its tag.
        FragmentManager fragmentManager = getSupportFragmentManager();

        mCheckWaybillDialogShown = savedInstanceState.getBoolean("checkwaybilldialog", false);
        mEndWaybillDialogVisible = savedInstanceState.getBoolean("EndWaybillDialogVisible", false);
        mNewWaybillDialogVisible = savedInstanceState.getBoolean("NewWaybillDialogVisible", false);
        // A missing cause string falls back to Finished; the name must match a WaybillEndedCause
        // constant for valueOf.
        mWaybillEndedCause = WaybillEndedCause.valueOf(
                savedInstanceState.getString("WaybillEndedCause", WaybillEndedCause.Finished.name()));


        mFragmentMutation = (FragmentMutation) fragmentManager.findFragmentByTag(TAG_FRAGMENT_MUTATION);
        mFragmentWaitForWeighing = (FragmentWaitForWeighing) fragmentManager.findFragmentByTag(
                TAG_FRAGMENT_WAIT_FOR_WEIGHING);
        mFragmentWeighing = (FragmentWeighing) fragmentManager.findFragmentByTag(TAG_FRAGMENT_WEIGHING);
        mFragmentLocation = (FragmentLocation) fragmentManager.findFragmentByTag(TAG_FRAGMENT_LOCATIONS);
        mFragmentAddLocation = (FragmentAddLocation) fragmentManager.findFragmentByTag(TAG_FRAGMENT_ADD_LOCATION);

        abortWaybillTaskFragment = (AbortWaybillTaskFragment) fragmentManager.findFragmentByTag(
                TAG_ABORT_TASK_FRAGMENT);
        mutationTaskFragment = (MutationTaskFragment) fragmentManager.findFragmentByTag(
                TAG_MUTATION_TASK_FRAGMENT);
        checkSignatureTaskFragment = (CheckSignatureTaskFragment) fragmentManager.findFragmentByTag(
                TAG_CHECK_SIGNATURE_TASK_FRAGMENT);
        updateDeliveryDateTaskFragment = (UpdateDeliveryDateTaskFragment) fragmentManager.findFragmentByTag(
                TAG_UPDATE_DELIVERY_DATE_TASK_FRAGMENT);
        finishWaybillTaskFragment = (FinishWaybillTaskFragment) fragmentManager.findFragmentByTag(
                TAG_FINISH_WAYBILL_TASK_FRAGMENT);
        estimatedAmountTaskFragment = (EstimatedAmountTaskFragment) fragmentManager.findFragmentByTag(
                TAG_UPDATE_ESTIMATED_AMOUNT_TASK_FRAGMENT);
        weighingTaskFragment = (WeighingTaskFragment) fragmentManager.findFragmentByTag(
                TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);
        searchWeighingTaskFragment = (SearchWeighingTaskFragment) fragmentManager.findFragmentByTag(
                TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);
        searchNearbyBridgesTask = (SearchNearbyBridgesTaskFragment) fragmentManager.findFragmentByTag(
                TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);
        downloadLocationsTaskFragment = (DownloadLocationsTaskFragment) fragmentManager.findFragmentByTag(
                TAG_DOWNLOAD_LOCATIONS_TASK_FRAGMENT);
        mAddLocationTaskFragment = (AddLocationTaskFragment) fragmentManager.findFragmentByTag(
                TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
        mLookupAddressTaskFragment = (LookupAddressTaskFragment) fragmentManager.findFragmentByTag(
                TAG_LOOKUP_ADDRESS_TASK_FRAGMENT);
        updateOriginLocationTaskFragment = (UpdateOriginLocationTaskFragment) fragmentManager.findFragmentByTag(
                TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);
        updateDestinationLocationTaskFragment = (UpdateDestinationLocationTaskFragment) fragmentManager
                .findFragmentByTag(TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);
        downloadWeighingTaskFragment = (DownloadWeighingTaskFragment) fragmentManager.findFragmentByTag(
                TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);
        mSendPartialEstimatedAmountTaskFragment = (SendPartialEstimatedAmountTaskFragment) fragmentManager
                .findFragmentByTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);

        // This else-if chain reshows at most one progress dialog, checking weighing tasks first,
        // then the bridge search, abort, mutation and so on down to the address lookup.
        // Download-weighing and load-locations tasks have no entry because their callbacks never
        // show a progress dialog.
        if (searchWeighingTaskFragment != null || weighingTaskFragment != null) {
            showProgressDialog(getResources().getString(R.string.executingweighing_title),
                    getResources().getString(R.string.executingweighing), false);

        } else if (searchNearbyBridgesTask != null) {
            showProgressDialog(getResources().getString(R.string.searchingbridges_title),
                    getResources().getString(R.string.searchingbridges), false);
        } else if (abortWaybillTaskFragment != null) {
            // Restored abort BGB task
            showProgressDialog(getResources().getString(R.string.trip_abortingweighbill_title),
                    getResources().getString(R.string.trip_abortingweighbill), false);
        } else if (mutationTaskFragment != null) {
            // Restored mutation task fragment
            showProgressDialog(getResources().getString(R.string.executingmutation_title),
                    getResources().getString(R.string.executingmutation), false);
        } else if (mSendPartialEstimatedAmountTaskFragment != null) {
            // Restored partial estimation task fragment
            showProgressDialog(getResources().getString(R.string.executingmutation_title),
                    getResources().getString(R.string.executingmutation), false);
        } else if (checkSignatureTaskFragment != null) {
            // Restored check BGB task
            showProgressDialog(getResources().getString(R.string.checkingweighbill_title),
                    getResources().getString(R.string.checkingweighbill), false);
        } else if (updateDeliveryDateTaskFragment != null) {
            // Restored update deliverydate task
            showProgressDialog(getResources().getString(R.string.updatingdeliverydate_title),
                    getResources().getString(R.string.updatingdeliverydate), false);
        } else if (finishWaybillTaskFragment != null) {
            // Restored finish BGB task
            showProgressDialog(getResources().getString(R.string.finishingweighbill_title),
                    getResources().getString(R.string.finishingweighbill), false);
        } else if (updateOriginLocationTaskFragment != null) {
            // Restored update origin location task
            showProgressDialog(getResources().getString(R.string.updatingoriginlocationtitle),
                    getResources().getString(R.string.updatingoriginlocationmessage), false);
        } else if (updateDestinationLocationTaskFragment != null) {
            // Restored update destination location task
            showProgressDialog(getResources().getString(R.string.updatingdestinationlocationtitle),
                    getResources().getString(R.string.updatingdestinationlocationmessage), false);
        } else if (estimatedAmountTaskFragment != null) {
            // Restored update estimated amount task
            showProgressDialog(null, getResources().getString(R.string.update_estimated_amount_msg), false);
        } else if (downloadLocationsTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.downloading_locations_msg), false);
        } else if (mAddLocationTaskFragment != null) {
            // Restored add locations task
            showProgressDialog(getResources().getString(R.string.addinglocation_title),
                    getResources().getString(R.string.addinglocation), false);
        } else if (mLookupAddressTaskFragment != null) {
            // Restored lookup address location task
            showProgressDialog(getResources().getString(R.string.lookingupaddress_title),
                    getResources().getString(R.string.lookingupaddress), false);
        }

        // The choose-origin dialog is not cancelable, so one open at save time is shown again.
        if (savedInstanceState.getBoolean("chooseOriginDialogShowing", false)) {
            showChooseOriginDialog();
        }

        // A weighing follow-up, such as asking for the second signature, that the recreation
        // interrupted is resumed.
        if (proceedAfterWeighing) {
            proceedAfterWeighing();
        }

        if (mCheckWaybillDialogShown) {
            // The waybill check is still running in WaybillService, so its progress dialog comes
            // back until onWaybillCheckSuccess or onWaybillCheckError dismisses it.
            showProgressDialog(null, getString(R.string.check_status_progress_dialog_message), false);
        }

        Trip trip = Trip.getActiveTrip(getApplicationContext());

        // A trip that was finished or aborted while the activity was gone is not brought back. A
        // finished one also sends the finishactivity broadcast. In both cases the active trip is
        // removed and this screen finishes.
        if (trip != null && trip.isTripFinished()) {
            // Attempt to restore a finished trip, back to the tripselect screen!
            Intent intent = new Intent().setAction("com.lanribex.grip.finishactivity");
            sendBroadcast(intent);
            Trip.removeActiveTrip(getApplicationContext());
            finish();
        } else if (trip != null && trip.isTripAborted()) {
            // Attempt to restore a aborted trip, back to the tripselect screen!
            Trip.removeActiveTrip(getApplicationContext());
            finish();
        }

        // These calls rebuild the ended or new waybill dialogs from their saved flags and cause.
        if (mNewWaybillDialogVisible) {
            showNewWaybillDialog(mWaybillEndedCause);
        }

        if (mEndWaybillDialogVisible) {
            showEndedWaybillDialog(mWaybillEndedCause);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the slide menu hide when the screen it opens finishes.
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(true);
        // Notifications that this screen switched off are switched back on once it is in front
        // again.
        if (resetPush) {
            PreferencesHelper.getInstance().setShouldShowNotification(true);
            resetPush = false;
        }

        // Both receiver groups are registered on each resume and unregistered in onStop.
        setupChangeStatusReceivers();
        setupMutationReceivers();

        // Protect the keyboard from popping up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    // Called from continueWithStart and onLocationServiceConnected; does nothing without an active
    // trip. The destination receivers come first when the trip listens for destination broadcasts.
    // The trip then gets this activity as listener, the header and trip views follow its settings,
    // tracking starts when freetrack is on, and notes and weighings reload in the background.
    private void initTrip() {
        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip != null) {
            if (trip.listenToDestinationBroadcasts()) {
                setupDestinationReceivers();
            }

            trip.setTripProcessListener(this);
            updateSettingsDependentViews();

            if (ConfigurationHelper.getInstance().getUseFreetrack()) {
                startTracking();
            }
            loadNotesAndWeighings();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These values are read back in onCreate (the first group and the license flag) and in
        // onRestoreInstanceState (the dialog flags and cause). Whether each dialog is showing is
        // computed from its field at save time.
        outState.putBoolean("confirmationShown", confirmationShown);
        outState.putBoolean("destinationReceiversRegistered", destinationReceiversRegistered);
        outState.putBoolean("resetPush", resetPush);
        outState.putBoolean("originWeighingAlertDismissed", originWeighingAlertDismissed);
        outState.putBoolean("proceedAfterWeighing", proceedAfterWeighing);
        outState.putBoolean("destinationsPickerShowing", destinationsDialog != null && destinationsDialog.isShowing());
        outState.putBoolean("chooseOriginDialogShowing", chooseOriginDialog != null && chooseOriginDialog
                .isShowing());
        outState.putBoolean("deployFailedDialogShowing", deployFailedDialog != null && deployFailedDialog
                .isShowing());
        outState.putString("deployFailedErrorMessage", deployFailedErrorMessage);
        outState.putString("deployFailedErrorCode", deployFailedErrorCode);

        outState.putBoolean("checkwaybilldialog", mCheckWaybillDialogShown);
        outState.putBoolean("EndWaybillDialogVisible", mEndWaybillDialogVisible);
        outState.putBoolean("NewWaybillDialogVisible", mNewWaybillDialogVisible);
        outState.putString("WaybillEndedCause", mWaybillEndedCause.name());

        outState.putBoolean("StartedWaybillLicenseCheck", mStartedWaybillLicenseCheck);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before super.onDestroy so their windows do not outlive the
        // activity. Each field is nulled after dismissal.
        if (mFinishDialog != null && mFinishDialog.isShowing()) {
            mFinishDialog.dismiss();
            mFinishDialog = null;
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (destinationsDialog != null && destinationsDialog.isShowing()) {
            destinationsDialog.dismiss();
            destinationsDialog = null;
        }

        if (chooseOriginDialog != null && chooseOriginDialog.isShowing()) {
            chooseOriginDialog.dismiss();
            chooseOriginDialog = null;
        }

        if (chooseDestinationDialog != null && chooseDestinationDialog.isShowing()) {
            chooseDestinationDialog.dismiss();
            chooseDestinationDialog = null;
        }

        if (deployFailedDialog != null && deployFailedDialog.isShowing()) {
            deployFailedDialog.dismiss();
            deployFailedDialog = null;
        }

        if (checkCombinationAlertDialog != null && checkCombinationAlertDialog.isShowing()) {
            checkCombinationAlertDialog.dismiss();
            checkCombinationAlertDialog = null;
        }

        if (checkLoadAlertDialog != null && checkLoadAlertDialog.isShowing()) {
            checkLoadAlertDialog.dismiss();
            checkLoadAlertDialog = null;
        }

        dismissProgressDialog();

        super.onDestroy();
    }

    // Called when the driver skips a failed finish. After the timed dialog closes it stops
    // tracking, broadcasts finishactivity, removes the active trip and finishes. Unlike
    // showTripFinished, this path also stops tracking.
    private void onTripFinished() {
        showFinishedDialog(R.drawable.icon_complete_small, R.string.tripfinished,
                new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                stopTracking();

                Intent intent = new Intent().setAction("com.lanribex.grip.finishactivity");
                sendBroadcast(intent);
                Trip.removeActiveTrip(getApplicationContext());
                finish();
            }
        });
    }

    // Request code 1400. A cancelled map result can carry a changed waybill status, which
    // onActivityResult passes to handleCanceledDataIntent.
    private void startActivityMapForLocation(TBLocation origin, TBLocation destination) {
        startActivityForResult(ActivityMap.createIntent(this, origin, destination), 1400);
    }

    // Needs an active trip and mFragmentTrip. The note button follows trip.showAddNote, and the
    // trip fragment refreshes its own setting-driven views.
    private void updateSettingsDependentViews() {
        mHeaderView.enableRightHeaderButton(Trip.getActiveTrip(getApplicationContext()).showAddNote());
        mFragmentTrip.updateSettingsDependentViews();
    }

    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Every receiver in this class
        // is registered through here.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupReceivers() {
        // Besides outside senders, fragmentMutationCompleted sends this action when its
        // confirmation closes, so the trip layout refreshes after a load.
        IntentFilter iff = new IntentFilter("com.lanribex.grip.loadamountentered");
        loadAmountEnteredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mFragmentTrip.updateLayoutAfterLoad();
            }
        };
        registerInternalReceiver(loadAmountEnteredReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.updatedeliverydatesucceeded");
        updateDeliveryDateSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mFragmentTrip.updateDeliveryDateText();
                // The delivery date text is refreshed first, then the confirmation appears.
                showFinishedDialog(R.drawable.icon_complete_small, R.string.deliverydateupdated);
            }
        };
        registerInternalReceiver(updateDeliveryDateSucceededReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.updatedeliverydatefailed");
        updateDeliveryDateFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                b.setTitle(getResources().getString(R.string.warning));

                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");
                // The message reads as the updatedeliverydateerror text, the error, and the code
                // in brackets; error "timeout" with code "E12" ends in "timeout (E12)".
                b.setMessage(getResources().getString(R.string.updatedeliverydateerror) + " " + error + " ("
                        + code + ")");
                b.setNeutralButton(getResources().getString(R.string.ok), null);

                alertDialog = b.show();
            }
        };
        registerInternalReceiver(updateDeliveryDateFailedReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.locationsyncfailed");
        downloadLocationsFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                b.setTitle(getResources().getString(R.string.download_locations_error_title));
                b.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        // OK restarts the trip flow through onTripStarted, so the driver can go on
                        // without the downloaded partner locations. This requires an active trip.
                        Trip.getActiveTrip(getApplicationContext()).onTripStarted();
                    }
                });
                b.setMessage(getResources().getString(R.string.download_locations_error_msg));

                alertDialog = b.show();
            }
        };
        registerInternalReceiver(downloadLocationsFailedReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.downloadweighingfailed");
        weighingDownloadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shown only while the wait-for-weighing overlay exists and no alert in
                // alertDialog is showing, so repeated download failures do not stack dialogs.
                if (mFragmentWaitForWeighing != null && (alertDialog == null || !alertDialog.isShowing())) {
                    AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                    b.setTitle(getResources().getString(R.string.warning));

                    String error = intent.getStringExtra("error");
                    String code = intent.getStringExtra("code");
                    b.setMessage(getResources().getString(R.string.downloadweighingerror1) + " " + error +
                            " " + getResources().getString(R.string.downloadweighingerror2) + " (" + code +
                            ")");
                    b.setNeutralButton(getResources().getString(R.string.ok), null);

                    alertDialog = b.show();
                }
            }
        };
        registerInternalReceiver(weighingDownloadFailedReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.weighingreceived");
        weighingReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both serials come from the broadcast extras. handleWeighing opens the wait
                // overlay and starts downloading that weighing.
                String weighingSerial = intent.getStringExtra("weighing_serial");
                String bgbSerial = intent.getStringExtra("bgb_serial");
                handleWeighing(weighingSerial, bgbSerial);
            }
        };
        registerInternalReceiver(weighingReceivedReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.gpsbridgessucceeded");
        gpsBridgeSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<WeighBridge> bridges = intent.getParcelableArrayListExtra("bridges");
                // The list goes to the weighing overlay only when it is open and the extra is
                // present; otherwise the result is dropped.
                if (mFragmentWeighing != null && bridges != null) {
                    mFragmentWeighing.showNearbyBridgesList(bridges);
                }
            }
        };
        registerInternalReceiver(gpsBridgeSucceededReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.gpsbridgesfailed");
        gpsBridgeFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                b.setTitle(getResources().getString(R.string.warning));

                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");

                StringBuilder builder = new StringBuilder();
                // For code "W303" the error text is shown by itself. Any other code gets the
                // gpsbridgeerror prefix and the code in brackets; error "none" with code "E1"
                // reads as that prefix followed by "none (E1)".
                if (code.equals("W303")) {
                    builder.append(error);
                } else {
                    builder.append(getResources().getString(R.string.gpsbridgeerror));
                    builder.append(" ");
                    builder.append(error);
                    builder.append(" (");
                    builder.append(code);
                    builder.append(")");
                }
                b.setMessage(builder.toString());
                b.setNeutralButton(getResources().getString(R.string.ok), null);

                alertDialog = b.show();
            }
        };
        registerInternalReceiver(gpsBridgeFailedReceiver, iff);

        weighingSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A weighing without an open weighing overlay is ignored here; the trip learns
                // about weighings through weighingReceived.
                Weighing weighing = intent.getParcelableExtra("weighing");
                if (weighing != null && mFragmentWeighing != null) {
                    mFragmentWeighing.handleWeighing(weighing);
                }
            }
        };
        registerInternalReceiver(weighingSucceededReceiver,
                new IntentFilter("com.lanribex.grip.weighingsucceeded"));

        weighingFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress dialog goes first so the overlay's own failure handling is not
                // hidden behind it. Error and code come from the extras bundle.
                dismissProgressDialog();

                String error = intent.getExtras().getString("error");
                String code = intent.getExtras().getString("code");

                if (mFragmentWeighing != null) {
                    mFragmentWeighing.handleFailedWeighing(error, code);
                }
            }
        };
        registerInternalReceiver(weighingFailedReceiver, new IntentFilter("com.lanribex.grip.weighingfailed"));

        mLocationLookupSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The address parts of a finished lookup fill the add-location form. The data is
                // dropped when the form is closed.
                String name = intent.getStringExtra("name");
                String street = intent.getStringExtra("street");
                String houseNumber = intent.getStringExtra("housenumber");
                String postalCode = intent.getStringExtra("postalcode");
                String city = intent.getStringExtra("city");
                String countryCode = intent.getStringExtra("countrycode");

                if (mFragmentAddLocation != null) {
                    mFragmentAddLocation.updateAddressData(name, street, houseNumber, postalCode, city,
                            countryCode);
                }
            }
        };
        registerInternalReceiver(mLocationLookupSucceededReceiver,
                new IntentFilter("com.lanribex.grip.locationlookupsucceeded"));

        mLocationAddSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id arrives as -1. The confirmation shows first, and onLocationAdded
                // runs on the UI thread once it is dismissed. The location list reloads right away
                // for the template relation so the picker includes the new entry. The reload
                // requires an active trip.
                final int locationId = intent.getIntExtra("location_id", -1);
                showFinishedDialog(R.drawable.icon_complete_small, R.string.locationadded,
                        new FinishDialog.FinishDialogListener() {

                            @Override
                            public void onDialogDismissed() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLocationAdded(locationId);
                                    }
                                });
                            }
                        });

                startLoadLocationsTask(
                        Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateRelationId());
            }
        };
        registerInternalReceiver(mLocationAddSucceededReceiver,
                new IntentFilter("com.lanribex.grip.locationaddsucceeded"));

        iff = new IntentFilter("com.lanribex.grip.updatelocationlist");
        mUpdateLocationListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-sorts the picker by distance to the last known location, when both exist. A
                // NullPointerException here is recorded in Crashlytics rather than ending the
                // screen.
                try {
                    Location location = getLastKnownServiceLocation();
                    if (mFragmentLocation != null && location != null) {
                        mFragmentLocation.sortLocations(location);
                    }
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        registerInternalReceiver(mUpdateLocationListReceiver, iff);
    }

    // Notifications are switched off and resetPush records it. The wait overlay opens if it is not
    // open yet, and then the weighing download starts. onPostExecuteDownloadWeighingTask reports
    // the attempt to the overlay.
    private void handleWeighing(String weighingSerial, String bgbSerial) {
        PreferencesHelper.getInstance().setShouldShowNotification(false);
        resetPush = true;
        if (mFragmentWaitForWeighing == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mFragmentWaitForWeighing = new FragmentWaitForWeighing();
            transaction.add(R.id.tripmanager_fragment_framelayout, mFragmentWaitForWeighing);

            transaction.commit();
        }

        startDownloadWeighingTask(weighingSerial, bgbSerial);
    }

    private void setupChangeStatusReceivers() {
        // Abort and finish failures are handled here; in both, the driver can retry later or skip
        // the server step.
        IntentFilter iff = new IntentFilter("com.lanribex.grip.abortweighbillfailed");
        abortFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                b.setTitle(getResources().getString(R.string.warning));

                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");
                b.setMessage(getResources().getString(R.string.abortweighbillerror) + " " + error + " (" + code +
                        ")");

                // Skip treats the abort as done locally: it resets the current template, marks the
                // trip already aborted, drops the active trip and finishes. Cancel only closes the
                // alert.
                b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                        new SingleDialogOnClickListener() {
                            @Override
                            public void onSingleClick(DialogInterface dialog, int which) {
                                PreferencesHelper.getInstance().resetCurrentTemplate();
                                Trip.getActiveTrip(getApplicationContext()).tripAlreadyAborted();
                                Trip.removeActiveTrip(getApplicationContext());

                                finish();
                            }
                        });
                b.setNegativeButton(getResources().getString(R.string.cancel), null);

                alertDialog = b.show();
            }
        };
        registerInternalReceiver(abortFailedReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.finishweighbillfailed");
        finishFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                b.setTitle(getResources().getString(R.string.warning));

                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");
                b.setMessage(getResources().getString(R.string.finishweighbillerror) + " " + error + " (" +
                        code + ")");

                // Skip finishes the trip locally through onTripFinished.
                b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                        new SingleDialogOnClickListener() {
                            @Override
                            public void onSingleClick(DialogInterface dialog, int which) {
                                onTripFinished();
                            }
                        });
                b.setNegativeButton(getResources().getString(R.string.cancel), null);

                alertDialog = b.show();
            }
        };
        registerInternalReceiver(finishFailedReceiver, iff);
    }

    private void setupMutationReceivers() {
        IntentFilter iff = new IntentFilter("com.lanribex.grip.mutationfailed");
        mutationFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The message is the same in both branches. With the mutation overlay open, skip
                // leaves it through fragmentFinished, and retry closes only the alert so the
                // overlay can resend. Without the overlay, notifications switched off earlier are
                // restored, and skip moves on through checkRepetitive.
                if (mFragmentMutation != null) {
                    String error = intent.getStringExtra("error");
                    String code = intent.getStringExtra("code");
                    AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                    b.setTitle(getResources().getString(R.string.warning));
                    // Reads as mutationerrormessage1, the error, mutationerrormessage2 and the
                    // code in brackets.
                    b.setMessage(getResources().getString(R.string.mutationerrormessage1) + " " + error + " " +
                            getResources().getString(R.string.mutationerrormessage2) + " (" + code + ")");
                    b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                            new SingleDialogOnClickListener() {
                                @Override
                                public void onSingleClick(DialogInterface dialog, int which) {
                                    if (mFragmentMutation != null) {
                                        fragmentFinished(mFragmentMutation);
                                    }
                                }
                            });
                    b.setNegativeButton(getResources().getString(R.string.retry), null);

                    alertDialog = b.show();
                } else {
                    if (resetPush) {
                        PreferencesHelper.getInstance().setShouldShowNotification(true);
                        resetPush = false;
                    }

                    String error = intent.getStringExtra("error");
                    String code = intent.getStringExtra("code");
                    AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                    b.setTitle(getResources().getString(R.string.warning));
                    b.setMessage(getResources().getString(R.string.mutationerrormessage1) + " " + error + " " +
                            getResources().getString(R.string.mutationerrormessage2) + " (" + code + ")");
                    b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                            new SingleDialogOnClickListener() {
                                @Override
                                public void onSingleClick(DialogInterface dialog, int which) {
                                    Trip.getActiveTrip(getApplicationContext()).checkRepetitive();
                                }
                            });
                    b.setNegativeButton(getResources().getString(R.string.retry), null);

                    alertDialog = b.show();
                }
            }
        };
        registerInternalReceiver(mutationFailedReceiver, iff);

        iff = new IntentFilter("com.lanribex.grip.updateestimatedamountfailed");
        updateEstimatedWeightFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");

                AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
                b.setTitle(getResources().getString(R.string.warning));
                // update_estimated_amount_error is a format string, filled with the error first
                // and the code second.
                b.setMessage(String.format(
                        getResources().getString(R.string.update_estimated_amount_error),
                        error, code));
                b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                        new SingleDialogOnClickListener() {
                            @Override
                            public void onSingleClick(DialogInterface dialog, int which) {
                                // Skip gives up on the estimate: the waybill's estimated amount is
                                // set to 0.0 and saved, and the mutation overlay closes through
                                // fragmentFinished.
                                Trip trip = Trip.getActiveTrip(getApplicationContext());
                                if (trip != null) {
                                    trip.getWaybill().setEstimatedAmount(0.0);
                                    trip.getWaybill().save(ActivityTrip.this);
                                    if (mFragmentMutation != null) {
                                        fragmentFinished(mFragmentMutation);
                                    }
                                }
                            }
                        });
                b.setNegativeButton(getResources().getString(R.string.retry), null);

                alertDialog = b.show();
            }
        };
        registerInternalReceiver(updateEstimatedWeightFailedReceiver, iff);
    }

    private void setupDestinationReceivers() {
        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {
            // Registration happens only when the pair is not registered yet and the waybill
            // auto-finishes on GPS; in all other cases this method does nothing.
            if (!destinationReceiversRegistered) {
                // Only set the broadcast receiver if we're automatically finishing the BGB based on GPS location!!!
                if (!trip.getWaybill().isSettingAutoFinishGps()) {
                    return;
                } else {
                    IntentFilter iff = new IntentFilter("com.lanribex.grip.destinationlocationreached");
                    destinationReachedReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Reaching the destination is reported to the trip, which may answer
                            // through showDestinationReachedDialog. Leaving it again dismisses
                            // that dialog if it is still open.
                            Trip.getActiveTrip(getApplicationContext()).onDestinationReached();
                        }
                    };
                    registerInternalReceiver(destinationReachedReceiver, iff);

                    iff = new IntentFilter("com.lanribex.grip.destinationlocationleft");
                    destinationLeftReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (destinationReachedDialog != null && destinationReachedDialog.isShowing()) {
                                destinationReachedDialog.dismiss();
                            }
                        }
                    };
                    registerInternalReceiver(destinationLeftReceiver, iff);

                    // Notifications are switched on so destination events can reach the driver,
                    // and the flag makes later calls and onStop aware of the registration.
                    PreferencesHelper.getInstance().setShouldShowNotification(true);
                    destinationReceiversRegistered = true;
                }
            }
        }
    }

    // The picker is added once, and its mode is set before the commit so the fragment starts in
    // that mode. Locations reload on every call, so an already open picker is refreshed as well.
    private void startFragmentLocationWithMode(int mode) {
        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null && trip.getWaybill() != null) {
            if (mFragmentLocation == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                mFragmentLocation = new FragmentLocation();
                mFragmentLocation.mode = mode;
                transaction.add(R.id.tripmanager_fragment_framelayout, mFragmentLocation, TAG_FRAGMENT_LOCATIONS);
                transaction.commit();
            }

            startLoadLocationsTask(trip.getWaybill().getTemplateRelationId());
        }
    }

    private void startFragmentAddLocationWithMode(int mode) {
        if (mFragmentAddLocation == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mFragmentAddLocation = new FragmentAddLocation();
            mFragmentAddLocation.mode = mode;
            transaction.add(R.id.tripmanager_fragment_framelayout, mFragmentAddLocation,
                    TAG_FRAGMENT_ADD_LOCATION);
            // commitNow adds the fragment immediately, before startLookupAddressTask hands the
            // current location to it.
            transaction.commitNow();
        }

        startLookupAddressTask();
    }

    // Callers use mode 0 for a plain mutation, 2 for entering an estimated amount, 3 for loading
    // and 4 for unloading. onBackPressed clears the last load or unload location for 3 and 4, and
    // returnToFragment rechecks the estimated amount for 2. Notifications stay off while the
    // overlay is open.
    private void startFragmentManualMutationWithMode(int mode) {
        PreferencesHelper.getInstance().setShouldShowNotification(false);
        resetPush = true;
        if (mFragmentMutation == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mFragmentMutation = new FragmentMutation();
            mFragmentMutation.mode = mode;

            Trip trip = Trip.getActiveTrip(getApplicationContext());
            if (trip != null) {
                Waybill waybill = trip.getWaybill();
                // When in mutate mode and the origin is overridable, pre-fill the mutation amount with the sum of
                // the estimated weights.
                if (mode == 0 && waybill != null) {
                    // In mode 0 with an overridable origin, the amount is pre-filled with the sum
                    // of the estimated weights in the template unit. Weights 2.5 and 4.0 give 6.5;
                    // no estimated weights give 0.
                    if (waybill.isSettingOverridableOrigin()) {
                        double totalAmount = 0.0;
                        for (EstimatedWeight weight : waybill.getEstimatedWeights()) {
                            totalAmount += weight.getWeight(waybill.getTemplateUnitType());
                        }
                        mFragmentMutation.setAmount(new BigDecimal(totalAmount));
                    }
                }
            }

            transaction.add(R.id.tripmanager_fragment_framelayout, mFragmentMutation, TAG_FRAGMENT_MUTATION);
            transaction.commit();
        }
    }

    private void startFragmentWaitForWeighing() {
        PreferencesHelper.getInstance().setShouldShowNotification(false);
        resetPush = true;
        if (mFragmentWaitForWeighing == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mFragmentWaitForWeighing = new FragmentWaitForWeighing();
            transaction.add(R.id.tripmanager_fragment_framelayout, mFragmentWaitForWeighing,
                    TAG_FRAGMENT_WAIT_FOR_WEIGHING);
            transaction.commit();
        }
    }

    private void startFragmentWeighing() {
        PreferencesHelper.getInstance().setShouldShowNotification(false);
        resetPush = true;
        if (mFragmentWeighing == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mFragmentWeighing = new FragmentWeighing();
            transaction.add(R.id.tripmanager_fragment_framelayout, mFragmentWeighing, TAG_FRAGMENT_WEIGHING);
            transaction.commit();
        }
    }

    // Builds the finish options with tags 1 to 5: manual mutation, wait for weighing, execute
    // weighing, and combination mutation by volume or by tonnage.
    private void showWeighingOptions() {
        ArrayList<OptionsItem> items = new ArrayList<>();
        final OptionsItem mutationOption = new OptionsItem(null, getResources().getString(R.string
                .finish_option_mutation), 1);
        final OptionsItem waitForWeighingOption = new OptionsItem(null, getResources().getString(R.string
                .finish_option_wait_for_weighing), 2);
        final OptionsItem executeWeighingOption = new OptionsItem(null, getResources().getString(R.string
                .finish_option_weighing), 3);
        // The combination labels include the truck combination's volume or tonnage as "0.00", and
        // negative values show as zero. A volume of 12.5 shows "12.50", and -3 shows "0.00".
        DecimalFormat format = new DecimalFormat("0.00");
        StringBuilder comboVolumeBuilder = new StringBuilder();
        comboVolumeBuilder.append(String.format(getResources().getString(R.string
                .finish_option_volume_mutation), format.format(Truck.getCombinationVolume().compareTo
                (BigDecimal.ZERO) < 0 ? new BigDecimal(0).setScale(2, 2) : Truck.getCombinationVolume())));
        final OptionsItem combinationMutationVolumeOption = new OptionsItem(null, comboVolumeBuilder.toString(), 4);
        StringBuilder comboTonnageBuilder = new StringBuilder();
        comboTonnageBuilder.append(String.format(getResources().getString(R.string
                .finish_option_tonnage_mutation), format.format(Truck.getCombinationTonnage().compareTo
                (BigDecimal.ZERO) < 0 ? new BigDecimal(0).setScale(2, 2) : Truck.getCombinationTonnage())));
        final OptionsItem combinationMutationTonnageOption = new OptionsItem(null, comboTonnageBuilder.toString(), 5);

        Trip trip = Trip.getActiveTrip(getApplicationContext());
        // Each option is offered only when the waybill enables that finish type.
        if (trip != null) {
            if (trip.getWaybill().isSettingFinishTypeManualMutation()) {
                items.add(mutationOption);
            }
            if (trip.getWaybill().isSettingFinishTypeWaitForWeighing()) {
                items.add(waitForWeighingOption);
            }
            if (trip.getWaybill().isSettingFinishTypeExecuteWeighing()) {
                items.add(executeWeighingOption);
            }
            if (trip.getWaybill().isSettingFinishTypeCombinationMutation()) {
                items.add(combinationMutationVolumeOption);
            }
            if (trip.getWaybill().isSettingFinishTypeTonnageMutation()) {
                items.add(combinationMutationTonnageOption);
            }
        }

        // With no active trip, or with no finish type enabled, all five options are offered.
        if (items.size() == 0) {
            items.add(mutationOption);
            items.add(waitForWeighingOption);
            items.add(executeWeighingOption);
            items.add(combinationMutationVolumeOption);
            items.add(combinationMutationTonnageOption);
        }

        // A single option runs at once without a dialog, dispatched on its tag.
        if (items.size() == 1) {
            OptionsItem item = items.get(0);
            if (item.getTag() == 1) {
                startFragmentManualMutationWithMode(0);
            } else if (item.getTag() == 2) {
                startFragmentWaitForWeighing();
            } else if (item.getTag() == 3) {
                startFragmentWeighing();
            } else if (item.getTag() == 4) {
                Trip.getActiveTrip(getApplicationContext()).checkCheckLoadSetting(UnitTypes.UnitType.CUBIC);
            } else if (item.getTag() == 5) {
                Trip.getActiveTrip(getApplicationContext()).checkCheckLoadSetting(UnitTypes.UnitType.TONNE);
            }
        } else {
            // Otherwise a list dialog appears. The click is dispatched on the item's tag rather
            // than its position, because the list is filtered and positions shift.
            final OptionsItemAdapter adapter = new OptionsItemAdapter(this,
                    R.layout.row_optionsitem, items);

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getResources().getString(R.string.chooseweighingtypetitle));
            b.setAdapter(adapter, new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    Trip trip = Trip.getActiveTrip(getApplicationContext());
                    if (trip != null) {
                        OptionsItem item = (OptionsItem) adapter.getItem(which);
                        switch (item.getTag()) {
                            case 1: // Mutation
                                startFragmentManualMutationWithMode(0);
                                break;
                            case 2: // Wait for weighing
                                startFragmentWaitForWeighing();
                                break;
                            case 3: // Execute weighing
                                startFragmentWeighing();
                                break;
                            case 4: // Combination Mutation (volume)
                                Trip.getActiveTrip(getApplicationContext())
                                        .checkCheckLoadSetting(UnitTypes.UnitType.CUBIC);
                                break;
                            case 5: // Combination Mutation (tonnage)
                                Trip.getActiveTrip(getApplicationContext())
                                        .checkCheckLoadSetting(UnitTypes.UnitType.TONNE);
                                break;
                        }
                    }
                }
            });
            b.setNeutralButton(getResources().getString(R.string.cancel), null);
            alertDialog = b.show();
        }
    }

    @Override
    public void showCheckloadDialog(final UnitTypes.UnitType unitType) {
        // Not shown again while the previous check-load dialog is still open. OK asks the trip to
        // check the combination for the chosen unit.
        if (checkLoadAlertDialog == null || !checkLoadAlertDialog.isShowing()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getResources().getString(R.string.check_load_title));
            b.setMessage(getResources().getString(R.string.check_load_msg));
            b.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    Trip.getActiveTrip(getApplicationContext()).checkCombination(unitType);
                }
            });
            checkLoadAlertDialog = b.show();
        }
    }

    // Only CUBIC and TONNE lead to a mutation, using the truck's combination volume or tonnage as
    // the amount; any other unit returns without doing anything. The mutation runs against the
    // active waybill's key.
    private void performCombinationMutation(UnitTypes.UnitType unitType) {
        PreferencesHelper.getInstance().setShouldShowNotification(false);
        UnitTypes.UnitType mutationUnitType;
        BigDecimal amount;
        if (unitType == UnitTypes.UnitType.CUBIC) {
            mutationUnitType = UnitTypes.UnitType.CUBIC;
            amount = Truck.getCombinationVolume();
        } else if (unitType == UnitTypes.UnitType.TONNE) {
            mutationUnitType = UnitTypes.UnitType.TONNE;
            amount = Truck.getCombinationTonnage();
        } else {
            return;
        }

        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip != null) {
            startMutationTask(amount, mutationUnitType, trip.getWaybill().getKey());
        }
    }

    // Loads the weighings and notes for the active waybill's serial off the UI thread and stores
    // them on the trip. The trip fragment's lists, estimated amount and abort button are then
    // rebuilt on the UI thread.
    private class LoadNotesAndWeighingsAsyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            Trip trip = Trip.getActiveTrip(getApplicationContext());
            if (trip != null) {
                trip.setWeighings(TripHistoryManager.
                        getWeighingsForWeighbill(ActivityTrip.this, trip.getWaybill().getSerial()));
                trip.setNotes(NoteManager.getAllNotesForWeighbill(
                        ActivityTrip.this, trip.getWaybill().getSerial()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null host means the trip fragment is not attached, so nothing is refreshed. An
            // IllegalStateException from a fragment that detached meanwhile is recorded in
            // Crashlytics.
            if (mFragmentTrip != null && mFragmentTrip.getHost() != null) {
                try {
                    mFragmentTrip.setupNoteList();
                    mFragmentTrip.setupWeighingList();
                    mFragmentTrip.updateEstimatedAmount();
                    if (Trip.getActiveTrip(getApplicationContext()) != null &&
                            Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
                        mFragmentTrip.updateAbortButton(
                                Trip.getActiveTrip(getApplicationContext()).getWaybill());
                    }

                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    private void loadNotesAndWeighings() {
        // Each call starts its own task, so the lists reflect the trip data as of the last
        // completed load.
        new LoadNotesAndWeighingsAsyncTask().execute();
    }

    // Cannot be cancelled. OK resets the current template, removes the active trip and finishes
    // the screen.
    private void showTemplateNotAvailable() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.warning));
        b.setCancelable(false);
        b.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                PreferencesHelper.getInstance().resetCurrentTemplate();
                Trip.removeActiveTrip(getApplicationContext());
                finish();
            }
        });
        b.setMessage(getResources().getString(R.string.templatenotavailable));

        alertDialog = b.show();
    }

    @Override
    protected void onOpenSlideMenu() {
        // Hides the soft keyboard of the focused view before the slide menu opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        super.onOpenSlideMenu();
    }

    @Override
    public void onBackPressed() {
        // The checks go from the overlays to the trip screen. An overlay whose allowsBack returns
        // false swallows the back press.
        if (mFragmentWaitForWeighing != null && mFragmentWaitForWeighing.isVisible()) {
            if (mFragmentWaitForWeighing.allowsBack()) {
                returnToFragment(mFragmentWaitForWeighing, mFragmentTrip);
            }
        } else if (mFragmentMutation != null && mFragmentMutation.isVisible()) {
            if (mFragmentMutation.allowsBack()) {
                // Backing out of a load (mode 3) or unload (mode 4) mutation forgets the stored
                // last location, so the started load or unload is not kept.
                if (mFragmentMutation.mode == 3) {
                    PreferencesHelper.getInstance().removeLastLoadLocation();
                } else if (mFragmentMutation.mode == 4) {
                    PreferencesHelper.getInstance().removeLastUnloadLocation();
                }
                returnToFragment(mFragmentMutation, mFragmentTrip);
            }
        } else if (mFragmentWeighing != null && mFragmentWeighing.isVisible()) {
            if (mFragmentWeighing.allowsBack()) {
                returnToFragment(mFragmentWeighing, mFragmentTrip);
            }
        } else if (mFragmentAddLocation != null && mFragmentAddLocation.isVisible()) {
            if (mFragmentAddLocation.allowsBack()) {
                // Closing the add-location form goes back to the location picker, not to the trip
                // screen.
                returnToFragment(mFragmentAddLocation, mFragmentLocation);
            }
        } else if (mFragmentLocation != null && mFragmentLocation.isVisible()) {
            if (mFragmentLocation.allowsBack()) {
                returnToFragment(mFragmentLocation, mFragmentTrip);
            }
        } else {
            if (Trip.getActiveTrip(getApplicationContext()) != null) {

                // Since && binds tighter than ||, any of four cases offers finishing instead of
                // aborting. These are a repetitive template after more than one trip, a weighing
                // moment of 1 or 2 once a weighing was done before the trip end, an overridable
                // origin with stored load locations, and an overridable destination with stored
                // unload locations. For example, a repetitive template with trip count 2 offers
                // finishing even with no locations stored.
                if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isTemplateRepetitive() &&
                        PreferencesHelper.getInstance().getTripCount() > 1 ||
                        (Trip.getActiveTrip(getApplicationContext()).getWaybill().getSettingWeighingMoment() == 1 ||
                                Trip.getActiveTrip(getApplicationContext()).getWaybill()
                                        .getSettingWeighingMoment() == 2) &&
                                PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd() ||
                        Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableOrigin() &&
                                PreferencesHelper.getInstance().getLoadLocations().size() > 0 ||
                        Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableDestination() &&
                                PreferencesHelper.getInstance().getUnloadLocations().size() > 0) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(getResources().getString(R.string.warning));

                    String buttonTitle;
                    // Waybills that need signature 4 get the sign wording; the confirm button
                    // always continues through checkSignature4Setting.
                    if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingSignSignature4()) {
                        b.setMessage(getResources().getString(R.string.trip_finishrepetitivetripandsign));
                        buttonTitle = getResources().getString(R.string.sign_alert_btn_title);
                    } else {
                        b.setMessage(getResources().getString(R.string.trip_finishtrip));
                        buttonTitle = getResources().getString(R.string.finish_alert_btn_title);
                    }

                    b.setPositiveButton(buttonTitle, new SingleDialogOnClickListener() {
                        @Override
                        public void onSingleClick(DialogInterface dialog, int which) {
                            Trip.getActiveTrip(getApplicationContext()).checkSignature4Setting();
                            confirmationShown = false;
                        }
                    });
                    b.setNegativeButton(getResources().getString(R.string.cancel), new SingleDialogOnClickListener() {
                        @Override
                        public void onSingleClick(DialogInterface dialog, int which) {
                            confirmationShown = false;
                        }
                    });

                    alertDialog = b.show();
                    // Set after showing so showDestinationReachedDialog stays quiet while the
                    // driver decides.
                    confirmationShown = true;
                } else {
                    // In every other case, back offers aborting the waybill, which runs the abort
                    // task.
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(getResources().getString(R.string.warning));
                    b.setPositiveButton(getResources().getString(R.string.abort_alert_btn_title),
                            new SingleDialogOnClickListener() {
                                @Override
                                public void onSingleClick(DialogInterface dialog, int which) {
                                    startAbortTask();
                                }
                            });
                    b.setNegativeButton(getResources().getString(R.string.cancel), null);
                    b.setMessage(getResources().getString(R.string.trip_abortweighbill));
                    alertDialog = b.show();
                }
            } else {
                // Without an active trip, back behaves as usual.
                super.onBackPressed();
            }
        }
    }

    private void startNoteService() {
        Intent intent = new Intent(this, NoteService.class);
        startService(intent);
    }

    // Builds a status note such as the formatted amount still in transport, the unload unit in
    // lower case, and the notunloaded text, then saves it and starts NoteService to send it.
    private void addNoteWithLeftAmount() {
        StringBuilder message = new StringBuilder();
        message.append(Utilities
                .formatAmount(PreferencesHelper.getInstance().getTotalAmountInTransport(),
                        PreferencesHelper.getInstance().getUnloadAmountType()));
        message.append(" ");
        message.append(UnitTypes.stringForUnitType(this, PreferencesHelper.getInstance()
                .getUnloadAmountType())
                .toLowerCase(Locale.getDefault()));
        message.append(" ");
        message.append(getResources().getString(R.string.notunloaded_lowercase));

        // Latitude and longitude stay -1000, outside any valid range, and altitude 0 when no
        // location is known.
        double latitude = -1000, longitude = -1000, altitude = 0;
        Location location = getLastKnownServiceLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
        }

        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip != null) {
            Note note = new Note(message.toString(), trip.getWaybill().getSerial(), latitude, longitude,
                    altitude, new GregorianCalendar(), Note.STATUS_NOTE);
            NoteManager.saveNote(this, note);
            startNoteService();
        }
    }

    // Records that freetrack is not available on this trip after a failed license check. The lists
    // are reloaded so the new note shows.
    private void addNoFreetrackNote() {
        double latitude = -1000, longitude = -1000, altitude = 0;
        Location location = getLastKnownServiceLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
        }

        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {
            Note note = new Note(getResources().getString(R.string.no_freetrack_note), trip.getWaybill().getSerial(), latitude, longitude,
                    altitude, new GregorianCalendar(), Note.STATUS_NOTE);
            NoteManager.saveNote(this, note);
            startNoteService();
        }

        loadNotesAndWeighings();
    }

    // Saves a note about the expired waybill already marked as synced, and does not start
    // NoteService.
    private void addNoteToExpiredWeighbill() {
        double latitude = -1000, longitude = -1000, altitude = 0;
        Location location = getLastKnownServiceLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
        }

        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {
            Note note = new Note(getResources().getString(R.string.weighbillexpirednote), trip.getWaybill()
                    .getSerial(), latitude, longitude,
                    altitude, new GregorianCalendar(), Note.STATUS_NOTE);
            note.setSynced(true);
            NoteManager.saveNote(this, note);
        }
    }

    // Not cancelable. OK opens the location picker in PICK_ORIGIN mode.
    private void showChooseOriginDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle(getResources().getText(R.string.choose_origin));
        b.setMessage(getResources().getText(R.string.choose_origin_warning));
        b.setNeutralButton(getResources().getText(R.string.ok), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                startFragmentLocationWithMode(FragmentLocation.PICK_ORIGIN);
            }
        });
        chooseOriginDialog = b.show();
    }

    // Signature 4 uses request code 600, whose result finishes the trip, and records that the
    // waybill should be signed. Signature 2 uses 601. Other indexes open nothing.
    private void startSigningProcedure(int signatureIndex) {
        Intent intent = new Intent(ActivityTrip.this, ActivityTripSummary.class);
        intent.putExtra("signature_index", signatureIndex);
        if (signatureIndex == 4) {
            startActivityForResult(intent, 600);
            PreferencesHelper.getInstance().setShouldSignWeighbill(true);
        } else if (signatureIndex == 2) {
            startActivityForResult(intent, 601);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Before the signature 2 screen opens, the topmost of the wait, weighing or mutation
        // overlays is closed, so the driver returns to the trip screen. At most one overlay is
        // closed, in that order.
        if (requestCode == 601 && mFragmentWaitForWeighing != null) {
            returnToFragment(mFragmentWaitForWeighing, mFragmentTrip);
        } else if (requestCode == 601 &&
                mFragmentWeighing != null) {
            returnToFragment(mFragmentWeighing, mFragmentTrip);
        } else if (requestCode == 601 &&
                mFragmentMutation != null) {
            returnToFragment(mFragmentMutation, mFragmentTrip);
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ID_REST:
                // A rest can end with a waybill status found during it, which the base class
                // handles as a delayed check result.
                if (data.hasExtra("waybillstatus")) {
                    handleDelayedWaybillCheckResult(WaybillService.CheckWaybillStatus.valueOf(
                            data.getStringExtra("waybillstatus")));
                }
                break;
            case REQUEST_ID_UNLOAD:
                break;
            case REQUEST_ID_LOAD:
                // After loading, the lists are reloaded so the new load shows.
                loadNotesAndWeighings();
                break;
            case 500:
                // OK from the note screen reloads the lists. A cancel may carry a changed waybill
                // status.
                if (resultCode == RESULT_OK) {
                    loadNotesAndWeighings();
                } else if (resultCode == RESULT_CANCELED) {
                    handleCanceledDataIntent(data);
                }
                break;
            case 601:
                // A cancelled result carrying a changed waybill status is handled by the waybill check.
                if (resultCode != RESULT_CANCELED || !handleCanceledDataIntent(data)) {
                    // Recording the question as asked keeps proceedAfterWeighing from requesting
                    // signature 2 again for this waybill.
                    PreferencesHelper.getInstance().setCurrentWeighbillSignature2Asked(true);
                }
                break;
            case 600:
                if (resultCode != RESULT_CANCELED || !handleCanceledDataIntent(data)) {
                    // The listener is attached again because onStop detached it while the summary
                    // screen was in front. finishTrip then reports through the callbacks of this
                    // activity.
                    Trip trip = Trip.getActiveTrip(getApplicationContext());
                    if (trip != null) {
                        trip.setTripProcessListener(this);
                        trip.finishTrip();
                    }
                }
                break;
            case 1400:
                if (resultCode == RESULT_CANCELED) {
                    handleCanceledDataIntent(data);
                }
                break;
            case 700:
                // Continues the trip flow at the combination mutation step; requires an active
                // trip.
                Trip.getActiveTrip(getApplicationContext()).checkCombinationMutationSetting();
                break;
            case 901:
                if (resultCode == RESULT_OK) {
                    updateSettingsDependentViews();
                }
                // After settings changed (901), the views refresh on OK and the flow continues at
                // the choose-destination step whatever the result.
                Trip.getActiveTrip(getApplicationContext()).checkChooseDestinationSetting();

                break;
            case 900:
                if (resultCode == RESULT_OK) {
                    updateSettingsDependentViews();
                }
                break;
            case 401:
                if (resultCode == RESULT_OK) {
                    // Acted upon in onStart, which opens the weighing options.
                    mPartialMutationSuccess = true;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Returns true when both the "status" and "waybill" extras are present, even if the waybill
    // JSON fails to parse. The status string must name a CheckWaybillStatus constant, or valueOf
    // throws. A parsed waybill goes through onWaybillCheckSuccess as if a status check had
    // returned it.
    private boolean handleCanceledDataIntent(final Intent data) {
        if (data != null && data.hasExtra("status") && data.hasExtra("waybill")) {
            WaybillService.CheckWaybillStatus status = WaybillService.CheckWaybillStatus.valueOf(
                    data.getStringExtra("status"));
            try {
                JSONObject waybillJson = new JSONObject(data.getStringExtra("waybill"));
                onWaybillCheckSuccess(status, new Waybill(waybillJson));
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }
        return false;
    }

    // Signature 4 already exists. Skip goes straight to finishTrip, and cancel keeps the trip
    // open.
    private void showWeighbillOntvangerSignedMessage() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.bgbalreadysignedtitle));

        b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        Trip.getActiveTrip(getApplicationContext()).finishTrip();
                    }
                });
        b.setNegativeButton(getResources().getString(R.string.cancel), null);
        b.setMessage(getResources().getString(R.string.weighbill_ontvanger_alreadysigned));

        alertDialog = b.show();
    }

    // Signature 2 already exists; this only informs, with no follow-up action.
    private void showWeighbillOntdoenerSignedMessage() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.bgbalreadysignedtitle));
        b.setNeutralButton(getResources().getString(R.string.ok), null);
        b.setMessage(getResources().getString(R.string.weighbill_ontdoener_alreadysigned));

        alertDialog = b.show();
    }

    // After a data sync the trip views and the weighing overlay's tare weight are refreshed. An
    // open picker reloads its locations, except in the planned origin and destination modes.
    // Notifications end up switched off in every case.
    @Override
    protected void onDataSyncFinished() {
        if (Trip.getActiveTrip(getApplicationContext()) != null) {
            updateSettingsDependentViews();

            if (mFragmentWeighing != null) {
                mFragmentWeighing.updateTarraWeight();
            }

            if (mFragmentLocation != null) {
                if (mFragmentLocation.mode != FragmentLocation.PICK_PLANNED_ORIGIN &&
                        mFragmentLocation.mode != FragmentLocation.PICK_PLANNED_DESTINATION) {
                    startLoadLocationsTask(
                            Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateRelationId());
                }
            }
        }

        PreferencesHelper.getInstance().setShouldShowNotification(false);
    }

    // Shared pattern of every task start below: nothing happens while the activity is finishing.
    // An existing fragment under the tag is reused instead of starting a second task. The new
    // fragment is added without a view using commitAllowingStateLoss, so a start right after state
    // saving does not throw.
    private void startAbortTask() {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            abortWaybillTaskFragment = (AbortWaybillTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_ABORT_TASK_FRAGMENT);

            if (abortWaybillTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    abortWaybillTaskFragment = AbortWaybillTaskFragment.newInstance(trip.getWaybill().getSerial(),
                            getLastKnownServiceLocation());
                    // The abort carries the waybill serial and the last known location.
                    fragmentManager.beginTransaction().add(abortWaybillTaskFragment, TAG_ABORT_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteAbortTask() {
        showProgressDialog(getResources().getString(R.string.trip_abortingweighbill_title),
                getResources().getString(R.string.trip_abortingweighbill), false);
    }

    // Pre, cancelled and post callbacks of each task follow the same shape: a progress dialog on
    // start, then dismissing it and removing the task fragment. The outcome itself arrives by
    // broadcast or in the post callback.
    @Override
    public void onCancelledAbortTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_ABORT_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteAbortTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_ABORT_TASK_FRAGMENT);
    }

    // A plain mutation with the given amount and unit, the active waybill's serial, the given key
    // and the last known location.
    private void startMutationTask(BigDecimal amount, UnitTypes.UnitType unitType, String waybillKey) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mutationTaskFragment = (MutationTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_MUTATION_TASK_FRAGMENT);

            if (mutationTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    mutationTaskFragment = MutationTaskFragment.newInstance(amount, unitType,
                            trip.getWaybill().getSerial(),
                            waybillKey, getLastKnownServiceLocation());
                    fragmentManager.beginTransaction().add(mutationTaskFragment, TAG_MUTATION_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    // Like startMutationTask, but also passes whether the waybill allows overriding origin and
    // destination.
    private void startMutationTaskWithLocations(BigDecimal amount, UnitTypes.UnitType unitType, String waybillKey) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mutationTaskFragment = (MutationTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_MUTATION_TASK_FRAGMENT);

            if (mutationTaskFragment == null) {
                boolean overridableOrigin = Trip.getActiveTrip(getApplicationContext()).getWaybill()
                        .isSettingOverridableOrigin();
                boolean overridableDestination = Trip.getActiveTrip(getApplicationContext()).getWaybill()
                        .isSettingOverridableDestination();
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    mutationTaskFragment = MutationTaskFragment.newInstance(amount, unitType, trip.getWaybill().getSerial
                                    (), waybillKey, getLastKnownServiceLocation(), overridableOrigin,
                            overridableDestination);
                    fragmentManager.beginTransaction().add(mutationTaskFragment, TAG_MUTATION_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteMutationTask() {
        showProgressDialog(getResources().getString(R.string.executingmutation_title),
                getResources().getString(R.string.executingmutation), false);
    }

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

    private void startPartialEstimationTask(BigDecimal amount, int id) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mSendPartialEstimatedAmountTaskFragment = (SendPartialEstimatedAmountTaskFragment) fragmentManager
                    .findFragmentByTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);

            // The amount is sent as a double together with the whole active waybill, the location
            // id and the last known location.
            if (mSendPartialEstimatedAmountTaskFragment == null && Trip.getActiveTrip(getApplicationContext()) != null) {
                    mSendPartialEstimatedAmountTaskFragment = SendPartialEstimatedAmountTaskFragment
                            .newInstance(amount.doubleValue(), Trip.getActiveTrip(getApplicationContext())
                                    .getWaybill(), id, getLastKnownServiceLocation());
                    fragmentManager.beginTransaction().add(mSendPartialEstimatedAmountTaskFragment,
                            TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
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

    // On success the trip takes the new estimated weight and the partial mutation is recorded in
    // preferences. The trip layout and weighing list are then refreshed, and an open mutation
    // overlay receives the updated waybill and weight.
    @Override
    public void onPostExecuteSendPartialEstimatedAmountTask(EstimatedWeight estimatedWeight) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);

        Trip.getActiveTrip(getApplicationContext()).handleEstimatedWeight(estimatedWeight);
        PreferencesHelper.getInstance().setPartialMutationsExecuted(true);

        partialMutationPerformed();

        if (mFragmentTrip != null) {
            mFragmentTrip.setupWeighingList();
        }

        if (mFragmentMutation != null) {
            mFragmentMutation.partialEstimationSucceeded(Trip.getActiveTrip(getApplicationContext()).getWaybill(),
                    estimatedWeight);
        } else {
            returnToFragment(mFragmentMutation, mFragmentTrip);
        }
    }

    // Error variant: same message layout as the mutation failure receiver. Skip leaves the
    // mutation overlay through fragmentFinished, and retry keeps it open.
    @Override
    public void onPostExecuteSendPartialEstimatedAmountTask(final com.lanribex.grip.models.Error error) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_SEND_PARTIAL_ESTIMATION_TASK_FRAGMENT);

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle(getResources().getString(R.string.warning));
        b.setMessage(getResources().getString(R.string.mutationerrormessage1) + " " + error.getMessage() + " " +
                getResources().getString(R.string.mutationerrormessage2) + " (" + error.getCode() + ")");
        b.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        if (mFragmentMutation != null) {
                            fragmentFinished(mFragmentMutation);
                        }
                    }
                });
        b.setNegativeButton(getResources().getString(R.string.retry), null);

        alertDialog = b.show();
    }

    // Asks the server whether the given signature exists for the active waybill; the answer
    // arrives in onPostExecuteCheckSignatureTask.
    private void startCheckSignatureTask(int signatureIndex) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            checkSignatureTaskFragment = (CheckSignatureTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_CHECK_SIGNATURE_TASK_FRAGMENT);

            if (checkSignatureTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    checkSignatureTaskFragment = CheckSignatureTaskFragment.newInstance(trip.getWaybill().getSerial(),
                            signatureIndex);
                    fragmentManager.beginTransaction().add(checkSignatureTaskFragment,
                            TAG_CHECK_SIGNATURE_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteCheckSignatureTask() {
        showProgressDialog(getResources().getString(R.string.checkingweighbill_title),
                getResources().getString(R.string.checkingweighbill), false);
    }

    @Override
    public void onCancelledCheckSignatureTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_CHECK_SIGNATURE_TASK_FRAGMENT);
        proceedAfterWeighing = false;
    }

    @Override
    public void onPostExecuteCheckSignatureTask(int signatureIndex, boolean signed) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_CHECK_SIGNATURE_TASK_FRAGMENT);

        // An existing signature only shows a message (index 2) or offers skipping to the finish
        // (index 4). A missing one opens the signing screen. Either way the pending weighing
        // follow-up is done.
        if (signed) {
            if (signatureIndex == 2) {
                showWeighbillOntdoenerSignedMessage();
            } else if (signatureIndex == 4) {
                showWeighbillOntvangerSignedMessage();
            }
        } else {
            startSigningProcedure(signatureIndex);
        }

        proceedAfterWeighing = false;
    }

    private void startFinishWaybillTask() {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            finishWaybillTaskFragment = (FinishWaybillTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_FINISH_WAYBILL_TASK_FRAGMENT);

            if (finishWaybillTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    // The finish carries the waybill serial and the last known location; the
                    // failure case arrives as a broadcast.
                    finishWaybillTaskFragment = FinishWaybillTaskFragment.newInstance(
                            trip.getWaybill().getSerial(), getLastKnownServiceLocation());
                    fragmentManager.beginTransaction().add(finishWaybillTaskFragment,
                            TAG_FINISH_WAYBILL_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteFinishTask() {
        showProgressDialog(getResources().getString(R.string.finishingweighbill_title),
                getResources().getString(R.string.finishingweighbill), false);
    }

    @Override
    public void onCancelledFinishTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_FINISH_WAYBILL_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteFinishTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_FINISH_WAYBILL_TASK_FRAGMENT);
    }

    private void startUpdateDeliveryDateTask(GregorianCalendar calendar) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            updateDeliveryDateTaskFragment =
                    (UpdateDeliveryDateTaskFragment) fragmentManager.findFragmentByTag(
                            TAG_UPDATE_DELIVERY_DATE_TASK_FRAGMENT);

            if (updateDeliveryDateTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    // The whole active waybill and the chosen date go to the task; success and
                    // failure arrive as broadcasts handled in setupReceivers.
                    updateDeliveryDateTaskFragment = UpdateDeliveryDateTaskFragment.newInstance(trip.getWaybill(),
                            calendar);
                    fragmentManager.beginTransaction().add(updateDeliveryDateTaskFragment,
                            TAG_UPDATE_DELIVERY_DATE_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteUpdateDeliveryDateTask() {
        showProgressDialog(getResources().getString(R.string.updatingdeliverydate_title),
                getResources().getString(R.string.updatingdeliverydate), false);
    }

    @Override
    public void onCancelledUpdateDeliveryDateTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_DELIVERY_DATE_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteUpdateDeliveryDateTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_DELIVERY_DATE_TASK_FRAGMENT);
    }

    // Loading locations is quick enough here that no progress dialog is shown.
    @Override
    public void onPreExecuteLoadLocationsTask() {

    }

    // Sends the chosen origin for the active waybill; the result continues in
    // onPostExecuteUpdateOriginLocationTask.
    private void startUpdateOriginLocationTask(TBLocation tbLocation) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            updateOriginLocationTaskFragment = (UpdateOriginLocationTaskFragment) fragmentManager
                    .findFragmentByTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);

            if (updateOriginLocationTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    updateOriginLocationTaskFragment =
                            UpdateOriginLocationTaskFragment.newInstance(trip.getWaybill().getSerial(), tbLocation);
                    fragmentManager.beginTransaction().add(updateOriginLocationTaskFragment,
                            TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteUpdateOriginLocationTask() {
        showProgressDialog(getResources().getString(R.string.updatingoriginlocationtitle),
                getResources().getString(R.string.updatingoriginlocationmessage), false);
    }

    @Override
    public void onCancelledUpdateOriginLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteUpdateOriginLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_ORIGIN_LOCATION_TASK_FRAGMENT);
        // Return from location picker.
        if (mFragmentLocation != null) {
            // The picker is closed, and the trip fragment shows the new origin.
            returnToFragment(mFragmentLocation, mFragmentTrip);
        }
        mFragmentTrip.originLocationUpdated();

        // An overridable origin finishes the waybill right away.
        if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableOrigin()) {
            startFinishWaybillTask();
        } else {
            // Otherwise the trip continues its own flow after the origin change.
            Trip.getActiveTrip(getApplicationContext()).onOriginLocationUpdated();
        }
    }

    private void startUpdateDestinationLocationTask(TBLocation tbLocation) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            updateDestinationLocationTaskFragment =
                    (UpdateDestinationLocationTaskFragment) fragmentManager.findFragmentByTag(
                            TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);

            if (updateDestinationLocationTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    updateDestinationLocationTaskFragment =
                            UpdateDestinationLocationTaskFragment.newInstance(trip.getWaybill().getSerial(),
                                    tbLocation);
                    fragmentManager.beginTransaction().add(updateDestinationLocationTaskFragment,
                            TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteUpdateDestinationLocationTask() {
        showProgressDialog(getResources().getString(R.string.updatingdestinationlocationtitle),
                getResources().getString(R.string.updatingdestinationlocationmessage), false);
    }

    @Override
    public void onCancelledUpdateDestinationLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteUpdateDestinationLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_DESTINATION_LOCATION_TASK_FRAGMENT);

        // Return from location picker.
        if (mFragmentLocation != null) {
            // The picker is closed, and the trip fragment shows the new destination. An
            // overridable destination then starts finishing the waybill, and otherwise the trip
            // continues its flow.
            returnToFragment(mFragmentLocation, mFragmentTrip);
        }

        mFragmentTrip.destinationLocationUpdated();

        // An overridable destination finishes the waybill right away.
        if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableDestination()) {
            startFinishWaybillTask();
        } else {
            Trip.getActiveTrip(getApplicationContext()).onDestinationLocationUpdated();
        }
    }

    private void startDownloadLocationsTask(int templateRelationId) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            downloadLocationsTaskFragment =
                    (DownloadLocationsTaskFragment) fragmentManager.findFragmentByTag(
                            TAG_DOWNLOAD_LOCATIONS_TASK_FRAGMENT);

            if (downloadLocationsTaskFragment == null) {
                // Downloads the partner locations of the given relation; failure arrives as the
                // locationsyncfailed broadcast.
                downloadLocationsTaskFragment = DownloadLocationsTaskFragment.newInstance(templateRelationId);
                fragmentManager.beginTransaction().add(downloadLocationsTaskFragment,
                        TAG_DOWNLOAD_LOCATIONS_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteDownloadLocationsTask() {
        showProgressDialog(null, getResources().getString(R.string.downloading_locations_msg), false);
    }

    @Override
    public void onCancelledDownloadLocationsTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_DOWNLOAD_LOCATIONS_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteDownloadLocationsTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_DOWNLOAD_LOCATIONS_TASK_FRAGMENT);
    }

    // Runs silently without a progress dialog, since the wait-for-weighing overlay is on screen;
    // failure arrives as the downloadweighingfailed broadcast.
    private void startDownloadWeighingTask(String weighingSerial, String waybillSerial) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            downloadWeighingTaskFragment =
                    (DownloadWeighingTaskFragment) fragmentManager.findFragmentByTag(
                            TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);

            if (downloadWeighingTaskFragment == null) {
                downloadWeighingTaskFragment = DownloadWeighingTaskFragment.newInstance(
                        weighingSerial, waybillSerial);
                fragmentManager.beginTransaction().add(downloadWeighingTaskFragment,
                        TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCancelledDownloadWeighingTask() {
        removeFragmentWithTag(TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteDownloadWeighingTask() {
        removeFragmentWithTag(TAG_DOWNLOAD_WEIGHING_TASK_FRAGMENT);
        if (mFragmentWaitForWeighing != null) {
            // The overlay learns that an attempt completed, successful or not.
            mFragmentWaitForWeighing.onWeighingAttempted();
        }
    }

    @Override
    public void onPreExecuteDownloadWeighingTask() {}

    private void startUpdateEstimatedAmountTask(BigDecimal amount, Waybill waybill, Location location) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            estimatedAmountTaskFragment =
                    (EstimatedAmountTaskFragment) fragmentManager.findFragmentByTag(
                            TAG_UPDATE_ESTIMATED_AMOUNT_TASK_FRAGMENT);

            if (estimatedAmountTaskFragment == null) {
                // Amount, waybill and location are passed through; failure arrives as the
                // updateestimatedamountfailed broadcast.
                estimatedAmountTaskFragment = EstimatedAmountTaskFragment.newInstance(amount, waybill,
                        location);
                fragmentManager.beginTransaction().add(estimatedAmountTaskFragment,
                        TAG_UPDATE_ESTIMATED_AMOUNT_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteUpdateEstimatedAmountTask() {
        showProgressDialog(null, getResources().getString(R.string.update_estimated_amount_msg), false);
    }

    @Override
    public void onCancelledUpdateEstimatedAmountTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_ESTIMATED_AMOUNT_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteUpdateEstimatedAmountTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_ESTIMATED_AMOUNT_TASK_FRAGMENT);
    }

    private void startWeighingTask(String deviceId, Weighing.WeighingType weighingType,
            String truckLicensePlate, String
            trailerLicensePlate, int firstAxisCount, String comment, String registrationNumber) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            weighingTaskFragment =
                    (WeighingTaskFragment) fragmentManager.findFragmentByTag(TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);

            if (weighingTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    // The weighing carries the waybill serial, the device and vehicle data from
                    // the weighing overlay, and the last known location.
                    weighingTaskFragment = WeighingTaskFragment.newInstance(
                            trip.getWaybill().getSerial(), deviceId, weighingType, truckLicensePlate,
                            trailerLicensePlate,
                            firstAxisCount, comment, registrationNumber, getLastKnownServiceLocation());
                    fragmentManager.beginTransaction().add(weighingTaskFragment,
                            TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT)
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

    @Override
    public void onPostExecuteWeighingTask() {
        dismissProgressDialog();

        removeFragmentWithTag(TAG_WEIGHING_FRAGMENT_TASK_FRAGMENT);
        if (mFragmentWeighing != null) {
            // Lets the overlay leave its waiting state; the weighing itself arrives by the
            // weighingsucceeded or weighingfailed broadcast.
            mFragmentWeighing.weighingFinished();
        }
    }

    private void startSearchWeighingTask(String waybillSerial, String waybillKey, Weighing.WeighingType weighingType,
            String lastWeighingDescription) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            searchWeighingTaskFragment = (SearchWeighingTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);

            if (searchWeighingTaskFragment == null) {
                // Searches for an existing weighing of the given type, using the last weighing
                // description stored in preferences as a hint.
                searchWeighingTaskFragment = SearchWeighingTaskFragment.newInstance(waybillSerial,
                        weighingType, waybillKey, lastWeighingDescription);
                fragmentManager.beginTransaction().add(searchWeighingTaskFragment,
                        TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT)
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

    @Override
    public void onPostExecuteSearchWeighingTask(Weighing weighing) {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_SEARCH_WEIGHING_FRAGMENT_TASK_FRAGMENT);
        if (mFragmentWeighing != null) {
            // The result, which may be absent, goes to the weighing overlay when it is open.
            mFragmentWeighing.searchWeighingFinished(weighing);
        }
    }

    private void startSearchNearbyBridgesTask() {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            searchNearbyBridgesTask = (SearchNearbyBridgesTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);

            if (searchNearbyBridgesTask == null) {
                // Without a last known location no search starts; searchForBridges checks this
                // before calling and warns the driver.
                if (getLastKnownServiceLocation() != null) {
                    searchNearbyBridgesTask = SearchNearbyBridgesTaskFragment.newInstance(
                            getLastKnownServiceLocation());
                    fragmentManager.beginTransaction().add(searchNearbyBridgesTask,
                            TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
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
        // The found bridges arrive by the gpsbridgessucceeded broadcast, not in this callback.
        removeFragmentWithTag(TAG_SEARCH_NEARBY_BRIDGES_TASK_FRAGMENT);
    }

    // Removes one overlay, shows the screen below it, and updates the header title for that
    // screen. The field of the closed overlay is then nulled so the next start creates a fresh
    // one. Closing an estimated-amount mutation (mode 2) refreshes the estimate and lets the trip
    // check it.
    private void returnToFragment(Fragment fragmentToClose, Fragment fragmentToShow) {
        getSupportFragmentManager().beginTransaction().remove(fragmentToClose).show(fragmentToShow)
                .commitAllowingStateLoss();

        if (fragmentToShow instanceof DayTrackingFragmentTrip) {
            setHeader(getResources().getString(R.string.trip_nav_bar_title), getResources().getColor(
                    R.color.app_color));
        } else if (fragmentToShow instanceof DefaultFragmentTrip) {
            setHeader(getResources().getString(R.string.trip_nav_bar_title), getResources().getColor(
                    R.color.bgbheadercolor));
        }

        if (fragmentToClose instanceof FragmentWaitForWeighing) {
            mFragmentWaitForWeighing = null;
        } else if (fragmentToClose instanceof FragmentMutation) {
            if (((FragmentMutation) fragmentToClose).mode == 2) {
                mFragmentTrip.updateEstimatedAmount();
                Trip.getActiveTrip(getApplicationContext()).checkEstimatedAmountSetting();
            }
            mFragmentMutation = null;
        } else if (fragmentToClose instanceof FragmentWeighing) {
            mFragmentWeighing = null;
        } else if (fragmentToClose instanceof FragmentLocation) {
            // Leaving a planned origin or destination pick clears the stored planned location. The
            // header buttons and slide menu, which the picker disables, are enabled again.
            if (((FragmentLocation) fragmentToClose).mode == FragmentLocation.PICK_PLANNED_ORIGIN) {
                PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(null);
            } else if (((FragmentLocation) fragmentToClose).mode == FragmentLocation.PICK_PLANNED_DESTINATION) {
                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(null);
            }
            setHeaderButtonsEnabled(true, true);
            mFragmentLocation = null;
        } else if (fragmentToClose instanceof FragmentAddLocation) {
            mFragmentAddLocation = null;
        }
    }

    private void returnToTripFromAddLocation() {
        // Closes both the add-location form and the picker in one transaction and shows the trip
        // screen. Unlike returnToFragment this uses plain commit, so it must run before state is
        // saved.
        getSupportFragmentManager().beginTransaction().remove(mFragmentAddLocation).remove(mFragmentLocation)
                .show(mFragmentTrip).commit();

        setHeader(getResources().getString(R.string.trip_nav_bar_title), getResources().getColor(
                R.color.bgbsectioncolor));

        mFragmentLocation = null;
        mFragmentAddLocation = null;
    }

    // Loads the message resource and delegates.
    public void showFinishedDialog(int iconRes, int messageRes, FinishDialog.FinishDialogListener finishedDialog) {
        showFinishedDialog(iconRes, getResources().getString(messageRes), finishedDialog);
    }

    public void showFinishedDialog(int iconRes, int messageRes) {
        showFinishedDialog(iconRes, messageRes, null);
    }

    // Shows the dialog for 2.5 seconds. The caller's listener, if any, is added first. A second
    // listener nulls mFinishDialog when the dialog goes away.
    public void showFinishedDialog(int iconRes, String message, FinishDialog.FinishDialogListener finishedDialog) {
        mFinishDialog = new FinishDialog(this);
        mFinishDialog.setText(message);
        mFinishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        mFinishDialog.setImage(getResources().getDrawable(iconRes));
        mFinishDialog.setTimerTime(2500);
        if (finishedDialog != null) {
            mFinishDialog.addFinishDialogListener(finishedDialog);
        }
        mFinishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                mFinishDialog = null;
            }
        });
        mFinishDialog.show();
    }

    @Override
    protected void onFreetrackServiceBound() {
        // Freetrack may have been switched on by the license check result, so tracking starts only
        // if it is on now.
        if (ConfigurationHelper.getInstance().getUseFreetrack()) {
            startTracking();
        }
    }

    @Override
    public void showAlertDialog(AlertDialog.Builder builder) {
        // Keeps the shown dialog in alertDialog so onDestroy dismisses it with the others.
        alertDialog = builder.show();
    }

    @Override
    public void setHeader(String title, int color) {
        mHeaderView.setTitle(title);
        // A subtitle belongs to the screen that set it; a new header drops it.
        mHeaderView.removeSubtitle();
    }

    @Override
    public void setHeaderSubtitle(String subtitle) {
        mHeaderView.setSubtitle(subtitle);
    }

    // Abort and finish buttons reuse the back-press decision, so the same rules pick between
    // finishing and aborting.
    @Override
    public void tripAbortPressed() {
        onBackPressed();
    }

    @Override
    public void tripFinishRepetitivePressed() {
        onBackPressed();
    }

    @Override
    public void tripBreakPressed() {
        // A rest always goes through ActivityEvent with request code REQUEST_ID_REST.
        Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
        intent.putExtra("eventtype", Event.EventType.rest.getValue());
        startActivityForResult(intent, REQUEST_ID_REST);
    }

    @Override
    public void tripLoadPressed() {
        // An overridable origin first asks for a load location. With day tracking and a work
        // period, ActivityEvent starts a loading event with the product and the chosen origin, or
        // else the waybill's origin. Without day tracking the weighing options appear.
        if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableOrigin()) {
            startFragmentLocationWithMode(FragmentLocation.LOAD);
        } else {
            if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                    PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
                Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                intent.putExtra("eventtype", Event.EventType.loading.getValue());

                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null && trip.getWaybill() != null) {
                    intent.putExtra("product", trip.getWaybill().getTemplateProduct());
                    if (trip.getWaybill().isTemplateChooseOrigin()) {
                        intent.putExtra("location", PreferencesHelper.getInstance()
                                .getCurrentWaybillOriginLocation());
                    } else {
                        intent.putExtra("location", trip.getWaybill().getOrigin().toTBLocation());
                    }
                }
                startActivityForResult(intent, REQUEST_ID_LOAD);
            } else {
                showWeighingOptions();
            }
        }
    }

    @Override
    public void tripUnloadPressed() {
        // Mirrors tripLoadPressed for unloading, with the destination instead of the origin.
        if (Trip.getActiveTrip(getApplicationContext()).getWaybill().isSettingOverridableDestination()) {
            startFragmentLocationWithMode(FragmentLocation.UNLOAD);
        } else {
            if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                    PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
                Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                intent.putExtra("eventtype", Event.EventType.unloading.getValue());
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null && trip.getWaybill() != null) {
                    intent.putExtra("product", trip.getWaybill().getTemplateProduct());

                    if (trip.getWaybill().isTemplateChooseDestination()) {
                        intent.putExtra("location", PreferencesHelper.getInstance()
                                .getCurrentWaybillDestinationLocation());
                    } else {
                        intent.putExtra("location", trip.getWaybill().getDestination().toTBLocation());
                    }
                }
                startActivityForResult(intent, REQUEST_ID_UNLOAD);
            } else {
                showWeighingOptions();
            }
        }
    }

    @Override
    public void tripWeighPressed() {
        showWeighingOptions();
    }

    @Override
    public void tripMapOriginPressed() {
        // Opens the map on the waybill origin only; a missing trip does nothing.
        if (Trip.getActiveTrip(getApplicationContext()) != null) {
            startActivityMapForLocation(
                    Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().toTBLocation(), null);
        }
    }

    @Override
    public void tripMapDestinationPressed() {
        if (Trip.getActiveTrip(getApplicationContext()) != null) {
            startActivityMapForLocation(null,
                    Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().toTBLocation());
        }
    }

    @Override
    public void tripMapLocationsPressed() {
        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {
            // Shows origin and destination on one map, each only when the trip allows its map
            // button; a hidden one is passed as null.
            startActivityMapForLocation(
                    trip.showOriginMapButton() ? trip.getWaybill().getOrigin().toTBLocation() : null,
                    trip.showDestinationMapButton() ? trip.getWaybill().getDestination().toTBLocation() :
                            null);
        }
    }

    @Override
    public void tripEstimatedAmountPressed() {
        // Mode 2 opens the mutation overlay for entering an estimated amount.
        startFragmentManualMutationWithMode(2);
    }

    @Override
    public void tripChangedDeliveryDate(GregorianCalendar date) {
        startUpdateDeliveryDateTask(date);
    }

    @Override
    public void downloadWeighing(String weighingSerial, String waybillSerial) {
        startDownloadWeighingTask(weighingSerial, waybillSerial);
    }

    // FragmentWaitForWeighing callbacks

    @Override
    public void fragmentFinished(Fragment fragment) {
        // The overlay closes only when the trip allows it. After the wait overlay closes, the
        // weighing button reflects the waybill again.
        if (Trip.getActiveTrip(getApplicationContext()).shouldFragmentFinish()) {
            returnToFragment(fragment, mFragmentTrip);
            if (fragment instanceof FragmentWaitForWeighing) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    if (mFragmentTrip != null && trip.getWaybill() != null) {
                        mFragmentTrip.updateWeighingButton(trip.getWaybill());
                    }
                }
            }
        }
    }

    // FragmentLocationCallbacks

    @Override
    public void fragmentLocationStartsAddLocationFragment(int mode) {
        // Opens the add-location form with the picker's mode and looks up the address of the
        // current location.
        startFragmentAddLocationWithMode(mode);
    }

    // FragmentLocationCallbacks

    @Override
    public void fragmentLocationStartsLoading() {
        // The picker is closed first. With day tracking and a work period, a loading event starts
        // in ActivityEvent. Otherwise the mutation overlay opens in load mode 3.
        if (mFragmentLocation != null) {
            returnToFragment(mFragmentLocation, mFragmentTrip);
        }

        if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
            Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
            intent.putExtra("eventtype", Event.EventType.loading.getValue());
            if (Trip.getActiveTrip(getApplicationContext()) != null &&
                    Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
                intent.putExtra("product",
                        Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateProduct());
            }
            startActivityForResult(intent, REQUEST_ID_LOAD);
        } else {
            startFragmentManualMutationWithMode(3);
        }
    }

    // FragmentLocationCallbacks

    @Override
    public void fragmentLocationStartsUnloading() {
        // Unloading counterpart of fragmentLocationStartsLoading, using unload mode 4.
        if (mFragmentLocation != null) {
            returnToFragment(mFragmentLocation, mFragmentTrip);
        }

        if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
            Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
            intent.putExtra("eventtype", Event.EventType.unloading.getValue());
            if (Trip.getActiveTrip(getApplicationContext()) != null &&
                    Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
                intent.putExtra("product",
                        Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateProduct());
            }
            startActivityForResult(intent, REQUEST_ID_UNLOAD);
        } else {
            startFragmentManualMutationWithMode(4);
        }
    }

    @Override
    public void setHeaderButtonsEnabled(boolean leftButton, boolean rightButton) {
        mHeaderView.enableLeftHeaderButton(leftButton);
        mHeaderView.enableRightHeaderButton(rightButton);

        /*
         * There exist cases (like while choosing location) when user must not leave screen by swiping
         * sliding menu.
         */
        getSlidingMenu().setSlidingEnabled(leftButton);
    }

    @Override
    public void saveEstimatedWeight(BigDecimal amount) {
        // Starts saving the estimate with the last known location; nothing happens without an
        // active trip.
        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip != null) {
            startUpdateEstimatedAmountTask(amount, trip.getWaybill(), getLastKnownServiceLocation());
        }
    }

    @Override
    public void fragmentMutationCompleted(BigDecimal amount, UnitTypes.UnitType unitType) {
        // The dialog reads as the formatted amount, the unit in lower case and the loaded text.
        // Its dismissal broadcasts loadamountentered, whose receiver refreshes the trip layout.
        // The mutation overlay closes right away.
        showFinishedDialog(R.drawable.icon_complete_small,
                Utilities.formatAmount(amount, unitType) + " " +
                        UnitTypes.stringForUnitType(ActivityTrip.this, unitType).toLowerCase(Locale
                                .getDefault()) +
                        " " +
                        getResources().getString(R.string.loaded_lowercase), new FinishDialog.FinishDialogListener() {
                    @Override
                    public void onDialogDismissed() {
                        Intent intent = new Intent().setAction("com.lanribex.grip.loadamountentered");
                        sendBroadcast(intent);
                    }
                });

        returnToFragment(mFragmentMutation, mFragmentTrip);
    }

    @Override
    public void fragmentMutationstartsMutation(BigDecimal amount, UnitTypes.UnitType unitType, String manualReason) {
        // The overlay's arguments go unchanged to startMutationTaskWithLocations.
        startMutationTaskWithLocations(amount, unitType, manualReason);
    }

    @Override
    public void fragmentMutationstartsEstimationLoad(BigDecimal amount) {
        // Requires a stored last load location, whose id identifies the partial estimation. The
        // unload variant below uses the last unload location.
        startPartialEstimationTask(amount, PreferencesHelper.getInstance().getLastLoadLocation().getLocationId());
    }

    @Override
    public void fragmentMutationstartsEstimationUnLoad(BigDecimal amount) {
        startPartialEstimationTask(amount, PreferencesHelper.getInstance().getLastUnloadLocation().getLocationId());
    }

    @Override
    public boolean searchForBridges(boolean showNoGpsWarning) {
        // Returns whether a search started. Without a location, false is returned, and a warning
        // appears only if the caller asks for it.
        if (getLastKnownServiceLocation() != null) {
            startSearchNearbyBridgesTask();
            return true;
        } else {
            if (showNoGpsWarning) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(getResources().getString(R.string.nogpsavailabletitle));
                b.setCancelable(true);
                b.setNeutralButton(getResources().getString(R.string.ok), null);
                b.setMessage(getResources().getString(R.string.nogpsavailablemessage));
                alertDialog = b.show();
            }
            return false;
        }
    }

    @Override
    public void bridgesUpdated(ArrayList<WeighBridge> bridges) {}

    // FragmentWeighingCallbacks

    @Override
    public void searchForWeighing(Weighing.WeighingType type) {
        // Passes the active waybill's serial and key with the last stored weighing description.
        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {
            startSearchWeighingTask(trip.getWaybill().getSerial(), trip.getWaybill().getKey(), type,
                    PreferencesHelper.getInstance().getLastWeighingDescription());
        }
    }

    // FragmentWeighingCallbacks

    @Override
    public void startWeighing(String deviceId, Weighing.WeighingType weighingType, String truckLicensePlate,
            String
            trailerLicensePlate, int firstAxisCount, String comment, String registrationNumber) {
        // Passes the weighing overlay's input to startWeighingTask unchanged.
        startWeighingTask(deviceId, weighingType, truckLicensePlate, trailerLicensePlate,
                firstAxisCount, comment, registrationNumber);
    }

    // TripProcessCallbacks

    @Override
    public void showAmountLeftInTransportWarning(BigDecimal amount, UnitTypes.UnitType unitType) {
        // The warning reads as amountleftintransport1, the amount, the unit in lower case and
        // amountleftintransport2. Finishing anyway first saves a note with the amount left and
        // then starts the finish task.
        String warningMessage1 = getResources().getString(R.string.amountleftintransport1);
        String warningAmount = Utilities.formatAmount(amount, unitType);
        String warningUnit = UnitTypes.stringForUnitType(ActivityTrip.this, unitType)
                .toLowerCase(Locale.getDefault());
        String warningMessage2 = getResources().getString(R.string.amountleftintransport2);

        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(getResources().getString(R.string.warning));

        b.setPositiveButton(getResources().getString(R.string.finish_alert_btn_title),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        addNoteWithLeftAmount();
                        finishTrip();
                    }
                });
        b.setNegativeButton(getResources().getString(R.string.cancel), null);
        b.setMessage(
                warningMessage1 + " " + warningAmount + " " + warningUnit + " " +
                        warningMessage2);
        alertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void showTemplateNotAvailableWarning() {
        // Trip-triggered variant of the same non-cancelable dialog that ends the screen.
        showTemplateNotAvailable();
    }

    // TripProcessCallbacks

    @Override
    public void showChooseDestinationDialog() {
        // Not cancelable by tapping outside. OK opens the picker in PICK_DESTINATION mode, and
        // cancel leaves the destination as it is.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle(getResources().getText(R.string.choose_destination));
        b.setMessage(getResources().getText(R.string.choose_destination_warning));
        b.setPositiveButton(getResources().getText(R.string.ok),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        startFragmentLocationWithMode(FragmentLocation.PICK_DESTINATION);
                    }
                });
        b.setNegativeButton(getResources().getString(R.string.cancel), null);
        chooseDestinationDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void showNoCombinationVolume() {
        // Only informs; the combination mutation cannot go on without a volume.
        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(getResources().getString(R.string.warning));
        b.setMessage(getResources().getString(R.string.trip_nocombinationvolume));
        b.setNeutralButton(getResources().getString(R.string.ok), null);
        alertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void showNoTruckVolume() {
        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(getResources().getString(R.string.warning));
        b.setMessage(getResources().getString(R.string.trip_notruckvolume));
        b.setNeutralButton(getResources().getString(R.string.ok), null);
        alertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void showTripFinished() {
        // After the timed dialog, broadcasts finishactivity, removes the active trip and finishes.
        // Tracking is left as onStop decides.
        showFinishedDialog(R.drawable.icon_complete_small, R.string.tripfinished,
                new FinishDialog.FinishDialogListener() {
                    @Override
                    public void onDialogDismissed() {
                        Intent intent = new Intent().setAction("com.lanribex.grip.finishactivity");
                        sendBroadcast(intent);
                        Trip.removeActiveTrip(getApplicationContext());
                        finish();
                    }
                }
        );
    }

    // TripProcessCallbacks

    @Override
    public void showTripAborted() {
        // Unlike the finished case, no finishactivity broadcast is sent.
        showFinishedDialog(R.drawable.icon_complete_small, R.string.weighbillaborted,
                new FinishDialog.FinishDialogListener() {
                    @Override
                    public void onDialogDismissed() {
                        Trip.removeActiveTrip(getApplicationContext());
                        finish();
                    }
                }
        );
    }

    // TripProcessCallbacks

    @Override
    public void showOriginWeighingAlert() {
        // Shown until the driver has confirmed it once; later calls do nothing.
        if (!originWeighingAlertDismissed) {
            AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
            b.setTitle(getResources().getText(R.string.origin_weighing));
            b.setMessage(getResources().getText(R.string.origin_weighing_warning));
            b.setNeutralButton(getResources().getText(R.string.ok), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    originWeighingAlertDismissed = true;
                }
            });
            alertDialog = b.show();
        }
    }

    // TripProcessCallbacks

    @Override
    public void showSignatureNeeded(final int signatureIndex) {
        // Index 4 switches to the signature 4 texts; any other index uses the signature 2 texts.
        // The dialog cannot be cancelled, and proceeding checks on the server whether the
        // signature already exists.
        CharSequence title = getResources().getText(R.string.signatureontdoenerrequired);
        CharSequence message = getResources().getText(R.string.ontdoener_signature_required);
        if (signatureIndex == 4) {
            title = getResources().getText(R.string.signatureontvangerrequired);
            message = getResources().getText(R.string.ontvanger_signature_required);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(title);
        b.setMessage(message);
        b.setNeutralButton(getResources().getText(R.string.proceed_to_signing),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        startCheckSignatureTask(signatureIndex);
                    }
                });
        b.setCancelable(false);
        alertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void startSigning(int signatureIndex) {
        // Skips the prompt and checks the signature directly.
        startCheckSignatureTask(signatureIndex);
    }

    // TripProcessCallbacks

    @Override
    public void chooseOrigin() {
        // The choose-origin dialog appears only when no picker is open and no earlier
        // choose-origin dialog is showing.
        if (mFragmentLocation == null && (chooseOriginDialog == null || !chooseOriginDialog.isShowing())) {
            showChooseOriginDialog();
        }
    }

    // TripProcessCallbacks

    @Override
    public void updateOrigin(TBLocation location) {
        startUpdateOriginLocationTask(location);
    }

    // TripProcessCallbacks

    @Override
    public void updateDestination(TBLocation destination) {
        startUpdateDestinationLocationTask(destination);
    }

    // TripProcessCallbacks

    @Override
    public void estimateWeight() {
        // The trip asks for an estimate with the same mode 2 overlay as the estimated-amount
        // button.
        startFragmentManualMutationWithMode(2);
    }

    // TripProcessCallbacks

    @Override
    public void finishTrip() {
        // The trip's finish request starts the finish waybill task.
        startFinishWaybillTask();
    }


    // TripProcessCallbacks

    @Override
    public void showDestinationReachedDialog(String title, String message, String buttonText) {
        // Do not show dialog if the BGB is already finished.
        if (!Trip.getActiveTrip(getApplicationContext()).isTripFinished() &&
                finishWaybillTaskFragment == null &&
                !confirmationShown) {
            // The dialog appears only if the trip is not finished, no finish task is running, and
            // no finish confirmation is open. It cannot be cancelled; the positive button
            // continues at the choose-destination step, and hide closes it. The
            // destinationlocationleft broadcast also dismisses it.
            AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
            b.setCancelable(false);
            b.setTitle(title);
            b.setMessage(message);

            b.setPositiveButton(buttonText, new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    Trip.getActiveTrip(getApplicationContext()).checkChooseDestinationSetting();
                }
            });
            b.setNegativeButton(getResources().getString(R.string.hide), null);

            destinationReachedDialog = b.show();
        }
    }

    // TripProcessCallbacks

    @Override
    public void setDestination(TBLocation location) {
        // The old destination is always reset. A new one is set only for a location with GPS
        // coordinates, so null or a location without coordinates leaves none. Nothing happens
        // while the location service is not bound.
        LocationService service = getLocationService();
        if (service != null) {
            service.resetDestination();
            if (location != null && location.hasGpsCoordinates()) {
                service.setDestination(location.getLatitude(), location.getLongitude());
            }
        }
    }

    // TripProcessCallbacks

    @Override
    public void resetDestinationTrigger() {
        // Resets the location service's destination trigger; does nothing while the service is not
        // bound.
        LocationService service = getLocationService();
        if (service != null) {
            service.resetDestinationTrigger();
        }
    }

    // TripProcessCallbacks

    @Override
    public void downloadNotesAndWeighings() {
        // Same background reload as loadNotesAndWeighings, requested by the trip.
        new LoadNotesAndWeighingsAsyncTask().execute();
    }

    // TripProcessCallbacks

    @Override
    public void showWeighingOptionsDialog(ArrayList<OptionsItem> items) {
        // Unlike showWeighingOptions, the trip built these items, and the chosen item goes back to
        // it to act on.
        final OptionsItemAdapter adapter = new OptionsItemAdapter(ActivityTrip.this,
                R.layout.row_optionsitem, items);

        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);

        b.setTitle(getResources().getString(R.string.chooseweighingtypetitle));
        b.setAdapter(adapter, new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                OptionsItem item = (OptionsItem) adapter.getItem(which);
                Trip.getActiveTrip(getApplicationContext()).onWeighingOptionSelected(item);
            }
        });
        b.setNeutralButton(getResources().getString(R.string.cancel), null);

        alertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void startManualMutationWithMode(int mode) {
        startFragmentManualMutationWithMode(mode);
    }

    // TripProcessCallbacks

    @Override
    public void startWaitForWeighing() {
        startFragmentWaitForWeighing();
    }

    // TripProcessCallbacks

    @Override
    public void startStandAloneWeighing() {
        startFragmentWeighing();
    }

    // TripProcessCallbacks

    @Override
    public void weighingReceived(Weighing weighing) {
        // The lists reload first. An open mutation overlay gets the weighing and a confirmation.
        // With the trip screen visible, the confirmation's dismissal continues through
        // proceedAfterWeighing. While a weighing or wait overlay is visible, nothing is shown,
        // since those screens handle the result themselves.
        loadNotesAndWeighings();

        if (mFragmentMutation != null) {
            mFragmentMutation.mutationSucceeded(
                    Trip.getActiveTrip(getApplicationContext()).getWaybill(), weighing);
            showFinishedDialog(R.drawable.icon_complete_small, R.string.mutationexecuted);
        } else if (mFragmentWeighing != null && mFragmentWeighing.isVisible()) {
            // Nothing to show while the weighing fragment is visible.
        } else if (mFragmentWaitForWeighing != null && mFragmentWaitForWeighing.isVisible()) {
            // Nothing to show while the wait for weighing fragment is visible.
        } else if (mFragmentTrip != null && mFragmentTrip.isVisible()) {
            showFinishedDialog(R.drawable.icon_complete_small, R.string.mutationexecuted,
                    new FinishDialog.FinishDialogListener() {
                        @Override
                        public void onDialogDismissed() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    proceedAfterWeighing();
                                }
                            });
                        }
                    });
        }

        // Runs whichever branch was taken, so the weighing-moment bookkeeping is not skipped.
        updateAfterWeighing();
    }

    // With weighing moment 1 or 2, a weighing counts as done before the trip end. This changes
    // what back offers, and the weighing and abort buttons are refreshed to match.
    private void updateAfterWeighing() {
        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {

            if (trip.getWaybill().getSettingWeighingMoment() == 1 ||
                    trip.getWaybill().getSettingWeighingMoment() == 2) {
                PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);

                mFragmentTrip.updateWeighingButton(Trip.getActiveTrip(getApplicationContext()).getWaybill());
                mFragmentTrip.updateAbortButton(Trip.getActiveTrip(getApplicationContext()).getWaybill());
            }
        }
    }

    // Outside weighing moments 1 and 2, the trip moves on through checkRepetitive. With moment 1
    // and signature 2 required but not yet asked, the signature check starts; its callbacks clear
    // proceedAfterWeighing. In every remaining case the flag is cleared here.
    private void proceedAfterWeighing() {
        Trip trip = Trip.getActiveTrip(getApplicationContext());

        if (trip != null) {

            if (trip.getWaybill().getSettingWeighingMoment() != 1 &&
                    trip.getWaybill().getSettingWeighingMoment() != 2) {
                // Proceed with next step here
                Trip.getActiveTrip(getApplicationContext()).checkRepetitive();
            } else {
                if (trip.getWaybill().getSettingWeighingMoment() == 1 &&
                        trip.getWaybill().isSettingSignSignature2() &&
                        !PreferencesHelper.getInstance().getCurrentWeighbillSignature2Asked()) {
                    startCheckSignatureTask(2);
                } else {
                    proceedAfterWeighing = false;
                }
            }
        }
    }

    // TripProcessCallbacks

    @Override
    public void showNoCapacityDialog(final UnitTypes.UnitType unitType, String message) {
        // Continue tells the trip the driver overrides the capacity warning; cancel stops the
        // step.
        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(getResources().getString(R.string.warning));
        b.setMessage(message);
        b.setNegativeButton(getResources().getString(R.string.cancel), null);
        b.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        Trip.getActiveTrip(getApplicationContext()).noCapacityWarningOverridden();
                    }
                });
        alertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void showCombinationMutationConfirmation(String amountString, final UnitTypes.UnitType unitType) {
        // Shows the amount text built by the trip. Continue runs the combination mutation for the
        // given unit.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle(getResources().getString(R.string.executemutationtitle));
        b.setMessage(amountString);

        b.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        performCombinationMutation(unitType);
                    }
                });

        b.setNegativeButton(getResources().getString(R.string.cancel), null);

        checkCombinationAlertDialog = b.show();
    }

    // TripProcessCallbacks

    @Override
    public void onEstimatedWeightUpdated() {
        // The estimate is redrawn at once. The mutation overlay closes after the confirmation is
        // dismissed, on the UI thread.
        mFragmentTrip.updateEstimatedAmount();
        showFinishedDialog(R.drawable.icon_complete_small, R.string.estimated_amount_updated,
                new FinishDialog.FinishDialogListener() {
                    @Override
                    public void onDialogDismissed() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mFragmentMutation != null) {
                                    returnToFragment(mFragmentMutation, mFragmentTrip);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void partialMutationPerformed() {
        // Lets the trip fragment adjust its layout to the waybill after a partial mutation.
        if (mFragmentTrip != null) {
            mFragmentTrip.updateLayoutAfterPartialMutation(Trip.getActiveTrip(getApplicationContext()).getWaybill());
        }
    }

    // TripProcessCallbacks

    @Override
    public void showFinishConfirmationDialog(String title, String message, final String okButtonTitle,
            String cancelButtonTitle) {
        // The trip decides what confirming means through onFinishConfirmed. Either button resets
        // confirmationShown, which is set after the dialog is shown.
        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(title);
        b.setMessage(message);

        b.setPositiveButton(okButtonTitle, new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                if (trip != null) {
                    trip.onFinishConfirmed();
                }
                confirmationShown = false;
            }
        });
        b.setNegativeButton(getResources().getString(R.string.cancel), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                confirmationShown = false;
            }
        });

        alertDialog = b.show();
        confirmationShown = true;
    }

    @Override
    public void repeatTrip() {
        // Starts the next run of a repetitive trip. It stores the finish time, counts one more
        // trip, and clears the load and unload performed flags. With weighing moment 1 or 2, the
        // weighing-done mark is cleared so the next run needs a new weighing.
        PreferencesHelper.getInstance().saveLastFinishTimeInMillis();
        PreferencesHelper.getInstance().setTripCount(PreferencesHelper.getInstance().getTripCount() + 1);
        PreferencesHelper.getInstance().setLoadPerformed(false);
        PreferencesHelper.getInstance().setUnloadPerformed(false);

        if (mFragmentTrip != null) {
            mFragmentTrip.updateTripCount();
        }

        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip != null) {
            if (trip.getWaybill().getSettingWeighingMoment() == 1 ||
                    trip.getWaybill().getSettingWeighingMoment() == 2) {
                PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(false);
            }
        }

        // Any open overlay is closed, the trip restarts and the trip fragment reinitialises.
        // Tracking is stopped and started so the new run is tracked on its own.
        proceedAfterWeighing = false;
        if (mFragmentWaitForWeighing != null) {
            returnToFragment(mFragmentWaitForWeighing, mFragmentTrip);
        } else if (mFragmentWeighing != null) {
            returnToFragment(mFragmentWeighing, mFragmentTrip);
        } else if (mFragmentMutation != null) {
            returnToFragment(mFragmentMutation, mFragmentTrip);
        }

        Trip.getActiveTrip(getApplicationContext()).onTripRestarted();

        if (mFragmentTrip != null && !mFragmentTrip.isDetached()) {
            mFragmentTrip.initTrip();
        }

        stopTracking();
        startTracking();
    }

    @Override
    public void showFinishOptions() {
        // The first option always repeats the trip, and the second finishes it, with the sign
        // wording when signature 4 is required. The click is dispatched by position, and the
        // dialog cannot be cancelled.
        ArrayList<OptionsItem> repeatTripOptions = new ArrayList<>();
        repeatTripOptions.add(new OptionsItem(null, getResources().getString(R.string.repeatrepetitivetrip)));

        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip != null) {
            if (trip.getWaybill().isSettingSignSignature4()) {
                repeatTripOptions.add(new OptionsItem(null,
                        getResources().getString(R.string.finishandsignrepetitivetrip)));
            } else {
                repeatTripOptions.add(new OptionsItem(null, getResources().getString(R.string.finishrepetitivetrip)));
            }
        }

        final OptionsItemAdapter adapter = new OptionsItemAdapter(ActivityTrip.this,
                R.layout.row_optionsitem, repeatTripOptions);

        AlertDialog.Builder b = new AlertDialog.Builder(ActivityTrip.this);
        b.setTitle(getResources().getString(R.string.finishoptionstitle));
        b.setCancelable(false);
        b.setAdapter(adapter, new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        repeatTrip();
                        break;
                    case 1:
                        Trip.getActiveTrip(getApplicationContext()).checkSignature4Setting();
                        break;
                }
            }
        });

        alertDialog = b.show();
    }

    @Override
    public void downloadPartnerLocations(int relationId) {
        startDownloadLocationsTask(relationId);
    }

    // Handle check waybill
    private void startCheckWaybill() {
        // The flag lets a recreated activity reshow the dialog. WaybillService reports back
        // through onWaybillCheckSuccess or onWaybillCheckError.
        mCheckWaybillDialogShown = true;
        showProgressDialog(null, getString(R.string.check_status_progress_dialog_message), false);
        WaybillService.executeWaybillCheck(getApplicationContext());
    }

    private void startLoadLocationsTask(int relationId) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The instance is kept only in a local variable; the tag alone prevents a second
            // concurrent load.
            LoadLocationsTaskFragment loadLocationsTaskFragment =
                    (LoadLocationsTaskFragment) fragmentManager.findFragmentByTag(TAG_LOCATIONS_DATA_TASK_FRAGMENT);

            if (loadLocationsTaskFragment == null) {
                loadLocationsTaskFragment = LoadLocationsTaskFragment.newInstance(relationId);
                fragmentManager.beginTransaction().add(loadLocationsTaskFragment,
                        TAG_LOCATIONS_DATA_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCancelledLoadLocationsTask() {
        removeFragmentWithTag(TAG_LOCATIONS_DATA_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLoadLocationsTask(ArrayList<TBLocation> tbLocations) {
        removeFragmentWithTag(TAG_LOCATIONS_DATA_TASK_FRAGMENT);
        // The loaded locations go to the open picker with the last known location for sorting;
        // they are dropped when the picker is closed.
        if (mFragmentLocation != null) {
            mFragmentLocation.setLocations(tbLocations, getLastKnownServiceLocation());
        }
    }

    @Override
    public void addLocation(TBLocation tbLocation, boolean saveLocally) {
        startAddLocationTask(tbLocation, saveLocally);
    }

    private void startAddLocationTask(TBLocation tbLocation, boolean saveLocally) {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mAddLocationTaskFragment = (AddLocationTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);

            if (mAddLocationTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(this);
                // For a template of another relation, the new location is created under the
                // template's relation id with true as the third argument. Otherwise the caller's
                // saveLocally choice is used.
                if (trip != null && trip.getWaybill() != null && !trip.isTemplateOfOwnRelation()) {
                    mAddLocationTaskFragment = AddLocationTaskFragment.newInstance(tbLocation,
                            trip.getWaybill().getTemplateRelationId(), true);
                } else {
                    mAddLocationTaskFragment = AddLocationTaskFragment.newInstance(tbLocation, saveLocally);
                }
                fragmentManager.beginTransaction().add(mAddLocationTaskFragment, TAG_ADD_LOCATION_DATA_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteAddLocationTask() {
        showProgressDialog(getResources().getString(R.string.addinglocation_title),
                getResources().getString(R.string.addinglocation), false);
    }

    @Override
    public void onCancelledAddLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteAddLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_ADD_LOCATION_DATA_TASK_FRAGMENT);
    }

    private void startLookupAddressTask() {
        if (!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mLookupAddressTaskFragment = (LookupAddressTaskFragment) fragmentManager.findFragmentByTag(
                    TAG_LOOKUP_ADDRESS_TASK_FRAGMENT);
            if (mLookupAddressTaskFragment == null) {
                // The lookup starts only with a known location, which the open add-location form
                // receives as well.
                Location location = getLastKnownServiceLocation();
                if (location != null) {
                    if (mFragmentAddLocation != null) {
                        mFragmentAddLocation.setLocation(location);
                    }
                    mLookupAddressTaskFragment = LookupAddressTaskFragment.newInstance(location);
                    fragmentManager.beginTransaction().add(mLookupAddressTaskFragment,
                            TAG_LOOKUP_ADDRESS_TASK_FRAGMENT)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteLookupAddressTask() {
        showProgressDialog(getResources().getString(R.string.lookingupaddress_title),
                getResources().getString(R.string.lookingupaddress), false);
    }

    @Override
    public void onCancelledLookupAddressTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_LOOKUP_ADDRESS_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLookupAddressTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_LOOKUP_ADDRESS_TASK_FRAGMENT);
    }

    private void onLocationAdded(int id) {
        // If in add location mode.
        if (mFragmentAddLocation != null && mFragmentAddLocation.isVisible()) {
            // Runs after the location-added confirmation closes. The open form is told the new id.
            // With a picker open, the trip screen comes back and the step matching the picker's
            // mode continues. Origin and destination picks update the waybill. Day tracking opens
            // a loading or unloading event. Otherwise the mutation overlay opens in mode 3, 4 or
            // 0.
            mFragmentAddLocation.locationAdded(id);
        }

        if (mFragmentLocation != null) {
            // Origin
            if (mFragmentLocation.mode == FragmentLocation.PICK_ORIGIN) {
                returnToTripFromAddLocation();
                startUpdateOriginLocationTask(PreferencesHelper.getInstance().getCurrentWaybillOriginLocation());
                // Destination
            } else if (mFragmentLocation.mode == FragmentLocation.PICK_DESTINATION) {
                returnToTripFromAddLocation();
                startUpdateDestinationLocationTask(
                        PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation());
                // Day tracking
            } else if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                    PreferencesHelper.getInstance().getWorkPeriodId() > -1) {
                if (mFragmentLocation.mode == FragmentLocation.LOAD) {
                    returnToTripFromAddLocation();
                    Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                    intent.putExtra("eventtype", Event.EventType.loading.getValue());
                    if (Trip.getActiveTrip(getApplicationContext()) != null &&
                            Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
                        intent.putExtra("product",
                                Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateProduct());
                    }
                    startActivityForResult(intent, REQUEST_ID_LOAD);
                } else if (mFragmentLocation.mode == FragmentLocation.UNLOAD) {
                    returnToTripFromAddLocation();
                    Intent intent = new Intent(ActivityTrip.this, ActivityEvent.class);
                    intent.putExtra("eventtype", Event.EventType.unloading.getValue());
                    if (Trip.getActiveTrip(getApplicationContext()) != null &&
                            Trip.getActiveTrip(getApplicationContext()).getWaybill() != null) {
                        intent.putExtra("product",
                                Trip.getActiveTrip(getApplicationContext()).getWaybill().getTemplateProduct());
                    }
                    startActivityForResult(intent, REQUEST_ID_UNLOAD);
                } else {
                    returnToTripFromAddLocation();
                    startManualMutationWithMode(0);
                }
                // Load without day tracking
            } else if (mFragmentLocation.mode == FragmentLocation.LOAD) {
                returnToTripFromAddLocation();
                startManualMutationWithMode(3);
                // Unload without day tracking
            } else if (mFragmentLocation.mode == FragmentLocation.UNLOAD) {
                returnToTripFromAddLocation();
                startManualMutationWithMode(4);
            } else {
                returnToTripFromAddLocation();
                startManualMutationWithMode(0);
            }
        }
    }

    @Override
    protected void handleCheckLicenseAvailabilityResult(com.lanribex.grip.models.Error error) {
        // Only the check started in onStart is handled here. A failure keeps freetrack off and
        // notes that on the waybill; success switches freetrack on and binds its service. Both
        // paths then finish the deferred start.
        if (mStartedWaybillLicenseCheck) {
            mStartedWaybillLicenseCheck = false;
            if (error != null) {
                ConfigurationHelper.getInstance().setUseFreetrack(false);
                addNoFreetrackNote();
                continueWithStart();
            } else {
                ConfigurationHelper.getInstance().setUseFreetrack(true);
                bindFreetrackService();
                continueWithStart();
            }
        } else {
            super.handleCheckLicenseAvailabilityResult(error);
        }
    }

    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus status, Waybill waybill) {
        if (mCheckWaybillDialogShown) {
            mCheckWaybillDialogShown = false;
            dismissProgressDialog();
        }

        // The trip is first marked as aborted or finished on the server. The switch then either
        // makes the waybill from the check the active trip and announces it, or drops the active
        // trip and announces the end. Any other status only closes the progress dialog.
        if (status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted) {
            Trip trip = Trip.getActiveTrip(getApplicationContext());
            if (trip != null) {
                trip.tripAlreadyAborted();
            }
        } else if (status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted) {
            Trip trip = Trip.getActiveTrip(getApplicationContext());
            if (trip != null) {
                trip.tripAlreadyFinished();
            }
        }

        switch (status) {
            case CurrentWaybillFinishedNewWaybillStarted:
                Trip.setActiveTrip(getApplicationContext(), Trip.createTrip(waybill, getApplicationContext()));
                showNewWaybillDialog(WaybillEndedCause.Finished);
                break;
            case CurrentWaybillAbortedNewWaybillStarted:
                Trip.setActiveTrip(getApplicationContext(), Trip.createTrip(waybill, getApplicationContext()));
                showNewWaybillDialog(WaybillEndedCause.Aborted);
                break;
            case CurrentWaybillAbortedNothingStarted:
                Trip.removeActiveTrip(getApplicationContext());
                showEndedWaybillDialog(WaybillEndedCause.Aborted);
                break;
            case CurrentWaybillFinishedNothingStarted:
                Trip.removeActiveTrip(getApplicationContext());
                showEndedWaybillDialog(WaybillEndedCause.Finished);
                break;
            default:
                break;
        }
    }

    @Override
    public void onWaybillCheckError(com.lanribex.grip.models.Error error) {
        // The progress dialog is dismissed before the base class reports the error.
        dismissProgressDialog();
        super.onWaybillCheckError(error);
    }

    // The dialog cannot be cancelled, and OK finishes the screen. Cause and flag are stored before
    // showing, so a recreation shows the same dialog again.
    private void showEndedWaybillDialog(WaybillEndedCause cause) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.waybill_inactive_alert_title);
        switch (cause) {
            case Aborted:
                b.setMessage(R.string.waybill_inactive_alert_message_aborted);
                break;
            case Finished:
            default:
                b.setMessage(R.string.waybill_inactive_alert_message_finished);
                break;
        }

        b.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mEndWaybillDialogVisible = false;
                finish();
            }
        });
        b.setCancelable(false);

        mWaybillEndedCause = cause;
        mEndWaybillDialogVisible = true;
        alertDialog = b.show();
    }

    // OK starts a fresh ActivityTrip for the new waybill that is now active and finishes this one.
    // Cause and flag are stored for recreation.
    private void showNewWaybillDialog(WaybillEndedCause cause) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.waybill_changed_alert_title);
        switch (cause) {
            case Aborted:
                builder.setMessage(R.string.waybill_changed_alert_message_aborted);
                break;
            case Finished:
            default:
                builder.setMessage(R.string.waybill_changed_alert_message_finished);
                break;
        }

        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNewWaybillDialogVisible = false;
                startActivity(new Intent(ActivityTrip.this, ActivityTrip.class));
                ActivityTrip.this.finish();
            }
        });
        builder.setCancelable(false);

        mWaybillEndedCause = cause;
        mNewWaybillDialogVisible = true;
        alertDialog = builder.show();
    }
}
