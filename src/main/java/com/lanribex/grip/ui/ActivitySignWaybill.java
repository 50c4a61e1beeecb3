/*
 * Collects a signer's name, email address and drawn signature for the active trip's waybill, then
 * submits the signing through task fragments. The signature index chosen at launch (2 or 4,
 * default 4) decides whether the waybill's origin or destination supplies the prefilled email,
 * header subtitle and box text. On confirm, the input is checked first. When the save box is
 * ticked and the typed email differs from the stored one, a location email update runs before
 * signing; otherwise signing starts directly. Broadcast receivers registered in onCreate chain the
 * update into signing and turn a signing result into a timed completion dialog that finishes the
 * activity, while task fragments found by tag let a recreated instance pick up running work.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.taskfragments.LoadSignatureTaskFragment;
import com.lanribex.grip.taskfragments.SignWaybillTaskFragment;
import com.lanribex.grip.taskfragments.UpdateLocationTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.widget.CheckBox;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.Utilities;

public class ActivitySignWaybill extends SlideMenuBaseActivity implements LoadSignatureTaskFragment.LoadSignatureTaskCallbacks, SignWaybillTaskFragment.WeighingTaskCallbacks, UpdateLocationTaskFragment.UpdateLocationTaskCallbacks {

    /**
     * Fragment tags double as lookup keys: each start method and onRestoreInstanceState find an
     * existing task by these tags, so at most one fragment per tag is added.
     */
    private static final String TAG_LOAD_SIGNATURE_TASK_FRAGMENT = "load_signature_task_fragment";
    private static final String TAG_SIGN_WAYBILL_TASK_FRAGMENT = "sign_waybill_task_fragment";
    private static final String TAG_UPDATE_LOCATION_TASK_FRAGMENT = "update_location_task_fragment";

    private LargeButton btBack;
    private LargeButton btConfirm;
    private HeaderView headerView;
    private RegularTextView tvSubtext;
    private InputView ivName;
    private InputView ivEmailAddress;
    private ImageView ivSignature;
    private LinearLayout backgroundView;
    private LinearLayout signatureBox;
    private CheckBox cbSaveEmail;
    private LinearLayout saveEmailLayout;
    private ScrollView scrollView;
    private TextView tvBoxText;

    /**
     * Holds the last alert built by this activity; onDestroy dismisses it if it is still showing
     * so its window does not outlive the activity.
     */
    private AlertDialog alertDialog;

    private FinishDialog finishDialog;

    /**
     * These references are refreshed from the FragmentManager by tag in each start method and
     * after restore, rather than carried across recreation.
     */
    private LoadSignatureTaskFragment loadSignatureTaskFragment;
    private SignWaybillTaskFragment signWaybillTaskFragment;
    private UpdateLocationTaskFragment updateLocationTaskFragment;

    /**
     * Selects which waybill party is signing: 2 reads origin data and signature2, 4 reads
     * destination data and signature4; any other value leaves the subtitle, box text and signature
     * empty.
     */
    private int signatureIndex;

    /**
     * Set once signing has succeeded and saved across recreation, so a rebuilt instance finishes
     * straight away instead of showing the form again.
     */
    private boolean waybillSigned;

    /**
     * Guards the one-time height adjustment in the layout listener; reset in onCreate so each new
     * instance resizes its own box.
     */
    private boolean signatureBoxSizeSet;

    /**
     * All four receivers are registered in onCreate and unregistered in onDestroy, so they span
     * the activity's whole lifetime.
     */
    private BroadcastReceiver weighbillSignSucceededReceiver;

    private BroadcastReceiver weighbillSignFailedReceiver;

    private BroadcastReceiver locationUpdateSucceededReceiver;

    private BroadcastReceiver locationUpdateFailedReceiver;

    /**
     * Holds the email stored on the waybill's origin or destination, filled by setTemplateData;
     * the confirm handler compares against the trip's value directly, not this field.
     */
    private String emailAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signwaybill);

        this.signatureBoxSizeSet = false;

        // Saved state takes precedence over the launch intent, so rotation keeps the same party
        // and signed flag; both sources fall back to index 4 when the key is absent.
        if(savedInstanceState != null) {
            signatureIndex = savedInstanceState.getInt("signatureIndex", 4);
            emailAddress = savedInstanceState.getString("emailAddress");
            waybillSigned = savedInstanceState.getBoolean("waybillSigned", false);
        }
        else {
            signatureIndex = this.getIntent().getIntExtra("signature_index", 4);
            emailAddress = null;
            waybillSigned = false;
        }

        // initLayout reads signatureIndex to pick the subtitle and box text, so the index must be
        // set before this call.
        initLayout();

        getSlidingMenu().setSlidingEnabled(false);

        // bind function to listen to receivers,
        setupSignReceivers();
        setupReceivers();

        // Runs after initLayout because it writes into ivEmailAddress and cbSaveEmail;
        // onRestoreInstanceState later overwrites these with the saved field values.
        setTemplateData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens before any confirm tap, and each sign request passes
        // getLastKnownServiceLocation to the task.
        bindLocationService();
        // Called on every start. The tag lookup inside prevents a second load while one is still
        // attached, and a finished load removes its fragment, so each return to the foreground
        // reloads the image from the signature in preferences.
        startLoadSignatureTask();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final int[] position = savedInstanceState.getIntArray("scrollposition");
        if(position != null) {
            // Posted so the scroll runs after the restored layout has been measured; scrolling at
            // once could be clamped against a view that has no height yet.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(position[0], position[1]);
                }
            });
        }

        // Hides and unticks the save-email option when the party is missing from the trip; the
        // saved checkbox state is then applied below.
        updateLayout();

        ivName.setText(savedInstanceState.getString("name"));
        ivEmailAddress.setText(savedInstanceState.getString("email"));
        cbSaveEmail.setChecked(savedInstanceState.getBoolean("saveEmail"));

        // Reattaches to task fragments that survived recreation, so later lookups and callbacks
        // use the live instances.
        FragmentManager fm = getSupportFragmentManager();
        loadSignatureTaskFragment = (LoadSignatureTaskFragment) fm.findFragmentByTag(TAG_LOAD_SIGNATURE_TASK_FRAGMENT);
        signWaybillTaskFragment = (SignWaybillTaskFragment) fm.findFragmentByTag(TAG_SIGN_WAYBILL_TASK_FRAGMENT);
        updateLocationTaskFragment = (UpdateLocationTaskFragment) fm.findFragmentByTag(TAG_UPDATE_LOCATION_TASK_FRAGMENT);

        // A surviving sign or update task means a request is still in flight, so its progress
        // dialog is shown again; signing takes priority if both exist.
        if(signWaybillTaskFragment != null) {
            showProgressDialog(getResources().getString(R.string.signingbgbtitle), getResources().getString(R.string.signingweighbill), false);
        }
        else if(updateLocationTaskFragment != null) {
            showProgressDialog(getResources().getString(R.string.savingemailtitle), getResources().getString(R.string.signature_updatinglocation), false);
        }

        // If signing finished before recreation, the completion dialog is not shown again and the
        // activity simply finishes.
        if(waybillSigned) {
            onWaybillSignedDialogDismissed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the keyboard hidden whenever the screen comes back, instead of opening it for the
        // first input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Scroll offsets are stored as an {x, y} pair and read back as position[0] and position[1]
        // in onRestoreInstanceState.
        savedInstanceState.putIntArray("scrollposition", new int[]{scrollView.getScrollX(), scrollView.getScrollY()});
        savedInstanceState.putInt("signatureIndex", signatureIndex);
        savedInstanceState.putString("emailAddress", emailAddress);

        // Field contents are saved under these keys and reapplied after setTemplateData has run,
        // so typed text wins over the trip's prefilled email.
        savedInstanceState.putString("name", ivName.getText());
        savedInstanceState.putString("email", ivEmailAddress.getText());
        savedInstanceState.putBoolean("saveEmail", cbSaveEmail.isChecked());

        savedInstanceState.putBoolean("waybillSigned", waybillSigned);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs still showing at destroy time are dismissed so their windows do not outlive the
        // activity.
        if(finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
            finishDialog = null;

        }

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        dismissProgressDialog();

        // receivers are registered in onCreate and must not outlive this instance
        unregisterReceiver(weighbillSignSucceededReceiver);
        unregisterReceiver(weighbillSignFailedReceiver);
        unregisterReceiver(locationUpdateSucceededReceiver);
        unregisterReceiver(locationUpdateFailedReceiver);
    }

    private void initLayout() {
        btBack = (LargeButton)findViewById(R.id.signwaybill_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btConfirm = (LargeButton)findViewById(R.id.signwaybill_btnext);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty name, then empty or malformed email, then no stored
                // signature. Only the first failure is reported, and nothing is submitted.
                if(TextUtils.isEmpty(ivName.getText())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignWaybill.this);
                    builder.setTitle(getResources().getString(R.string.invalidinput));
                    builder.setNeutralButton(getResources().getString(R.string.ok), null);
                    builder.setMessage(getResources().getString(R.string.entervalidname));
                    alertDialog = builder.show();
                }
                else if(TextUtils.isEmpty(ivEmailAddress.getText()) || !Utilities.checkEmailAddress(ivEmailAddress.getText())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignWaybill.this);
                    builder.setTitle(getResources().getString(R.string.invalidinput));
                    builder.setNeutralButton(getResources().getString(R.string.ok), null);
                    builder.setMessage(getResources().getString(R.string.entervalidemail));
                    alertDialog = builder.show();
                }
                else if(PreferencesHelper.getInstance().getSignature() == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignWaybill.this);
                    builder.setTitle(getResources().getString(R.string.invalidinput));
                    builder.setNeutralButton(getResources().getString(R.string.ok), null);
                    builder.setMessage(getResources().getString(R.string.entersignature));
                    alertDialog = builder.show();
                }
                else {
                    // This local shadows the emailAddress field; the comparisons below read the
                    // trip's stored address directly.
                    String emailAddress = ivEmailAddress.getText();

                    // With the box ticked and an active trip, a changed email is first written to
                    // the matching party by the update-location task, and both of that task's
                    // receivers then start signing. An unchanged email, or an index other than 2
                    // or 4, starts signing at once. For example, with index 2, a null origin email
                    // and a typed address, equals returns false, so the update runs first.
                    if(cbSaveEmail.isChecked() && Trip.getActiveTrip(getApplicationContext()) != null) {
                        if(signatureIndex == 2 && !emailAddress.equals(Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().getEmailAddress())) {
                            startUpdateLocationTask(emailAddress, Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().toTBLocation());
                        }
                        else if(signatureIndex == 4 && !emailAddress.equals(Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().getEmailAddress())) {
                            startUpdateLocationTask(emailAddress, Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().toTBLocation());
                        }
                        else {
                            startSignWaybillTask(ivName.getText(), ivEmailAddress.getText(), signatureIndex, getLastKnownServiceLocation());
                        }
                    }
                    else {
                        startSignWaybillTask(ivName.getText(), ivEmailAddress.getText(), signatureIndex, getLastKnownServiceLocation());
                    }
                }
            }
        });

        headerView = (HeaderView)findViewById(R.id.signwaybill_header);
        headerView.setTitle(getResources().getString(R.string.signweighbill));
        // Indexes 2 and 4 choose different subtitles; any other index leaves the header subtitle
        // unset.
        if(signatureIndex == 2) {
            headerView.setSubtitle(getResources().getString(R.string.ontdoener_data));
        }
        else if(signatureIndex == 4) {
            headerView.setSubtitle(getResources().getString(R.string.ontvanger_data));
        }

        tvSubtext = (RegularTextView)findViewById(R.id.signwaybill_tvsubtext);
        tvSubtext.setTextColor(getResources().getColor(R.color.subtextcolor));

        signatureBox = (LinearLayout)findViewById(R.id.signwaybill_signaturebox);
        signatureBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySignWaybill.this, ActivitySign.class);
                intent.putExtra("signature_index", signatureIndex);
                // Request code 600 is matched in onActivityResult, where a cancelled result
                // carrying a waybill status is passed on to this activity's caller.
                startActivityForResult(intent, 600);
            }
        });

        ivName = (InputView)findViewById(R.id.signwaybill_ivname);
        ivName.setHint(getResources().getString(R.string.enter_name_hint_label));
        ivName.enableCapsWordInput();

        ivEmailAddress = (InputView)findViewById(R.id.signwaybill_ivemail);
        ivEmailAddress.setHint(getResources().getString(R.string.enteremailhint));
        ivEmailAddress.enableEmailInput();

        ivSignature = (ImageView)findViewById(R.id.signwaybill_ivsignature);
        // Runs on every layout pass of the tree. The flag makes only the first pass resize the
        // box: a box 640 px wide gets a height of 320 px.
        ivSignature.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (!signatureBoxSizeSet) {
                    // signature box height is half its width
                    int margin = (int) (signatureBox.getWidth() / 2.0);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signatureBox.getLayoutParams();
                    params.height = margin; // this is in pixels
                    signatureBox.setLayoutParams(params);

                    signatureBoxSizeSet = true;
                }
            }
        });

        backgroundView = (LinearLayout)findViewById(R.id.signwaybill_layoutbackground);
        // Tapping the empty background closes the keyboard, because SOFT_INPUT_STATE_ALWAYS_HIDDEN
        // only governs its state when the window gains focus.
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        cbSaveEmail = (CheckBox)findViewById(R.id.signwaybill_cbsaveemail);
        saveEmailLayout = (LinearLayout)findViewById(R.id.signwaybill_saveemailview);
        // The whole row toggles the checkbox, which makes the tap target larger.
        saveEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbSaveEmail.setChecked(!cbSaveEmail.isChecked());
            }
        });

        scrollView = (ScrollView)findViewById(R.id.signwaybill_scrollview);

        tvBoxText = (TextView)findViewById(R.id.signwaybill_tvboxtext);
        // Indexes 2 and 4 show different box texts; any other index leaves the text as laid out.
        if(signatureIndex == 2) {
            tvBoxText.setText(getResources().getText(R.string.signatureboxtext_ontdoener));
        }
        else if(signatureIndex == 4) {
            tvBoxText.setText(getResources().getText(R.string.signatureboxtext_ontvanger));
        }
    }

    private void setTemplateData() {
        // Without an active trip nothing is prefilled and updateLayout is skipped, so the
        // save-email row stays as laid out.
        if(Trip.getActiveTrip(getApplicationContext()) != null) {
            if(signatureIndex == 2) {
                emailAddress = Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin().getEmailAddress();
            }
            else if(signatureIndex == 4) {
                emailAddress = Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination().getEmailAddress();
            }

            // A stored address is prefilled with saving ticked. Confirming without edits then
            // matches the stored value and skips the update task.
            if(!TextUtils.isEmpty(emailAddress)) {
                ivEmailAddress.setText(emailAddress);
                cbSaveEmail.setChecked(true);

            }

            updateLayout();
        }
    }

    @Override
    protected void onOpenSlideMenu() {
        super.onOpenSlideMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result carrying both status and waybill extras closes this screen too;
        // a plain cancel from the signing screen leaves the form open. The data is forwarded
        // unchanged, in the same shape onWaybillCheckSuccess builds.
        if(requestCode == 600) {
            if(resultCode == RESULT_CANCELED && data != null && data.hasExtra("status") && data.hasExtra("waybill")) {
                setResult(RESULT_CANCELED, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupSignReceivers() {
        // register broadcast receiver
        IntentFilter succeededIntentFilter = new IntentFilter("com.lanribex.grip.signweighbillsucceeded");
        // Success does not finish directly: setResultAndFinish marks the waybill signed and shows
        // the timed completion dialog, which finishes the activity when it is dismissed.
        weighbillSignSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setResultAndFinish();
            }
        };
        ContextCompat.registerReceiver(this, weighbillSignSucceededReceiver, succeededIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // register broadcast receiver
        IntentFilter failedIntentFilter = new IntentFilter("com.lanribex.grip.signweighbillfailed");
        weighbillSignFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both extras go into the message between the two localized parts, with the code
                // in parentheses.
                String error = intent.getStringExtra("error");
                String code = intent.getStringExtra("code");

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignWaybill.this);
                builder.setTitle(getResources().getString(R.string.warning));
                builder.setMessage(getResources().getString(R.string.signweighbillerror1) + " " + error + " " + getResources().getString(R.string.signweighbillerror2)  + " (" + code + ")");
                // Skip treats the waybill as signed anyway and takes the same path as a success
                // broadcast. Cancel only closes the dialog and leaves the form open for another
                // attempt.
                builder.setPositiveButton(getResources().getString(R.string.skip_alert_btn_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultAndFinish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                alertDialog = builder.show();
            }
        };
        ContextCompat.registerReceiver(this, weighbillSignFailedReceiver, failedIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupReceivers() {
        // register broadcast receiver
        IntentFilter succeededIntentFilter = new IntentFilter("com.lanribex.grip.locationupdatesucceeded");
        // Signing proceeds whether the location email update succeeded or failed, so a failed save
        // does not block the signature itself.
        locationUpdateSucceededReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startSignWaybillTask(ivName.getText(), ivEmailAddress.getText(), signatureIndex, getLastKnownServiceLocation());
            }
        };
        ContextCompat.registerReceiver(this, locationUpdateSucceededReceiver, succeededIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // register broadcast receiver
        IntentFilter failedIntentFilter = new IntentFilter("com.lanribex.grip.locationupdatefailed");
        locationUpdateFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startSignWaybillTask(ivName.getText(), ivEmailAddress.getText(), signatureIndex, getLastKnownServiceLocation());
            }
        };
        ContextCompat.registerReceiver(this, locationUpdateFailedReceiver, failedIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Records success, clears the pending-sign preference and sets RESULT_OK; finishing is left to
     * the completion dialog.
     */
    private void setResultAndFinish() {
        waybillSigned = true;

        PreferencesHelper.getInstance().setShouldSignWeighbill(false);
        setResult(RESULT_OK);

        showWaybillSignedDialog();
    }

    private void showWaybillSignedDialog() {
        // The dialog is given a timer of 2500; its listener then clears the reference and finishes
        // the activity.
        finishDialog = new FinishDialog(this);
        finishDialog.setText(getResources().getString(R.string.weighbillsigned));
        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        finishDialog.setTimerTime(2500);
        finishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                // Cleared first so onDestroy does not try to dismiss a dialog that has already
                // closed.
                finishDialog = null;
                onWaybillSignedDialogDismissed();
            }
        });
        finishDialog.show();
    }

    /**
     * Shared by the dialog listener and the restore path, so both end the same way.
     */
    private void onWaybillSignedDialogDismissed() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Any entered name, email or loaded signature image brings up a confirmation before the
        // form is discarded; with all three empty, the normal back behavior runs.
        if(!TextUtils.isEmpty(ivEmailAddress.getText()) || !TextUtils.isEmpty(ivName.getText()) || ivSignature.getDrawable() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setPositiveButton(getResources().getString(R.string.previous_alert_btn_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivitySignWaybill.this.finish();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setMessage(getResources().getString(R.string.signature_confirmbackpress));
            alertDialog = builder.show();
        }
        else {
            super.onBackPressed();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields' window tokens are passed so the keyboard closes whichever input had focus.
        imm.hideSoftInputFromWindow(ivEmailAddress.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ivName.getWindowToken(), 0);
    }

    private void updateLayout() {
        // Without an active trip the save-email row keeps its current visibility and check state.
        if(Trip.getActiveTrip(getApplicationContext()) == null) {
            return;
        }
        if(signatureIndex == 2) {
            // A missing origin or destination leaves nothing to save the email to. The option is
            // hidden and unticked, so the confirm path skips the update task.
            if(Trip.getActiveTrip(getApplicationContext()).getWaybill().getOrigin() != null) {
                saveEmailLayout.setVisibility(View.VISIBLE);
            }
            else {
                saveEmailLayout.setVisibility(View.GONE);
                cbSaveEmail.setChecked(false);
            }
        }
        else if(signatureIndex == 4) {
            if(Trip.getActiveTrip(getApplicationContext()).getWaybill().getDestination() != null) {
                saveEmailLayout.setVisibility(View.VISIBLE);
            }
            else {
                saveEmailLayout.setVisibility(View.GONE);
                cbSaveEmail.setChecked(false);
            }
        }
    }

    // LoadSignature implementation
    private void startLoadSignatureTask() {
        // isFinishing keeps a fragment from being added to an activity that is already closing,
        // for instance after the signed dialog.
        if(!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();

            loadSignatureTaskFragment = (LoadSignatureTaskFragment) fm.findFragmentByTag(TAG_LOAD_SIGNATURE_TASK_FRAGMENT);
            if(loadSignatureTaskFragment == null) {
                // The stored signature value from preferences is handed to the task, which returns
                // a bitmap through onPostExecuteLoadSignatureTask.
                loadSignatureTaskFragment = LoadSignatureTaskFragment.newInstance(PreferencesHelper.getInstance().getSignature());
                // commitAllowingStateLoss lets the add go through even after state has been saved,
                // at the cost of the transaction not being part of that saved state.
                fm.beginTransaction().add(loadSignatureTaskFragment, TAG_LOAD_SIGNATURE_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteLoadSignatureTask() {

    }

    @Override
    public void onCancelledLoadSignatureTask() {
        // Removing the fragment lets the next onStart begin a fresh load.
        removeFragmentWithTag(TAG_LOAD_SIGNATURE_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLoadSignatureTask(Bitmap bmp) {
        removeFragmentWithTag(TAG_LOAD_SIGNATURE_TASK_FRAGMENT);

        // A null bitmap leaves whatever image is already shown.
        if(bmp != null) {
            ivSignature.setImageBitmap(bmp);
        }
    }

    // SignWaybill Task implementation
    private void startSignWaybillTask(String name, String emailAddress, int signatureIndex, Location location) {
        if(!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();

            signWaybillTaskFragment = (SignWaybillTaskFragment) fm.findFragmentByTag(TAG_SIGN_WAYBILL_TASK_FRAGMENT);
            // An existing sign fragment means a request is in flight, so repeated taps or receiver
            // calls do not submit twice.
            if(signWaybillTaskFragment == null) {
                Trip trip = Trip.getActiveTrip(getApplicationContext());
                // Stays empty for an index other than 2 or 4. With no active trip nothing starts
                // and no progress dialog appears.
                String signature = "";
                if(trip != null) {
                    if (signatureIndex == 2) {
                        // signature 2
                        signature = trip.getWaybill().getSignature2();
                    } else if (signatureIndex == 4) {
                        // signature 4
                        signature = trip.getWaybill().getSignature4();
                    }

                    // The waybill is identified by its serial; the stored signature for the chosen
                    // party goes with the name, email and last known location.
                    signWaybillTaskFragment = SignWaybillTaskFragment.newInstance(trip.getWaybill().getSerial(), name, emailAddress, signature, location);
                    fm.beginTransaction().add(signWaybillTaskFragment, TAG_SIGN_WAYBILL_TASK_FRAGMENT).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onPreExecuteWeighingTask() {
        // Progress is shown from the task's own pre-execute callback, and shown again in
        // onRestoreInstanceState if the task outlives a recreation.
        showProgressDialog(getResources().getString(R.string.signingbgbtitle), getResources().getString(R.string.signingweighbill), false);
    }

    @Override
    public void onCancelledWeighingTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_SIGN_WAYBILL_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteWeighingTask() {
        // Only clears the progress dialog and the fragment so a later attempt can start; the sign
        // receivers decide what happens next.
        dismissProgressDialog();
        removeFragmentWithTag(TAG_SIGN_WAYBILL_TASK_FRAGMENT);
    }

    // UpdateLocation Task implementation
    private void startUpdateLocationTask(String emailAddress, TBLocation location) {
        if(!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();

            updateLocationTaskFragment = (UpdateLocationTaskFragment) fm.findFragmentByTag(TAG_UPDATE_LOCATION_TASK_FRAGMENT);
            if(updateLocationTaskFragment == null) {
                // The address and the party's location are handed to the task; the location update
                // broadcasts report completion and then start signing.
                updateLocationTaskFragment = UpdateLocationTaskFragment.newInstance(emailAddress, location);
                fm.beginTransaction().add(updateLocationTaskFragment, TAG_UPDATE_LOCATION_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteUpdateLocationTask() {
        showProgressDialog(getResources().getString(R.string.savingemailtitle), getResources().getString(R.string.signature_updatinglocation), false);
    }

    @Override
    public void onCancelledUpdateLocationTask() {
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_LOCATION_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteUpdateLocationTask() {
        // Clearing the fragment here lets a later confirm start a new update.
        dismissProgressDialog();
        removeFragmentWithTag(TAG_UPDATE_LOCATION_TASK_FRAGMENT);
    }

    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus status, Waybill waybill) {
        // Only these four statuses, where the current waybill was aborted or finished, end this
        // screen; any other status is ignored and the form stays open.
        if(status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted) {

            Intent intent = new Intent();
            intent.putExtra("status", status.name());
            // The status is sent as its enum name and the waybill as JSON text, the same extras
            // onActivityResult checks for when it forwards results.
            intent.putExtra("waybill", waybill.toJson().toString());

            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
}
