/*
 * Keeps one active trip for a loaded waybill and steps it through its start and finish flows,
 * reacting to the app's own broadcasts. A static slot holds the active Trip. getActiveTrip
 * restores it on demand from Waybill.load through createTrip, which picks a subclass from the
 * waybill's overridable origin and destination settings. setActiveTrip registers that instance's
 * receivers, and removeActiveTrip unregisters them and calls remove on its waybill. Start and
 * finish each run as a chain of check methods: every step either asks the single
 * TripProcessListener to prompt or act and stops, or calls the next step, and methods such as
 * onOriginLocationUpdated and onFinishConfirmed re-enter a chain. Broadcast results update flags
 * and the waybill's weighings, then fan out to weakly held TripListeners and the process listener.
 */
package com.lanribex.grip.domain.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanribex.grip.R;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.WeighBridge;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.library.UnitTypes;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Trip {
    protected final String TAG = Trip.class.getName();
    /**
     * Process-wide active trip. registerReceivers is private and only setActiveTrip calls it, so
     * the instance held here is the only one whose receivers get registered.
     */
    private static Trip sActiveTrip = null;
    
    /**
     * Used for string resources and trip-history records; when the trip is restored through
     * getActiveTrip this is the application context.
     */
    protected Context mContext;
    protected Waybill mWaybill;
    /**
     * Starts empty and is replaced wholesale by the GPS bridges broadcast, which substitutes an
     * empty list for a missing extra, so it is never null.
     */
    protected ArrayList<WeighBridge> mWeighBridges;
    /**
     * Loaded from preferences in onTripStarted and set to true in onPartialMutationExcecuted, so a
     * restarted trip keeps the earlier value.
     */
    protected boolean mPartialMutationExecuted;
    protected boolean mTripFinished;
    protected boolean mTripAborted;
    /**
     * Gate for checkTemplateRelationID: once onLocationsDownloaded sets it, starting the trip no
     * longer asks for partner locations.
     */
    protected boolean mInitialLocationsDownloaded;
    /**
     * Weak references, so a registered listener is not kept alive by the trip; cleared references
     * are pruned lazily in getListeners.
     */
    private ArrayList<WeakReference<TripListener>> mListeners;
    /**
     * Starts as an empty reference rather than null, so getProcessListener can call get() before
     * any listener is set and simply returns null.
     */
    private WeakReference<TripProcessListener> mTripProcessListenerWeakReference = new WeakReference<>(null);
    
    /**
     * Each receiver is kept in a field so unRegisterReceivers can unregister the same instance;
     * null means it is not currently registered.
     */
    private BroadcastReceiver mAbortSucceededReceiver;
    private BroadcastReceiver mFinishSucceededReceiver;
    private BroadcastReceiver mMutationSucceededReceiver;
    private BroadcastReceiver mUpdateDeliveryDateSucceededReceiver;
    private BroadcastReceiver mDownloadLocationsSucceededReceiver;
    private BroadcastReceiver mUpdateEstimatedWeightSucceededReceiver;
    private BroadcastReceiver mWeighingDownloadSucceededReceiver;
    private BroadcastReceiver mWeighingSucceededReceiver;
    private BroadcastReceiver mWeighingFailedReceiver;
    private BroadcastReceiver mGpsBridgeSucceededReceiver;
    
    
    /**
     * Only stores state. It registers no receivers and reads no preferences, and mTripAborted,
     * mPartialMutationExecuted and mInitialLocationsDownloaded start false by Java default.
     */
    public Trip(Waybill waybill, Context context)
    {
        this.mWaybill                   = waybill;
        this.mWeighBridges              = new ArrayList<>();
        this.mTripFinished              = false;
        this.mListeners                 = new ArrayList<>();
        this.mContext                   = context;
    }
    
    /**
     * Restores the trip lazily: only when the slot is empty and a context is given, and only if
     * Waybill.load finds a waybill; otherwise it returns the slot as it is, which may be null. The
     * application context is used for both the trip and its receivers, so they are not tied to the
     * caller's activity.
     */
    public static Trip getActiveTrip(Context context)
    {
        if( Trip.sActiveTrip == null && context != null )
        {
            Waybill waybill = Waybill.load(context);
            if( waybill != null )
            {
                Trip.setActiveTrip(context.getApplicationContext(), Trip.createTrip(waybill, context.getApplicationContext()));
            }
        }
        return Trip.sActiveTrip;
    }
    
    /**
     * Always clears the current trip first, unregistering its receivers and removing its waybill.
     * Passing null therefore works the same as removeActiveTrip.
     */
    public static void setActiveTrip(Context context, Trip trip)
    {
        Trip.removeActiveTrip(context);
        
        if( trip != null )
        {
            Trip.sActiveTrip = trip;
            Trip.sActiveTrip.registerReceivers(context);
        }
    }
    
    /**
     * The checks run in order, so a waybill with both overridable origin and overridable
     * destination gets MultipleOrginTrip. A null waybill gives null, which setActiveTrip treats as
     * clearing.
     */
    public static Trip createTrip(Waybill waybill, Context context)
    {
        Trip trip = null;
        if( waybill != null )
        {
            if( waybill.isSettingOverridableOrigin() )
            {
                trip = new MultipleOrginTrip(waybill, context);
            }
            else if( waybill.isSettingOverridableDestination() )
            {
                trip = new MultipleDestinationTrip(waybill, context);
            }
            else
            {
                trip = new Trip(waybill, context);
            }
        }
        return trip;
    }
    
    /**
     * Does nothing but null the slot when no trip is active. Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver not registered on that context, so callers pass the
     * same context that was used in setActiveTrip.
     */
    public static void removeActiveTrip(Context context)
    {
        if( Trip.sActiveTrip != null )
        {
            Trip.sActiveTrip.unRegisterReceivers(context);
            
            if( Trip.sActiveTrip.getWaybill() != null )
            {
                Trip.sActiveTrip.getWaybill().remove(context);
            }
        }
        Trip.sActiveTrip = null;
    }
    
    /**
     * Goes through getActiveTrip, so asking for the serial can restore the trip and register its
     * receivers as a side effect.
     */
    public static String getActiveWaybillSerial(Context context)
    {
        Trip trip = Trip.getActiveTrip(context);
        if( trip != null )
        {
            Waybill waybill = trip.getWaybill();
            if( waybill != null )
            {
                return waybill.getSerial();
            }
        }
        return null;
    }
    
    /**
     * Every receiver is an anonymous class bound to this instance and forwards to an overridable
     * on... hook, so subclasses change the reactions without touching registration. The matching
     * unregister calls are in unRegisterReceivers.
     */
    private void registerReceivers(Context context)
    {
        // for aborting and finishing a waybill
        this.mAbortSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Trip.this.onTripAborted();
            }
        };
        Trip.registerNotExportedReceiver(context, this.mAbortSucceededReceiver,
                new IntentFilter("com.lanribex.grip.abortweighbillsucceeded"));
        
        this.mFinishSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Trip.this.onTripFinished();
            }
        };
        Trip.registerNotExportedReceiver(context, this.mFinishSucceededReceiver,
                new IntentFilter("com.lanribex.grip.finishweighbillsucceeded"));
        
        // for executing a manual mutation
        this.mMutationSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Weighing weighing = (Weighing)intent.getParcelableExtra("weighing");
    
                Trip.this.onMutationReceived(weighing);
    
                // The partial-mutation hook runs after onMutationReceived, and only for
                // overridable origin or destination waybills or weighing moment 1 or 2; any other
                // mutation only reaches the process listener through weighingReceived.
                if( mWaybill.isSettingOverridableOrigin() || mWaybill.isSettingOverridableDestination() || mWaybill.getSettingWeighingMoment() == 1 || mWaybill.getSettingWeighingMoment() == 2)
                {
                    Trip.this.onPartialMutationExcecuted();
                }
            }
        };
        Trip.registerNotExportedReceiver(context, this.mMutationSucceededReceiver,
                new IntentFilter("com.lanribex.grip.mutationsucceeded"));
        
        // for changing the delivery date
        this.mUpdateDeliveryDateSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Trip.this.onDeliveryDateUpdated();
            }
        };
        Trip.registerNotExportedReceiver(context, this.mUpdateDeliveryDateSucceededReceiver,
                new IntentFilter("com.lanribex.grip.updatedeliverydatesucceeded"));
        
        
        // for listening to the location sync
        this.mDownloadLocationsSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Trip.this.onLocationsDownloaded();
            }
        };
        Trip.registerNotExportedReceiver(context, this.mDownloadLocationsSucceededReceiver,
                new IntentFilter("com.lanribex.grip.locationsyncsucceeded"));
        
        
        
        this.mUpdateEstimatedWeightSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // TripListeners get tripUpdated first, then the process listener gets its own
                // onEstimatedWeightUpdated.
                Trip.this.onEstimatedWeightUpdated();
                
                Trip.TripProcessListener listener = getProcessListener();
                if( listener != null )
                {
                    listener.onEstimatedWeightUpdated();
                }
            }
        };
        Trip.registerNotExportedReceiver(context, this.mUpdateEstimatedWeightSucceededReceiver,
                new IntentFilter("com.lanribex.grip.updateestimatedamountsucceeded"));
        
        
        this.mWeighingDownloadSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Weighing weighing = (Weighing)intent.getParcelableExtra("weighing");
                // A downloaded-weighing broadcast without a weighing extra is ignored.
                if( weighing != null )
                {
                    Trip.this.onWeighingDownloaded(weighing);
                }
            }
        };
        Trip.registerNotExportedReceiver(context, this.mWeighingDownloadSucceededReceiver,
                new IntentFilter("com.lanribex.grip.downloadweighingsucceeded"));
        
        
        this.mWeighingSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Weighing weighing = (Weighing)intent.getParcelableExtra("weighing");
                if( weighing != null )
                {
                    Trip.this.onWeighingReceived(weighing);
                }
            }
        };
        Trip.registerNotExportedReceiver(context, this.mWeighingSucceededReceiver,
                new IntentFilter("com.lanribex.grip.weighingsucceeded"));
        
        
        this.mWeighingFailedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The extras arrive as error and code but are passed on in (code, description)
                // order, matching TripListener.weighingFailed.
                String description = intent.getExtras().getString("error");
                String errorCode = intent.getExtras().getString("code");
    
                Trip.this.onWeighingFailed(errorCode, description);
            }
        };
        Trip.registerNotExportedReceiver(context, this.mWeighingFailedReceiver,
                new IntentFilter("com.lanribex.grip.weighingfailed"));
        
        
        this.mGpsBridgeSucceededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Replaces the whole bridge list with the broadcast's list instead of merging; a
                // missing extra becomes an empty list, so bridgesUpdated always gets a non-null
                // list.
                mWeighBridges = intent.getParcelableArrayListExtra("bridges");

                if( mWeighBridges == null )
                {
                    mWeighBridges = new ArrayList<>();
                }

                Trip.TripProcessListener listener = getProcessListener();
                if( listener != null )
                {
                    listener.bridgesUpdated(mWeighBridges);
                }
            }
        };
        Trip.registerNotExportedReceiver(context, this.mGpsBridgeSucceededReceiver,
                new IntentFilter("com.lanribex.grip.gpsbridgessucceeded"));
    }
    
    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered; older versions have no such flag and use the two-argument
     * call.
     */
    private static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Each receiver is nulled after it is unregistered, so a second call skips it instead of
     * unregistering it again.
     */
    private void unRegisterReceivers(Context context)
    {
        if( this.mAbortSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mAbortSucceededReceiver);
            this.mAbortSucceededReceiver = null;
        }
        
        if( this.mFinishSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mFinishSucceededReceiver);
            this.mFinishSucceededReceiver = null;
        }
        
        if( this.mMutationSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mMutationSucceededReceiver);
            this.mMutationSucceededReceiver = null;
        }
        
        if( this.mUpdateDeliveryDateSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mUpdateDeliveryDateSucceededReceiver);
            this.mUpdateDeliveryDateSucceededReceiver = null;
        }
    
        if( this.mDownloadLocationsSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mDownloadLocationsSucceededReceiver);
            this.mDownloadLocationsSucceededReceiver = null;
        }
    
        if( this.mUpdateEstimatedWeightSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mUpdateEstimatedWeightSucceededReceiver);
            this.mUpdateEstimatedWeightSucceededReceiver = null;
        }
    
    
        if( this.mWeighingDownloadSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mWeighingDownloadSucceededReceiver);
            this.mWeighingDownloadSucceededReceiver = null;
        }
    
    
        if( this.mWeighingSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mWeighingSucceededReceiver);
            this.mWeighingSucceededReceiver = null;
        }
    
    
        if( this.mWeighingFailedReceiver != null )
        {
            context.unregisterReceiver(this.mWeighingFailedReceiver);
            this.mWeighingFailedReceiver = null;
        }
    
    
        if( this.mGpsBridgeSucceededReceiver != null )
        {
            context.unregisterReceiver(this.mGpsBridgeSucceededReceiver);
            this.mGpsBridgeSucceededReceiver = null;
        }
    }
    
    //################ Listeners ################
    public final void addListener(TripListener listener)
    {
        this.mListeners.add(new WeakReference<>(listener));
    }
    
    /**
     * Calls equals on the given listener, so it must not be null; cleared references never match
     * and are left for getListeners to prune.
     */
    public final void removeListener(TripListener listener)
    {
        WeakReference<TripListener> weakListener = null;
        
        for( WeakReference<TripListener> weakReference : this.mListeners )
        {
            if( listener.equals(weakReference.get()) )
            {
                weakListener = weakReference;
                break;
            }
        }
        
        if( weakListener != null )
        {
            this.mListeners.remove(weakListener);
        }
    }
    
    /**
     * Returns a strong snapshot of the live listeners and drops cleared references from
     * mListeners. Callers loop over the copy, so a listener that removes itself during a callback
     * does not disturb the loop.
     */
    protected final List<TripListener> getListeners()
    {
        List<TripListener>          listeners = new ArrayList<>();
        ArrayList<WeakReference<TripListener>>  removedRefs = new ArrayList<>();
        
        for( WeakReference<TripListener> weakReference : this.mListeners )
        {
            TripListener listener = weakReference.get();
            
            if( listener != null )
            {
                listeners.add(listener);
            }
            else
            {
                removedRefs.add(weakReference);
            }
        }
        this.mListeners.removeAll(removedRefs);
        
        return listeners;
    }
    
    /**
     * Any number of observers, weakly held and notified through getListeners.
     */
    public interface TripListener
    {
        /**
         * weighing has been received and is available in the trip
         */
        void weighingReceived(Weighing weighing);
        /**
         * weighing has failed and can be retried
         */
        void weighingFailed(String errorCode, String description);
        /**
         * trip data has been updated (e.g. when estimated amount has been renewed)
         */
        void tripUpdated();
    }
    
    
    /**
     * Only one process listener exists, so this replaces any earlier one. It is held weakly, so
     * the caller must keep its own strong reference; null leaves the trip with none.
     */
    public final void setTripProcessListener(TripProcessListener listener)
    {
        mTripProcessListenerWeakReference = new WeakReference<TripProcessListener>(listener);
    }

    /**
     * Clears the reference only if the given listener is the current one, so a late call from an
     * older listener does not detach a newer one; null is ignored.
     */
    public final void removeTripProcessListener(TripProcessListener listener)
    {
        if( listener != null )
        {
            TripProcessListener listenerToRemove = this.mTripProcessListenerWeakReference.get();
            if( listener.equals(listenerToRemove))
            {
                this.mTripProcessListenerWeakReference.clear();
            }
        }
    }

    /**
     * May return null, either when nothing was set or when the listener has been collected, so
     * every caller checks before use.
     */
    protected final TripProcessListener getProcessListener()
    {
        return this.mTripProcessListenerWeakReference.get();
    }
    
    /**
     * The trip calls these methods to have the UI prompt the user or start an action, then
     * continues through re-entry methods such as onFinishConfirmed, onWeighingOptionSelected,
     * onOriginLocationUpdated and noCapacityWarningOverridden.
     */
    public interface TripProcessListener
    {
        void estimateWeight();
        void startStandAloneWeighing();
        void downloadNotesAndWeighings();
        void weighingReceived(Weighing weighing);
        void partialMutationPerformed();
        void showTripFinished();
        void showTripAborted();
        void chooseOrigin();
        void showOriginWeighingAlert();
        void finishTrip();
        void repeatTrip();
        void showSignatureNeeded(int signatureType);
        void startWaitForWeighing();
        void startManualMutationWithMode(int mode);
        void bridgesUpdated(ArrayList<WeighBridge> bridges);
        void showTemplateNotAvailableWarning();
        void showFinishOptions();
        void showFinishConfirmationDialog(String warningTitle, String confirmationMessage, String confirmationBtnTitle, String cancelBtnTitle);
        void showChooseDestinationDialog();
        void setDestination(TBLocation location);
        void updateDestination(TBLocation location);
        void downloadPartnerLocations(int templateRelationId);
        void showDestinationReachedDialog(String title, String message, String alertButtonTitle);
        void showCheckloadDialog(UnitTypes.UnitType weightType);
        void showNoCombinationVolume();
        void showNoTruckVolume();
        void showNoCapacityDialog(UnitTypes.UnitType unitType, String message);
        void showCombinationMutationConfirmation(String message, UnitTypes.UnitType unitType);
        void showAmountLeftInTransportWarning(BigDecimal amount, UnitTypes.UnitType unitType);
        void startSigning(int signatureType);
        void updateOrigin(TBLocation location);
        void resetDestinationTrigger();
        void showWeighingOptionsDialog(ArrayList<OptionsItem> weighingOptions);
        void onEstimatedWeightUpdated();
    }
    
    
    
    /**
     * Start chain. The trip stops early with no waybill, or when partner locations must be
     * downloaded first; in that case onLocationsDownloaded sets the flag and calls this method
     * again. The signing request and setDestination do not stop the chain.
     * checkChooseOriginSetting then runs its own prompts, and every TripListener gets tripUpdated
     * even if the chain halted at a prompt.
     */
    public void onTripStarted()
    {
        if( this.mWaybill == null )
            return;
        boolean canContinue = this.checkTemplateRelationID();
    
        if( !canContinue )
            return;

        // Restored from preferences so that a restarted trip keeps knowing that a partial mutation
        // already happened.
        this.mPartialMutationExecuted = PreferencesHelper.getInstance().getPartialMutationsExecuted();
        
        this.checkCombinationMutationSetting();

        Trip.TripProcessListener listener = getProcessListener();
        if( PreferencesHelper.getInstance().getShouldSignWeighbill() && listener != null )
        {
            // Signature type 4 is requested as soon as the preference says the waybill must be
            // signed, before the origin and estimate checks.
            listener.startSigning(4);
        }

        if( listener != null )
        {
            listener.setDestination(this.getDestinationLocation());
        }

        this.checkChooseOriginSetting();

        for( TripListener tripListener : this.getListeners() )
        {
            tripListener.tripUpdated();
        }
    }

    /**
     * The base class treats a restart exactly as a start; the method is not final, so subclasses
     * can change this.
     */
    public void onTripRestarted()
    {
        this.onTripStarted();
    }
    
    /**
     * Only warns and does not stop the start chain. It applies when combination mutation is a
     * finish type and the configuration does not default to it. With a trailer (id > 0) the truck
     * and trailer volumes are summed, for example truck 30 + trailer 0 = 30, so no alert; without
     * a trailer only the truck volume is checked, and 0 gives showNoTruckVolume.
     */
    public void checkCombinationMutationSetting()
    {
        if( PreferencesHelper.getInstance().getTrailerId() > 0 )
        {
            // Check if the combination has a volume, otherwise show an alert
            if( this.mWaybill.isSettingFinishTypeCombinationMutation() && !ConfigurationHelper.getInstance().getDefaultCombinationMutation() )
            {
                BigDecimal truckPlusTrailerVolume = PreferencesHelper.getInstance().getTruckVolume().add(PreferencesHelper.getInstance().getTrailerVolume());
    
                if( truckPlusTrailerVolume.compareTo(BigDecimal.ZERO) <= 0 )
                {
                    Trip.TripProcessListener listener = getProcessListener();
                    if( listener != null )
                    {
                        listener.showNoCombinationVolume();
                    }
                }
            }
        }
        else
        {
            // check only truck volume
            if( this.mWaybill.isSettingFinishTypeCombinationMutation() && !ConfigurationHelper.getInstance().getDefaultCombinationMutation())
            {
                BigDecimal truckVolume = PreferencesHelper.getInstance().getTruckVolume();
    
                if( truckVolume.compareTo(BigDecimal.ZERO) <= 0 )
                {
                    Trip.TripProcessListener listener = getProcessListener();
                    if( listener != null )
                    {
                        listener.showNoTruckVolume();
                    }
                }
            }
        }
    }
    
    /**
     * Stops and asks for an origin when the template lets the user choose one and none is stored
     * yet; onOriginLocationUpdated comes back here once one is stored, and the chain then
     * continues to the estimate check.
     */
    public void checkChooseOriginSetting()
    {
        if( this.mWaybill != null && this.mWaybill.isTemplateChooseOrigin() && PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() == null )
        {
            Trip.TripProcessListener listener = getProcessListener();
            if( listener != null )
            {
                listener.chooseOrigin();
            }
        }
        else
        {
            this.checkEstimatedAmountSetting();
        }
    }
    
    /**
     * A zero or negative estimated amount counts as missing: with estimate weighing on, 0 triggers
     * estimateWeight and halts, while 12.5 moves on to checkOriginWeighingSetting.
     */
    public void checkEstimatedAmountSetting()
    {
        if( this.mWaybill.isSettingEstimateWeight() && new BigDecimal(this.mWaybill.getEstimatedAmount()).compareTo(BigDecimal.ZERO) <= 0)
        {
            Trip.TripProcessListener listener = getProcessListener();
            if( listener != null )
            {
                listener.estimateWeight();
            }
        }
        else
        {
            this.checkOriginWeighingSetting();
        }
    }
    
    /**
     * With weighing moment 1 and no weighing yet, the alert is shown only without day tracking;
     * with day tracking the chain ends here without a prompt. Any other case continues to the
     * signature 2 check.
     */
    protected void checkOriginWeighingSetting()
    {
        if( this.mWaybill.getSettingWeighingMoment() == 1 && !PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd() )
        {
            if( !ConfigurationHelper.getInstance().getUseDayTracking() )
            {
                Trip.TripProcessListener listener = getProcessListener();
                if( listener != null )
                {
                    listener.showOriginWeighingAlert();
                }
            }
        }
        else
        {
            this.checkSignature2Setting();
        }
    }
    
    /**
     * Last step of the start chain: prompts for signature type 2 only if the waybill requires it
     * and it has not been asked for this waybill yet.
     */
    public void checkSignature2Setting()
    {
        if( this.mWaybill.isSettingSignSignature2() && !PreferencesHelper.getInstance().getCurrentWeighbillSignature2Asked() )
        {
            Trip.TripProcessListener listener = getProcessListener();
            if( listener != null )
            {
                listener.showSignatureNeeded(2);
            }
        }
    }
    
    /**
     * Finish chain step: a required signature 4 prompts and stops here; otherwise finishTrip runs
     * directly.
     */
    public void checkSignature4Setting()
    {
        if( this.mWaybill.isSettingSignSignature4() )
        {
            Trip.TripProcessListener listener = getProcessListener();
            if( listener != null )
            {
                listener.showSignatureNeeded(4);
            }
        }
        else
        {
            this.finishTrip();
        }
    }
    
    /**
     * A non-repetitive waybill whose weighing moment is neither 1 nor 2 is finished locally
     * through onTripFinished. Every other case, for example a repetitive template or moment 2, is
     * handed to the process listener's finishTrip.
     */
    public void finishTrip()
    {
        boolean skipToTripFinished = false;
        if( !this.mWaybill.isTemplateRepetitive() )
        {
            if( this.mWaybill.getSettingWeighingMoment() != 1 && this.mWaybill.getSettingWeighingMoment() != 2 )
            {
                skipToTripFinished = true;
            }
        }
    
    
        if( skipToTripFinished )
        {
            this.onTripFinished();
        }
        else
        {
            Trip.TripProcessListener listener = getProcessListener();
            if( listener != null )
            {
                listener.finishTrip();
            }
        }
    }
    
    /**
     * Acts only when the weighing moment is 1 or 2 and a weighing was already executed; otherwise
     * reaching the destination is ignored. The button title branches are checked in order, so
     * overridable origin with signature 4 gets the continue title even though the second branch
     * would also match.
     */
    public void onDestinationReached()
    {
        boolean weighingExecuted = this.mWaybill.getSettingWeighingMoment() == 1 || this.mWaybill.getSettingWeighingMoment() == 2;
        if( weighingExecuted && PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd())
        {
            String title            = this.mContext.getResources().getString(R.string.destinationreachedtitle);
            String info             = this.mContext.getResources().getString(R.string.trip_destinationreached);
            String alertButtonTitle;

            if( this.mWaybill.isSettingOverridableOrigin() && this.mWaybill.isSettingSignSignature4() )
            {
                alertButtonTitle = this.mContext.getResources().getString(R.string.continue_alert_btn_title);
            }
            else if( this.mWaybill.isSettingOverridableDestination() || this.mWaybill.isSettingOverridableOrigin() )
            {
                alertButtonTitle = this.mContext.getResources().getString(R.string.finish_alert_btn_title);
            }
            else
            {
                alertButtonTitle = this.mContext.getResources().getString(R.string.finish_trip_alert_btn_title);
            }

            Trip.TripProcessListener listener = this.getProcessListener();
            if( listener != null )
            {
                listener.showDestinationReachedDialog(title, info, alertButtonTitle);
            }
        }
    }
    
    /**
     * Entry of the finish flow: with a waybill it asks for confirmation, and onFinishConfirmed
     * continues from there; without one the UI is told the template is not available.
     */
    public void onFinishTrip()
    {
        if( this.mWaybill != null)
        {
            this.showFinishConfirmation();
        }
        else
        {
            Trip.TripProcessListener listener = this.getProcessListener();
            if (listener != null)
            {
                listener.showTemplateNotAvailableWarning();
            }
        }
    }
    
    /**
     * Stops and asks for a destination when the template lets the user choose one and none is
     * stored; onDestinationLocationUpdated re-enters here, and otherwise destinationSet continues.
     */
    public void checkChooseDestinationSetting()
    {
        if( this.mWaybill.isTemplateChooseDestination() && PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() == null )
        {
            Trip.TripProcessListener listener = getProcessListener();
            if( listener != null )
            {
                listener.showChooseDestinationDialog();
            }
        }
        else
        {
            this.destinationSet();
        }
    }
    
    /**
     * Day tracking, or weighing moment 1 or 2, skips the weighing-options step and goes straight
     * to checkRepetitive; every other case has the user pick how to finish through
     * showWeighingOptions.
     */
    protected void destinationSet()
    {
        if( ConfigurationHelper.getInstance().getUseDayTracking() )
        {
            this.checkRepetitive();
        }
        else if( this.mWaybill.getSettingWeighingMoment() == 1 || this.mWaybill.getSettingWeighingMoment() == 2 )
        {
            this.checkRepetitive();
        }
        else
        {
            this.showWeighingOptions();
        }
    }
    
    /**
     * The origin comes from the stored preference when the template lets the user choose it or the
     * waybill has a planning, and from the waybill itself otherwise; a missing location or a
     * missing waybill gives false.
     */
    public boolean showOriginMapButton()
    {
        if( this.mWaybill != null)
        {
            if (this.mWaybill.isTemplateChooseOrigin() || PreferencesHelper.getInstance().getCurrentWaybillHasPlanning())
            {
                if (PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() != null)
                {
                    return PreferencesHelper.getInstance().getCurrentWaybillOriginLocation().hasGpsCoordinates();
                }
            }
            else
            {
                if (this.mWaybill.getOrigin() != null)
                {
                    return this.mWaybill.getOrigin().hasGpsCoordinates();
                }
            }
        }
        return false;
    }
    
    /**
     * Same source rule as showOriginMapButton, applied to the destination.
     */
    public boolean showDestinationMapButton()
    {
        if( this.mWaybill != null )
        {
            if (this.mWaybill.isTemplateChooseDestination() || PreferencesHelper.getInstance().getCurrentWaybillHasPlanning())
            {
                if( PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() != null )
                {
                    return PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation().hasGpsCoordinates();
                }
            }
            else
            {
                if (this.mWaybill.getDestination() != null)
                {
                    return this.mWaybill.getDestination().hasGpsCoordinates();
                }
            }
        }
        return false;
    }
    
    public boolean showTripCount()
    {
        return this.mWaybill != null && this.mWaybill.isTemplateRepetitive();
    }
    
    public boolean allowChangeDeliveryDate()
    {
        // Dereferences mWaybill, so it must only be called while a waybill is loaded.
        return ConfigurationHelper.getInstance().getChangeDeliveryDate() && !this.mWaybill.isSettingNoEndDate();
    }
    
    public boolean isTripFinished()
    {
        return this.mTripFinished;
    }
    
    public boolean isTripAborted()
    {
        return this.mTripAborted;
    }
    
    public boolean listenToDestinationBroadcasts()
    {
        // Destination broadcasts are wanted only when the destination is fixed by the waybill
        // rather than chosen by the user.
        return !this.mWaybill.isTemplateChooseDestination();
    }
    
    public TBLocation getDestinationLocation()
    {
        // For a chosen destination this returns the stored preference, which is null until the
        // user has chosen one; onTripStarted passes this value straight to setDestination.
        return this.mWaybill.isTemplateChooseDestination() ? PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() :
                this.mWaybill.getDestination().toTBLocation();
    }
    
    /**
     * Picks the message and button title. Day tracking, or weighing moment 1 or 2, splits on
     * repetition: repetitive gets manualfinishtrip with the finish-trip title, otherwise
     * trip_finishtrip with the finish title. Any other moment always gets manualfinishtrip; for
     * example, no day tracking, moment 0 and non-repetitive still gives manualfinishtrip.
     */
    protected void showFinishConfirmation()
    {
        String title;
        String message;
        String okTitle;
        String cancelTitle;
        
        title = this.mContext.getResources().getString(R.string.warning);
        cancelTitle = this.mContext.getResources().getString(R.string.cancel);
        
        if( ConfigurationHelper.getInstance().getUseDayTracking() )
        {
            if( this.mWaybill.isTemplateRepetitive() )
            {
                message = this.mContext.getResources().getString(R.string.manualfinishtrip);
                okTitle = this.mContext.getResources().getString(R.string.finish_trip_alert_btn_title);
            }
            else
            {
                message = this.mContext.getResources().getString(R.string.trip_finishtrip);
                okTitle = this.mContext.getResources().getString(R.string.finish_alert_btn_title);
            }
        }
        else
        {
            // use weighing moment setting
            if( this.mWaybill.getSettingWeighingMoment() == 1 || this.mWaybill.getSettingWeighingMoment() == 2 )
            {
                if( this.mWaybill.isTemplateRepetitive() )
                {
                    message = this.mContext.getResources().getString(R.string.manualfinishtrip);
                    okTitle = this.mContext.getResources().getString(R.string.finish_trip_alert_btn_title);
                }
                else
                {
                    message = this.mContext.getResources().getString(R.string.trip_finishtrip);
                    okTitle = this.mContext.getResources().getString(R.string.finish_alert_btn_title);
                }
            }
            else
            {
                message = this.mContext.getResources().getString(R.string.manualfinishtrip);
                okTitle = this.mContext.getResources().getString(R.string.finish_trip_alert_btn_title);
            }
        }
    
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            listener.showFinishConfirmationDialog(title, message, okTitle, cancelTitle);
        }
    }
    
    /**
     * Called after the user confirms the dialog from showFinishConfirmation; it continues the
     * finish chain at the destination check.
     */
    public void onFinishConfirmed()
    {
        this.checkChooseDestinationSetting();
    }
    
    /**
     * Repetitive templates stop here and let the UI show finish options; others go on to signature
     * 4 and then finishTrip.
     */
    public void checkRepetitive()
    {
        if( this.mWaybill.isTemplateRepetitive() )
        {
            Trip.TripProcessListener listener = getProcessListener();
            if (listener != null)
            {
                listener.showFinishOptions();
            }
        }
        else
        {
            this.checkSignature4Setting();
        }
    }
    
    /**
     * Returns true only when the caller may finish at once. The false paths have side effects:
     * moment 1 with a pending signature 2 calls startSigning(2), and moments other than 1 and 2
     * run checkRepetitive. For example, moment 1 with signature 2 required but not asked gives
     * startSigning(2) and false.
     */
    public boolean shouldFragmentFinish()
    {
        boolean canFragmentFinish = false;
        if( ConfigurationHelper.getInstance().getUseDayTracking() )
        {
            canFragmentFinish = true;
        }
        else
        {
            if( this.mWaybill.getSettingWeighingMoment() == 1 )
            {
                if( this.mWaybill.isSettingSignSignature2() && !PreferencesHelper.getInstance().getCurrentWeighbillSignature2Asked() )
                {
                    Trip.TripProcessListener listener = getProcessListener();
                    if( listener != null )
                    {
                        listener.startSigning(2);
                    }
                }
                else
                {
                    canFragmentFinish = true;
                }
            }
            else if( this.mWaybill.getSettingWeighingMoment() == 2 )
            {
                canFragmentFinish = true;
            }
            else
            {
                this.checkRepetitive();
            }
        }
        
        return canFragmentFinish;
    }
    
    public boolean isTemplateOfOwnRelation()
    {
        // True when the template belongs to the logged-in user's own relation rather than a
        // partner relation.
        return this.mWaybill.getTemplateRelationId() == PreferencesHelper.getInstance().getUserRelationID();
    }
    
    public Waybill getWaybill()
    {
        return this.mWaybill;
    }
    
    /**
     * Returns false and requests a download when a partner template lets the user choose origin or
     * destination before locations are loaded. For example, template relation 7, user relation 3
     * and choose-origin calls downloadPartnerLocations(7) and returns false. Once
     * mInitialLocationsDownloaded is set, it always returns true.
     */
    protected boolean checkTemplateRelationID()
    {
        // Is the template from the user himself or another (partner) relation?
        if( !this.mInitialLocationsDownloaded )
        {
            if (this.mWaybill.getTemplateRelationId() != PreferencesHelper.getInstance().getUserRelationID() && (this.mWaybill.isTemplateChooseOrigin() || this.mWaybill.isTemplateChooseDestination()))
            {
                Trip.TripProcessListener listener = getProcessListener();
                if (listener != null)
                {
                    listener.downloadPartnerLocations(this.mWaybill.getTemplateRelationId());
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * Same bookkeeping as onTripAborted (result 2, template reset, flag) but without the
     * process-listener callback.
     */
    public void tripAlreadyAborted()
    {
        TripHistoryManager.createTripResult(this.mContext, this.mWaybill, 2);
        PreferencesHelper.getInstance().resetCurrentTemplate();
        this.mTripAborted = true;
    }
    
    /**
     * Same bookkeeping as onTripFinished (result 1, finish time, first weighing and template
     * reset, flag) but without the process-listener callback.
     */
    public void tripAlreadyFinished()
    {
        TripHistoryManager.createTripResult(this.mContext, this.mWaybill, 1);
        PreferencesHelper.getInstance().saveLastFinishTimeInMillis();
        PreferencesHelper.getInstance().resetFirstWeighing();
        PreferencesHelper.getInstance().resetCurrentTemplate();

        this.mTripFinished = true;
    }
    
    
    /**
     * Reached from the finish broadcast and from finishTrip's local path. The history record,
     * finish time and preference resets are done before the UI is told, and the flag is set even
     * when no process listener is attached.
     */
    protected void onTripFinished()
    {
        TripHistoryManager.createTripResult(this.mContext, this.mWaybill, 1);
        PreferencesHelper.getInstance().saveLastFinishTimeInMillis();
        PreferencesHelper.getInstance().resetCurrentTemplate();
        PreferencesHelper.getInstance().resetFirstWeighing();

        this.mTripFinished = true;
        
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            listener.showTripFinished();
        }
    }
    
    /**
     * The flag is set first and the trip is recorded with result 2; only the template is reset,
     * not the first weighing or the finish time.
     */
    protected void onTripAborted()
    {
        this.mTripAborted = true;
        TripHistoryManager.createTripResult(this.mContext, this.mWaybill, 2);
        PreferencesHelper.getInstance().resetCurrentTemplate();
        
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            listener.showTripAborted();
        }
    }
    
    /**
     * Only the process listener hears about a manual mutation; the weighing is not added to the
     * waybill here and TripListeners are not notified.
     */
    protected void onMutationReceived(Weighing mutation)
    {
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            listener.weighingReceived(mutation);
        }
    }
    
    /**
     * Asks the UI to refresh notes and weighings before reporting the partial mutation; the flag
     * is set even when no listener is attached.
     */
    protected void onPartialMutationExcecuted()
    {
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            listener.downloadNotesAndWeighings();
            listener.partialMutationPerformed();
        }
        this.mPartialMutationExecuted = true;
    }
    
    /**
     * The broadcast is received, but the base class does nothing; subclasses override this to
     * react.
     */
    protected void onDeliveryDateUpdated()
    {
        // no action by default
    }
    
    /**
     * The weighing is added to the waybill first. With moment 1 or 2, any downloaded weighing
     * marks a weighing as executed before trip end, unlike onWeighingReceived, which filters by
     * type. TripListeners are notified before the process listener.
     */
    protected void onWeighingDownloaded(Weighing weighing)
    {
        this.mWaybill.addWeighing(weighing);
        if( this.mWaybill.getSettingWeighingMoment() == 1 || this.mWaybill.getSettingWeighingMoment() == 2 )
        {
            PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
        }

        for( TripListener listener : this.getListeners() )
        {
            listener.weighingReceived(weighing);
        }

        Trip.TripProcessListener tripProcessListener = getProcessListener();
        if( tripProcessListener != null )
        {
            tripProcessListener.weighingReceived(weighing);
        }
    }
    
    /**
     * Only combo, tarra and second weighings mark a weighing as executed before trip end, and only
     * for moment 1 or 2; other types are still stored and broadcast to listeners.
     */
    protected void onWeighingReceived(Weighing weighing)
    {
        this.mWaybill.addWeighing(weighing);
        
        Weighing.WeighingType type = weighing.getType();
        if( type == Weighing.WeighingType.ComboWeighing ||
                type == Weighing.WeighingType.TarraWeighing ||
                type == Weighing.WeighingType.SecondWeighing )
        {
            if( this.mWaybill.getSettingWeighingMoment() == 1 || this.mWaybill.getSettingWeighingMoment() == 2 )
            {
                PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
            }
        }
        
        for( TripListener listener : this.getListeners() )
        {
            listener.weighingReceived(weighing);
        }

        Trip.TripProcessListener tripProcessListener = getProcessListener();
        if( tripProcessListener != null )
        {
            tripProcessListener.weighingReceived(weighing);
        }
    }

    /**
     * Only TripListeners are told about a failed weighing; the process listener gets no callback.
     */
    protected void onWeighingFailed(String errorCode, String description)
    {
        for( TripListener listener : this.getListeners() )
        {
            listener.weighingFailed(errorCode, description);
        }
    }
    
    protected void onEstimatedWeightUpdated()
    {
        for( TripListener listener : this.getListeners() )
        {
            listener.tripUpdated();
        }
    }
    
    /**
     * The flag must be set before restarting, otherwise checkTemplateRelationID would request the
     * partner download again and the start chain would never get past it.
     */
    protected void onLocationsDownloaded()
    {
        this.mInitialLocationsDownloaded = true;
        this.onTripStarted();
    }
    

    /**
     * Check-load waybills show the check-load dialog and stop; otherwise the capacity check for
     * the unit follows.
     */
    public void checkCheckLoadSetting(UnitTypes.UnitType unitType)
    {
        if( this.mWaybill.isCheckLoad() )
        {
            Trip.TripProcessListener listener = getProcessListener();
    
            if( listener != null )
            {
                listener.showCheckloadDialog(unitType);
            }
        }
        else
        {
            this.checkCombination(unitType);
        }
    }
    
    /**
     * Cubic reads volumes and tonne reads tonnages; any other unit returns without feedback. With
     * a trailer attached only the trailer capacity is checked, so trailer volume 0 with truck
     * volume 30 still shows the no-trailer-volume message. noCapacityWarningOverridden lets the
     * user continue to a manual mutation anyway.
     */
    public void checkCombination(UnitTypes.UnitType unitType)
    {
        BigDecimal truck = BigDecimal.ZERO;
        BigDecimal trailer = BigDecimal.ZERO;

        if( unitType == UnitTypes.UnitType.CUBIC )
        {
            truck = PreferencesHelper.getInstance().getTruckVolume();
            trailer = PreferencesHelper.getInstance().getTrailerVolume();
        }
        else if( unitType == UnitTypes.UnitType.TONNE )
        {
            truck = PreferencesHelper.getInstance().getTruckTonnage();
            trailer = PreferencesHelper.getInstance().getTrailerTonnage();
        }
        else
        {
            return;
        }

        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            if( PreferencesHelper.getInstance().getTrailerId() > 0 )
            {
                if( trailer.compareTo(BigDecimal.ZERO) <= 0 )
                {
                    listener.showNoCapacityDialog(unitType, this.mContext.getResources().getString(R.string.templatedetails_notrailervolumeduringtrip));
                }
                else
                {
                    showCombinationMutationConfirmation(unitType);
                }
            }
            else
            {
                if( truck.compareTo(BigDecimal.ZERO) <= 0 )
                {
                    listener.showNoCapacityDialog(unitType, this.mContext.getResources().getString(R.string.templatedetails_notruckvolumeduringtrip));
                }
                else
                {
                    showCombinationMutationConfirmation(unitType);
                }
            }
        }
    }

    /**
     * The message is built as part1, amount, unit text and part2, separated by spaces; for example
     * an amount of 42.5 in cubic reads part1 42.5 <m3 text> part2. Units other than cubic and
     * tonne return without showing anything.
     */
    private void showCombinationMutationConfirmation(UnitTypes.UnitType unitType)
    {
        String message = "";
        BigDecimal combinationAmount = null;

        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            if( unitType == UnitTypes.UnitType.CUBIC )
            {
                combinationAmount = Truck.getCombinationVolume();
                message = this.mContext.getResources().getString(R.string.amounttype_m3);
            }
            else if( unitType == UnitTypes.UnitType.TONNE )
            {
                combinationAmount = Truck.getCombinationTonnage();
                message = this.mContext.getResources().getString(R.string.amounttype_t);
            }
            else
            {
                return;
            }

            String part1 = this.mContext.getResources().getString(R.string.trip_performcombinationmutation1);
            String part2 = this.mContext.getResources().getString(R.string.trip_performcombinationmutation2);

            message = part1 + " " + combinationAmount + " " + message + " " + part2;

            listener.showCombinationMutationConfirmation(message, unitType);
        }
    }
    
    /**
     * Weighings and notes live on the waybill; the trip only passes these calls on to it.
     */
    public ArrayList<Weighing> getWeighings()
    {
        return this.mWaybill.getWeighings();
    }
    
    public ArrayList<Note> getNotes()
    {
        return this.mWaybill.getNotes();
    }
    
    public void setNotes(ArrayList<Note> notes)
    {
        this.mWaybill.setNotes(notes);
    }
    
    /**
     * Replaces the waybill's weighing list rather than adding to it.
     */
    public void setWeighings(ArrayList<Weighing> weighings)
    {
        this.mWaybill.setWeighings(weighings);
    }
    
    /**
     * Builds five finish options tagged 1 to 5 and keeps those enabled by the waybill's
     * finish-type settings. When none is enabled, all five are offered. A single option runs at
     * once without a dialog, using the same tag dispatch as onWeighingOptionSelected; with
     * several, the UI shows a choice dialog.
     */
    protected void showWeighingOptions()
    {
        ArrayList<OptionsItem> items = new ArrayList<>();
        
        OptionsItem manualMutationItem = new OptionsItem(null, this.mContext.getResources().getString(R.string.finish_option_mutation), 1);
        OptionsItem waitForWeighingItem = new OptionsItem(null, this.mContext.getResources().getString(R.string.finish_option_wait_for_weighing), 2);
        OptionsItem weighingItem = new OptionsItem(null, this.mContext.getResources().getString(R.string.finish_option_weighing), 3);

        // Amounts in the volume and tonnage labels use two decimals, and a negative amount is
        // shown as zero: -3 gives 0.00 and 12.5 gives 12.50.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String combinationVolume = new StringBuilder()
                .append(String.format(this.mContext.getResources().getString(R.string.finish_option_volume_mutation), decimalFormat.format(Truck.getCombinationVolume().compareTo(BigDecimal.ZERO) < 0 ? new BigDecimal(0).setScale(2, BigDecimal.ROUND_CEILING) : Truck.getCombinationVolume())))
                .toString();

        OptionsItem combinationMutationVolumeItem = new OptionsItem(null, combinationVolume, 4);

        String combinationTonnage = new StringBuilder()
                .append(String.format(this.mContext.getResources().getString(R.string.finish_option_tonnage_mutation), decimalFormat.format(Truck.getCombinationTonnage().compareTo(BigDecimal.ZERO) < 0 ? new BigDecimal(0).setScale(2, BigDecimal.ROUND_CEILING) : Truck.getCombinationTonnage())))
                .toString();

        OptionsItem combinationMutationTonnageItem = new OptionsItem(null, combinationTonnage, 5);

        if( this.mWaybill.isSettingFinishTypeManualMutation() )
        {
            items.add(manualMutationItem);
        }
    
        if( this.mWaybill.isSettingFinishTypeWaitForWeighing() )
        {
            items.add(waitForWeighingItem);
        }

        if( this.mWaybill.isSettingFinishTypeExecuteWeighing() )
        {
            items.add(weighingItem);
        }

        if( this.mWaybill.isSettingFinishTypeCombinationMutation() )
        {
            items.add(combinationMutationVolumeItem);
        }

        if( this.mWaybill.isSettingFinishTypeTonnageMutation() )
        {
            items.add(combinationMutationTonnageItem);
        }

        // With no finish type configured, every option is offered rather than an empty list.
        if( items.size() == 0 )
        {
            items.add(manualMutationItem);
            items.add(waitForWeighingItem);
            items.add(weighingItem);
            items.add(combinationMutationVolumeItem);
            items.add(combinationMutationTonnageItem);
        }

        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            // One option means there is nothing to choose, so its action runs immediately.
            if( items.size() == 1 )
            {
                OptionsItem item = items.get(0);

                if( item.getTag() == 1 )
                {
                    listener.startManualMutationWithMode(0);
                }
                else if( item.getTag() == 2 )
                {
                    listener.startWaitForWeighing();
                }
                else if( item.getTag() == 3 )
                {
                    listener.startStandAloneWeighing();
                }
                else if( item.getTag() == 4 )
                {
                    checkCheckLoadSetting(UnitTypes.UnitType.CUBIC);
                }
                else if( item.getTag() == 5 )
                {
                    checkCheckLoadSetting(UnitTypes.UnitType.TONNE);
                }
            }
            else
            {
                listener.showWeighingOptionsDialog(items);
            }
        }
    }

    /**
     * Tags follow showWeighingOptions: 1 manual mutation in mode 0, 2 wait for weighing, 3
     * stand-alone weighing, 4 cubic and 5 tonne capacity checks. Unknown tags, or no attached
     * listener, do nothing.
     */
    public void onWeighingOptionSelected(OptionsItem item)
    {
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            switch( item.getTag() )
            {
                case 1:
                    listener.startManualMutationWithMode(0);
                    break;

                case 2:
                    listener.startWaitForWeighing();
                    break;

                case 3:
                    listener.startStandAloneWeighing();
                    break;

                case 4:
                    checkCheckLoadSetting(UnitTypes.UnitType.CUBIC);
                    break;

                case 5:
                    checkCheckLoadSetting(UnitTypes.UnitType.TONNE);
                    break;
            }
        }
    }

    /**
     * Lets the user go on after a no-capacity warning by starting the same manual mutation (mode
     * 0) as option 1.
     */
    public void noCapacityWarningOverridden()
    {
        Trip.TripProcessListener listener = getProcessListener();
        if( listener != null )
        {
            listener.startManualMutationWithMode(0);
        }
    }

    public void handleEstimatedWeight(EstimatedWeight modifiedWeight)
    {
        // Adds the modified weight, read in the template's unit, to the current estimate instead
        // of replacing it: 10 plus 2.5 gives 12.5. No listener is notified here.
        this.mWaybill.setEstimatedAmount(this.mWaybill.getEstimatedAmount() + modifiedWeight.getWeight(this.mWaybill.getTemplateUnitType()));
    }

    public boolean showAddNote()
    {
        // Always true in the base class; the method is not final, so subclasses may change it.
        return true;
    }

    /**
     * Re-enters the start chain at the origin check after an origin has been stored, so the
     * estimate and later checks continue.
     */
    public void onOriginLocationUpdated()
    {
        this.checkChooseOriginSetting();
    }

    /**
     * Re-enters the finish chain at the destination check after a destination has been stored.
     */
    public void onDestinationLocationUpdated()
    {
        checkChooseDestinationSetting();
    }
}
