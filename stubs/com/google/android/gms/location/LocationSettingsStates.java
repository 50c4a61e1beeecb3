// Stand-in for Google Play services' LocationSettingsStates, which a LocationSettingsResult
// carries. The app only fetches it and reads nothing from it.
package com.google.android.gms.location;

public class LocationSettingsStates {
}
