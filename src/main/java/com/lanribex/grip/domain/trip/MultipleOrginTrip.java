/*
 * Drives a trip that loads at several origins by overriding steps of the Trip flow. It hides the
 * origin map button, listens to destination broadcasts, jumps from choosing an origin to the
 * estimated amount step, and stops the chain after origin weighing with an empty signature-2 step.
 * mPartialMutationExecuted couples two methods: the first partial mutation sets it and asks the
 * listener to reset the destination trigger, and onDestinationReached only continues once it is
 * set. Finishing requires at least one weighing or day tracking. Otherwise the weighing options
 * are shown, and the confirmation text depends on the same condition plus the signature-4 setting.
 * UI actions go through the TripProcessListener and are skipped when it is null.
 */
package com.lanribex.grip.domain.trip;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;

public class MultipleOrginTrip extends Trip {

    /*! =============================================================================================
    Constructor
    ============================================================================================== */

        public MultipleOrginTrip(Waybill waybill, Context context) {
            super(waybill, context);

        }



    /*! =============================================================================================
    Public Helpers
    ============================================================================================== */

        public boolean showOriginMapButton() {
            // Returns false, so no origin map button is offered for this trip type.
            return false;
        }

        public boolean listenToDestinationBroadcasts() {
            // Returns true so destination broadcasts are listened to; they only take effect after
            // a partial mutation, see onDestinationReached.
            return true;
        }

        /**
         * Left empty, so the signature-2 step performs nothing for this trip type.
         */
        public void checkSignature2Setting() {



        }




    /*! =============================================================================================
    Overrides
    ============================================================================================== */

        public void checkChooseOriginSetting() {

            // Choosing an origin moves on directly to the estimated amount step.
            checkEstimatedAmountSetting();

        }

        public void checkOriginWeighingSetting() {

            // The origin weighing step is skipped and leads to the empty signature-2 step.
            checkSignature2Setting();
        }




    /*! =============================================================================================
    Trip Routine
    ============================================================================================== */

        public void finishTrip() {

            // Without any weighing, and with day tracking off, the trip cannot finish yet; the
            // weighing options are shown instead.
            if( mWaybill.getWeighings().size() == 0 && !ConfigurationHelper.getInstance().getUseDayTracking()) {
                showWeighingOptions();
            } else {
                // Fills in the single stored load location instead of finishing when the origin id
                // is negative, its template serial is empty, and exactly one load location is
                // stored.
                if( mWaybill.getOrigin().getId() < 0 && TextUtils.isEmpty(mWaybill.getOrigin().getTemplateSerial()) &&
                        PreferencesHelper.getInstance().getLoadLocations().size() == 1) {

                    TripProcessListener listener = getProcessListener();

                    if (listener!= null) {
                        listener.updateOrigin((TBLocation) PreferencesHelper.getInstance().getLoadLocations().get(0));
                    }

                } else {

                    TripProcessListener listener = getProcessListener();
                    if (listener != null) {
                        listener.finishTrip();
                    }
                }
            }
        }



        public void onDestinationReached() {

                // A destination arrival before the first partial mutation is ignored; after it the
                // base handling runs.
                if (mPartialMutationExecuted) {
                    super.onDestinationReached();
                }

        }


        protected void destinationSet() {

            // Same precondition as finishTrip: at least one weighing or day tracking must be
            // present before the signature-4 step.
            if (mWaybill.getWeighings().size() > 0 || ConfigurationHelper.getInstance().getUseDayTracking()) {
                checkSignature4Setting();
            } else {
                showWeighingOptions();
            }
        }

    //==============================================================================================
    // Helper Methods
    //==============================================================================================

        protected void showFinishConfirmation() {

            Resources resources = mContext.getResources();

            String title = resources.getString(R.string.warning);
            String description;
            String confirm;
            String cancel = resources.getString(R.string.cancel);

            // The text announces a further signature step only when signature 4 is set and the
            // weighing or day-tracking precondition already holds; otherwise the plain finish text
            // is used.
            if(mWaybill.isSettingSignSignature4() && (mWaybill.getWeighings().size() > 0 || ConfigurationHelper.getInstance().getUseDayTracking())) {

                description = resources.getString(R.string.manualfinishgpsandsign);
                confirm = resources.getString(R.string.continue_alert_btn_title);

            } else {

                description = resources.getString(R.string.manualfinishweighbill);
                confirm = resources.getString(R.string.finish_alert_btn_title);
            }

            Trip.TripProcessListener listener = getProcessListener();

            if (listener != null) {
                listener.showFinishConfirmationDialog(title, description, confirm, cancel);
            }

        }







    /*! =============================================================================================
    Journey Actions
    ============================================================================================== */

        protected void onPartialMutationExcecuted() {

            // Runs once: later partial mutations skip the flag and the trigger reset but still
            // reach the base handling.
            if (!mPartialMutationExecuted) {
                mPartialMutationExecuted = true;

                Trip.TripProcessListener listener = getProcessListener();

                if (listener != null) {
                    // The destination trigger is reset so a destination arrival can now be
                    // handled.
                    listener.resetDestinationTrigger();
                }
            }

            // The base handling runs on every call, including the first.
            super.onPartialMutationExcecuted();

        }


        public void onFinishConfirmed() {
            // Confirmation continues with the choose-destination step rather than finishing
            // directly.
            checkChooseDestinationSetting();
        }






    /*! =============================================================================================
    Activity Process Methods
    ============================================================================================== */


        public boolean shouldFragmentFinish() {

            // don't guide back to previous partial mutation
            PreferencesHelper.getInstance().setPartialMutationLocationId(-1);
            // The stored partial mutation location id is cleared before true allows the fragment
            // to finish.
            return true;

        }



    /*! =============================================================================================
    Private Helpers
    ============================================================================================== */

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

                   // Returns false after requesting the partner locations, so the check reports
                   // that it did not pass yet.
                   return false;
                }
            }

            return true;

        }





}
