/*
 * Drives the day-tracking trip screen: it inflates the layout, wires its buttons and info panels,
 * and shows or enables controls from the active trip's waybill. Most clicks go to the listener
 * held in mListenerReference. Finishing calls the active Trip itself. Button state depends on the
 * waybill's weighings and estimated weights, its overridable origin or destination settings, and
 * the load, unload and weighing flags in the PreferencesHelper singleton. The button fields are
 * only assigned in initButtons, so that must run before any updateButtonBar path, or those fields
 * are still null.
 */
package com.lanribex.grip.ui.tripfragments;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.layout.widget.WaybillRegularTextView;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.lib.layout.view.SingleOnClickListener;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.IconButton;
import com.lanribex.library.TBLibrary;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Specialises the shared trip fragment for day tracking, adding the button bar, the amount and
 * goods containers, counters in section titles and a map button.
 */
public class DayTrackingFragmentTrip extends DefaultFragmentTrip {
    /**
     * Button bar views; only updateButtonBar changes their visibility, enablement and label.
     */
    private IconButton btnAbort;
    private IconButton btnBreak;
    private IconButton btnFinish;
    private IconButton btnLoad;
    private IconButton btnUnload;
    /**
     * Rows hidden whenever their value is null or empty, see setAmountValue and
     * setGoodsItemDesignationValue.
     */
    private View mAmountContainer;
    private View mGoodsItemDesignationContainer;
    private BoldTextView mWeighingsTitle;
    private BoldTextView mNotesTitle;
    private BoldTextView mEstimationsTitle;
    /**
     * Shown only when the active trip offers an origin or destination map, see
     * updateSettingsDependentViews.
     */
    private BoldTextView mMapButton;

