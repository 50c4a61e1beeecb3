/*
 * Drives a trip that is unloaded at several destinations by overriding steps of the Trip flow.
 * Several settings steps are shortcut: origin weighing leads to an empty signature-2 step,
 * choosing a destination goes straight to destinationSet, and the signature-4 step goes straight
 * to finishTrip. Reaching the destination is handled like a finish request, which warns while
 * PreferencesHelper still reports an amount in transport and otherwise asks for confirmation.
 * Weighings and estimated unloads are normalized to the waybill's template unit type and
 * accumulated in PreferencesHelper. Every UI action goes through the TripProcessListener from
 * getProcessListener and is skipped when that listener is null.
 */
package com.lanribex.grip.domain.trip;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MultipleDestinationTrip extends Trip {


    public MultipleDestinationTrip(Waybill waybill, Context context) {
        super(waybill, context);
    }

    /**
     * Returns false, so this trip type opts out of destination broadcasts.
     */
    @Override
    public boolean listenToDestinationBroadcasts() {
        return false;
    }

    @Override
    public boolean showDestinationMapButton() {
        return false;
    }

    /**
     * Left empty, so when checkOriginWeighingSetting reaches the signature-2 step, this override
     * performs nothing there.
     */
    @Override
    public void checkSignature2Setting() {


    }

    //==============================================================================================
    // Overrides
    //==============================================================================================

    @Override
    public void checkOriginWeighingSetting() {

        // The origin weighing step is skipped; control moves directly to the signature-2 step.
        checkSignature2Setting();

    }

    //==============================================================================================
    // Trip Routine
    //==============================================================================================

    @Override
    public void checkSignature4Setting() {
        // No signature-4 prompt is shown for this trip type; the step ends the trip directly.
        finishTrip();
    }

    @Override
    public void finishTrip() {

            // All three conditions must hold: a negative destination id, an empty template serial
            // and exactly one stored unload location; with two stored unload locations, for
            // example, the else branch finishes right away.
            if( mWaybill.getDestination().getId() < 0 && TextUtils.isEmpty(mWaybill.getDestination().getTemplateSerial()) &&
                    PreferencesHelper.getInstance().getUnloadLocations().size() == 1) {

                TripProcessListener listener = getProcessListener();

                if (listener != null) {
                    // In this branch the listener receives the single stored location and
                    // finishTrip is not reported.
                    listener.updateDestination((TBLocation) PreferencesHelper.getInstance().getUnloadLocations().get(0));
                }

            } else {

                TripProcessListener listener = getProcessListener();
                if (listener != null) {
                    listener.finishTrip();
                }
            }

    }

    //==============================================================================================
    // Journey Actions
    //==============================================================================================

    @Override
    public void onFinishTrip() {

        // Only a strictly positive amount triggers the warning; an amount of zero or below goes on
        // to the confirmation dialog.
        if (PreferencesHelper.getInstance().getTotalAmountInTransport().compareTo(BigDecimal.ZERO) > 0) {

            TripProcessListener listener = getProcessListener();
            if (listener != null) {
                // The stored unit type is passed along so the warning can show the remaining
                // amount in the unit it was accumulated in.
                listener.showAmountLeftInTransportWarning(PreferencesHelper.getInstance().getTotalAmountInTransport(), PreferencesHelper.getInstance().getUnloadAmountType());
            }

        } else {
            showFinishConfirmation();
        }

    }

    /**
     * Arriving at a destination runs the same check as a manual finish request.
     */
    @Override
    public void onDestinationReached() {

        onFinishTrip();

    }

    @Override
    public void checkChooseDestinationSetting() {

        // There is no destination choice here; the flow continues as if a destination were already
        // set.
        destinationSet();

    }

    //==============================================================================================
    // Helper Methods
    //==============================================================================================

    @Override
    protected void showFinishConfirmation() {

        // The dialog texts are read from resources on each call.
        Resources resources = mContext.getResources();

        String title = resources.getString(R.string.warning);
        String description = resources.getString(R.string.trip_finishtrip);
        String confirm = resources.getString(R.string.finish_alert_btn_title);
        String cancel = resources.getString(R.string.cancel);

        Trip.TripProcessListener listener = getProcessListener();

        if (listener != null) {
            listener.showFinishConfirmationDialog(title, description, confirm, cancel);
        }

    }


    @Override
    public void onFinishConfirmed() {
        // Confirmation goes straight to finishTrip; the amount-in-transport check is not repeated.
        finishTrip();
    }


    //==============================================================================================
    // Activity Process Methods
    //==============================================================================================


    @Override
    public boolean shouldFragmentFinish() {

        // don't guide back to previous partial mutation
        PreferencesHelper.getInstance().setPartialMutationLocationId(-1);
        // The stored partial mutation location id is cleared before true allows the fragment to
        // finish.
        return true;

    }


    //==============================================================================================
    // Private Helpers
    //==============================================================================================

    @Override
    protected boolean checkTemplateRelationID() {

        // if the locations are already downloaded it is not needed anymore
        if (!mInitialLocationsDownloaded) {

            // A download is only requested while the initial locations are missing and the
            // waybill's relation differs from the user's.
            if (mWaybill.getTemplateRelationId() != PreferencesHelper.getInstance().getUserRelationID()) {


                Trip.TripProcessListener listener = getProcessListener();

                if (listener != null) {
                    listener.downloadPartnerLocations(mWaybill.getTemplateRelationId());
                }

                // Returns false after requesting the partner locations, so the check reports that
                // it did not pass yet.
                return false;
            }
        }

        // True when the locations are already downloaded or the relation ids match.
        return true;

    }

    @Override
    public void setWeighings(ArrayList<Weighing> weighings) {

        super.setWeighings(weighings);

        // An empty list leaves the stored loaded total and unit type unchanged.
        if(weighings.size() > 0) {

            Double total = 0.0;

            // load and normalize amountloaded
            for (Weighing weighing: weighings) {
                // Each weighing is converted to the template unit type before summing; two
                // weighings that normalize to 1.5 and 2.0 store a total of 3.5.
                total += weighing.getNormalizedWeight(mWaybill.getTemplateUnitType());
            }

            // total amount loaded
            PreferencesHelper.getInstance().setTotalAmountLoaded(new BigDecimal(total));
            // The unit type is stored with the total, and onFinishTrip reads it back for the
            // warning.
            PreferencesHelper.getInstance().setUnloadAmountType(mWaybill.getTemplateUnitType());

        }


    }

    /**
     * Each estimated weight is added to the stored unloaded total in the template unit type; an
     * unloaded total of 2 plus an estimate of 0.5 gives 2.5.
     */
    @Override
    public void handleEstimatedWeight(EstimatedWeight weight) {

        super.handleEstimatedWeight(weight);

        // unload and normalize amountloaded

        PreferencesHelper.getInstance().setTotalAmountUnloaded(PreferencesHelper.getInstance().getTotalAmountUnloaded().add(new BigDecimal(weight.getWeight(mWaybill.getTemplateUnitType()))));

    }







}
