/*
 * Drives the weighing step of the active trip. The user picks a weighing type, or the waybill
 * setting fixes it, enters a location code and, for a tarra weighing, an empty weight. The input
 * is validated, optionally confirmed, and then handed to the hosting activity through the listener
 * to start the weighing. Results come back through the Trip listener callbacks or through
 * searchWeighingFinished, and they switch the screen from the input panel to the result panel.
 * When a first weighing comes back, pressing Next returns to the input panel for a second
 * weighing. The temp fields carry the pending request from validation to the asynchronous
 * confirmation or search.
 */
package com.lanribex.grip.ui.tripfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.CustomSpinnerAdapter;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.WeighBridge;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.dialogs.WaybillDialogBuilder;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.view.SingleOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.Utilities;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FragmentWeighing extends Fragment implements Trip.TripListener {

    /**
     * Callbacks the host activity must provide. Most dialogs are passed to the host as builders
     * through showAlertDialog; only the check-load and waybill dialogs are shown by the fragment
     * itself. The boolean from searchForBridges is stored in autoSearched.
     */
    public interface FragmentWeighingEventListener {
        void showAlertDialog(AlertDialog.Builder builder);

        void fragmentFinished(Fragment fragment);

        void setHeader(String label, int color);

        boolean searchForBridges(boolean force);

        void searchForWeighing(Weighing.WeighingType weighingType);

        /**
         * checkInput fills orderNumber with the planning key and carriedGoods with the license,
         * which is always the empty string. tarraWeight is -1 for every type except TarraWeighing.
         */
        void startWeighing(String locationCode, Weighing.WeighingType weighingType, String orderNumber,
                           String carriedGoods, int tarraWeight, String description, String contactPhone);
    }

    /**
     * Both dialog references are kept so that onSaveInstanceState can record whether they are
     * showing and onDestroy can dismiss them.
     */
    private AlertDialog waybillDialog;
    private AlertDialog checkLoadAlertDialog;

    private InputView etBridge;
    private InputView etEmptyWeight;
    /**
     * Becomes true once a bridge search that the host reports as done has run, so later onStart
     * calls and check-load confirmations skip the automatic search.
     */
    private boolean autoSearched;
    /**
     * The type that the next executed weighing will request; the spinner, the waybill setting or
     * enableSecondWeighing changes it.
     */
    private Weighing.WeighingType mWeighingType;
    /**
     * The type reported by the last received weighing; it selects the result layout and what the
     * Next button does.
     */
    private Weighing.WeighingType mWeighingTypeResponse;
    /**
     * Set by handleWeighing; when true after recreation, onViewStateRestored rebuilds the result
     * panel.
     */
    private boolean weighingExecuted;
    private LinearLayout layoutPreWeighing;
    private LinearLayout layoutPostWeighing;
    private LinearLayout layoutEmptyWeight;
    private LinearLayout layoutBackground;
    private RegularTextView tvDetails;
    private TextView tvBrutoWeight;
    private TextView tvBrutoWeightTitle;
    private TextView tvTarraWeight;
    private TextView tvTarraWeightTitle;
    private LinearLayout tarraSeparator;
    private TextView tvNettoWeight;
    private TextView tvNettoWeightTitle;
    private LinearLayout nettoSeparator;
    private LinearLayout dividerLine;
    /**
     * The three weights use -1 for unknown, and updateLayoutAfterWeighing shows a hyphen for any
     * negative value.
     */
    private int brutoWeight;
    private int nettoWeight;
    private int tarraWeight;
    private LargeButton btBack;
    private LargeButton btNext;
    private LargeButton btExecute;
    private LinearLayout btDetails;
    private ImageButton btSearchBridgeGps;
    private Spinner spinnerWeigingType;
    private LinearLayout bottomRowSeparator;
    /**
     * The last spinner index acted on. The selection listener ignores a repeat of this index, so
     * programmatic setSelection calls that match it do not retrigger the layout.
     */
    private int lastSpinnerPosition;
    /**
     * Raised by the Retry button of the failure dialog and reset to 0 whenever a weighing is
     * received; while above 0, a first weighing searches for an existing result instead of asking
     * for confirmation.
     */
    private int retryCount;
    /**
     * True once Next was pressed after a first weighing, so a recreated fragment returns to the
     * second-weighing input.
     */
    private boolean secondWeighingEnabled;
    /**
     * The pending request fields: checkInput fills them, executeWeighing reads them, and
     * weighingFinished clears them.
     */
    private String tempLocationCode;
    private String tempPlanningKey;
    private String tempLicense;
    private int tempTarraWeight;
    private String tempDescription;
    private String tempTelephone;
    /**
     * Set when the user confirms the check-load dialog, so initTrip does not show it again.
     */
    private boolean checkLoadDismissed;

    /**
     * Starts with an empty reference, so get() returns null until onAttach stores a host; every
     * use checks for null and silently skips the call.
     */
    private WeakReference<FragmentWeighingEventListener> mListenerReference = new WeakReference<>(null);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initLayout runs here, before onViewCreated, so all view fields exist when the saved
        // state is applied.
        View view = inflater.inflate(R.layout.fragment_weighing, null);

        initLayout(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Recreation path: each field comes back from the bundle, and a missing key falls back to
        // the default given in each call, such as -1 for the weights.
        if (savedInstanceState != null) {
            mWeighingType = Weighing.WeighingType.fromValue(savedInstanceState.getInt("weighingType", 1));
            autoSearched = savedInstanceState.getBoolean("autoSearched", autoSearched);
            weighingExecuted = savedInstanceState.getBoolean("weighingExecuted", false);
            brutoWeight = savedInstanceState.getInt("brutoWeight", -1);
            nettoWeight = savedInstanceState.getInt("nettoWeight", -1);
            tarraWeight = savedInstanceState.getInt("tarraWeight", -1);
            mWeighingTypeResponse = Weighing.WeighingType.fromValue(savedInstanceState.getInt("weighingTypeResponse", 1));
            secondWeighingEnabled = savedInstanceState.getBoolean("secondWeighingEnabled", false);
            lastSpinnerPosition = savedInstanceState.getInt("lastSpinnerPosition", -1);
            retryCount = savedInstanceState.getInt("retryCount", 0);
            tempLocationCode = savedInstanceState.getString("tempLocationCode");
            tempPlanningKey = savedInstanceState.getString("tempPlanningKey");
            tempLicense = savedInstanceState.getString("tempLicense");
            tempTarraWeight = savedInstanceState.getInt("tempTarraWeight", 0);
            tempDescription = savedInstanceState.getString("tempDescription");
            tempTelephone = savedInstanceState.getString("tempTelephone");
            checkLoadDismissed = savedInstanceState.getBoolean("checkLoadDismissed", false);
        } else {
            // Fresh path: Combo is the default type until updateWeighingType applies the waybill
            // setting.
            mWeighingType = Weighing.WeighingType.ComboWeighing;
            autoSearched = false;
            weighingExecuted = false;
            mWeighingTypeResponse = Weighing.WeighingType.ComboWeighing;
            brutoWeight = -1;
            nettoWeight = -1;
            tarraWeight = -1;
            secondWeighingEnabled = false;
            lastSpinnerPosition = -1;
            tempLocationCode = null;
            tempPlanningKey = null;
            tempLicense = null;
            tempTarraWeight = 0;
            tempDescription = null;
            tempTelephone = null;
            checkLoadDismissed = false;
            // Called only on a fresh start, never on recreation, so an interrupted first/second
            // weighing sequence survives a rotation.
            PreferencesHelper.getInstance().resetFirstWeighing();
        }

        // updateWeighingType runs after the restore and can overwrite the restored mWeighingType.
        // Only an unknown setting string keeps the restored or default value.
        updateWeighingType();
        // Prefills the empty weight from the vehicle data before the tarra row may become visible.
        updateTarraWeight();
        setLayoutForWeighingType(mWeighingType);

        // Set correct text capsing for input view:
        if (etBridge != null) {
            // Switches the keyboard by text length: the first two characters use capitals, and
            // from the third one on number input is used. For example, typing "AB" shows letters,
            // and "AB1" shows digits.
            etBridge.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String val = s.toString();
                    if (val.length() < 3) {
                        etBridge.enableCapsTextInput();
                    } else if (val.length() >= 3) {
                        etBridge.enableNumberInput(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Runs after onViewCreated, once the views have restored their own state, so the values set
     * here win.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // The tarraWeight key holds the int written last in onSaveInstanceState, so the field
            // gets the last received tarra weight; a negative value leaves the prefilled text in
            // place.
            if (savedInstanceState.getInt("tarraWeight") >= 0) {
                etEmptyWeight.setText(String.valueOf(savedInstanceState.getInt("tarraWeight")));
            }
            // Dialogs that were open at save time are reopened.
            if (savedInstanceState.getBoolean("waybillDialogShowing", false)) {
                showWaybillPopup();
            }
            if (savedInstanceState.getBoolean("checkLoadAlertDialogShowing", false)) {
                showCheckLoadDialog();
            }
            // Set after the text watcher is attached, so the keyboard mode follows the length of
            // the restored text.
            etBridge.setText(savedInstanceState.getString("locationCodeText"));
        }
        // Refreshes the Next label from the trip, since a weighing result may change it below.
        updateNextButton();

        // The result panel is rebuilt first, and enableSecondWeighing then hides it again;
        // reversing the two calls would leave the result panel showing over the second-weighing
        // input.
        if (weighingExecuted) {
            updateLayoutAfterWeighing();

            if (mWeighingTypeResponse == Weighing.WeighingType.FirstWeighing) {
                if (secondWeighingEnabled) {
                    enableSecondWeighing();
                }
            }
        }

    }

    /**
     * A host that does not implement the listener interface gets no callbacks, because the
     * reference stays empty.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentWeighingEventListener) {
            mListenerReference = new WeakReference<>((FragmentWeighingEventListener) context);
        }
    }

    /**
     * Writes the state that onViewCreated and onViewStateRestored read back. The key tarraWeight
     * is written twice, and the later int replaces the earlier text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("weighingType", mWeighingType.getValue());
        outState.putBoolean("autoSearched", autoSearched);
        outState.putString("locationCodeText", etBridge.getText().toString());
        outState.putString("tarraWeight", etEmptyWeight.getText().toString());
        outState.putBoolean("weighingExecuted", weighingExecuted);
        outState.putInt("brutoWeight", brutoWeight);
        outState.putInt("nettoWeight", nettoWeight);
        outState.putInt("tarraWeight", tarraWeight);
        outState.putBoolean("waybillDialogShowing", waybillDialog != null && waybillDialog.isShowing());
        outState.putInt("weighingTypeResponse", mWeighingTypeResponse.getValue());
        outState.putBoolean("secondWeighingEnabled", secondWeighingEnabled);
        outState.putInt("lastSpinnerPosition", lastSpinnerPosition);
        outState.putBoolean("checkLoadAlertDialogShowing", checkLoadAlertDialog != null && checkLoadAlertDialog.isShowing());
        outState.putBoolean("checkLoadDismissed", checkLoadDismissed);

        super.onSaveInstanceState(outState);
    }

    /**
     * Applied on each resume, so the keyboard stays hidden on return until an input field is
     * touched.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Always hide keyboard by default:
        Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * initTrip runs on every start, so the header, the Next label and the check-load dialog are
     * checked again after the app returns from the background.
     */
    @Override
    public void onStart() {
        super.onStart();

        initTrip();
    }

    /**
     * Removes this fragment from the active trip's listeners while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Trip trip = Trip.getActiveTrip(getContext());
        if (trip != null) {
            trip.removeListener(this);
        }
    }

    /**
     * Does nothing without an active trip. When the waybill demands a load check that has not been
     * confirmed and neither origin nor destination is overridable, the check-load dialog comes
     * first and the automatic bridge search waits for its OK button; otherwise the search runs
     * here, at most until it once reports success.
     */
    public void initTrip() {
        Trip mTrip = Trip.getActiveTrip(getContext());
        if (mTrip != null) {
            FragmentWeighingEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.setHeader(getResources().getString(R.string.finish_option_weighing), getResources().getColor(R.color.app_color));
            }
            updateNextButton();

            if (mTrip.getWaybill().isCheckLoad() && !checkLoadDismissed && !mTrip.getWaybill().isSettingOverridableDestination() && !mTrip.getWaybill().isSettingOverridableOrigin()) {
                showCheckLoadDialog();
            } else {
                if (!autoSearched && listener != null) {
                    autoSearched = listener.searchForBridges(false);
                }
            }
        }
    }

    /**
     * Trip data changed, so only the Next label is recomputed.
     */
    @Override
    public void tripUpdated() {
        updateNextButton();
    }

    /**
     * The Trip callbacks forward to the same handlers that the host may call directly.
     */
    @Override
    public void weighingReceived(Weighing weighing) {
        handleWeighing(weighing);
    }

    @Override
    public void weighingFailed(String serial, String message) {
        handleFailedWeighing(message, serial);
    }

    /**
     * Open dialogs are dismissed before the fragment goes away; whether they were showing has
     * already been saved by onSaveInstanceState.
     */
    @Override
    public void onDestroy() {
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
     * Lets the host block back navigation; btBack is disabled once a result is shown or the second
     * weighing is pending.
     */
    public boolean allowsBack() {
        return btBack != null && btBack.isEnabled();
    }

    /**
     * Looks up the views and wires their listeners. The screen starts in the input state, and no
     * saved state is read here.
     */
    private void initLayout(View view) {

        boolean landscape = false;
        // Landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscape = true;

        btBack = (LargeButton) view.findViewById(R.id.weighing_btback);
        // Back is delegated to the activity, so the host's own back handling, including
        // allowsBack, applies.
        btBack.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity callingActivity = getActivity();
                if (callingActivity != null) {
                    callingActivity.onBackPressed();
                }
            }
        });

        btNext = (LargeButton) view.findViewById(R.id.weighing_btnext);
        btNext.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // After a first weighing, Next stays on this screen and prepares the second
                // weighing; for any other response it tells the host the step is finished.
                if (mWeighingTypeResponse == Weighing.WeighingType.FirstWeighing) {
                    enableSecondWeighing();
                } else {
                    FragmentWeighingEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        listener.fragmentFinished(FragmentWeighing.this);
                    }
                }
            }
        });

        btExecute = (LargeButton) view.findViewById(R.id.weighing_btexecute);
        // The keyboard is hidden before validation so that any dialog from checkInput is not
        // covered.
        btExecute.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                checkInput();
            }
        });

        etBridge = (InputView) view.findViewById(R.id.weighing_etbridge);
        etBridge.enableCapsTextInput();
        // Location codes are limited to six characters.
        etBridge.setMaxLength(6);
        etBridge.setHint(getResources().getString(R.string.enterlocationcodehint));

        spinnerWeigingType = (Spinner) view.findViewById(R.id.weighing_spinnerweighingtypes);
        String[] types = getResources().getStringArray(R.array.weighingtypenames);
        ArrayList<String> spinnerArray = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            spinnerArray.add(types[i]);
        }
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getContext(), R.layout.row_listview, spinnerArray, landscape);
        spinnerWeigingType.setAdapter(adapter);
        // The listener is attached in a posted runnable, after the spinner's initial selection
        // event, so setting up the adapter does not count as a user choice.
        spinnerWeigingType.post(new Runnable() {
            @Override
            public void run() {
                // RunLater to make sure initial state is not triggering the code below:
                spinnerWeigingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (position != lastSpinnerPosition) {
                            lastSpinnerPosition = position;

                            // The spinner index is the type value minus one; for example, index 0
                            // becomes value 1. updateWeighingType uses the inverse, so the order
                            // of the string array must match the type values.
                            mWeighingType = Weighing.WeighingType.fromValue(position + 1);
                            // Remembered for waybills whose setting is "choose", where
                            // updateWeighingType reads it back.
                            PreferencesHelper.getInstance().setLastSelectedWeighingType(mWeighingType);
                            setLayoutForWeighingType(mWeighingType);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        });

        etEmptyWeight = (InputView) view.findViewById(R.id.weighing_etemptyweight);
        etEmptyWeight.enableNumberInput(false);
        etEmptyWeight.setHint(getResources().getString(R.string.enteremptyweighthint));
        etEmptyWeight.setDescription(getResources().getString(R.string.kg));
        layoutEmptyWeight = (LinearLayout) view.findViewById(R.id.weighing_layoutemptyweight);
        // The empty weight row is hidden until TarraWeighing is selected.
        layoutEmptyWeight.setVisibility(View.GONE);

        // ClickListener on activity to hide keyboard if not clicked on input view
        layoutBackground = (LinearLayout) view.findViewById(R.id.weighing_layoutbackground);
        // A tap on the background hides the keyboard.
        layoutBackground.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
            }
        });

        tvBrutoWeight = (RegularTextView) view.findViewById(R.id.weighing_tvbrutoweight);
        tvBrutoWeight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvBrutoWeight.setTextSize(30);
        tvBrutoWeightTitle = (RegularTextView) view.findViewById(R.id.weighing_tvbrutoweighttitle);
        tvTarraWeight = (RegularTextView) view.findViewById(R.id.weighing_tvtarraweight);
        tvTarraWeight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvTarraWeight.setTextSize(30);
        tvTarraWeightTitle = (RegularTextView) view.findViewById(R.id.weighing_tvtarraweighttitle);
        tarraSeparator = (LinearLayout) view.findViewById(R.id.weighing_tarraseparator);
        tvNettoWeight = (RegularTextView) view.findViewById(R.id.weighing_tvnettoweight);
        tvNettoWeight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tvNettoWeight.setTextSize(30);
        tvNettoWeightTitle = (RegularTextView) view.findViewById(R.id.weighing_tvnettoweighttitle);
        nettoSeparator = (LinearLayout) view.findViewById(R.id.weighing_nettoseparator);
        dividerLine = (LinearLayout) view.findViewById(R.id.weighing_dividerLine);

        layoutPreWeighing = (LinearLayout) view.findViewById(R.id.weighing_layoutpreweighing);
        layoutPostWeighing = (LinearLayout) view.findViewById(R.id.weighing_layoutpostweighing);
        // The input panel and the Execute button start visible; the result panel and Next appear
        // only after updateLayoutAfterWeighing.
        layoutPreWeighing.setVisibility(View.VISIBLE);
        btExecute.setVisibility(View.VISIBLE);
        layoutPostWeighing.setVisibility(View.GONE);
        btNext.setVisibility(View.GONE);

        btDetails = (LinearLayout) view.findViewById(R.id.weighing_btdetails);
        btDetails.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                showWaybillPopup();
            }
        });
        tvDetails = (RegularTextView) view.findViewById(R.id.weighing_tvdetails);
        tvDetails.setTextColor(getResources().getColorStateList(R.color.textcolorlist));
        tvDetails.setGravity(Gravity.CENTER_VERTICAL);

        btSearchBridgeGps = (ImageButton) view.findViewById(R.id.weighing_btgpsbridges);
        btSearchBridgeGps.setOnClickListener(new SingleOnClickListener() {
            @Override
            public void onSingleClick(View v) {
                FragmentWeighingEventListener listener = mListenerReference.get();
                if (listener != null) {
                    listener.searchForBridges(true);
                }
            }
        });

        // Once the views have been measured, the spinner, the location field, the details button
        // and the empty weight field get the row height from LayoutUtils, and the GPS button gets
        // the same value as its width. The listener then removes itself so this runs once; the
        // removal call depends on the API level.
        layoutPreWeighing.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams spinnerParams = spinnerWeigingType.getLayoutParams();
                spinnerParams.height = LayoutUtils.getRowHeight(getContext());
                spinnerWeigingType.setLayoutParams(spinnerParams);

                ViewGroup.LayoutParams locationParams = etBridge.getLayoutParams();
                locationParams.height = LayoutUtils.getRowHeight(getContext());
                etBridge.setLayoutParams(locationParams);

                ViewGroup.LayoutParams gpsParams = btSearchBridgeGps.getLayoutParams();
                gpsParams.width = LayoutUtils.getRowHeight(getContext());
                btSearchBridgeGps.setLayoutParams(gpsParams);

                ViewGroup.LayoutParams detailsParams = btDetails.getLayoutParams();
                detailsParams.height = LayoutUtils.getRowHeight(getContext());
                btDetails.setLayoutParams(detailsParams);

                ViewGroup.LayoutParams emptyParams = etEmptyWeight.getLayoutParams();
                emptyParams.height = LayoutUtils.getRowHeight(getContext());
                etEmptyWeight.setLayoutParams(emptyParams);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutPreWeighing.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layoutPreWeighing.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The landscape bottom separator exists only in that layout and starts hidden;
        // setLayoutForWeighingType shows it for tarra.
        if (landscape) {
            bottomRowSeparator = (LinearLayout) view.findViewById(R.id.weighing_bottomrowseparator);
            bottomRowSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the input in order: the location code first, then the empty weight for tarra only.
     * On success it stores the request in the temp fields and either searches for an existing
     * first weighing, after a retry, or moves on to askWeighingConfirmation. Any failure shows a
     * dialog through the host and stores nothing.
     */
    private void checkInput() {
        String locationCode = etBridge.getText();
        String planningKey;
        // A second weighing refers to the serial of the first weighing kept in preferences; every
        // other type uses the active trip's waybill key.
        if (mWeighingType == Weighing.WeighingType.SecondWeighing) {
            planningKey = PreferencesHelper.getInstance().getFirstWeighingSerial();
        } else {
            planningKey = Trip.getActiveTrip(getContext()).getWaybill().getKey();
        }
        String license = "";
        int tarra = -1;
        String tarraString = etEmptyWeight.getText();

        // An empty code or one rejected by Utilities.checkLocationCode stops here.
        if (locationCode.equals("") || !Utilities.checkLocationCode(locationCode)) { // invalid location code

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.invalidinput));
            builder.setMessage(getResources().getString(R.string.entervalidlocationcode));
            builder.setNeutralButton(getResources().getString(R.string.ok), null);
            FragmentWeighingEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.showAlertDialog(builder);
            }
        } else { // valid location code

            // The empty weight is checked only for TarraWeighing; other types keep tarra at -1.
            if (mWeighingType == Weighing.WeighingType.TarraWeighing && (!Utilities.isNumeric(tarraString) || TextUtils.isEmpty(tarraString))) { // invalid tarra weight

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.invalidinput));
                builder.setMessage(getResources().getString(R.string.entervalidemptyweight));
                builder.setNeutralButton(getResources().getString(R.string.ok), null);
                FragmentWeighingEventListener listener = mListenerReference.get();
                if (listener != null) {
                    listener.showAlertDialog(builder);
                }
            } else { // valid tarra weight

                if (mWeighingType == Weighing.WeighingType.TarraWeighing) {
                    // If Utilities.isNumeric accepts text that Integer.valueOf cannot parse, such
                    // as a number beyond the int range, the same invalid-weight dialog appears and
                    // the method returns before anything is stored.
                    try {
                        tarra = Integer.valueOf(tarraString);
                    } catch (NumberFormatException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(false);
                        builder.setTitle(getResources().getString(R.string.invalidinput));
                        builder.setMessage(getResources().getString(R.string.entervalidemptyweight));
                        builder.setNeutralButton(getResources().getString(R.string.ok), null);
                        FragmentWeighingEventListener listener = mListenerReference.get();
                        if (listener != null) {
                            listener.showAlertDialog(builder);
                        }
                        return;
                    }
                }

                // valid weights
                tempLocationCode = locationCode;
                tempPlanningKey = planningKey;
                tempLicense = license;
                tempTarraWeight = tarra;
                // Starts as the last saved description; the confirmation path replaces it with a
                // new number below.
                tempDescription = PreferencesHelper.getInstance().getLastWeighingDescription();
                tempTelephone = "";

                // Finally ask for confirmation:
                if (mWeighingType == Weighing.WeighingType.FirstWeighing && retryCount > 0) {
                    FragmentWeighingEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        listener.searchForWeighing(mWeighingType);
                    }
                } else {
                    // Takes the next description number before confirmation, so a cancelled
                    // confirmation still uses up a number.
                    tempDescription = updateWeighingDescription();
                    askWeighingConfirmation();
                }
            }
        }
    }

    /**
     * Takes the stored counter, adds one, and saves it both as a number and as the description
     * text. For example, a stored 41 becomes 42 and "42", and "42" is returned.
     */
    private String updateWeighingDescription() {
        int lastDescriptionInt = PreferencesHelper.getInstance().getLastWeighingNumber(); // used for updating number (instead of using the description string)
        lastDescriptionInt++;
        String lastDescription = String.valueOf(lastDescriptionInt); // used for storage of description
        PreferencesHelper.getInstance().saveLastWeighingNumber(lastDescriptionInt);
        PreferencesHelper.getInstance().saveLastWeighingDescription(lastDescription);
        return lastDescription;
    }

    /*
     * Hide keyboard when available.
     */
    private void hideKeyboard() {
        // Both input fields' window tokens are passed, so the keyboard closes whichever field had
        // focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etBridge.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etEmptyWeight.getWindowToken(), 0);
    }

    /**
     * Picks one of three outcomes. A second weighing started within the configured delay gets a
     * non-cancelable warning. Otherwise the configuration either asks for a confirmation that
     * names the type and location or starts the weighing at once. Only the positive buttons call
     * executeWeighing; cancel does nothing.
     */
    private void askWeighingConfirmation() {

        // Prepare warnings:
        long nowTime = (new GregorianCalendar()).getTimeInMillis();
        long lastWeighingTime = PreferencesHelper.getInstance().getLastWeighingMutationTimeInMillis();
        // The elapsed time in whole seconds, compared with the delay, which is also in seconds.
        // For example, a delay of 600 with the last change 200 s ago gives 200 < 600, so the
        // warning shows.
        long diffTime = (nowTime - lastWeighingTime) / 1000;
        if (mWeighingType == Weighing.WeighingType.SecondWeighing && diffTime < PreferencesHelper.getInstance().getWeighingDelay()) {

            String message1 = getResources().getString(R.string.secondweighingwithindelaywarning1);
            // Integer division to minutes; a delay of 90 seconds shows as "1".
            String minutes = String.valueOf(PreferencesHelper.getInstance().getWeighingDelay() / 60);
            String message2 = getResources().getString(R.string.secondweighingwithindelaywarning2);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    executeWeighing();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setMessage(message1 + " " + minutes + " " + message2);
            FragmentWeighingEventListener listener = mListenerReference.get();
            if (listener != null) {
                listener.showAlertDialog(builder);
            }
        } else {
            if (ConfigurationHelper.getInstance().getAskWeighingMutationConfirmation()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.warning));
                builder.setPositiveButton(getResources().getString(R.string.execute_alert_btn_title), new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialog, int which) {
                        executeWeighing();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);

                String message = getResources().getString(R.string.executeweighingwarning1) + " ";
                // Names the pending type in the message; any other type falls back to the generic
                // weighing word.
                switch (mWeighingType) {
                    case SecondWeighing:
                        message += getResources().getString(R.string.secondweighing).toLowerCase();
                        break;
                    case FirstWeighing:
                        message += getResources().getString(R.string.firstweighing).toLowerCase();
                        break;
                    case TarraWeighing:
                        message += getResources().getString(R.string.tarraweighing).toLowerCase();
                        break;
                    case ComboWeighing:
                        message += getResources().getString(R.string.comboweighing).toLowerCase();
                        break;
                    default:
                        message += getResources().getString(R.string.weighing).toLowerCase();
                        break;
                }
                // The location code in the message comes from the stored request, not from the
                // field, which may have been edited since.
                message += " " + getResources().getString(R.string.executeweighingwarning2) + " " + tempLocationCode + getResources().getString(R.string.executeweighingwarning3);
                builder.setMessage(message);
                FragmentWeighingEventListener listener = mListenerReference.get();
                if (listener != null) {
                    listener.showAlertDialog(builder);
                }
            } else {
                executeWeighing();
            }
        }
    }

    /*
     * Runs weighing after clicking on the execute button (validating the required fields)
     */
    private void executeWeighing() {
        // Uses the stored request but reads mWeighingType at the moment of execution.
        executeWeighing(tempLocationCode, mWeighingType, tempPlanningKey, tempLicense, tempTarraWeight, tempDescription, tempTelephone);
    }

    /*
     * Runs weighing when valid data is available
     */
    private void executeWeighing(String locationCode, Weighing.WeighingType type, String orderNumber, String carriedGoods, int tarra, String description, String contactPhone) {
        // Without a host the request is dropped without notice.
        FragmentWeighingEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.startWeighing(locationCode, type, orderNumber, carriedGoods, tarra, description, contactPhone);
        }
    }

    /*
     * Update view accordingly to the weighing type selected
     * TarraWeighing shows empty weight input view and combo weight shows empty view
     */
    private void setLayoutForWeighingType(Weighing.WeighingType type) {
        // Shows the empty weight row only for TarraWeighing. For the other types it sets the
        // header; both header branches currently pass the same text and color.
        boolean landscape = false;
        // Landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscape = true;

        if (type == Weighing.WeighingType.TarraWeighing) {
            layoutEmptyWeight.setVisibility(View.VISIBLE);
            // The landscape separator fills the extra row that the empty weight field needs.
            if (landscape && bottomRowSeparator != null) {
                // BottomRow Space is used when Tarra Weighing is visible
                bottomRowSeparator.setVisibility(View.VISIBLE);
            }
        } else {
            layoutEmptyWeight.setVisibility(View.GONE);
            if (landscape && bottomRowSeparator != null) {
                // BottomRow Space is used when Tarra Weighing is visible
                bottomRowSeparator.setVisibility(View.GONE);
            }
            FragmentWeighingEventListener listener = mListenerReference.get();
            if (listener != null) {
                // Check if 1st weighing is required
                if (type == Weighing.WeighingType.FirstWeighing) {
                    listener.setHeader(getResources().getString(R.string.finish_option_weighing), getResources().getColor(R.color.app_color));
                } else {
                    listener.setHeader(getResources().getString(R.string.finish_option_weighing), getResources().getColor(R.color.app_color));
                }
            }
        }
    }

    /*
     * Updates Tarra weight with truck data plus trailer data
     */
    public void updateTarraWeight() {
        // Adds the truck weight and, when a trailer id above 0 is set and its weight is not
        // negative, the trailer weight. For example, 8000 plus a trailer of 6000 puts "14000" in
        // the field. A sum of 0 or less leaves the current text unchanged.
        int combinedTarra = 0 + PreferencesHelper.getInstance().getTruckWeight();

        int trailerId = PreferencesHelper.getInstance().getTrailerId();
        if (trailerId > 0) {
            int trailerTarra = PreferencesHelper.getInstance().getTrailerWeight();
            if (trailerTarra >= 0) {
                combinedTarra += trailerTarra;
            }
        }

        if (combinedTarra > 0) {
            etEmptyWeight.setText(String.valueOf(combinedTarra));
        }
    }

    /*
     * Handles the result of searching for an existing weighing
     * Executes a new weighing when none was found
     */
    public void searchWeighingFinished(Weighing weighing) {
        // Handles the result of the host's search for an existing weighing. A found weighing is
        // shown, and for a first weighing its serial, first weight and timestamp are stored so
        // that a later second weighing can use the serial as its planning key and show the first
        // weight. Without a result, a new description number is taken and the stored request is
        // executed; retryCount is not reset on that path.
        if (weighing != null) {
            retryCount = 0;

            // Set UI and weighing
            handleWeighing(weighing);

            // Set preferences as first weighing for second weighing & save first weighing serial and timestamp
            if (weighing.getType() == Weighing.WeighingType.FirstWeighing) {
                PreferencesHelper.getInstance().saveFirstWeighingSerial(weighing.getWeighingSerial());
                PreferencesHelper.getInstance().saveFirstWeighingBrutoWeight(weighing.getWeight1());
                PreferencesHelper.getInstance().saveFirstWeighingTimestamp(DateTimeUtils.stringFromDate(weighing.getTimestamp()));
            }
        } else {
            // No weighing found, so execute a new one
            updateWeighingDescription();
            executeWeighing();
        }

    }

    /**
     * Called by the host when a request has been handled; it clears the pending request. The tarra
     * weight returns to 0, not -1.
     */
    public void weighingFinished() {
        tempLocationCode = null;
        tempPlanningKey = null;
        tempLicense = null;
        tempTarraWeight = 0;
        tempDescription = null;
        tempTelephone = null;
    }

    /**
     * Skips the dialog if one is already showing, such as when restore and initTrip both ask for
     * it. The dialog is shown directly rather than through the host, so its reference is available
     * for saving and dismissing. OK records the dismissal and starts the automatic bridge search
     * that initTrip held back.
     */
    private void showCheckLoadDialog() {
        if (checkLoadAlertDialog == null || !checkLoadAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.check_load_title));
            builder.setMessage(getResources().getString(R.string.check_load_msg));
            builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    checkLoadDismissed = true;
                    FragmentWeighingEventListener listener = mListenerReference.get();
                    if (listener != null && !autoSearched) {
                        autoSearched = listener.searchForBridges(false);
                    }
                }
            });
            checkLoadAlertDialog = builder.show();
        }
    }

    /*
     * Shows a popup window with Waybill details
     */
    private void showWaybillPopup() {
        // Without an active trip nothing is shown and the previous reference is kept.
        Trip mTrip = Trip.getActiveTrip(getContext());
        if (mTrip != null) {
            waybillDialog = new WaybillDialogBuilder(getContext(), mTrip.getWaybill()).show();
        }
    }

    /*
     * Prepares the right weighing type by the settings
     * When type 'choose' is selected, the last used choice will be selected
     */
    private void updateWeighingType() {
        String weighingType;
        if (Trip.getActiveTrip(getContext()) != null) {
            weighingType = Trip.getActiveTrip(getContext()).getWaybill().getSettingWeighingType();
        } else {
            weighingType = "";
        }

        if (weighingType.equals("choose")) {
            // Select last selected weighing type
            mWeighingType = PreferencesHelper.getInstance().getLastSelectedWeighingType();
            // Update spinner selection
            spinnerWeigingType.setSelection(mWeighingType.getValue() - 1);
            lastSpinnerPosition = spinnerWeigingType.getSelectedItemPosition();
            spinnerWeigingType.setEnabled(true);
        } else {
            FragmentWeighingEventListener listener = mListenerReference.get();
            if (weighingType.equals("combo")) {
                // Execute Combo weighing
                mWeighingType = Weighing.WeighingType.ComboWeighing;
            } else if (weighingType.equals("tarra")) {
                // Execute weighing by Tarra
                mWeighingType = Weighing.WeighingType.TarraWeighing;
            } else if (weighingType.equals("firstsecond")) {
                // Check if 1st weighing is required
                mWeighingType = Weighing.WeighingType.FirstWeighing;
            }

            // Disable spinner
            spinnerWeigingType.setSelection(mWeighingType.getValue() - 1);
            lastSpinnerPosition = spinnerWeigingType.getSelectedItemPosition();
            spinnerWeigingType.setEnabled(false);
        }
    }

    /*
     * Updates screen to set values for executing second weighing
     */
    private void enableSecondWeighing() {
        // Returns to the input panel for the second weighing and keeps the location code from the
        // first. The back button and the spinner are locked so the sequence cannot be left or
        // changed in between.
        secondWeighingEnabled = true;
        mWeighingType = Weighing.WeighingType.SecondWeighing;
        layoutPreWeighing.setVisibility(View.VISIBLE);
        btExecute.setVisibility(View.VISIBLE);
        spinnerWeigingType.setEnabled(false);
        btBack.setEnabled(false);

        layoutPostWeighing.setVisibility(View.GONE);
        btNext.setVisibility(View.GONE);
    }

    /*
     * Displays Weighing details
     */
    public void handleWeighing(Weighing weighing) {
        // A received weighing ends any retry sequence. weight1 is stored as bruto and weight2 as
        // tarra, and the response type chooses the layout.
        retryCount = 0;
        weighingExecuted = true;

        brutoWeight = weighing.getWeight1();
        nettoWeight = weighing.getNettoWeight();
        tarraWeight = weighing.getWeight2();
        mWeighingTypeResponse = weighing.getType();

        updateLayoutAfterWeighing();
    }

    /*
     * Displays failed Weighing messages
     */
    public void handleFailedWeighing(String message, String serialNumber) {
        // Alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.warning));
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getResources().getString(R.string.weighingerrormessage1));
        strBuilder.append(" ");
        strBuilder.append(message);

        if (mWeighingType == Weighing.WeighingType.SecondWeighing) {// Second weighing
            strBuilder.append(" ");
            strBuilder.append(getResources().getString(R.string.weighingerrormessage2));
        }
        strBuilder.append(" (");
        strBuilder.append(serialNumber);
        strBuilder.append(")");
        builder.setMessage(strBuilder.toString());
        if (mWeighingType == Weighing.WeighingType.SecondWeighing) {
            builder.setPositiveButton(getResources().getString(R.string.continue_alert_btn_title), new SingleDialogOnClickListener() {
                @Override
                public void onSingleClick(DialogInterface dialog, int which) {
                    PreferencesHelper.getInstance().resetFirstWeighing();
                    Trip.getActiveTrip(getContext());
                    PreferencesHelper.getInstance().setWeighingExecutedBeforeTripEnd(true);
                    FragmentWeighingEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        listener.fragmentFinished(FragmentWeighing.this);
                    }
                }
            });
        }
        builder.setNegativeButton(getResources().getString(R.string.retry), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                // Increase retry count
                retryCount += 1;
            }
        });
        FragmentWeighingEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.showAlertDialog(builder);
        }
    }

    /**
     * Swaps the input panel for the result panel and fills it according to the response type. The
     * back button is disabled at the end for every type.
     */
    private void updateLayoutAfterWeighing() {
        layoutPreWeighing.setVisibility(View.GONE);
        btExecute.setVisibility(View.GONE);
        layoutPostWeighing.setVisibility(View.VISIBLE);
        btNext.setVisibility(View.VISIBLE);

        FragmentWeighingEventListener listener = mListenerReference.get();
        Trip activeTrip = Trip.getActiveTrip(getContext());
        // The German number format groups thousands with dots, so 12345 shows as "12.345 kg".
        DecimalFormat mDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);

        // Combo and tarra responses show bruto, tarra and netto from this weighing's own values.
        if (mWeighingTypeResponse == Weighing.WeighingType.ComboWeighing || mWeighingTypeResponse == Weighing.WeighingType.TarraWeighing) {
            // Update values for Combo result
            if (brutoWeight >= 0) {
                tvBrutoWeight.setText(mDecimalFormat.format(brutoWeight) + " " + getResources().getString(R.string.kg));
            } else {
                tvBrutoWeight.setText(getResources().getString(R.string.hyphen_character));
            }
            if (tarraWeight >= 0) {
                tvTarraWeight.setText(mDecimalFormat.format(tarraWeight) + " " + getResources().getString(R.string.kg));
            } else {
                tvTarraWeight.setText(getResources().getString(R.string.hyphen_character));
            }
            if (nettoWeight >= 0) {
                tvNettoWeight.setText(mDecimalFormat.format(nettoWeight) + " " + getResources().getString(R.string.kg));
            } else {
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

        } else if (mWeighingTypeResponse == Weighing.WeighingType.FirstWeighing) { // response is first weighing
            btNext.setText(getResources().getString(R.string.continue_btn_title));
            // Update values for 1st/2nd result
            if (brutoWeight >= 0) {
                tvBrutoWeight.setText(mDecimalFormat.format(brutoWeight) + " " + getResources().getString(R.string.kg));
            } else {
                tvBrutoWeight.setText(getResources().getString(R.string.hyphen_character));
            }
            tvTarraWeight.setVisibility(View.GONE);
            tvTarraWeightTitle.setVisibility(View.GONE);
            tarraSeparator.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            tvNettoWeight.setVisibility(View.GONE);
            tvNettoWeightTitle.setVisibility(View.GONE);
            nettoSeparator.setVisibility(View.GONE);
            tvBrutoWeightTitle.setText(getResources().getString(R.string.firstweighing));

        } else if (mWeighingTypeResponse == Weighing.WeighingType.SecondWeighing) {
            // The label set here replaces the one chosen by updateNextButton.
            if (activeTrip != null && activeTrip.getWaybill().isTemplateRepetitive()) {
                btNext.setText(getResources().getString(R.string.continue_btn_title));
            } else {
                if (activeTrip != null && activeTrip.getWaybill().isSettingSignSignature4()) {
                    //If signed after weighing half a ending do continue
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else {
                    btNext.setText(getResources().getString(R.string.finish_btn_title));
                }
            }

            // Update values for 1st/2nd result
            if (PreferencesHelper.getInstance().getFirstWeighingBrutoWeight() >= 0) {
                tvBrutoWeight.setText(mDecimalFormat.format(PreferencesHelper.getInstance().getFirstWeighingBrutoWeight()) + " " + getResources().getString(R.string.kg));
            } else {
                tvBrutoWeight.setText(getResources().getString(R.string.hyphen_character));
            }
            if (brutoWeight >= 0) {
                tvTarraWeight.setText(mDecimalFormat.format(brutoWeight) + " " + getResources().getString(R.string.kg));
            } else {
                tvTarraWeight.setText(getResources().getString(R.string.hyphen_character));
            }
            if (nettoWeight >= 0) {
                tvNettoWeight.setText(mDecimalFormat.format(nettoWeight) + " " + getResources().getString(R.string.kg));
            } else {
                tvNettoWeight.setText(getResources().getString(R.string.hyphen_character));
            }

            dividerLine.setVisibility(View.VISIBLE);
            tvTarraWeight.setVisibility(View.VISIBLE);
            tvTarraWeightTitle.setVisibility(View.VISIBLE);
            tarraSeparator.setVisibility(View.VISIBLE);
            tvNettoWeight.setVisibility(View.VISIBLE);
            tvNettoWeightTitle.setVisibility(View.VISIBLE);
            nettoSeparator.setVisibility(View.VISIBLE);
            tvBrutoWeightTitle.setText(getResources().getString(R.string.firstweighing));
            tvTarraWeightTitle.setText(getResources().getString(R.string.secondweighing));
        }

        // In landscape, the left panel is centered and the right panel is hidden after a first
        // weighing; any other result shows both panels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View view = getView();
            if (view != null) {
                LinearLayout leftLayout = (LinearLayout) view.findViewById(R.id.weighing_landscapeleftlayout);
                FrameLayout rightLayout = (FrameLayout) view.findViewById(R.id.weighing_landscaperightlayout);
                FrameLayout.LayoutParams leftLayoutParams = (FrameLayout.LayoutParams) leftLayout.getLayoutParams();
                if (mWeighingTypeResponse == Weighing.WeighingType.FirstWeighing) { // Set left weieghing layout at full width when first weighing executed
                    leftLayoutParams.gravity = Gravity.CENTER;
                    rightLayout.setVisibility(View.GONE);
                } else {
                    leftLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    rightLayout.setVisibility(View.VISIBLE);
                }
                leftLayout.setLayoutParams(leftLayoutParams);
            }
        }

        btBack.setEnabled(false);
    }

    /*
     * Show selectable list of avaible bridges nearby
     */
    public void showNearbyBridgesList(ArrayList<WeighBridge> bridges) {
        // Prepare spinnerItems
        ArrayList<OptionsItem> spinnerItems = new ArrayList<>();
        for (int i = 0; i < bridges.size(); i++) {
            WeighBridge bridge = bridges.get(i);
            OptionsItem item = new OptionsItem(null, bridge.getLocationCode(), i, 1);
            item.setRightDetail(bridge.getDistance() + " " + bridge.getDistanceType());
            item.setSubtitle(bridge.getOwner() + "\n" + bridge.getAddress() + "\n" + bridge.getPostalCode() + " " + bridge.getCity());
            spinnerItems.add(item);
        }

        // Create adapter
        final OptionsItemAdapter adapter = new OptionsItemAdapter(getContext(), R.layout.row_optionsitem, spinnerItems);

        // Present as dialog:
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.selectbridge));
        builder.setAdapter(adapter, new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                OptionsItem item = adapter.getItem(which);
                etBridge.setText(item.getTitle());
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.cancel), null);
        FragmentWeighingEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.showAlertDialog(builder);
        }
    }

    /**
     * Sets only the Next label and needs both a host and an active trip. The checks run in order:
     * day tracking, a repetitive template, an overridable origin or destination, then the weighing
     * moment and signature settings. Only when none of them applies and the moment is neither 1
     * nor 2 does the label read finish; for example, moment 3 without signature4 gives finish.
     */
    private void updateNextButton() {
        FragmentWeighingEventListener listener = mListenerReference.get();
        if (listener != null) {
            Trip activeTrip = Trip.getActiveTrip(getContext());
            if (activeTrip != null) {
                if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else if (activeTrip.getWaybill().isTemplateRepetitive()) {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else if (activeTrip.getWaybill().isSettingOverridableDestination() || activeTrip.getWaybill().isSettingOverridableOrigin()) {
                    btNext.setText(getResources().getString(R.string.continue_btn_title));
                } else {
                    if ((activeTrip.getWaybill().getSettingWeighingMoment() == 1 && activeTrip.getWaybill().isSettingSignSignature2()) || activeTrip.getWaybill().isSettingSignSignature4()) {
                        btNext.setText(getResources().getString(R.string.continue_btn_title));
                    } else if (activeTrip.getWaybill().getSettingWeighingMoment() == 1 || activeTrip.getWaybill().getSettingWeighingMoment() == 2) {
                        btNext.setText(getResources().getString(R.string.continue_btn_title));
                    } else {
                        btNext.setText(getResources().getString(R.string.finish_btn_title));
                    }
                }
            }
        }
    }
}