    /**
     * Inflates without attaching to the container (false) and lets initLayout bind views before
     * the root is returned.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_trip_daytracking, viewGroup, false);
        initLayout(inflate);
        return inflate;
    }

    /**
     * Calls the parent first so its views are bound, then binds the day-tracking views and click
     * handlers.
     */
    protected void initLayout(View rootView) {
        super.initLayout(rootView);
        ((FrameLayout) rootView.findViewById(R.id.trip_btshowdispensation)).setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                // The active trip is looked up at click time rather than captured here, so the
                // dialog reflects the current trip; when there is none the click does nothing.
                Trip activeTrip = Trip.getActiveTrip(getContext());
                if (activeTrip != null) {
                    showDispensation(activeTrip.getWaybill().getDispensation());
                }
            }
        });
        ((FrameLayout) rootView.findViewById(R.id.trip_btshowreferences)).setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                Trip activeTrip = Trip.getActiveTrip(getContext());
                if (activeTrip != null) {
                    showReferences(activeTrip.getWaybill());
                }
            }
        });
        this.mAmountContainer = rootView.findViewById(R.id.trip_llamount);
        this.mGoodsItemDesignationContainer = rootView.findViewById(R.id.trip_llgoodsitemdesignation);
        this.mWeighingsTitle = (BoldTextView) rootView.findViewById(R.id.trip_tvweighingstitle);
        this.mNotesTitle = (BoldTextView) rootView.findViewById(R.id.trip_tvnotestitle);
        this.mEstimationsTitle = (BoldTextView) rootView.findViewById(R.id.trip_tvestimationsstitle);
        this.mMapButton = (BoldTextView) rootView.findViewById(R.id.trip_btmap);
        this.mMapButton.setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                // The listener is held weakly; if it has been released, get returns null and the
                // press is silently dropped.
                FragmentTripEventListener listenerWeakReference = mListenerReference.get();
                if (listenerWeakReference != null) {
                    listenerWeakReference.tripMapLocationsPressed();
                }
            }
        });
    }

    /**
     * Assigns and wires the five bar buttons; the fields stay null until this runs.
     */
    protected void initButtons(View rootView) {
        this.btnAbort = (IconButton) rootView.findViewById(R.id.trip_btabort);
        this.btnAbort.setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                FragmentTripEventListener tripEventListener = mListenerReference.get();
                if (tripEventListener != null) {
                    tripEventListener.tripAbortPressed();
                }
            }
        });
        this.btnFinish = (IconButton) rootView.findViewById(R.id.trip_btfinish);
        this.btnFinish.setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                // Unlike the other buttons, finishing is handed straight to the active Trip
                // instead of the listener.
                Trip trip = Trip.getActiveTrip(getContext());
                if (trip != null) {
                    trip.onFinishTrip();
                }
            }
        });
        this.btnBreak = (IconButton) rootView.findViewById(R.id.trip_btbreak);
        this.btnBreak.setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                FragmentTripEventListener tripEventListener = mListenerReference.get();
                if (tripEventListener != null) {
                    tripEventListener.tripBreakPressed();
                }
            }
        });
        this.btnLoad = (IconButton) rootView.findViewById(R.id.trip_btload);
        this.btnLoad.setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                FragmentTripEventListener tripEventListener = mListenerReference.get();
                if (tripEventListener != null) {
                    tripEventListener.tripLoadPressed();
                }
            }
        });
        this.btnUnload = (IconButton) rootView.findViewById(R.id.trip_btunload);
        this.btnUnload.setOnClickListener(new SingleOnClickListener() {
            public void onSingleClick(View view) {
                FragmentTripEventListener tripEventListener = mListenerReference.get();
                if (tripEventListener != null) {
                    tripEventListener.tripUnloadPressed();
                }
            }
        });
    }

    /**
     * Appends the count in brackets to the localized title, so a count of 3 gives the weighings
     * string followed by " (3)".
     */
    protected void setNumberOfWeighings(int number) {
        this.mWeighingsTitle.setText(getResources().getString(R.string.weighings) + " (" + number + ")");
    }

    protected void setNumberOfNotes(int number) {
        this.mNotesTitle.setText(getResources().getString(R.string.notes) + " (" + number + ")");
    }

    protected void setNumberOfEstimatedWeighings(int number) {
        this.mEstimationsTitle.setText(getResources().getString(R.string.estimations) + " (" + number + ")");
    }

    /**
     * Sets the first button state from the active trip's waybill instead of from a passed
     * mutation.
     */
    protected void setFirstLayout() {
        updateButtonBar();
    }

    public void updateLayoutAfterPartialMutation(Waybill mutation) {
        updateButtonBar(mutation);
    }

    public void updateWeighingButton(Waybill mutation) {
        updateButtonBar(mutation);
    }

    public void updateAbortButton(Waybill mutation) {
        updateButtonBar(mutation);
    }

    /**
     * Reads the waybill from the active trip and applies the same rules as the mutation overload.
     */
    private void updateButtonBar() {
        updateButtonBar(Trip.getActiveTrip(getContext()).getWaybill());
    }

    /**
     * A null waybill leaves every button untouched; otherwise Finish replaces Abort as soon as any
     * weighing exists, the weighing-before-end preference is set, or an overridable origin or
     * destination has at least one estimated weight.
     */
    private void updateButtonBar(Waybill mutation) {
        if (mutation != null) {
            // Example: no weighings, the preference false, and an overridable origin with 2
            // estimated weights gives true, so Finish is shown and Abort is hidden.
            if (mutation.getWeighings().size() > 0 || PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd() || (mutation.isSettingOverridableOrigin() && mutation.getEstimatedWeights().size() > 0) || (mutation.isSettingOverridableDestination() && mutation.getEstimatedWeights().size() > 0)) {
                this.btnFinish.setVisibility(View.VISIBLE);
                this.btnAbort.setVisibility(View.GONE);
                // The same Finish button becomes a sign action when the waybill's signature
                // setting is on.
                if (mutation.isSettingSignSignature4()) {
                    this.btnFinish.setText(getResources().getString(R.string.sign_btn_title));
                } else {
                    this.btnFinish.setText(getResources().getString(R.string.finish_btn_title));
                }
            } else {
                this.btnAbort.setVisibility(View.VISIBLE);
                this.btnFinish.setVisibility(View.GONE);
            }
            // Break stays visible whenever a waybill is present, whichever of Finish or Abort is
            // shown.
            this.btnBreak.setVisibility(View.VISIBLE);
            // Load rule: with an overridable origin it stays enabled until an unload is recorded;
            // in every other case it stays enabled until a load is recorded.
            if (mutation.isSettingOverridableOrigin()) {
                if (!PreferencesHelper.getInstance().isUnloadPerformed()) {
                    this.btnLoad.setEnabled(true);
                } else {
                    this.btnLoad.setEnabled(false);
                }
            } else if (mutation.isSettingOverridableDestination()) {
                if (!PreferencesHelper.getInstance().isLoadPerformed()) {
                    this.btnLoad.setEnabled(true);
                } else {
                    this.btnLoad.setEnabled(false);
                }
            } else {
                this.btnLoad.setEnabled(!PreferencesHelper.getInstance().isLoadPerformed());
            }
            // Unload rule: with an overridable origin it needs at least one estimated weight and
            // no recorded unload. With an overridable destination it unlocks only after a load.
            // Otherwise it stays enabled until an unload is recorded.
            if (mutation.isSettingOverridableOrigin()) {
                if (mutation.getEstimatedWeights().size() <= 0 || PreferencesHelper.getInstance().isUnloadPerformed()) {
                    this.btnUnload.setEnabled(false);
                } else {
                    this.btnUnload.setEnabled(true);
                }
            } else if (mutation.isSettingOverridableDestination()) {
                // Example: overridable destination with the load flag true enables Unload, while
                // the branch above disables Load.
                if (PreferencesHelper.getInstance().isLoadPerformed()) {
                    this.btnUnload.setEnabled(true);
                } else {
                    this.btnUnload.setEnabled(false);
                }
            } else {
                this.btnUnload.setEnabled(!PreferencesHelper.getInstance().isUnloadPerformed());
            }
        }
    }

    public void updateLayoutAfterLoad() {
        updateButtonBar();
    }

    /**
     * The parent sets the value first; the container is then hidden for null or "" because
     * TextUtils.isEmpty treats both as empty.
     */
    protected void setAmountValue(String amount) {
        super.setAmountValue(amount);
        if (TextUtils.isEmpty(amount)) {
            this.mAmountContainer.setVisibility(View.GONE);
        } else {
            this.mAmountContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void setGoodsItemDesignationValue(String designation) {
        super.setGoodsItemDesignationValue(designation);
        if (TextUtils.isEmpty(designation)) {
            this.mGoodsItemDesignationContainer.setVisibility(View.GONE);
        } else {
            this.mGoodsItemDesignationContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With an overridable origin or destination, only the range container is shown and the method
     * returns early, leaving the amount text untouched. Otherwise the single container is styled
     * by whether weighings exist, then filled with the estimated amount.
     */
    public void updateEstimatedAmount(LinearLayout containerEstimatedRange, FrameLayout containerEstimatedSingle, WaybillRegularTextView tripAmount, ImageView tripAmountArrow) {
        if (Trip.getActiveTrip(getContext()).getWaybill().isSettingOverridableDestination() || Trip.getActiveTrip(getContext()).getWaybill().isSettingOverridableOrigin()) {
            containerEstimatedRange.setVisibility(View.VISIBLE);
            containerEstimatedSingle.setVisibility(View.GONE);
            return;
        }
        containerEstimatedRange.setVisibility(View.GONE);
        containerEstimatedSingle.setVisibility(View.VISIBLE);
        ArrayList<Weighing> weighingsArray = Trip.getActiveTrip(getContext()).getWeighings();
        UnitTypes.UnitType unitType = Trip.getActiveTrip(getContext()).getWaybill().getTemplateUnitType();
        // With no weighings yet, the single row becomes a tappable dropdown with an arrow and a
        // background that reports tripEstimatedAmountPressed.
        if (weighingsArray == null || weighingsArray.size() <= 0) {
            // setBackgroundDrawable is used below API 16, where setBackground is not available.
            if (TBLibrary.getApiLevel() < 16) {
                containerEstimatedSingle.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgblistviewrowbackgroundappcolor));
            } else {
                containerEstimatedSingle.setBackground(getResources().getDrawable(R.drawable.bgblistviewrowbackgroundappcolor));
            }
            tripAmountArrow.setVisibility(View.VISIBLE);
            containerEstimatedSingle.setOnClickListener(new SingleOnClickListener() {
                public void onSingleClick(View view) {
                    FragmentTripEventListener tripEventListener = mListenerReference.get();
                    if (tripEventListener != null) {
                        tripEventListener.tripEstimatedAmountPressed();
                    }
                }
            });
            // Only the vertical padding changes, to the dropdown dimension; the left and right
            // padding are kept.
            containerEstimatedSingle.setPadding(containerEstimatedSingle.getPaddingLeft(), (int) getResources().getDimension(R.dimen.trip_dropdown_button_padding), containerEstimatedSingle.getPaddingRight(), (int) getResources().getDimension(R.dimen.trip_dropdown_button_padding));
        } else {
            containerEstimatedSingle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // The listener and clickable state set in the no-weighings branch are cleared, so the
            // row stops being tappable once weighings exist.
            containerEstimatedSingle.setOnClickListener(null);
            containerEstimatedSingle.setClickable(false);
            containerEstimatedSingle.setPadding(containerEstimatedSingle.getPaddingLeft(), 0, containerEstimatedSingle.getPaddingRight(), 0);
            tripAmountArrow.setVisibility(View.GONE);
        }
        Trip activeTrip = Trip.getActiveTrip(getContext());
        if (activeTrip != null) {
            // The amount passes through a double into BigDecimal; a negative value shows "-",
            // while zero still counts and shows as a formatted 0 with its unit.
            BigDecimal displayedAmount = new BigDecimal(activeTrip.getWaybill().getEstimatedAmount().doubleValue());
            if (displayedAmount.compareTo(BigDecimal.ZERO) >= 0) {
                // Example: 12.5 in the template unit gives the formatted amount, a space, and the
                // unit's label.
                tripAmount.setText(String.format("%s %s", Utilities.formatAmount(displayedAmount, unitType), UnitTypes.stringForUnitType(getContext(), unitType)));
            } else {
                tripAmount.setText("-");
            }
        }
    }

    /**
     * Builds a flat, square-cornered background with zero radii. It uses the app colour while
     * pressed and the row colour otherwise: row 1 gets the first row colour, any other number the
     * second.
     */
    protected void setRowBackgroundColor(View v, int rowNumber) {
        StateListDrawable res = new StateListDrawable();
        float[] radius = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        RoundRectShape cornerRect = new RoundRectShape(radius, null, null);
        ShapeDrawable shape1 = new ShapeDrawable(cornerRect);
        shape1.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape1.getPaint().setColor(getResources().getColor(R.color.app_color));
        ShapeDrawable shape2 = new ShapeDrawable(cornerRect);
        shape2.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        if (rowNumber == 1) {
            shape2.getPaint().setColor(getResources().getColor(R.color.listviewrow1background));
        } else {
            shape2.getPaint().setColor(getResources().getColor(R.color.listviewrow2background));
        }
        // StateListDrawable uses the first matching state, so pressed must be added before
        // enabled, or an enabled row would never show the pressed colour.
        res.addState(new int[]{android.R.attr.state_pressed}, shape1);
        res.addState(new int[]{android.R.attr.state_enabled}, shape2);
        if (TBLibrary.getApiLevel() < 16) {
            v.setBackgroundDrawable(res);
        } else {
            v.setBackground(res);
        }
    }

    /**
     * Tells the shared fragment which drawable to use for tappable rows, the same one used for the
     * estimated amount dropdown.
     */
    protected int getBackgroundRowResourceId() {
        return R.drawable.bgblistviewrowbackgroundappcolor;
    }

    /**
     * Builds a titled message dialog with a single OK button; the listener shows it, and if the
     * listener is gone no dialog appears.
     */
    private void showDispensation(String dispensation) {
        AlertDialog.Builder dispensationDialogBuilder = new AlertDialog.Builder(getContext());
        dispensationDialogBuilder.setTitle(getResources().getString(R.string.dispensation_label));
        dispensationDialogBuilder.setMessage(dispensation);
        dispensationDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
        FragmentTripEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.showAlertDialog(dispensationDialogBuilder);
        }
    }

    /**
     * A null waybill shows nothing; otherwise serial, template reference, reference number and key
     * are copied into a custom dialog view.
     */
    private void showReferences(Waybill waybill) {
        if (waybill != null) {
            AlertDialog.Builder referencesDialogBuilder = new AlertDialog.Builder(getContext());
            referencesDialogBuilder.setTitle(getResources().getString(R.string.references_label));
            referencesDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
            // Inflated with a null root because the builder attaches the view to the dialog.
            View referenceDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_references, null);
            WaybillRegularTextView referenceName = (WaybillRegularTextView) referenceDialogView.findViewById(R.id.reference_tvreferencename);
            WaybillRegularTextView referenceNumber = (WaybillRegularTextView) referenceDialogView.findViewById(R.id.reference_tvreferencenumbervalue);
            WaybillRegularTextView serialName = (WaybillRegularTextView) referenceDialogView.findViewById(R.id.reference_tvserialname);
            WaybillRegularTextView keyName = (WaybillRegularTextView) referenceDialogView.findViewById(R.id.reference_tvkeyname);
            serialName.setText(waybill.getSerial());
            referenceName.setText(waybill.getTemplateReference());
            referenceNumber.setText(waybill.getReferenceNumber());
            keyName.setText(waybill.getKey());
            referencesDialogBuilder.setView(referenceDialogView);
            FragmentTripEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.showAlertDialog(referencesDialogBuilder);
            }
        }
    }

    /**
     * The parent applies its own settings first; with no active trip the map button keeps its
     * current visibility.
     */
    public void updateSettingsDependentViews() {
        super.updateSettingsDependentViews();
        Trip trip = Trip.getActiveTrip(getContext());
        if (trip == null) {
            return;
        }
        // Hidden only when neither the origin nor the destination map is offered; either one alone
        // shows the button.
        if (!trip.showOriginMapButton() && !trip.showDestinationMapButton()) {
            this.mMapButton.setVisibility(View.GONE);
        } else {
            this.mMapButton.setVisibility(View.VISIBLE);
        }
    }
}
