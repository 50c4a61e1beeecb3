/*
 * Shows a waiting screen while a trip's weighing is fetched, then shows the weights and lets the
 * user move on. While no weighing has arrived, a timer asks the host every 30 seconds to download
 * one. The result comes back through the trip listener callback or through receivedWeighing, which
 * stops the timer and swaps the spinner layout for bruto, tarra and netto rows. The host context
 * must implement the nested listener interface; it is held weakly and called for the header,
 * subtitle, downloads, dialogs and finishing. The downloaded flag, the weighing and the check-load
 * flag survive recreation through the saved-state bundle; onStart/onStop register and unregister
 * with the active trip, and onResume/onPause start and stop polling.
 */
package com.lanribex.grip.ui.tripfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.dialogs.WaybillDialogBuilder;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Trip.TripListener so the active trip can push updates and weighing results once
 * initTrip has registered this fragment.
 */
public class FragmentWaitForWeighing extends Fragment implements Trip.TripListener {
    /**
     * Contract for the host. onAttach keeps the context only if it implements this interface;
     * otherwise every call below is skipped by its null check.
     */
    public interface FragmentWaitForWeighingEventListener {
        void setHeader(String headerTitle, int color);
        void setHeaderSubtitle(String subtitle);
        void downloadWeighing(String weighingNumber, String waybillSerial);
        void fragmentFinished(Fragment tripFragment);
        void showAlertDialog(AlertDialog.Builder alertDialogBuilder);
    }

    /**
     * Starts empty, so every caller must fetch get() and null-check it. A weak reference does not
     * keep the host reachable after it is gone.
     */
    private WeakReference<FragmentWaitForWeighingEventListener> mListenerReference = new WeakReference<>(null);

    private LargeButton btBack;
    private LargeButton btNext;
    private LargeButton btSkip;
    private TextView tvBrutoWeight;
    private TextView tvBrutoWeightTitle;
    private TextView tvTarraWeight;
    private TextView tvTarraWeightTitle;
    private LinearLayout tarraSeparator;
    private TextView tvNettoWeight;
    private TextView tvNettoWeightTitle;
    private LinearLayout nettoSeparator;
    private LinearLayout dividerLine;
    private LinearLayout layoutPreWeighing;
    private LinearLayout layoutPostWeighing;

    private LinearLayout btDetails;
    private RegularTextView tvDetails;

    private ImageView ivSync;

    /**
     * True once receivedWeighing has run. It decides whether onResume starts polling and whether
     * initTrip and tripUpdated rebuild the post-weighing layout.
     */
    private boolean weighingDownloaded;
    private Timer weighingTimer;
    /**
     * In milliseconds, used as both initial delay and period, so the first download request fires
     * 30 s after resume, not at once.
     */
    private static final int WEIGHING_TIMER_INTERVAL = 30000;
    /**
     * updateLayoutAfterWeighingDownload dereferences this, so it must be non-null whenever
     * weighingDownloaded is true; both are saved and restored together.
     */
    private Weighing weighing;

    private AlertDialog waybillDialog;

    private AlertDialog checkLoadAlertDialog;
    /**
     * Set by the check-load dialog's OK button so that initTrip, which runs on every onStart, does
     * not show the dialog again.
     */
    private boolean checkLoadDismissed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means attributes on the layout root that depend on a parent
        // are not applied.
        View view = inflater.inflate(R.layout.fragment_waitforweighing, null);
        initLayout(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initLayout runs on every inflation and disables Skip, so the enabled state saved in
        // onSaveInstanceState must be put back here.
        if (savedInstanceState != null) {
            // The default is the field's current value, which is false for a new instance.
            weighingDownloaded = savedInstanceState.getBoolean("weighingDownloaded", weighingDownloaded);
            weighing = savedInstanceState.getParcelable("weighing");
            checkLoadDismissed = savedInstanceState.getBoolean("checkLoadDismissed", false);
            btSkip.setEnabled(savedInstanceState.getBoolean("skipEnabled", false));
        }
        else {
            weighingDownloaded = false;
            weighing = null;
            checkLoadDismissed = false;
        }

        // onDestroy dismisses both dialogs, so the showing flags saved earlier are used to reopen
        // them after recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("waybillDialogShowing", false)) {
            showWaybillPopup();
        }

