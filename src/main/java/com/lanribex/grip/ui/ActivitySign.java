/*
 * Captures a handwritten signature and stores it as a Base64 PNG in preferences, then returns
 * RESULT_OK. onCreate reads which signature is being taken from the intent and builds the views. A
 * global-layout listener sizes the drawing view once, to twice the box height. Confirm shows an
 * alert when nothing was drawn; otherwise it runs SaveSignatureTask, which snapshots the view's
 * drawing cache on the UI thread, encodes and saves it in the background, then finishes. A waybill
 * status check that reports the current waybill as aborted or finished ends the screen with
 * RESULT_CANCELED instead, carrying the status name and the waybill JSON.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.grip.R;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.DrawView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.library.Utilities;

public class ActivitySign extends SlideMenuBaseActivity {

    private LinearLayout signatureBox;
    private LargeButton btBack, btConfirm;
    private ImageView ivEraseSignature;
    private DrawView signatureDrawView;
    private AlertDialog alertDialog;
    /**
     * Set once the layout listener has widened the drawing view, so that later layout passes do
     * not resize it again.
     */
    private boolean signatureDrawViewSizeSet;
    private TextView tvBoxText;

    /**
     * Which signature is being taken, read from the "signature_index" extra with a default of 4;
     * in initLayout the values 2 and 4 each pick a caption.
     */
    int signatureIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_sign);

        // Must be false before initLayout registers the layout listener, so that the first layout
        // pass applies the width.
        this.signatureDrawViewSizeSet = false;

        signatureIndex = getIntent().getIntExtra("signature_index", 4);

        this.initLayout();

        // Swiping the side menu open is turned off for this screen.
        this.getSlidingMenu().setSlidingEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume so the soft keyboard stays hidden over the drawing area.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the missing-signature alert from outliving the activity's window,
        // and the field is cleared so no stale reference remains.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void initLayout() {
        btBack = this.findViewById(R.id.sign_btback);
        btBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btConfirm = this.findViewById(R.id.sign_btnext);
        btConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hasContent is false when nothing has been drawn or after clearContent, so an
                // empty pad never reaches the save task.
                if (!signatureDrawView.hasContent()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ActivitySign.this);
                    builder.setTitle(
                            ActivitySign.this.getResources().getString(R.string.invalidinput));
                    builder.setNeutralButton(ActivitySign.this.getResources().getString(R.string.ok),
                            null);
                    builder.setMessage(
                            ActivitySign.this.getResources().getString(R.string.entersignature));
                    // Kept in alertDialog so that onDestroy can dismiss it.
                    alertDialog = builder.show();
                } else {
                    new SaveSignatureTask().execute();
                }
            }
        });

        signatureDrawView = this.findViewById(R.id.sign_dvsignature);
        signatureDrawView
                .setStrokeColor(this.getResources().getColor(R.color.signaturecolor));
        signatureDrawView.setStrokeWidth(3);
        // The erase icon is visible only while the pad holds strokes, and it starts hidden further
        // down.
        signatureDrawView.setOnContentStateChangeListener(new DrawView.OnContentStateChangeListener() {

            @Override
            public void onContentStateChanged(boolean hasContent) {
                if (hasContent)
                    ivEraseSignature.setVisibility(View.VISIBLE);
                else
                    ivEraseSignature.setVisibility(View.GONE);
            }

        });
        signatureBox = this.findViewById(R.id.sign_signaturebox);
        signatureDrawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Access to size after onMeasure:
                if (!signatureDrawViewSizeSet) {
                    // The width is twice the box height: a 250 px tall box gives a 500 px wide
                    // pad. getHeight is valid here because layout has already run.
                    int width = (int) (signatureBox.getHeight() * 2.0);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signatureDrawView
                            .getLayoutParams();
                    params.width = width;
                    // setLayoutParams requests another layout, which calls this listener again;
                    // the flag set on the next line stops it from resizing repeatedly.
                    signatureDrawView.setLayoutParams(params);
                    signatureDrawViewSizeSet = true;
                }
            }
        });

        ivEraseSignature = this.findViewById(R.id.sign_bterasesignature);
        ivEraseSignature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                signatureDrawView.clearContent();
            }
        });
        ivEraseSignature.setVisibility(View.GONE);

        tvBoxText = this.findViewById(R.id.sign_tvboxtext);
        // Any other index leaves the caption from the layout unchanged.
        if(signatureIndex == 2)
            tvBoxText.setText(getResources().getText(R.string.signatureboxtext_ontdoener));
        else if(signatureIndex == 4)
            tvBoxText.setText(getResources().getText(R.string.signatureboxtext_ontvanger));
    }

    /**
     * Shows a non-cancelable progress dialog, so the user cannot interact until the save ends and
     * the activity finishes.
     */
    private class SaveSignatureTask extends AsyncTask<Object, Object, Object> {

        private Bitmap signature;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ActivitySign.this);
            progressDialog
                    .setTitle(ActivitySign.this.getResources().getString(R.string.processingsignaturetitle));
            progressDialog
                    .setMessage(ActivitySign.this.getResources().getString(R.string.processingsignature));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Build the signature bitmap:
            signatureDrawView.buildDrawingCache();
            // The bitmap is taken here on the UI thread, where the view's cache is read; only the
            // encoding and storage run in doInBackground.
            if (signatureDrawView != null && signatureDrawView.getDrawingCache() != null)
                signature = Bitmap.createBitmap(signatureDrawView.getDrawingCache());
        }

        @Override
        protected Object doInBackground(Object... params) {
            // If no bitmap was captured, nothing is stored, and onPostExecute still sets
            // RESULT_OK.
            if (signature != null) {
                String signatureAsString = Utilities.getBitmapAsBase64Png(signature);
                PreferencesHelper.getInstance().saveSignature(signatureAsString);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            setResult(RESULT_OK);
            finish();
        }
    }

    /*
     * Called when the status of the current waybill has been checked. If the current waybill has been aborted or
     * finished, this activity finishes and passes the status and the waybill back as its result.
     */
    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus status, Waybill waybill) {
        // Only these four statuses end the screen; any other status leaves signing open.
        if (status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted
                || status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted
                || status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted
                || status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted) {
            Intent intent = new Intent();
            intent.putExtra("status", status.name());
            intent.putExtra("waybill", waybill.toJson().toString());
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
}
