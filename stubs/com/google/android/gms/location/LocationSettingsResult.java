// Stand-in for Google Play services' LocationSettingsResult: the status of a location settings
// check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {

    private final Status mStatus;
    private final LocationSettingsStates mStates;

    public LocationSettingsResult(Status status, LocationSettingsStates states) {
        mStatus = status;
        mStates = states;
    }

    public Status getStatus() {
        return mStatus;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return mStates;
    }
}
