// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services in this folder
// are always there, so availability answers SUCCESS.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /** Missing, outdated or disabled Play services are problems the user can fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** There is no Play services app behind this stand-in to open, so there is no intent. */
    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        return null;
    }
}
