/*
 * Shows a message screen whose title, text and optional action button come from the intent extras
 * "title", "text" and "button_mode". initLayout has to run first, because it looks up the views,
 * hides the button and turns off swiping of the slide menu. onCreate then fills in the text and
 * title, using "-" for any that is missing, and updateButton sets up the button: update mode opens
 * the app's store page, confirm mode closes the screen with RESULT_OK, and none keeps the button
 * hidden.
 */
package com.lanribex.grip.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;

public class ActivityPopup extends SlideMenuBaseActivity {

    /**
     * Values for the "button_mode" extra. Any other value matches no branch in updateButton, so
     * the button stays hidden as initLayout left it.
     */
    public static final int BUTTON_MODE_NONE = 0;
    public static final int BUTTON_MODE_UPDATE = 1;
    public static final int BUTTON_MODE_CONFIRM = 2;

    private HeaderView headerView;

    private RegularTextView tvText;

    private LargeButton button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup);

        initLayout();

        String text = getIntent().getStringExtra("text");

        if (text != null) {
            tvText.setText(text);
        } else {
            tvText.setText("-");
        }

        String title = getIntent().getStringExtra("title");

        if (title != null) {
            headerView.setTitle(title);
        } else {
            headerView.setTitle("-");
        }

        final int buttonMode = getIntent().getIntExtra("button_mode", BUTTON_MODE_NONE);

        updateButton(buttonMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initLayout() {
        headerView = (HeaderView) findViewById(R.id.popup_header);
        // This title is replaced in onCreate by the intent's title or by "-".
        headerView.setTitle(getResources().getString(R.string.selecttemplate));

        tvText = (RegularTextView) findViewById(R.id.popup_tvtext);
        tvText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        button = (LargeButton) findViewById(R.id.popup_button);
        button.setVisibility(View.GONE);

        // Swiping the slide menu open is turned off on this screen.
        getSlidingMenu().setSlidingEnabled(false);
        // no touch mode above the content
        getSlidingMenu().setTouchModeAbove(2);
    }

    /**
     * Shows, wires or hides the single button for the given mode, and sets its label to match.
     */
    private void updateButton(final int buttonMode) {
        if (buttonMode == BUTTON_MODE_NONE) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
            button.setText("");
        } else if (buttonMode == BUTTON_MODE_UPDATE) {
            String packageName = getPackageName();

            // Debuggable builds strip these suffixes so the link points at the store listing's
            // package, for example "com.example.app.beta" becomes "com.example.app".
            if (Grip.isDebuggable()) {
                // For development purposes, remove unwanted parts
                packageName = packageName.replace(".alpha", "");
                packageName = packageName.replace(".beta", "");
                packageName = packageName.replace(".debug", "");
            }

            final Intent storeIntent;
            storeIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

            final Intent browserIntent;
            browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));

            PackageManager packageManager = getPackageManager();
            // resolveActivity returns null when no installed app can handle the intent, so each
            // flag tells whether that link can be opened.
            boolean storeIntentValid =
                    storeIntent.resolveActivity(packageManager) != null;
            boolean browserIntentValid =
                    browserIntent.resolveActivity(packageManager) != null;

            // The button appears only if at least one link can be opened; on click the market link
            // is preferred, and the web link is used only when the market link has no handler.
            if (storeIntentValid || browserIntentValid) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (storeIntentValid) {
                            startActivityForResult(storeIntent, 1000);
                        } else {
                            startActivityForResult(browserIntent, 1000);
                        }
                    }

                });
                button.setText(getResources().getString(R.string.update));
            } else {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
                button.setText("");
            }
        } else if (buttonMode == BUTTON_MODE_CONFIRM) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new SingleOnClickListener() {

                @Override
                public void onSingleClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }

            });
            button.setText(getResources().getText(R.string.button_ok));
        }
    }

}