        // onViewCreated runs before onStart, so this dialog is already showing when initTrip
        // checks it, and the isShowing guard in showCheckLoadDialog prevents a second copy.
        if (savedInstanceState != null && savedInstanceState.getBoolean("checkLoadAlertDialogShowing", false)) {
            showCheckLoadDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves the reference empty rather than
        // causing a ClassCastException.
        if (context instanceof FragmentWaitForWeighingEventListener) {
            mListenerReference = new WeakReference<>((FragmentWaitForWeighingEventListener) context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Polling is only needed while nothing has arrived; after a weighing is received, a resume
        // does not restart the timer.
        if (!weighingDownloaded) {
            startWeighingTimer();
        }
    }

    @Override
    public void onPause() {
        // Stopped before super so that no download requests are made from the timer thread while
        // the fragment is paused.
        stopWeighingTimer();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start because onStop removes the trip listener; the two calls must stay
        // paired.
        initTrip();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here stops tripUpdated and weighingReceived callbacks while the fragment
        // is not visible.
        Trip trip = Trip.getActiveTrip(getContext());
        if (trip != null) {
            trip.removeListener(this);
        }
    }

    /**
     * With no active trip nothing happens, not even listener registration. Otherwise it sets the
     * header, labels the Next button, possibly shows the check-load dialog, restores the
     * post-weighing layout if needed, and then listens to the trip.
     */
    public void initTrip() {
        Trip trip = Trip.getActiveTrip(getContext());
        if (trip != null) {
            FragmentWaitForWeighingEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.setHeader(getResources().getString(R.string.finish_option_wait_for_weighing),
                        getResources().getColor(R.color.app_color));
            }

            updateNextButton(trip.getWaybill());

            // The check-load warning appears only when the waybill asks for it, the user has not
            // dismissed it, and neither origin nor destination may be overridden.
            if (trip.getWaybill().isCheckLoad() && !checkLoadDismissed &&
                    !trip.getWaybill().isSettingOverridableOrigin() &&
                    !trip.getWaybill().isSettingOverridableDestination())
            {
                showCheckLoadDialog();
            }

            // After recreation the restored weighing is shown again, because onCreateView rebuilt
            // the views in their pre-weighing state.
            if (weighingDownloaded) {
                updateLayoutAfterWeighingDownload();
                setSubtitleForMultipleDestinationLocations();
            }

            // Registered last, so callbacks arrive only after the views reflect the current state.
            trip.addListener(this);
        }
    }

    /**
     * Before a weighing is downloaded, trip updates change nothing on this screen.
     */
    @Override
    public void tripUpdated() {
        if (weighingDownloaded) {
            updateLayoutAfterWeighingDownload();
            setSubtitleForMultipleDestinationLocations();
        }
    }

    /**
     * Passes the active trip's waybill along, so this path needs an active trip at the moment the
     * callback fires.
     */
    @Override
    public void weighingReceived(Weighing weighing) {
        receivedWeighing(weighing, Trip.getActiveTrip(getContext()).getWaybill());
    }

    /**
     * Empty, so a failure leaves the waiting layout and the polling timer as they are, and the
     * next tick tries again.
     */
    @Override
    public void weighingFailed(String error, String alertTitle) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("weighingDownloaded", weighingDownloaded);

        savedInstanceState.putBoolean("waybillDialogShowing", (waybillDialog != null && waybillDialog.isShowing()));

        savedInstanceState.putParcelable("weighing", weighing);

        savedInstanceState.putBoolean("checkLoadAlertDialogShowing", (checkLoadAlertDialog != null && checkLoadAlertDialog.isShowing()));
        savedInstanceState.putBoolean("checkLoadDismissed", checkLoadDismissed);
        // Saved because only onWeighingAttempted enables Skip, and initLayout would reset it to
        // disabled after recreation.
        savedInstanceState.putBoolean("skipEnabled", btSkip.isEnabled());
    }

