/*
 * Lets the user set a cargo amount for the active trip's waybill and hands it to the host as a
 * mutation, a partial load or unload estimation, or an estimated weight, depending on `mode`. The
 * amount is entered either with paired plus/minus step buttons, whose labels supply the step
 * sizes, or with a typed numeric field, as chosen by the configured input method. `onCreateView`
 * builds and wires the views through `initLayout`, and `onViewCreated` restores saved state or
 * presets the amount. Each `onStart` runs `initTrip`, which applies the waybill's unit and
 * subscribes to the trip; `onStop` unsubscribes. All outgoing actions go through the weakly held
 * `FragmentMutationEventListener`, and the public `mutationSucceeded` and
 * `partialEstimationSucceeded` take the outcome and switch the view to the result panel.
 */
package com.lanribex.grip.ui.tripfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.dialogs.WaybillDialogBuilder;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.view.SingleOnClickListener;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a `Trip.TripListener`, the fragment gets trip updates only between `initTrip` (on start) and
 * `onStop`, and uses them to re-check the input layout and the next-button label.
 */
public class FragmentMutation extends Fragment implements Trip.TripListener {

    /**
     * Milliseconds between two repeated steps while a step button is held; `AmountUpdater` passes
     * it to `Handler.postDelayed`.
     */
    private static final int LONG_PRESS_DELAY = 100;

    /**
     * The mode constants are the values of the public `mode` field. The mode decides the execute
     * label, the header, how `setInputType` presets the amount, whether a zero amount may be
     * executed, and which listener call the execute button ends in.
     */
    public static final int MANUAL_INPUT_MODE_MUTATION = 0;

    public static final int MANUAL_INPUT_MODE_ESTIMATE_WEIGHT = 2;

    public static final int MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD = 3;

    public static final int MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD = 4;

    private LargeButton btBack;
    private LargeButton btNext;
    private LargeButton btExecute;

    /**
     * The step a button applies is parsed from its current label by `getButtonValue`, not taken
     * from the field name. The labels are replaced per unit by the `set...Keyboard` methods, so
     * the same button adds a different amount in kilograms than in tonnes.
     */
    private LargeButton btMin25;
    private LargeButton btPlus25;
    private LargeButton btMin1;
    private LargeButton btPlus1;
    private LargeButton btMin5;
    private LargeButton btPlus5;
    private LargeButton btMin10;
    private LargeButton btPlus10;

    /**
     * The typed amount field, used when the numeric keyboard input method is configured. Its text
     * is parsed into `amount` only when execute is pressed.
     */
    private InputView ivAmount;
    private BoldTextView tvAmount;
    private RegularTextView tvNettoWeight;
    private RegularTextView tvNettoWeightTitle;
    private LinearLayout layoutPreMutation;
    private LinearLayout layoutPostMutation;
    private LinearLayout btDetails;

    // Currently active cargo amount for transport of given unit type.
    private BigDecimal amount;
    /**
     * Unit of `amount`. It is set to kilogram in `onViewCreated` and replaced by the waybill's
     * template unit in `setInputType`. It selects the step labels, the display suffix and the size
     * thresholds in the confirmation checks.
     */
    private UnitTypes.UnitType inputType;

    /**
     * Long-press repeat flags. A long click sets one, and `resetAutoBooleans` clears all of them
     * on release or cancel. `updateKeyboard` also clears a decrement flag once the amount falls
     * below that button's step, which ends the repeat loop in `AmountUpdater`.
     */
    private boolean autoIncrement25;
    private boolean autoDecrement25;
    private boolean autoIncrement1;
    private boolean autoDecrement1;
    private boolean autoIncrement5;
    private boolean autoDecrement5;
    private boolean autoIncrement10;
    private boolean autoDecrement10;

    /**
     * Created in `initLayout` on the thread that builds the view. It queues the `AmountUpdater`
     * runs for held buttons.
     */
    private Handler repeatUpdateHandler;

    private FrameLayout lastButtonRow;
    private FrameLayout secondButtonRow;
    private FrameLayout thirdButtonRow;
    private FrameLayout buttonsContainer;
    /**
     * Limits the button-row sizing to the first global layout pass of each view. `onViewCreated`
     * resets it, so a recreated view is measured again.
     */
    private boolean buttonRowsSet;

    /**
     * Starts with a null referent, so `get()` returns null until `onAttach` finds a host that
     * implements the interface. Every caller checks for null, so without such a host the actions
     * do nothing. The weak reference means the fragment does not keep the host alive.
     */
    private WeakReference<FragmentMutationEventListener> mListenerReference = new WeakReference<>(null);

    /**
     * Outcomes shown in the result panel. The weighing is saved as a parcelable and the estimation
     * as a JSON string, so both survive recreation.
     */
    private Weighing mWeighingResult;
    private EstimatedWeight mEstimationResult;

    /**
     * `initLayout` reads this during `onCreateView`, so it must be set before the view is built to
     * affect the labels and the header. It is also restored from the saved bundle.
     */
    public int mode = MANUAL_INPUT_MODE_MUTATION;

    /**
     * `mutationExecuted` makes `initTrip` show the result panel again after recreation.
     * `amountPreset` decides whether `initTrip` keeps the current amount or takes the unit preset.
     * `checkLoadDismissed` stops the check-load dialog from reappearing once it is acknowledged.
     */
    private boolean mutationExecuted;
    private boolean amountPreset;
    private boolean loadAmountEntered;
    private boolean checkLoadDismissed;
    /**
     * Dialog references are kept so that `onSaveInstanceState` can record whether each is showing,
     * and `onDestroy` can dismiss them.
     */
    private AlertDialog checkLoadAlertDialog;
    private AlertDialog waybillDialog;

    private LinearLayout layoutDefaultInput;
    private LinearLayout layoutNumericInput;

