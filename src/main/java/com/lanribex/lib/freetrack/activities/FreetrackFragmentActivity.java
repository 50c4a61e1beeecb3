/*
 * Lets a FragmentActivity act as the foreground host that FreetrackService asks to show a
 * settings-resolution dialog for a Status. resolutionRequiredForStatus remembers which service
 * asked and starts the resolution under REQUEST_CHECK_SETTINGS. onActivityResult then hands that
 * request's result back to the same service once, and passes other request codes to the
 * superclass.
 */
package com.lanribex.lib.freetrack.activities;

import android.content.Intent;
import android.content.IntentSender;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.lanribex.lib.freetrack.service.FreetrackService;

/** FragmentActivity wrapper to handle external intent results from FreetrackService */
public abstract class FreetrackFragmentActivity extends FragmentActivity implements FreetrackService.FreetrackForegroundProvider {

    public static final int REQUEST_CHECK_SETTINGS = 2314678;

    /**
     * The service waiting for the resolution result; set before the dialog starts and cleared once
     * its result is delivered.
     */
    private FreetrackService mResolutionRequester;

    @Override
    public void resolutionRequiredForStatus(
            FreetrackService me,
            Status status
    ) {

        // Stored before starting the resolution so that onActivityResult can find the requester.
        // If the intent cannot be sent, the field keeps this service and no result is forwarded.
        mResolutionRequester = me;
        try {
            status.startResolutionForResult(
                    this,
                    REQUEST_CHECK_SETTINGS
            );
        } catch (IntentSender.SendIntentException ignored) {}

    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // The null check drops a second or unexpected REQUEST_CHECK_SETTINGS result.
                // Clearing the field afterwards means each resolution answers its requester once.
                if (mResolutionRequester != null) {
                    mResolutionRequester.onResolutionResultReceived(resultCode, data);
                    mResolutionRequester = null;
                }
                break;
            default:
                super.onActivityResult(
                        requestCode,
                        resultCode,
                        data
                );
                break;
        }

    }

}
