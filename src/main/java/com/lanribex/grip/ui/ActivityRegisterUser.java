/*
 * Lets the user type a 4-digit code and registers with it through a headless task fragment, then
 * shows a progress, welcome or error dialog. Entering the code calls startRegisterDriverTask,
 * which adds the fragment under a fixed tag unless one is already there. The fragment reports back
 * through the callback methods: the pre-execute callback shows progress, onSuccess shows a welcome
 * dialog that finishes with RESULT_OK, onError shows the error, and both completion and
 * cancellation remove the fragment. After recreation, the welcome flag saved in the bundle and the
 * fragment found again by its tag bring back the matching dialog.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.layout.view.CodeInputView;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.taskfragments.RegisterDriverTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;

public class ActivityRegisterUser extends SlideMenuBaseActivity implements RegisterDriverTaskFragment.RegisterDriverTaskCallbacks {

    /**
     * Used both to add the task fragment and to find it again. The two uses must match, or a
     * running task would be missed and a second one could start.
     */
    private static final String TAG_REGISTER_DRIVER_TASK_FRAGMENT = "register_user_task_fragment";
    private CodeInputView mCodeInputView;

    private RegisterDriverTaskFragment mRegisterDriverTaskFragment = null;
    /**
     * Kept so onSaveInstanceState can record whether it is visible and onDestroy can dismiss it.
     */
    private AlertDialog welcomeDialog;
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        initLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the flag written in onSaveInstanceState and defaults to false when it is absent.
        // The dialog is rebuilt from scratch, so its message takes the user name stored at this
        // moment.
        boolean welcomeDialogShowing = savedInstanceState.getBoolean("welcomeDialogShowing", false);
        if (welcomeDialogShowing) {
            showWelcomeDialog();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Find fragment
        mRegisterDriverTaskFragment = (RegisterDriverTaskFragment) fragmentManager.findFragmentByTag(TAG_REGISTER_DRIVER_TASK_FRAGMENT);

        // A fragment still held under the tag means registration was running when state was saved,
        // so the progress dialog is shown again.
        if (mRegisterDriverTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.register_user_progress_dialog_msg), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show keyboard after a certain amount of time
        mCodeInputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCodeInputView.showKeyboard();
            }
        }, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null dialog or a dismissed one both save false.
        boolean showing = welcomeDialog != null && welcomeDialog.isShowing();
        outState.putBoolean("welcomeDialogShowing", showing);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed here so none stay attached to a window that is going away.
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

        // Init the CodeInputView
        mCodeInputView = (CodeInputView) findViewById(R.id.register_user_code_input_view);
        // Every completed code reaches startRegisterDriverTask. A code entered while a task is
        // still running is dropped there, because the tag lookup already finds a fragment.
        mCodeInputView.setOnCodeEnteredListener(new CodeInputView.OnCodeEnteredListener() {
            @Override
            public void onCodeEntered(String code) {
                // Hide keyboard after typed input
                mCodeInputView.hideKeyboard();

                startRegisterDriverTask(code);
            }
        });

        // Set the input view to 4 digits
        mCodeInputView.setNumberOfDigits(4);

        // Init header view
        HeaderView headerView = (HeaderView) findViewById(R.id.register_user_headerview);
        headerView.enableLeftHeaderButton(true);
        headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
        headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                ActivityRegisterUser.this.toggle();
            }
        });
    }

    private void showWelcomeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is the button. The button sets RESULT_OK and closes
        // the activity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(getResources().getString(R.string.registration_user_success_alert_title));
        dialogBuilder.setNeutralButton(getResources().getString(R.string.continue_alert_btn_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // The string resource is used as a format pattern with the stored user name as its one
        // argument.
        dialogBuilder.setMessage(String.format(getResources().getString(R.string.registration_user_success_alert_msg), PreferencesHelper.getInstance().getUserName()));
        welcomeDialog = dialogBuilder.show();
    }

    private void startRegisterDriverTask(String code) {
        // Codes that arrive while the activity is finishing start no task.
        if (isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Reconnect to an existing fragment if there is one, that could be from a orientation
        // change. This method can also be used to reconnect with a headless
        // fragment running in the background after a rotation.
        mRegisterDriverTaskFragment = (RegisterDriverTaskFragment) fragmentManager.findFragmentByTag(TAG_REGISTER_DRIVER_TASK_FRAGMENT);

        // Only one registration runs at a time. If a fragment exists, this code is ignored rather
        // than queued.
        if (mRegisterDriverTaskFragment == null) {

            // Create a headless fragment to run the registration task and report back the results
            mRegisterDriverTaskFragment = RegisterDriverTaskFragment.newInstance(code);
            // commitAllowingStateLoss lets the add go through even after the state has been saved,
            // where a plain commit would throw IllegalStateException.
            fragmentManager.beginTransaction().add(mRegisterDriverTaskFragment, TAG_REGISTER_DRIVER_TASK_FRAGMENT).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPreExecuteRegisterDriverTask() {
        showProgressDialog(null, getResources().getString(R.string.register_user_progress_dialog_msg), false);
    }

    @Override
    public void onCancelledRegisterDriverTask() {
        // Removing the fragment frees the tag, so the next entered code can start a new task.
        removeFragmentWithTag(TAG_REGISTER_DRIVER_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onPostExecuteRegisterDriverTask() {
        // Same cleanup as cancellation. Without removing the fragment, onRestoreInstanceState
        // would find it and show progress again.
        removeFragmentWithTag(TAG_REGISTER_DRIVER_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onSuccess() {
        mCodeInputView.hideKeyboard();
        showWelcomeDialog();
    }

    @Override
    public void onError(com.lanribex.grip.models.Error error) {
        // The input is emptied so the user can retype. The keyboard comes back only when OK is
        // tapped.
        mCodeInputView.clear();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.registration_error_alert_title));
        dialogBuilder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                mCodeInputView.showKeyboard();
            }
        });
        // Combines the error's message and code, for example "Invalid code" with code 42 gives
        // "Invalid code (42)".
        dialogBuilder.setMessage(String.format("%s (%s)", error.getMessage(), error.getCode()));
        alertDialog = dialogBuilder.show();
    }

    @Override
    protected void onOpenSlideMenu() {
        super.onOpenSlideMenu();
        // The keyboard is hidden while the slide menu is open and shown again in onCloseSlideMenu.
        mCodeInputView.hideKeyboard();
    }

    @Override
    protected void onCloseSlideMenu() {
        super.onCloseSlideMenu();
        mCodeInputView.showKeyboard();
    }
}
