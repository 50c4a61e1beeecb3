/*
 * Registration screen where the user types a code, while the registration runs in a headless
 * RegisterTaskFragment that is found by tag, so it outlives recreation of the activity and reports
 * back through the RegisterTaskCallbacks methods. An entered code starts the fragment if none is
 * running, and the pre-execute callback shows a progress dialog. On success a welcome dialog
 * appears whose button closes the screen with RESULT_OK; on error the code is cleared and an alert
 * shows the message. Post-execute and cancel both remove the fragment and the progress dialog.
 * Saved state keeps whether the welcome dialog was showing and whether the session warning is
 * still due.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.layout.view.CodeInputView;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.taskfragments.RegisterTaskFragment;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.BoldTextView;

import java.util.GregorianCalendar;

public class ActivityRegister extends FragmentActivity implements RegisterTaskFragment.RegisterTaskCallbacks {

    /**
     * Intent extra that, when true, makes onResume show a session-invalidated warning before the
     * code input.
     */
    public static final String INTENT_KEY_SESSION_INVALIDATED = "intent_key_session_invalidated";

    private static final String TAG_REGISTER_TASK_FRAGMENT = "register_task_fragment";

    private CodeInputView mCodeInputView;

    private TextView mTvRegisterHint;

    private RegisterTaskFragment mRegisterTaskFragment;

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private AlertDialog welcomeDialog;

    /**
     * Read from the intent in onCreate, but replaced by the saved value in onRestoreInstanceState,
     * which runs before onResume. So once the warning has been shown and the flag cleared, a
     * rotation does not show it again even though the intent still holds true.
     */
    private boolean mInvalidatedSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // Get session invalidated flag from intent extra
        mInvalidatedSession = getIntent().getBooleanExtra(INTENT_KEY_SESSION_INVALIDATED, false);

        initLayout();

        setupReceivers();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The welcome dialog is built again from preferences when it was open before recreation.
        if (savedInstanceState.getBoolean("welcomeDialogShowing", false)) {
            showWelcomeDialog();
        }

        mInvalidatedSession = savedInstanceState.getBoolean("invalidatedSession", false);

        mRegisterTaskFragment =
                (RegisterTaskFragment)
                        getSupportFragmentManager().findFragmentByTag(TAG_REGISTER_TASK_FRAGMENT);

        // A task fragment that survived recreation means registration is still running, so the
        // progress dialog, dismissed in onDestroy, is shown again.
        if (mRegisterTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.register_progress_dialog_msg), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With a pending warning, the keyboard opens only when the user taps OK; the flag is then
        // cleared so the warning is shown once.
        if (mInvalidatedSession) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
            alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok),
                    new SingleDialogOnClickListener() {
                        @Override
                        public void onSingleClick(DialogInterface dialogInterface, int i) {
                            mCodeInputView.showKeyboard();
                        }
                    }
            );
            alertDialogBuilder.setMessage(getResources().getString(R.string.warning_session_invalidated));
            alertDialog = alertDialogBuilder.show();

            mInvalidatedSession = false;
        } else {
            // Without a warning, the keyboard is raised 300 ms after each resume.
            mCodeInputView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCodeInputView.showKeyboard();
                }
            }, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the welcome dialog's visibility is saved; the progress dialog is rebuilt from the
        // fragment's presence instead.
        outState.putBoolean("welcomeDialogShowing", welcomeDialog != null && welcomeDialog.isShowing());
        outState.putBoolean("invalidatedSession", mInvalidatedSession);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // All three dialogs are dismissed as the activity is destroyed so their windows do not
        // outlive it.
        dismissProgressDialog();

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (welcomeDialog != null && welcomeDialog.isShowing()) {
            welcomeDialog.dismiss();
            welcomeDialog = null;
        }
    }

    private void initLayout() {
        mCodeInputView = (CodeInputView) findViewById(R.id.register_code_input_view);
        mCodeInputView.setOnCodeEnteredListener(new CodeInputView.OnCodeEnteredListener() {
            @Override
            public void onCodeEntered(String code) {
                // The keyboard is closed before the task starts so it does not cover the progress
                // dialog.
                mCodeInputView.hideKeyboard();

                startRegisterTask(code);
            }
        });

        mTvRegisterHint = (BoldTextView) findViewById(R.id.register_tv_hint);
        // If before 1.10.2016, show the 'temp_register_hint_label' instead.
        if (new GregorianCalendar().compareTo(new GregorianCalendar(2016,9,1)) < 0) {
            mTvRegisterHint.setText(getResources().getString(R.string.temp_register_hint_label));
        } else {
            mTvRegisterHint.setText(getResources().getString(R.string.register_hint_label));
        }
    }

    private void showWelcomeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.registration_success_alert_title));
        builder.setNeutralButton(
                getResources().getString(R.string.continue_alert_btn_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
        );
        // Vehicle installs greet with the truck licence, or with the truck reference when the
        // licence is empty; other app types greet with the user name. Each is put into the
        // matching format string.
        if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.Vehicle) {
            String vehicleIdentifier;
            if (TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())) {
                vehicleIdentifier = PreferencesHelper.getInstance().getTruckReference();
            } else {
                vehicleIdentifier = PreferencesHelper.getInstance().getTruckLicense();
            }
            builder.setMessage(String.format(
                    getResources().getString(R.string.registration_vehicle_success_alert_msg),
                    vehicleIdentifier
            ));
        } else {
            builder.setMessage(String.format(
                    getResources().getString(R.string.registration_user_success_alert_msg),
                    PreferencesHelper.getInstance().getUserName()
            ));
        }
        welcomeDialog = builder.show();
    }

    private void removeFragmentWithTag(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the instance state
            // was saved, where a plain commit would throw.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void showProgressDialog(String title, String msg, boolean cancelable) {
        // Any earlier dialog is dismissed first so at most one progress dialog is shown, and none
        // is opened once the activity is finishing.
        dismissProgressDialog();

        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, title, msg, true, cancelable);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startRegisterTask(String code) {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();

            mRegisterTaskFragment =
                    (RegisterTaskFragment)
                            fm.findFragmentByTag(TAG_REGISTER_TASK_FRAGMENT);

            // If a task fragment already exists, this code is ignored and the running registration
            // carries on with its own code.
            if (mRegisterTaskFragment == null) {
                mRegisterTaskFragment = RegisterTaskFragment.newInstance(code);

                fm.beginTransaction()
                        .add(mRegisterTaskFragment, TAG_REGISTER_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteRegisterTask() {
        showProgressDialog(null, getResources().getString(R.string.register_progress_dialog_msg), false);
    }

    @Override
    public void onCancelledRegisterTask() {
        // Cancel and post-execute both remove the fragment, so the next entered code can start a
        // new task.
        removeFragmentWithTag(TAG_REGISTER_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onPostExecuteRegisterTask() {
        removeFragmentWithTag(TAG_REGISTER_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onRegisterTaskSuccess() {
        // A successful registration closes the keyboard and shows the welcome dialog, whose button
        // sets RESULT_OK and finishes.
        mCodeInputView.hideKeyboard();

        showWelcomeDialog();
    }

    @Override
    public void onRegisterTaskError(com.lanribex.grip.models.Error error) {
        // The entered code is cleared so the user can type it again once OK reopens the keyboard.
        mCodeInputView.clear();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.registration_error_alert_title));
        alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok),
                new SingleDialogOnClickListener() {
                    @Override
                    public void onSingleClick(DialogInterface dialogInterface, int i) {
                        mCodeInputView.showKeyboard();
                    }
                }
        );
        // The message reads as the error text followed by its code in parentheses, for example
        // "Invalid code (42)".
        alertDialogBuilder.setMessage(String.format("%s (%s)", error.getMessage(), error.getCode()));
        alertDialog = alertDialogBuilder.show();
    }

    private void setupReceivers() {
    }

}
