/*
 * Collects a free-text note for the current waybill serial, stores it with the last known location
 * and a timestamp, and then returns to the caller. onCreate reads the mode and serial from saved
 * state or the launching intent, and initLayout wires the buttons. The next button checks the
 * input and calls addNoteAndFinish, which saves through NoteManager, then either records the id as
 * the deploy note or starts NoteService, and shows a timed FinishDialog. Dismissing that dialog,
 * or restoring state after a note was already saved, returns RESULT_OK. In trip mode, a waybill
 * check that reports the current waybill ended closes the screen with RESULT_CANCELED instead.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.NoteService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.widget.LargeButton;

import java.util.GregorianCalendar;

public class ActivityNote extends SlideMenuBaseActivity {

    /**
     * Values for the "notemode" intent extra. Only ADD_NOTE_DEPLOY and ADD_NOTE_TRIP change
     * behaviour in this class; every other mode is handled like a plain note.
     */
    public static final int ADD_NOTE_DEPLOY = 0;
    public static final int ADD_NOTE_TRIP = 1;
    public static final int ADD_NOTE_HISTORY = 2;
    public static final int ADD_NOTE_WAIT_FOR_WEIGHING = 3;
    public static final int ADD_NOTE_MUTATION = 4;
    public static final int ADD_NOTE_WEIGHING = 5;

    private LargeButton btBack, btNext;
    private InputView inputnote;
    private HeaderView headerView;
    private LinearLayout layoutBackground;

    private AlertDialog alertDialog;
    private FinishDialog finishDialog;

    private int noteMode;
    private String weighbillSerial;

    /**
     * Set once the note is stored. It is saved with the instance state so a recreated activity
     * finishes at once instead of letting the same note be saved a second time.
     */
    private boolean noteAdded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note);

        if (savedInstanceState != null) {
            // Saved-state keys are camel case ("noteMode"), while the intent extra read below is
            // lowercase "notemode"; both default to ADD_NOTE_TRIP.
            noteMode = savedInstanceState.getInt("noteMode", ADD_NOTE_TRIP);
            weighbillSerial = savedInstanceState.getString("weighbillSerial");
            noteAdded = savedInstanceState.getBoolean("noteAdded", false);
        } else {
            noteMode = getIntent().getIntExtra("notemode", ADD_NOTE_TRIP);
            weighbillSerial = getIntent().getStringExtra("weighbillSerial");
            noteAdded = false;

            // The serial is replaced by an empty string only on a fresh start; later restores read
            // back whatever this field held when it was saved.
            if (weighbillSerial == null) {
                // set to empty String instead of null
                weighbillSerial = "";
            }
        }

        initLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();

        bindLocationService();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Puts back the text saved in onSaveInstanceState, which runs before this and after
            // initLayout has found the input view.
            inputnote.setText(savedInstanceState.getString("noteText"));
        }

        // If the note was saved before the activity was recreated, the confirmation step is
        // skipped and the result is returned straight away.
        if (noteAdded) {
            onNoteAddedDialogDismissed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the soft keyboard closed on each resume; the user brings it up by tapping the
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("weighbillSerial", weighbillSerial);
        outState.putInt("noteMode", noteMode);
        // The typed text is stored so onRestoreInstanceState can refill the input after
        // recreation.
        outState.putString("noteText", inputnote.getText().toString());
        outState.putBoolean("noteAdded", noteAdded);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Showing dialogs are dismissed as the activity is destroyed so their windows do not
        // outlive it.
        if (finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
            finishDialog = null;
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void initLayout() {
        btBack = (LargeButton) findViewById(R.id.note_btback);
        btBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        btNext = (LargeButton) findViewById(R.id.note_btnext);
        btNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an exactly empty string is refused; input of just spaces passes and is
                // saved as the note.
                if (inputnote.getText().toString().equals("")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityNote.this);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.invalidinput));
                    alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.notextvalueentered));
                    // The shown dialog is kept so onDestroy can dismiss it.
                    alertDialog = alertDialogBuilder.show();
                } else {
                    addNoteAndFinish(inputnote.getText());
                }
            }

        });

        inputnote = (InputView) findViewById(R.id.note_etnote);

        inputnote.enableTextInput();
        inputnote.setHint(getResources().getString(R.string.enter_note_hint));

        headerView = (HeaderView) findViewById(R.id.note_header);

        // Deploy mode uses the remark title; every other mode uses the note title.
        if (noteMode == ADD_NOTE_DEPLOY) {
            headerView.setTitle(getResources().getString(R.string.remark_nav_bar_title));
        } else {
            headerView.setTitle(getResources().getString(R.string.note_nav_bar_title));
        }

        layoutBackground = (LinearLayout) findViewById(R.id.note_layoutbackground);
        // Tapping the background outside the input closes the keyboard.
        layoutBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
            }

        });

        // setup header view
        headerView.enableLeftHeaderButton(true);
        headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu),
                getResources().getDrawable(R.drawable.icon_menu));
        headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {

            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                toggle();
            }

        });
    }

    /**
     * Builds a Note from the text, the serial, the service's last known position and the current
     * time, saves it, then shows the confirmation that ends the screen.
     */
    private void addNoteAndFinish(final String text) {
        // These start outside the valid ranges of latitude and longitude and are kept, with
        // altitude 0, when no last known location is available.
        double latitude = -1000;
        double longitude = -1000;
        double altitude = 0;

        Location lastKnownLocation = getLastKnownServiceLocation();

        if (lastKnownLocation != null) {
            latitude = lastKnownLocation.getLatitude();
            longitude = lastKnownLocation.getLongitude();
            altitude = lastKnownLocation.getAltitude();
        }

        // Deploy mode stores the note with STATUS_DEPLOY; all other modes use STATUS_NOTE.
        int status = Note.STATUS_NOTE;

        if (noteMode == ADD_NOTE_DEPLOY) {
            status = Note.STATUS_DEPLOY;
        }

        long id = NoteManager.saveNote(this,
                new Note(text, weighbillSerial, latitude, longitude, altitude, new GregorianCalendar(), status));

        // The id returned by saveNote is kept in preferences only for deploy notes; other notes
        // start NoteService instead, and no id is kept.
        if (noteMode == ADD_NOTE_DEPLOY) {
            PreferencesHelper.getInstance().saveDeployNoteId(id);
        } else {
            startNoteService();
        }

        // Set before the dialog is shown, so a recreation while it is open ends the screen through
        // onRestoreInstanceState.
        noteAdded = true;

        showNoteAddedDialog();
    }

    private void showNoteAddedDialog() {
        finishDialog = new FinishDialog(this);

        if (noteMode == ADD_NOTE_DEPLOY) {
            finishDialog.setText(getResources().getString(R.string.noteadded));
        } else {
            finishDialog.setText(getResources().getString(R.string.note2added));
        }

        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        finishDialog.setTimerTime(2500);

        finishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {

            @Override
            public void onDialogDismissed() {
                // Cleared before finishing so onDestroy does not try to dismiss a dialog that is
                // already gone.
                finishDialog = null;

                onNoteAddedDialogDismissed();
            }

        });

        finishDialog.show();
    }

    private void onNoteAddedDialogDismissed() {
        Intent intent = new Intent();
        // The truck and vehicle ids are passed back unchanged from the launching intent, or 0 when
        // it had none.
        intent.putExtra("truckId", getIntent().getIntExtra("truckId", 0));
        intent.putExtra("vehicleId", getIntent().getIntExtra("vehicleId", 0));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                inputnote.getWindowToken(), 0);
    }

    private void startNoteService() {
        Intent intent = new Intent(this, NoteService.class);
        startService(intent);
    }

    @Override
    protected void onOpenSlideMenu() {
        hideKeyboard();

        super.onOpenSlideMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus states, Waybill waybill) {
        // Only trip mode reacts here; in trip mode any state other than these four is ignored and
        // not passed to the superclass.
        if (noteMode == ADD_NOTE_TRIP) {
            if (states == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted ||
                    states == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted ||
                    states == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted ||
                    states == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted) {
                Intent intent = new Intent();
                // The state goes back as its enum name, so the caller can turn it back into the
                // enum with valueOf.
                intent.putExtra("status", states.name());

                // The waybill is added as JSON only when one was supplied.
                if (waybill != null) {
                    intent.putExtra("waybill", waybill.toJson().toString());
                }

                setResult(RESULT_CANCELED, intent);
                finish();
            }
        } else {
            super.onWaybillCheckSuccess(states, waybill);
        }
    }

}
