// Stand-in for Google Play services' fused location provider. There is no fused provider here:
// requests are handed on to android.location.LocationManager's GPS provider, and its fixes are
// delivered to the gms LocationListener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Each gms listener is paired in mListeners with one platform listener that passes on fixes and
 * ignores provider status changes. Removing a listener drops its pair. Only the interval and
 * smallest displacement reach LocationManager: priority, fastest interval and maximum wait are
 * ignored, unlike the fused provider.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        android.location.LocationListener gpsListener = mListeners.get(listener);
        if (gpsListener == null) {
            gpsListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            mListeners.put(listener, gpsListener);
        }
        // A second request for the same listener replaces the first.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.mInterval, request.mSmallestDisplacement, gpsListener, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener gpsListener = mListeners.remove(listener);
        if (gpsListener != null) {
            locationManager(client).removeUpdates(gpsListener);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