    /**
     * Compared with `ConfigurationHelper.getMutationInputMethod()`. Only the numeric value is
     * tested anywhere, so any other configured value behaves as the step-button input.
     */
    public final static int INPUT_TYPE_DEFAULT = 1;
    public final static int INPUT_TYPE_NUMERIC_KEYBOARD = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `mode` is restored here, before `initLayout`, because `initLayout` picks the execute
        // label, the header and the back-button state from it. `onViewCreated` reads it again.
        View fragmentView = inflater.inflate(R.layout.fragment_mutation, null);
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode", MANUAL_INPUT_MODE_MUTATION);
        }
        initLayout(fragmentView);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view must size its button rows again in its own first layout pass.
        buttonRowsSet = false;
        // A restored amount is kept; a new view takes the preset of the first initTrip.
        amountPreset = savedInstanceState != null;
        // Kilogram is only a starting value. `initTrip` replaces it in `onStart` with the
        // waybill's unit, which happens after the rest of this method has run.
        inputType = UnitTypes.UnitType.KILOGRAM; // Default kg unit type for transport.
        if (savedInstanceState != null) {
            // Get simple fields from bundle.
            amount = (BigDecimal) savedInstanceState.getSerializable("amount");
            mode = savedInstanceState.getInt("mode", MANUAL_INPUT_MODE_MUTATION);
            mWeighingResult = savedInstanceState.getParcelable("weighingResult");
            // The save side writes this key only for a non-null result, so a missing key falls
            // back to the empty default and yields a null estimation.
            String estimationJson = savedInstanceState.getString("estimationResult", "");
            if (!TextUtils.isEmpty(estimationJson)) {
                try {
                    mEstimationResult = new EstimatedWeight(new JSONObject(estimationJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                    mEstimationResult = null;
                }
            } else {
                mEstimationResult = null;
            }
            mutationExecuted = savedInstanceState.getBoolean("mutationExecuted", false);
            loadAmountEntered = savedInstanceState.getBoolean("loadAmountEntered", false);
            checkLoadDismissed = savedInstanceState.getBoolean("checkLoadDismissed", false);
            // The `ivAmount` text watcher is added further down, so restoring the text here does
            // not toggle the execute button or number input.
            ivAmount.setText(savedInstanceState.getString("amountText"));
            // Manual re-creation of dialogues.
            if (savedInstanceState.getBoolean("waybillDialogShowing", false)) {
                showWaybillPopup();
            }
            if (savedInstanceState.getBoolean("checkLoadAlertDialogShowing", false)) {
                showCheckLoadDialog();
            }
        } else {
            // Non-null when `setAmount` ran before the view was built, or when the fragment
            // instance kept an amount from an earlier view. That amount is shown on both the
            // display and the typed field.
            if (amount != null) {
                ivAmount.setText(amount.toString());
                updateAmount(amount);
            } else {
                // Zero gives `setInputType` and `updateKeyboard` a value to compare, since both
                // call `compareTo` on `amount`.
                amount = new BigDecimal(0);
            }
            mWeighingResult = null;
            mutationExecuted = false;
            loadAmountEntered = false;
            checkLoadDismissed = false;
        }

        // The stored last amount is written by `mutationSucceeded`. For waybills where neither
        // origin nor destination is overridable, a positive stored value replaces both the
        // restored amount and the preset. A stored zero or negative value is ignored.
        if (Trip.getActiveTrip(getContext()) != null) {
            Waybill waybill = Trip.getActiveTrip(getContext()).getWaybill();
            if (waybill != null) {
                if (!waybill.isSettingOverridableOrigin()
                        && !waybill.isSettingOverridableDestination()) {
                    // No overridable source/destination. Use the last amount from preferences.
                    if (PreferencesHelper.getInstance().getLastMutationAmount().compareTo(BigDecimal.ZERO) > 0) {
                        updateAmount(PreferencesHelper.getInstance().getLastMutationAmount());
                    }
                }
            }
        }

        if (ivAmount != null) {
            // Matters in numeric mode. An empty field disables execute and number input, and any
            // text enables both. For example, clearing "1200" to "" leaves execute disabled until
            // a digit is typed.
            ivAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    btExecute.setEnabled(editable.length() > 0);
                    ivAmount.enableNumberInput(editable.length() > 0);
                }
            });
        }

        // The fresh path sets `loadAmountEntered` to false, so this runs only when a saved true
        // flag was restored. It reports the restored `amount` with the kilogram `inputType`,
        // because the waybill unit is not applied until `initTrip` in `onStart`.
        if (loadAmountEntered) {
            getContext().sendBroadcast(new Intent().setAction("com.lanribex.grip.loadamountentered"));
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.fragmentMutationCompleted(amount, inputType);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // Put amount in bundle.
        saveInstanceState.putSerializable("amount", amount);
        saveInstanceState.putInt("mode", mode);
        saveInstanceState.putParcelable("weighingResult", mWeighingResult);
        if (mEstimationResult != null) {
            saveInstanceState.putString("estimationResult", mEstimationResult.toJson().toString());
        }
        saveInstanceState.putBoolean("mutationExecuted", mutationExecuted);
        saveInstanceState.putBoolean("loadAmountEntered", loadAmountEntered);
        // A dialog that exists but was already closed counts as not showing, so it is not rebuilt.
        saveInstanceState.putBoolean("waybillDialogShowing", waybillDialog != null && waybillDialog.isShowing());
        // The typed text is saved separately from `amount` because in numeric mode `amount` is
        // only updated when execute is pressed.
        saveInstanceState.putString("amountText", ivAmount.getText());
        saveInstanceState.putBoolean("checkLoadAlertDialogShowing", checkLoadAlertDialog != null && checkLoadAlertDialog.isShowing());
        saveInstanceState.putBoolean("checkLoadDismissed", checkLoadDismissed);
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume so the system soft keyboard stays hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // `initTrip` runs on every start, not only the first, so returning to the fragment
        // re-applies the unit and layout and re-adds the trip listener that `onStop` removed.
        initTrip();
    }

    @Override
    public void onStop() {
        super.onStop();
        Trip activeTrip = Trip.getActiveTrip(getContext());
        if (activeTrip != null) {
            // Keeps trip callbacks from touching the views while stopped. The pairing with
            // `addListener` in `initTrip` means that at most one registration is active per start.
            activeTrip.removeListener(this);
        }
    }

    /**
     * Order matters. setInputType sets the step labels and presets the amount, which only the
     * first start of a view keeps, and after that
     * updateLayout may reset the amount to zero if the input method changed. A completed mutation
     * brings the result view back after recreation.
     */
    public void initTrip() {
        // Without an active trip nothing is applied and no listener is added.
        Trip trip = Trip.getActiveTrip(getContext());
        if (trip != null) {
            Waybill waybill = Trip.getActiveTrip(getContext()).getWaybill();
            // Snapshot taken before `setInputType`, which can overwrite `amount` with the
            // estimated amount, a truck preset or zero.
            BigDecimal enteredAmount = amount;
            setInputType(waybill.getTemplateUnitType());
            if (amountPreset) {
                // Keep the amount entered since the first start of this view.
                updateAmount(enteredAmount);
            }
            // From now on, later starts of this view restore the snapshot instead of the unit
            // preset.
            amountPreset = true;
            // Trip-dependent views.
            updateLayout();
            if (mutationExecuted) {
                updateLayoutAfterMutation();
            }
            updateNextButton();
            // Initialize check-load dialog if necessary.
            if (waybill.isCheckLoad() && !checkLoadDismissed) {
                if (waybill != null
                        && !waybill.isSettingOverridableOrigin()
                        && !waybill.isSettingOverridableDestination()) {
                    showCheckLoadDialog();
                }
            }
            // Added last, so callbacks only arrive once the layout has been set up.
            trip.addListener(this);
        }
    }

    // TripListener methods.
    @Override
    public void tripUpdated() {
        // Re-running `updateLayout` applies an input method changed in configuration and clears
        // the amount when it did.
        updateLayout();
        updateNextButton();
    }

    @Override
    public void weighingReceived(Weighing weighing) {
        // Nothing to do.
    }

    @Override
    public void weighingFailed(String errorKey, String error) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the reference empty.
        if (context instanceof FragmentMutationEventListener) {
            mListenerReference = new WeakReference<>((FragmentMutationEventListener) context);
        }
    }

    private void showCheckLoadDialog() {
        // Prevents a second dialog when both `onViewCreated`, from the saved flag, and `initTrip`
        // request it during the same recreation.
        if (checkLoadAlertDialog == null || !checkLoadAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.check_load_title));
            builder.setMessage(getResources().getString(R.string.check_load_msg));
            builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    // Only the OK button marks the dialog acknowledged. The flag is saved across
                    // recreation and checked by `initTrip`.
                    checkLoadDismissed = true;
                }
            });
            checkLoadAlertDialog = builder.show();
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are closed so they do not outlive the fragment. Their showing state was already
        // recorded in `onSaveInstanceState` for rebuilding.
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

    public boolean allowsBack() {
        // Lets the host decide on back handling. Back is false before the view exists and after a
        // completed mutation, because `updateLayoutAfterMutation` disables the button.
        return btBack != null && btBack.isEnabled();
    }

    public void setAmount(BigDecimal amount) {
        // Sets only the field, without updating the display. It takes effect through
        // `onViewCreated` for a new view, or through the `initTrip` snapshot once `amountPreset`
        // is true.
        this.amount = amount;
    }

    private void initLayout(View fragmentView) {
        btBack = (LargeButton) fragmentView.findViewById(R.id.mutation_btback);
        btBack.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // After detachment `getActivity()` is null and the click is ignored.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        btNext = (LargeButton) fragmentView.findViewById(R.id.mutation_btnext);
        btNext.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Next is visible only after a mutation or estimation. The host decides what
                // follows.
                FragmentMutationEventListener listener = mListenerReference.get();
                if (listener != null) {
                    listener.fragmentFinished(FragmentMutation.this);
                }
            }
        });
        btExecute = (LargeButton) fragmentView.findViewById(R.id.mutation_btexecute);
        btExecute.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // In numeric mode the typed text replaces any step-button amount.
                // `BigDecimal(String)` accepts only plain notation with a dot, so "12,5" or "abc"
                // ends in the invalid-amount alert, and nothing executes.
                if (ConfigurationHelper.getInstance().getMutationInputMethod() == INPUT_TYPE_NUMERIC_KEYBOARD) {
                    try {
                        amount = new BigDecimal(ivAmount.getText());
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        showInvalidAmountAlert();
                        return;
                    }
                }
                // In button mode no positive check is needed here, because outside estimate mode
                // `updateAmount` leaves execute disabled at zero.
                if (mode == MANUAL_INPUT_MODE_MUTATION) {
                    // Internal weighing mode, should always be > 0.
                    if (ConfigurationHelper.getInstance().getMutationInputMethod() == INPUT_TYPE_NUMERIC_KEYBOARD) {
                        if (amount.compareTo(BigDecimal.ZERO) <=0) {
                            showInvalidAmountAlert();
                            return;
                        }
                    }
                    askMutationConfirmation();
                } else if ((mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD) || (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD)) {
                    // Internal partial estimated weight mode, should always be > 0
                    if (ConfigurationHelper.getInstance().getMutationInputMethod() == INPUT_TYPE_NUMERIC_KEYBOARD) {
                        if (amount.compareTo(BigDecimal.ZERO) <=0) {
                            showInvalidAmountAlert();
                            return;
                        }
                    }
                    FragmentMutationEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        // When the destination is overridable and the amount is above the total in
                        // transport, for example 30 against 25, a warning is shown. Its continue
                        // button calls `executeEstimation` directly and so skips the size
                        // threshold and confirmation in `askEstimationConfirmation`.
                        if (Trip.getActiveTrip(getContext()).getWaybill().isSettingOverridableDestination()
                                && amount.compareTo(PreferencesHelper.getInstance().getTotalAmountInTransport()) > 0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getResources().getString(R.string.warning));
                            builder.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title), new SingleDialogOnClickListener() {
                                @Override
                                public void onSingleClick(DialogInterface dialog, int which) {
                                    executeEstimation();
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                            builder.setMessage(getResources().getString(R.string.amountexceedstotalamount));
                            listener.showAlertDialog(builder);
                        } else {
                            askEstimationConfirmation();
                        }
                    }
                } else if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT){
                    confirmEstimatedWeight();
                }
            }
        });

        // Runs once per view creation. The partial modes keep the execute label from the layout
        // and leave the back button's state unchanged.
        if (mode == MANUAL_INPUT_MODE_MUTATION) {
            btExecute.setText(getResources().getString(R.string.execute_btn_title));
            btBack.setEnabled(true);
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.setHeader(getResources().getString(R.string.finish_option_mutation), getResources().getColor(R.color.app_color));
            }
        } else if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT){
            btExecute.setText(getResources().getString(R.string.confirm_btn_title));
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.setHeader(getResources().getString(R.string.enter_estimated_weight_nav_bar_title), getResources().getColor(R.color.app_color));
            }
            Trip trip = Trip.getActiveTrip(getContext());
            // Direct override is allowed in case if the template weight is equal or higher then zero.
            if (trip == null || (trip.getWaybill().isSettingEstimateWeight() && (new BigDecimal(trip.getWaybill().getEstimatedAmount().doubleValue()).compareTo(BigDecimal.ZERO) < 0))) {
                // Disable without trip, or if the setting is activated AND the estimated weight is negative.
                btBack.setEnabled(false);
            } else {
                // Enable if the setting is not activated OR the estimated weight is not negative.
                btBack.setEnabled(true);
            }
        } else if ((mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD) || (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD)) {
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.setHeader(getString(R.string.partial_estimated_weight_nav_title), getResources().getColor(R.color.app_color));
            }
        }

        btMin25 = (LargeButton) fragmentView.findViewById(R.id.mutation_btmin25);
        btPlus25 = (LargeButton) fragmentView.findViewById(R.id.mutation_btplus25);
        btMin1 = (LargeButton) fragmentView.findViewById(R.id.mutation_btmin1);
        btPlus1 = (LargeButton) fragmentView.findViewById(R.id.mutation_btplus1);
        btMin5 = (LargeButton) fragmentView.findViewById(R.id.mutation_btmin5);
        btPlus5 = (LargeButton) fragmentView.findViewById(R.id.mutation_btplus5);
        btMin10 = (LargeButton) fragmentView.findViewById(R.id.mutation_btmin10);
        btPlus10 = (LargeButton) fragmentView.findViewById(R.id.mutation_btplus10);

        // Every step button is wired the same way: a click applies one step, a long click starts
        // repeating, and release or cancel stops it.
        btMin25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement25();
            }
        });

        btMin25.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click, so releasing the button does not also
                // deliver a click and an extra step.
                autoDecrement25 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btMin25.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The touch listener returns false so the button still performs its own click and
                // long-click detection. The flag test limits the reset to a button that is
                // actually repeating.
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement25){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btPlus25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment25();
            }
        });

        btPlus25.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                autoIncrement25 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btPlus25.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement25){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btMin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement1();
            }
        });

        btMin1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoDecrement1 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btMin1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement1){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btPlus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment1();
            }
        });

        btPlus1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoIncrement1 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btPlus1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement1){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btMin5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement5();
            }
        });

        btMin5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoDecrement5 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btMin5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement5){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btPlus5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment5();
            }
        });

        btPlus5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoIncrement5 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btPlus5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement5){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btMin10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement10();
            }
        });

        btMin10.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoDecrement10 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btMin10.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement10){
                    resetAutoBooleans();
                }
                return false;
            }
        });

        btPlus10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment10();
            }
        });

        btPlus10.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoIncrement10 = true;
                repeatUpdateHandler.post(new AmountUpdater());
                return true;
            }
        });

        btPlus10.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement10){
                    resetAutoBooleans();
                }
                return false;
            }
        });
        // The handler exists before the view is shown, so no long click can reach a null handler.
        repeatUpdateHandler = new Handler();
        // Starts the view with no repeat active, including after recreation on the same instance.
        resetAutoBooleans();

        tvAmount = (BoldTextView) fragmentView.findViewById(R.id.mutation_tvamount);
        tvAmount.setGravity(Gravity.CENTER);
        tvAmount.setTextSize(30.0f);
        // Any change of the shown amount re-evaluates the minus buttons, so the watcher and
        // `updateAmount` both call `updateKeyboard` for one update.
        tvAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateKeyboard();
            }
        });
        tvNettoWeight = (RegularTextView) fragmentView.findViewById(R.id.mutation_tvmutationresult);
        tvNettoWeight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvNettoWeight.setTextSize(30.0f);
        tvNettoWeightTitle = (RegularTextView) fragmentView.findViewById(R.id.mutation_tvnettoweighttitle);

        layoutPreMutation = (LinearLayout) fragmentView.findViewById(R.id.mutation_layoutpremutation);
        layoutPostMutation = (LinearLayout) fragmentView.findViewById(R.id.mutation_layoutpostmutation);

        // Initial visibility follows the configuration. `updateLayout` later compares against this
        // to detect a change of input method.
        boolean numericInput = ConfigurationHelper.getInstance().getMutationInputMethod() == INPUT_TYPE_NUMERIC_KEYBOARD;
        layoutDefaultInput = (LinearLayout) fragmentView.findViewById(R.id.mutation_layout_default);
        layoutDefaultInput.setVisibility(numericInput ? View.GONE : View.VISIBLE);
        layoutNumericInput = (LinearLayout) fragmentView.findViewById(R.id.mutation_layout_numeric_input);
        layoutNumericInput.setVisibility(numericInput ? View.VISIBLE : View.GONE);

        ivAmount = (InputView) fragmentView.findViewById(R.id.mutation_ivamount);
        // Number input stays off until the text watcher sees at least one character.
        ivAmount.enableNumberInput(false);
        ivAmount.setBackgroundColor(getResources().getColor(R.color.white));
        ivAmount.setHint(getResources().getString(R.string.enter_amount_hint_label));

        // The view starts in the entry state. `updateLayoutAfterMutation` flips these four
        // visibilities.
        layoutPreMutation.setVisibility(View.VISIBLE);
        btExecute.setVisibility(View.VISIBLE);
        layoutPostMutation.setVisibility(View.GONE);
        btNext.setVisibility(View.GONE);

        btDetails = (LinearLayout) fragmentView.findViewById(R.id.mutation_btdetails);
        btDetails.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View view) {
                showWaybillPopup();
            }
        });

        RegularTextView tvDetails = (RegularTextView) fragmentView.findViewById(R.id.mutation_tvdetails);
        tvDetails.setTextColor(getResources().getColorStateList(R.color.textcolorlist));
        tvDetails.setGravity(Gravity.CENTER_VERTICAL);

        lastButtonRow = (FrameLayout) fragmentView.findViewById(R.id.mutation_lastbuttonrow);
        secondButtonRow = (FrameLayout) fragmentView.findViewById(R.id.mutation_secondbuttonrow);
        thirdButtonRow = (FrameLayout) fragmentView.findViewById(R.id.mutation_thirdbuttonrow);
        buttonsContainer = (FrameLayout) fragmentView.findViewById(R.id.mutation_buttonscontainer);
        buttonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, a 200 dip container shows the third and second rows and hides the
                // last row. A 100 dip container hides all three of these rows.
                if (!buttonRowsSet) {
                    // Show only as many button rows as fit in the available height.
                    int height = LayoutUtils.convertPixelsToDip(getContext(), buttonsContainer.getHeight());
                    if (height >= 120) {
                        thirdButtonRow.setVisibility(View.VISIBLE);
                    } else {
                        thirdButtonRow.setVisibility(View.GONE);
                    }
                    if (height >= 185) {
                        secondButtonRow.setVisibility(View.VISIBLE);
                    } else {
                        secondButtonRow.setVisibility(View.GONE);
                    }
                    if (height >= 250) {
                        lastButtonRow.setVisibility(View.VISIBLE);
                    } else {
                        lastButtonRow.setVisibility(View.GONE);
                    }
                    buttonRowsSet = true;
                }
            }
        });

        layoutPreMutation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Set details row height to the standard row height.
                ViewGroup.LayoutParams params = btDetails.getLayoutParams();
                params.height = LayoutUtils.getRowHeight(getContext());
                btDetails.setLayoutParams(params);
                // The listener is removed after one pass. The SDK check only selects between the
                // two names of the same removal method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutPreMutation.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layoutPreMutation.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    private void updateLayout() {
        // The amount is cleared only when the visible layout disagrees with the configuration,
        // which happens only if the setting changed after this view was built.
        if (ConfigurationHelper.getInstance().getMutationInputMethod() == INPUT_TYPE_NUMERIC_KEYBOARD) {
            if (layoutNumericInput.getVisibility() != View.VISIBLE) {
                resetAmount();
                layoutNumericInput.setVisibility(View.VISIBLE);
                layoutDefaultInput.setVisibility(View.GONE);
            }
        } else {
            if (layoutDefaultInput.getVisibility() != View.VISIBLE) {
                resetAmount();
                layoutDefaultInput.setVisibility(View.VISIBLE);
                layoutNumericInput.setVisibility(View.GONE);
            }
        }
    }

    private void resetAmount() {
        // Clearing both the numeric amount and the typed text keeps the two input methods from
        // carrying an amount across a switch.
        updateAmount(new BigDecimal(0));
        ivAmount.setText("");
    }

    private void showInvalidAmountAlert() {
        // Shown through the host, so no alert appears without an attached listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setNeutralButton(getResources().getString(R.string.ok), null);
        builder.setMessage(getResources().getString(R.string.entervalidamount));
        FragmentMutationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.showAlertDialog(builder);
        }
    }

    /**
     * The step labels are set before any `updateAmount` call, so `updateKeyboard` compares the
     * amount with the new unit's steps.
     */
    private void setInputType(UnitTypes.UnitType type) {
        inputType = type;
        if (inputType == UnitTypes.UnitType.CUBIC) {
            setM3Keyboard();
            // The estimate mode always shows the waybill's estimated amount, converted from double
            // via `BigDecimal.valueOf`. A negative estimate is displayed as zero by
            // `updateAmount`.
            if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT) {
                // Load the predetermined estimated weight
                updateAmount(BigDecimal.valueOf(Trip.getActiveTrip(getContext()).getWaybill().getEstimatedAmount().doubleValue()));
            } else if ((mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD) || (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD)) {
                // Pre-set to 0 in case of manual partial estimation ENTRY.
                updateAmount(new BigDecimal(0));
            } else {
                // Load the predetermined weight, if set.
                if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                    // The truck preset is used only when no positive amount exists yet. For
                    // example, a zero amount with a combination volume of 40 starts at 40, while
                    // an existing 12 stays 12.
                    BigDecimal combinationVolume = Truck.getCombinationVolume();
                    if (combinationVolume.compareTo(BigDecimal.ZERO) > 0) {
                        updateAmount(combinationVolume);
                    } else {
                        updateAmount(new BigDecimal(0));
                    }
                } else {
                    updateAmount(amount);
                }
            }
        } else if (inputType == UnitTypes.UnitType.KILOGRAM) {
            setKGKeyboard();
            // The kilogram branch has no partial-estimation case, so those modes keep a positive
            // amount or start at zero, like a mutation without a truck preset.
            if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT) {
                // Load the predetermined estimated weight
                updateAmount(BigDecimal.valueOf(Trip.getActiveTrip(getContext()).getWaybill().getEstimatedAmount().doubleValue()));
            } else {
                // Load the predetermined weight, if set.
                if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                    updateAmount(new BigDecimal(0));
                } else {
                    updateAmount(amount);
                }
            }
        } else if (inputType == UnitTypes.UnitType.TONNE) {
            setTKeyboard();
            if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT) {
                // Load the predetermined estimated weight
                updateAmount(BigDecimal.valueOf(Trip.getActiveTrip(getContext()).getWaybill().getEstimatedAmount().doubleValue()));
            } else if ((mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD) || (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD)) {
                // Pre-set to 0 in case of manual partial estimation ENTRY.
                updateAmount(new BigDecimal(0));
            } else {
                // Load the predetermined weight, if set.
                if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                    // Same rule as the cubic branch, using the truck's combination tonnage.
                    BigDecimal combinationTonnage = Truck.getCombinationTonnage();
                    if (combinationTonnage.compareTo(BigDecimal.ZERO) > 0) {
                        updateAmount(combinationTonnage);
                    } else {
                        updateAmount(new BigDecimal(0));
                    }
                } else {
                    updateAmount(amount);
                }
            }
        }
    }

    private void updateAmount(BigDecimal value) {
        // Negative results are clamped to zero. For example, 0.5 minus a step of 1 shows 0, not
        // -0.5.
        amount = value;
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            // Do not allow negative amount at display.
            amount = BigDecimal.ZERO;
        }
        // The display text combines the formatted amount and the unit name. Setting it triggers
        // the `tvAmount` watcher, which runs `updateKeyboard`.
        tvAmount.setText(String.format("%s %s", Utilities.formatAmount(amount, inputType), UnitTypes.stringForUnitType(getContext(), inputType)));
        updateKeyboard();
        // This runs after `updateKeyboard`, so its rule has the last word on execute: positive
        // amounts, or estimate mode at any amount, including zero.
        if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT || amount.compareTo(BigDecimal.ZERO) == 1) {
            btExecute.setEnabled(true);
        } else {
            btExecute.setEnabled(false);
        }
    }

    private void askMutationConfirmation() {
        // Unless the waybill is marked as a large shipment, an amount above 50 m³, 50000 kg or 50
        // t asks for confirmation of the size instead. For example, 51 t triggers it, while 50 t
        // does not.
        if (!Trip.getActiveTrip(getContext()).getWaybill().isSettingLargeShipment()
                && ((inputType == UnitTypes.UnitType.CUBIC && amount.compareTo(new BigDecimal("50")) > 0)
                || (inputType == UnitTypes.UnitType.KILOGRAM && amount.compareTo(new BigDecimal("50000")) > 0)
                || (inputType == UnitTypes.UnitType.TONNE && amount.compareTo(new BigDecimal("50")) > 0))) {
            // Unreasonable amount alert.
            showCapacityExceededConfirmationAlert();
        } else if (ConfigurationHelper.getInstance().getAskWeighingMutationConfirmation()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setPositiveButton(getResources().getString(R.string.execute_alert_btn_title), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    executeMutation();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            // The message embeds the formatted amount and unit between two resource texts.
            builder.setMessage(getResources().getString(R.string.executemutationwarning1) + " "
                    + Utilities.formatAmount(amount, inputType) + " "
                    + UnitTypes.stringForUnitType(getContext(), inputType) + " "
                    + getResources().getString(R.string.executemutationwarning2));
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.showAlertDialog(builder);
            }
        } else {
            executeMutation();
        }
    }

    private void askEstimationConfirmation(){
        // Same thresholds and ordering as `askMutationConfirmation`, ending in `executeEstimation`
        // instead of `executeMutation`.
        if (!Trip.getActiveTrip(getContext()).getWaybill().isSettingLargeShipment()
                && ((inputType == UnitTypes.UnitType.CUBIC && amount.compareTo(new BigDecimal("50")) > 0)
                || (inputType == UnitTypes.UnitType.KILOGRAM && amount.compareTo(new BigDecimal("50000")) > 0)
                || (inputType == UnitTypes.UnitType.TONNE && amount.compareTo(new BigDecimal("50")) > 0))) {
            // Unreasonable amount alert.
            showCapacityExceededConfirmationAlert();
        } else if (ConfigurationHelper.getInstance().getAskWeighingMutationConfirmation()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setPositiveButton(getResources().getString(R.string.execute_alert_btn_title), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    executeEstimation();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setMessage(getResources().getString(R.string.executemutationwarning1) + " "
                    + Utilities.formatAmount(amount, inputType) + " "
                    + UnitTypes.stringForUnitType(getContext(), inputType) + " "
                    + getResources().getString(R.string.executemutationwarning2));
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.showAlertDialog(builder);
            }
        } else {
            executeEstimation();
        }
    }

    /**
     * Continuing dispatches by `mode` to the same final action the normal path would reach,
     * without any further confirmation.
     */
    private void showCapacityExceededConfirmationAlert() {
        // Show alert to confirm large weight waybill was actually desired.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setMessage(getResources().getString(R.string.amountexceedscapacitymessage1) + " "
                + Utilities.formatAmount(amount, inputType) + " "
                + UnitTypes.stringForUnitType(getContext(), inputType) + " "
                + getResources().getString(R.string.amountexceedscapacitymessage2) + " ");
        builder.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                if (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD || mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD) {
                    executeEstimation();
                } else if (mode == MANUAL_INPUT_MODE_ESTIMATE_WEIGHT) {
                    saveEstimatedWeight();
                } else {
                    executeMutation();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        FragmentMutationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.showAlertDialog(builder);
        }
    }

    private void executeMutation() {
        String[] amounts = getResources().getStringArray(R.array.amountvalues);
        // The waybill key identifies the waybill to the host along with the amount and unit.
        String selectedKey = Trip.getActiveTrip(getContext()).getWaybill().getKey();
        FragmentMutationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.fragmentMutationstartsMutation(amount, inputType, selectedKey);
        }
    }

    private void executeEstimation(){
        String[] amounts = getResources().getStringArray(R.array.amountvalues);
        FragmentMutationEventListener listener = mListenerReference.get();
        if (listener != null) {
            // Only the two partial modes lead to a listener call. Any other mode makes this method
            // do nothing.
            if (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_LOAD) {
                listener.fragmentMutationstartsEstimationLoad(amount);
            } else if (mode == MANUAL_INPUT_MODE_PARTIAL_ESTIMATION_UNLOAD) {
                listener.fragmentMutationstartsEstimationUnLoad(amount);
            }
        }
    }

    private void confirmEstimatedWeight() {
        // A zero estimate needs an explicit yes, since estimate mode keeps execute enabled at
        // zero.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setMessage(String.format(getResources().getString(R.string.estimated_amount_zero_warning)));
            builder.setPositiveButton(getResources().getString(R.string.yes_alert_btn_title), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    saveEstimatedWeight();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no_alert_btn_title), null);
            FragmentMutationEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.showAlertDialog(builder);
            }
        } else if ((Trip.getActiveTrip(getContext()) != null) && !Trip.getActiveTrip(getContext()).getWaybill().isSettingLargeShipment()
                && ((inputType == UnitTypes.UnitType.CUBIC && amount.compareTo(new BigDecimal("50")) > 0)
                || (inputType == UnitTypes.UnitType.KILOGRAM && amount.compareTo(new BigDecimal("50000")) > 0)
                || (inputType == UnitTypes.UnitType.TONNE && amount.compareTo(new BigDecimal("50")) > 0))) {
            // Unreasonable amount alert.
            showCapacityExceededConfirmationAlert();
        } else {
            saveEstimatedWeight();
        }
    }

    private void saveEstimatedWeight() {
        FragmentMutationEventListener listener = mListenerReference.get();
        if (listener != null) {
            // The host receives the amount in the current unit, without the unit itself.
            listener.saveEstimatedWeight(amount);
        }
    }

    /**
     * Clears every repeat flag, not only the one for the released button.
     */
    private void resetAutoBooleans() {
        autoIncrement25 = false;
        autoDecrement25 = false;
        autoIncrement1 = false;
        autoDecrement1 = false;
        autoIncrement5 = false;
        autoDecrement5 = false;
        autoIncrement10 = false;
        autoDecrement10 = false;
    }

    private void decrement25() {
        updateAmount(amount.subtract(getButtonValue(btMin25.getText())));
    }

    private void increment25() {
        updateAmount(amount.add(getButtonValue(btPlus25.getText())));
    }

    private void decrement1() {
        updateAmount(amount.subtract(getButtonValue(btMin1.getText())));
    }

    private void increment1() {
        updateAmount(amount.add(getButtonValue(btPlus1.getText())));
    }

    private void decrement5() {
        updateAmount(amount.subtract(getButtonValue(btMin5.getText())));
    }

    private void increment5() {
        updateAmount(amount.add(getButtonValue(btPlus5.getText())));
    }

    private void decrement10() {
        updateAmount(amount.subtract(getButtonValue(btMin10.getText())));
    }

    private void increment10() {
        updateAmount(amount.add(getButtonValue(btPlus10.getText())));
    }

    private void showWaybillPopup() {
        Waybill waybill = Trip.getActiveTrip(getContext()).getWaybill();
        if (waybill != null) {
            waybillDialog = new WaybillDialogBuilder(getContext(), waybill).show();
        }
    }

    /**
     * The label must hold a sign and then the number. For example, "- 250" splits on the minus
     * sign into "" and " 250", and index 1 trimmed is "250". A label without a plus or minus sign
     * has no index 1.
     */
    private BigDecimal getButtonValue(String text) {
        // Use split to only extract the numeric part of the buttons.
        String numberString = text.split("\\+|\\-")[1].trim();
        // German number format reads a comma as the decimal separator and a dot as grouping, so
        // "2,5" gives 2.5 and "1.000" gives 1000.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMAN);
        // If parsing fails, the step stays 0, so that button changes nothing.
        Number number = 0;
        try {
            number = numberFormat.parse(numberString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Going through `toString` turns a parsed Long or Double into a `BigDecimal`, for example
        // 2.5 into 2.5.
        return new BigDecimal(number.toString());
    }

    /**
     * Each minus button is disabled while the amount is below its step. For example, 200 kg
     * against a step of 250 disables that button and clears its repeat flag, which ends a held
     * decrement. Execute follows the first minus button's step here, but `updateAmount` overrides
     * that afterwards.
     */
    private void updateKeyboard() {
        if (!(amount.compareTo(getButtonValue(btMin25.getText())) >= 0)) {
            btMin25.setEnabled(false);
            btExecute.setEnabled(false);
            autoDecrement25 = false;
        } else {
            btMin25.setEnabled(true);
            btExecute.setEnabled(true);
        }
        if (!(amount.compareTo(getButtonValue(btMin1.getText())) >= 0)) {
            btMin1.setEnabled(false);
            autoDecrement1 = false;
        } else {
            btMin1.setEnabled(true);
        }
        if (!(amount.compareTo(getButtonValue(btMin5.getText())) >= 0)) {
            btMin5.setEnabled(false);
            autoDecrement5 = false;
        } else {
            btMin5.setEnabled(true);
        }
        if (!(amount.compareTo(getButtonValue(btMin10.getText())) >= 0)) {
            btMin10.setEnabled(false);
            autoDecrement10 = false;
        } else {
            btMin10.setEnabled(true);
        }
    }

    /**
     * `getButtonValue` reads these labels back, so every label must keep a sign followed by a
     * number in the German number style.
     */
    private void setM3Keyboard() {
        btMin25.setText(getResources().getString(R.string.m3_min25));
        btPlus25.setText(getResources().getString(R.string.m3_plus25));

        btMin1.setText(getResources().getString(R.string.m3_min1));
        btPlus1.setText(getResources().getString(R.string.m3_plus1));

        btMin5.setText(getResources().getString(R.string.m3_min5));
        btPlus5.setText(getResources().getString(R.string.m3_plus5));

        btMin10.setText(getResources().getString(R.string.m3_min10));
        btPlus10.setText(getResources().getString(R.string.m3_plus10));

        // The input field's description shows the unit in numeric mode.
        ivAmount.setDescription(getResources().getString(R.string.unit_type_cubic));
    }

    private void setKGKeyboard() {
        btMin25.setText(getResources().getString(R.string.kg_min50));
        btPlus25.setText(getResources().getString(R.string.kg_plus50));

        btMin1.setText(getResources().getString(R.string.kg_min250));
        btPlus1.setText(getResources().getString(R.string.kg_plus250));

        btMin5.setText(getResources().getString(R.string.kg_min1000));
        btPlus5.setText(getResources().getString(R.string.kg_plus1000));

        btMin10.setText(getResources().getString(R.string.kg_min5000));
        btPlus10.setText(getResources().getString(R.string.kg_plus5000));

        ivAmount.setDescription(getResources().getString(R.string.unit_type_kilogram));
    }

    private void setTKeyboard() {
        btMin25.setText(getResources().getString(R.string.t_min25));
        btPlus25.setText(getResources().getString(R.string.t_plus25));

        btMin1.setText(getResources().getString(R.string.t_min1));
        btPlus1.setText(getResources().getString(R.string.t_plus1));

        btMin5.setText(getResources().getString(R.string.t_min5));
        btPlus5.setText(getResources().getString(R.string.t_plus5));

        btMin10.setText(getResources().getString(R.string.t_min10));
        btPlus10.setText(getResources().getString(R.string.t_plus10));

        ivAmount.setDescription(getResources().getString(R.string.unit_type_tonne));
    }

    /**
     * Records the weighing for the result panel and for saved state. It stores `amount` as the
     * last mutation amount, which `onViewCreated` offers again for waybills without overridable
     * origin or destination.
     */
    public void mutationSucceeded(Waybill waybill, Weighing weighing) {
        mutationExecuted = true;
        mWeighingResult = weighing;
        // The template reset is requested only for a non-repetitive waybill with weighing moment 0
        // and neither origin nor destination overridable.
        if (!waybill.isTemplateRepetitive()
                && (waybill.getSettingWeighingMoment() == 0)
                && !(waybill.isSettingOverridableOrigin()
                    || waybill.isSettingOverridableDestination())) {
            PreferencesHelper.getInstance().setShouldResetTemplate(true);
        }
        if (waybill.getSettingWeighingMoment() == 1
                || waybill.getSettingWeighingMoment() == 2) {
            // Prevent resetting after completion if at least one weighing is executed during the trip.
            PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
        }
        // Update the last used amount in preferences.
        PreferencesHelper.getInstance().setLastMutationAmount(amount);
        updateLayoutAfterMutation();
    }

    public void partialEstimationSucceeded(Waybill waybill, EstimatedWeight weightResult) {
        // Unlike `mutationSucceeded`, this sets no preferences. Only the result panel and saved
        // state change.
        mutationExecuted = true;
        mEstimationResult = weightResult;
        updateLayoutAfterMutation();
    }

    private void updateLayoutAfterMutation() {
        // These four visibilities are the exact reverse of the entry state set in `initLayout`.
        layoutPreMutation.setVisibility(View.GONE);
        btExecute.setVisibility(View.GONE);
        layoutPostMutation.setVisibility(View.VISIBLE);
        btNext.setVisibility(View.VISIBLE);
        // Show weighing results.
        if (mWeighingResult != null) {
            tvNettoWeight.setText(mWeighingResult.getWeightDisplayString(getContext()));
        } else if (mEstimationResult != null) {
            tvNettoWeight.setText(mEstimationResult.getWeightDisplayString(getContext(), inputType));
        }
        // Disable back button.
        btBack.setEnabled(false);
    }

    private void updateNextButton() {
        // Requires an attached host. Without one, the label keeps its layout text.
        if (((FragmentMutationEventListener) mListenerReference.get()) != null) {
            Waybill waybill = Trip.getActiveTrip(getContext()).getWaybill();
            if (waybill != null) {
                // The finish label is used only when day tracking is off, the waybill is not
                // repetitive and has neither overridable origin nor destination, neither sign
                // condition holds, and the weighing moment is neither 1 nor 2. For example, moment
                // 0 with no sign settings shows finish, while moment 2 shows continue.
                if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else if (waybill.isTemplateRepetitive()
                        || waybill.isSettingOverridableDestination()
                        || waybill.isSettingOverridableOrigin()) {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else if ((waybill.getSettingWeighingMoment() == 1 && waybill.isSettingSignSignature2())
                        || waybill.isSettingSignSignature4()) {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else if (waybill.getSettingWeighingMoment() != 1
                        && waybill.getSettingWeighingMoment() != 2) {
                    // Next is merely the end of the process.
                    btNext.setText(getResources().getString(R.string.finish_btn_title));
                } else {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                }
            }
        }
    }

    /**
     * One repeat step. After applying it, the runnable reposts a fresh instance after
     * `LONG_PRESS_DELAY` while its flag stays true. The first run with no flag set ends the loop.
     * Flags are checked in a fixed order, so if several were true only the first would act.
     */
    private class AmountUpdater implements Runnable {
        public void run() {
            if(autoDecrement25){
                decrement25();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            } else if(autoIncrement25){
                increment25();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            } else if(autoIncrement1){
                increment1();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            }else if(autoDecrement1){
                decrement1();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            }else if(autoIncrement5){
                increment5();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            }else if(autoDecrement5){
                decrement5();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            }else if(autoIncrement10){
                increment10();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            }else if(autoDecrement10){
                decrement10();
                repeatUpdateHandler.postDelayed( new AmountUpdater(), LONG_PRESS_DELAY);
            }
        }
    }

    /**
     * Implemented by the host context to receive every action of this fragment. `onAttach` only
     * picks up a host that implements it.
     */
    public interface FragmentMutationEventListener {

        void fragmentFinished(Fragment fragment);

        /**
         * Called from `onViewCreated` when a saved load-amount-entered flag is restored.
         */
        void fragmentMutationCompleted(BigDecimal amount, UnitTypes.UnitType inputType);

        /**
         * Starts a mutation with the amount, its unit and the waybill key.
         */
        void fragmentMutationstartsMutation(BigDecimal amount, UnitTypes.UnitType inputType, String key);

        /**
         * The two estimation calls carry only the amount. The partial mode alone distinguishes
         * load from unload.
         */
        void fragmentMutationstartsEstimationLoad(BigDecimal amount);

        void fragmentMutationstartsEstimationUnLoad(BigDecimal amount);

        /**
         * The host shows every alert and confirmation built here, except the check-load dialog and
         * the waybill popup.
         */
        void showAlertDialog(AlertDialog.Builder builder);

        void saveEstimatedWeight(BigDecimal weight);

        /**
         * Called once per view creation from `initLayout`, with a title chosen by `mode`.
         */
        void setHeader(String title, int color);

    }

}
