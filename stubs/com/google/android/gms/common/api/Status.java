// Stand-in for Google Play services' Status: the status code of a Play services call.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * The statuses made by these stand-ins never carry a resolution (the settings check always
     * succeeds), so there is no screen to start.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("Status " + mStatusCode + " has no resolution");
    }
}