    @Override
    public void onDestroy() {
        // Dismissed so that no dialog outlives the fragment; the showing flags saved earlier let
        // onViewCreated reopen them.
        if (waybillDialog != null && waybillDialog.isShowing()) {
            waybillDialog.dismiss();
            waybillDialog = null;
        }

        if (checkLoadAlertDialog != null && checkLoadAlertDialog.isShowing()) {
            checkLoadAlertDialog.dismiss();
            checkLoadAlertDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Returns false before the views exist (btBack is null) and after a weighing arrives, because
     * updateLayoutAfterWeighingDownload disables Back.
     */
    public boolean allowsBack() {
        return (btBack != null && btBack.isEnabled());
    }

    private void initLayout(View view) {
        btBack = (LargeButton) view.findViewById(R.id.waitforweighing_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Delegates to the activity's back handling, with a null check in case the
                    // fragment is detached.
                    getActivity().onBackPressed();
                }
            }
        });

        btNext = (LargeButton) view.findViewById(R.id.waitforweighing_btnext);
        // Tells the host this step is done; the button stays hidden until a weighing is shown.
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentWaitForWeighingEventListener listener = mListenerReference.get();
                if (listener != null) {
                    listener.fragmentFinished(FragmentWaitForWeighing.this);
                }
            }
        });
        btNext.setVisibility(View.GONE);

        btSkip = (LargeButton) view.findViewById(R.id.waitforweighing_btskip);
        // Builds a confirmation dialog whose message and positive label depend on configuration
        // and the waybill, then hands it to the host to show. Confirming marks the weighing as
        // executed in preferences and finishes the step.
        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(R.string.continue_alert_title);
                String positiveButtonTitle = "";
                StringBuilder stringBuilder = new StringBuilder();

                Trip trip = Trip.getActiveTrip(getContext());
                FragmentWaitForWeighingEventListener listener = mListenerReference.get();

                if (trip != null) {
                    // Checks run in order and the first match wins: day tracking, then repetitive
                    // template, then signature settings, then weighing moment 1 or 2. Only the
                    // last branch uses the finish wording.
                    if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                        stringBuilder.append(getResources().getString(R.string.skipweighing_repetitive));
                        positiveButtonTitle = getResources().getString(R.string.continue_alert_btn_title);
                    }
                    else if (trip.getWaybill().isTemplateRepetitive()) {
                        stringBuilder.append(getResources().getString(R.string.skipweighing_repetitive));
                        positiveButtonTitle = getResources().getString(R.string.continue_alert_btn_title);
                    }
                    else if (trip.getWaybill().isSettingSignSignature2() || trip.getWaybill().isSettingSignSignature4()) {
                        stringBuilder.append(getResources().getString(R.string.skipweighing_sign));
                        positiveButtonTitle = getResources().getString(R.string.continue_alert_btn_title);
                    }
                    else if (trip.getWaybill().getSettingWeighingMoment() == 1 ||
                             trip.getWaybill().getSettingWeighingMoment() == 2) {
                        stringBuilder.append(getResources().getString(R.string.skipweighing_repetitive));
                        positiveButtonTitle = getResources().getString(R.string.continue_alert_btn_title);
                    }
                    else {
                        stringBuilder.append(getResources().getString(R.string.skipweighing_finish));
                        positiveButtonTitle = getResources().getString(R.string.finish_alert_btn_title);
                    }
                }
                else {
                    stringBuilder.append(getResources().getString(R.string.skipweighing_finish));
                    positiveButtonTitle = getResources().getString(R.string.finish_alert_btn_title);
                }

                alertDialogBuilder.setMessage(stringBuilder.toString());
                alertDialogBuilder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trip is fetched again at click time, since it may have changed while
                        // the dialog was open.
                        Trip trip = Trip.getActiveTrip(getContext());
                        if (trip != null) {
                            // Recorded even though no weighing was received, so later trip steps
                            // treat the weighing as done.
                            PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
                            FragmentWaitForWeighingEventListener listener = mListenerReference.get();
                            if (listener != null) {
                                listener.fragmentFinished(FragmentWaitForWeighing.this);
                            }
                        }
                    }
                });
                // A null listener makes Cancel simply close the dialog.
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
                if (listener != null) {
                    listener.showAlertDialog(alertDialogBuilder);
                }
            }
        });
        // Stays disabled until onWeighingAttempted or a restored saved state enables it.
        btSkip.setEnabled(false);

        tvBrutoWeight = (RegularTextView) view.findViewById(R.id.waitforweighing_tvbrutoweight);
        tvBrutoWeight.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        // setTextSize(float) is in scaled pixels, so 30 sp; the tarra and netto values use the
        // same size and right alignment so their digits line up.
        tvBrutoWeight.setTextSize(30);

        tvBrutoWeightTitle = (RegularTextView) view.findViewById(R.id.waitforweighing_tvbrutoweighttitle);

        tvTarraWeight = (RegularTextView) view.findViewById(R.id.waitforweighing_tvtarraweight);
        tvTarraWeight.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        tvTarraWeight.setTextSize(30);

        tvTarraWeightTitle = (RegularTextView) view.findViewById(R.id.waitforweighing_tvtarraweighttitle);

        tarraSeparator = (LinearLayout) view.findViewById(R.id.waitforweighing_tarraseparator);

        tvNettoWeight = (RegularTextView) view.findViewById(R.id.waitforweighing_tvnettoweight);
        tvNettoWeight.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        tvNettoWeight.setTextSize(30);

        tvNettoWeightTitle = (RegularTextView) view.findViewById(R.id.waitforweighing_tvnettoweighttitle);

        nettoSeparator = (LinearLayout) view.findViewById(R.id.waitforweighing_nettoseparator);

        dividerLine = (LinearLayout) view.findViewById(R.id.waitforweighing_dividerLine);

        layoutPreWeighing = (LinearLayout) view.findViewById(R.id.waitforweighing_layoutpreweighing);
        // Initial state: spinner and details visible, weight rows hidden, until
        // updateLayoutAfterWeighingDownload swaps them.
        layoutPreWeighing.setVisibility(View.VISIBLE);

        layoutPostWeighing = (LinearLayout) view.findViewById(R.id.waitforweighing_layoutpostweighing);
        layoutPostWeighing.setVisibility(View.GONE);

        ivSync = (ImageView) view.findViewById(R.id.waitforweighing_ivsync);
        // Rotates about the view's centre, one full turn every 4 s at constant speed, repeating
        // forever as a waiting indicator.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(4000);
        rotateAnimation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        ivSync.startAnimation(rotateAnimation);

        btDetails = (LinearLayout) view.findViewById(R.id.waitforweighing_btdetails);
        btDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaybillPopup();
            }
        });

        tvDetails = (RegularTextView) view.findViewById(R.id.waitforweighing_tvdetails);
        tvDetails.setGravity(Gravity.CENTER);

        // Runs once after the first layout pass to give the details button the standard row
        // height, then removes itself. The two branches call the same removal under its newer and
        // older API names.
        layoutPreWeighing.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams params = btDetails.getLayoutParams();
                        params.height = LayoutUtils.getRowHeight(getContext());
                        btDetails.setLayoutParams(params);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            layoutPreWeighing.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else {
                            layoutPreWeighing.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
    }

    private void showCheckLoadDialog() {
        // Guards against stacking a second dialog; builder.show() returns the dialog, which is
        // kept so its state can be saved and dismissed.
        if (checkLoadAlertDialog == null || !checkLoadAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.check_load_title));
            builder.setMessage(getResources().getString(R.string.check_load_msg));
            builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    checkLoadDismissed = true;
                }
            });
            checkLoadAlertDialog = builder.show();
        }
    }

    /**
     * Does nothing without an active trip; the dialog is kept so onSaveInstanceState and onDestroy
     * can check it.
     */
    private void showWaybillPopup() {
        Trip trip = Trip.getActiveTrip(getContext());
        if (trip != null) {
            waybillDialog = new WaybillDialogBuilder(getContext(), trip.getWaybill()).show();
        }
    }

    /**
     * Public so the host can also deliver a weighing directly. The order matters: the flag and the
     * weighing are set before the layout update, which reads them, and the timer is stopped so no
     * further downloads are requested.
     */
    public void receivedWeighing(Weighing weighing, Waybill waybill) {
        weighingDownloaded = true;
        this.weighing = weighing;

        stopWeighingTimer();

        if (waybill.isSettingOverridableDestination()) {
            setSubtitleForMultipleDestinationLocations();
        }

        // Only weighing moments 1 and 2 record the weighing as executed before the trip ends;
        // other moments leave the preference unchanged.
        if (waybill.getSettingWeighingMoment() == 1 ||
            waybill.getSettingWeighingMoment() == 2) {
            PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
        }

        updateLayoutAfterWeighingDownload();
    }

    /**
     * Switches to the results view and disables Back, so the user cannot go back once a weighing
     * is shown.
     */
    private void updateLayoutAfterWeighingDownload() {
        layoutPreWeighing.setVisibility(View.GONE);
        layoutPostWeighing.setVisibility(View.VISIBLE);
        btNext.setVisibility(View.VISIBLE);

        btSkip.setVisibility(View.GONE);
        btBack.setEnabled(false);

        // German grouping and decimal symbols: for example, 12345 becomes "12.345", followed by a
        // space and the kg string.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
        // Mutation and manual weighings show only the net weight, in the first row relabelled as
        // netto; the tarra and netto rows are hidden.
        if (weighing.getType() == Weighing.WeighingType.Mutation ||
            weighing.getType() == Weighing.WeighingType.ManualWeighing) {
            // A negative weight is shown as a hyphen instead of a number.
            if (weighing.getNettoWeight() >= 0) {
                tvBrutoWeight.setText(decimalFormat.format(weighing.getNettoWeight()/*[kg]*/) + " " + getResources().getString(R.string.kg));
            }
            else {
                tvBrutoWeight.setText(getResources().getString(R.string.hyphen_character));
            }

            tvTarraWeight.setVisibility(View.GONE);
            tvTarraWeightTitle.setVisibility(View.GONE);
            tarraSeparator.setVisibility(View.GONE);

            dividerLine.setVisibility(View.GONE);

            tvNettoWeight.setVisibility(View.GONE);
            tvNettoWeightTitle.setVisibility(View.GONE);
            nettoSeparator.setVisibility(View.GONE);

            tvBrutoWeightTitle.setText(getResources().getString(R.string.netto_label));
        }
        else if (weighing.getType() == Weighing.WeighingType.Weighing ||
                weighing.getType() == Weighing.WeighingType.SecondWeighing) {
            // For Weighing and SecondWeighing, weight1 goes in the bruto row, weight2 in the tarra
            // row and the net weight in the netto row; rows hidden by an earlier mutation are made
            // visible again.
            if (weighing.getWeight1() >= 0) {
                tvBrutoWeight.setText(decimalFormat.format(weighing.getWeight1()/*[kg]*/) + " " + getResources().getString(R.string.kg));
            }
            else {
                tvBrutoWeight.setText(getResources().getString(R.string.hyphen_character));
            }

            if (weighing.getWeight2() >= 0) {
                tvTarraWeight.setText(decimalFormat.format(weighing.getWeight2()/*[kg]*/) + " " + getResources().getString(R.string.kg));
            }
            else {
                tvTarraWeight.setText(getResources().getString(R.string.hyphen_character));
            }

            if (weighing.getNettoWeight() >= 0) {
                tvNettoWeight.setText(decimalFormat.format(weighing.getNettoWeight()/*[kg]*/) + " " + getResources().getString(R.string.kg));
            }
            else {
                tvNettoWeight.setText(getResources().getString(R.string.hyphen_character));
            }

            tvBrutoWeightTitle.setText(getResources().getString(R.string.bruto_label));
            tvTarraWeight.setVisibility(View.VISIBLE);
            tvTarraWeightTitle.setVisibility(View.VISIBLE);
            tvTarraWeightTitle.setText(getResources().getString(R.string.tarra_label));
            tarraSeparator.setVisibility(View.VISIBLE);

            dividerLine.setVisibility(View.VISIBLE);

            tvNettoWeight.setVisibility(View.VISIBLE);
            tvNettoWeightTitle.setVisibility(View.VISIBLE);
            nettoSeparator.setVisibility(View.VISIBLE);
        }

        // For a type matching neither branch, the rows keep their earlier text, but the layout
        // still switches and Next is enabled.
        btNext.setEnabled(true);
    }

    private void setSubtitleForMultipleDestinationLocations() {
        FragmentWaitForWeighingEventListener listener = mListenerReference.get();
        // Applies only to waybills with an overridable destination, and reads the active trip,
        // which must exist here.
        if (listener != null && Trip.getActiveTrip(getContext()).getWaybill().isSettingOverridableDestination()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getResources().getString(R.string.amountintransport)).append(" ");
            BigDecimal amountInTransport = PreferencesHelper.getInstance().getTotalAmountInTransport();
            BigDecimal minimalAmount = new BigDecimal(0);
            // Negative totals are clamped; for example, -3 becomes 0 before formatting.
            if (amountInTransport.compareTo(BigDecimal.ZERO) < 0) {
                amountInTransport = minimalAmount;
            }
            // The amount and the lowercased unit name both use the stored unload amount type, so
            // they always match.
            stringBuilder.append(Utilities.formatAmount(amountInTransport, PreferencesHelper.getInstance().getUnloadAmountType()))
                    .append(" ").append(UnitTypes.stringForUnitType(getContext(), PreferencesHelper.getInstance().getUnloadAmountType()).toLowerCase(Locale.getDefault()));
            listener.setHeaderSubtitle(stringBuilder.toString());
        }
    }

    /**
     * The label is "continue" whenever a later step follows, and "finish" only when no branch
     * matches; a null waybill leaves the label unchanged.
     */
    public void updateNextButton(Waybill waybill) {
        if (waybill != null) {
            if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                btNext.setText(getResources().getString(R.string.continue_btn_title));
            }
            else if (waybill.isTemplateRepetitive() ||
                     waybill.isSettingOverridableDestination() ||
                     waybill.isSettingOverridableOrigin()) {
                btNext.setText(getResources().getString(R.string.continue_btn_title));
            }
            else if ((waybill.getSettingWeighingMoment() == 1 &&
                      waybill.isSettingSignSignature2()) ||
                     waybill.isSettingSignSignature4()) {
                btNext.setText(getResources().getString(R.string.continue_btn_title));
            }
            else if (waybill.getSettingWeighingMoment() == 1 ||
                     waybill.getSettingWeighingMoment() == 2) {
                btNext.setText(getResources().getString(R.string.continue_btn_title));
            }
            else {
                btNext.setText(getResources().getString(R.string.finish_alert_btn_title));
            }
        }
    }

    /**
     * Outside a restored saved state, this is the only place that enables Skip.
     */
    public void onWeighingAttempted() {
        btSkip.setEnabled(true);
    }

    private void startWeighingTimer() {
        // A new Timer each time; run() executes on the timer's background thread, not the main
        // thread.
        weighingTimer = new Timer();
        weighingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                FragmentWaitForWeighingEventListener listener = mListenerReference.get();
                Trip trip = Trip.getActiveTrip(getContext());
                if (listener != null && trip != null) {
                    // Asks the host to download by waybill serial, with no weighing number; the
                    // result is expected back through weighingReceived or receivedWeighing.
                    listener.downloadWeighing(null, trip.getWaybill().getSerial());
                }
            }
        }, WEIGHING_TIMER_INTERVAL, WEIGHING_TIMER_INTERVAL);
    }

    /**
     * Cancel stops further runs, purge clears cancelled tasks, and setting the field to null makes
     * repeated calls do nothing.
     */
    private void stopWeighingTimer() {
        if (weighingTimer != null) {
            weighingTimer.cancel();
            weighingTimer.purge();
            weighingTimer = null;
        }
    }
}
