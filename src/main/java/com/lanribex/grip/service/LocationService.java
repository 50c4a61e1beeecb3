/*
 * Runs an Android service that tracks the device position and feeds it to a map overlay consumer
 * and to trip destination logic. When Google Play services is usable, a GoogleApiClient is
 * connected and fused updates are requested after an asynchronous location settings check. If the
 * connection fails, the static flag is cleared and GPS and network listeners are registered with
 * LocationManager instead. Fixes from either path end in the two private listener classes, which
 * store the newest fix per source under a shared lock, notify the consumer and run processLocation
 * to broadcast arrival at or departure from a destination. Broadcast receivers registered in
 * onCreate start, stop or adjust updates, and onDestroy unregisters them before stopping.
 */
package com.lanribex.grip.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityLauncherBase;
import com.lanribex.lib.freetrack.service.FreetrackService;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

/**
 * One instance serves as the osmdroid location provider, receives the API client's connection
 * callbacks and acts as the fused location listener, so all of these callbacks reach the same
 * fields.
 */
public class LocationService extends Service implements IMyLocationProvider,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private final String TAG = "LocationService";

    /**
     * Minimum distance in meters between updates for both paths; onLocationChanged also uses it as
     * an accuracy cut-off when routing fused fixes.
     */
    private final int LOCATION_MIN_METERS = 10;
    /**
     * 10000 ms (10 s) is the LocationManager minimum interval and the fastest interval of the
     * fused request.
     */
    private final int LOCATION_MIN_MILISECONDS = 10000;
    /**
     * Preferred fused update interval of 30 s.
     */
    private final int LOCATION_MILISECONDS = 30000;

    /**
     * Built once in onCreate; code that uses the fused API checks isConnected first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Non-null once a fused request has been built and not rejected; set back to null when the
     * settings check or a permission check rejects it, and onLocationChanged drops fixes while it
     * is null.
     */
    private LocationRequest mLocationRequest;
    /**
     * Static, so the choice is shared by every instance in the process; it starts true, is
     * overwritten by isGooglePlayServicesAvailable and is cleared by onConnectionFailed, after
     * which startLocationUpdates takes the LocationManager path.
     */
    private static boolean sUseGooglePlayServices = true;
    /**
     * Receives RESOLUTION_REQUIRED statuses from the settings check; with no provider set, that
     * status drops the fused request instead.
     */
    private LocationForegroundProvider mForegroundProvider;

    /**
     * Newest accepted fix per source, read and written under lock; after a listener is removed it
     * holds the "Fake location" object from getEmptyLocation.
     */
    private Location lastKnownGpsLocation;
    private Location lastKnownNetworkLocation;
    private GpsLocationListener gpsLocationListener;
    private NetworkLocationListener networkLocationListener;
    /**
     * Set by startLocationProvider and notified from inside the lock on each accepted fix.
     */
    private IMyLocationConsumer locationConsumer;

    private LocationManager locationManager;
    private IBinder localBinder;

    /**
     * Guards the two last-known fixes and the consumer call; it is created in onCreate, so
     * getLastKnownLocation must not run before that.
     */
    private Object lock;
    private Location destinationLocation;
    /**
     * Last fix that triggered the list refresh broadcasts; it is replaced only after a move of
     * more than 100 m.
     */
    private Location referenceLocation;

    /**
     * Provider enabled states seen at the last check; updateLocationUpdatesAfterGpsStateChange
     * compares them with the current states to detect a toggle.
     */
    private boolean lastKnownGpsState;
    private boolean lastKnownNetworkState;

    /**
     * True while the matching LocationManager listener is registered; the enable and disable
     * methods check these to avoid double registration or removal.
     */
    private boolean listeningToGpsUpdates;
    private boolean listeningToNetworkUpdates;

    private BroadcastReceiver turnGpsOnReceiver;
    private BroadcastReceiver turnGpsOffReceiver;
    private BroadcastReceiver updateGpsReceiver;
    private BroadcastReceiver gpsProvidersChangedReceiver;

    /**
     * Set once the arrival broadcast has been sent, so later fixes inside the radius do not repeat
     * it; cleared on departure or by resetDestinationTrigger.
     */
    private boolean destinationReached;

    private NotificationManager notificationManager;

    /**
     * Stores the availability check in the static flag, so calling it before the service starts
     * picks the update path; it returns true only for ConnectionResult.SUCCESS.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        sUseGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
        return sUseGooglePlayServices;
    }

    /**
     * Stores the provider, then rebuilds the fused request so a settings check that needs
     * resolution can now reach it; nothing is requested while the client is not connected.
     */
    public void setForegroundProvider(LocationForegroundProvider provider) {
        mForegroundProvider = provider;
        performGoogleApiLocationRequest();
    }

    public void removeProvider(FreetrackService.FreetrackForegroundProvider freetrackPermissionProvider) {
        // Reference comparison: a different provider object stays registered.
        if (mForegroundProvider == freetrackPermissionProvider) {
            mForegroundProvider = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and listener objects are created before anything that could deliver a fix.
        lock = new Object();
        destinationLocation = null;
        listeningToGpsUpdates = false;
        listeningToNetworkUpdates = false;
        destinationReached = false;
        gpsLocationListener = new GpsLocationListener();
        networkLocationListener = new NetworkLocationListener();
        localBinder = new LocationBinder();
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Snapshot of provider states taken so the first PROVIDERS_CHANGED broadcast is compared
        // against the state at creation.
        lastKnownGpsState = isGpsProviderEnabled();
        lastKnownNetworkState = isNetworkProviderEnabled();

        if (mGoogleApiClient == null) {
            // Only builds the client with this service as both callbacks; connect is called later
            // from startLocationUpdates.
            mGoogleApiClient = new GoogleApiClient.Builder(LocationService.this)
                    .addConnectionCallbacks(LocationService.this)
                    .addOnConnectionFailedListener(LocationService.this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Receivers are registered last because their handlers use locationManager and the client
        // set up above.
        setupReceivers();

        Log.d("Location Service", "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both start and bind call this; it connects only when the client is neither connected nor
        // connecting, and the fallback path skips registration when a listener is already active.
        startLocationUpdates();
        Log.d("Location Service", "Service started");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        startLocationUpdates();
        return localBinder;
    }

    /**
     * Bound clients cast the returned binder to this class to call the service's public methods
     * directly.
     */
    public class LocationBinder extends Binder {
        public LocationService getLocationServiceInstance() {
            return LocationService.this;
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before updates stop, so no turn-on or provider broadcast can
        // restart updates during teardown.
        unregisterReceiver(turnGpsOnReceiver);
        unregisterReceiver(turnGpsOffReceiver);
        unregisterReceiver(updateGpsReceiver);
        unregisterReceiver(gpsProvidersChangedReceiver);

        stopLocationUpdates();

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        Log.d("Location Service", "Service destroyed");
        super.onDestroy();
    }

    /**
     * Reads the arrival radius from the active trip's waybill, 0 with no trip, and presets
     * destinationReached from the current best fix without broadcasting. With a radius of 50 m, a
     * fix 30 m away sets it true, so the next fix inside the radius sends no arrival broadcast; 80
     * m away sets it false; exactly 50 m leaves it unchanged. With radius 0 the flag can only be
     * cleared.
     */
    public void setDestination(double destinationLatitude, double destinationLongitude){
        Location dest = new Location("Destination");
        dest.setLatitude(destinationLatitude);
        dest.setLongitude(destinationLongitude);
        destinationLocation = dest;

        Trip activeTrip = Trip.getActiveTrip(getApplicationContext());
        int minDistance = 0;
        if (activeTrip != null) {
            minDistance = activeTrip.getWaybill().getSettingAutoFinishGpsDistance();
        }

        Location currentLocation = getLastKnownLocation();
        if (currentLocation != null && destinationLocation != null
                && currentLocation.distanceTo(destinationLocation) < minDistance) {
            destinationReached = true;
        } else if (currentLocation != null && destinationLocation != null
                && currentLocation.distanceTo(destinationLocation) > minDistance) {
            destinationReached = false;
        }

        Log.v("LocationService", "Destination set to " + destinationLatitude + ", " + destinationLongitude + " (destinationReached: " + destinationReached + ")");
    }

    /**
     * Clears only the target; destinationReached keeps its value, and processLocation skips both
     * distance checks while the target is null.
     */
    public void resetDestination(){
        destinationLocation = null;
    }

    /**
     * Clearing the flag lets the next fix inside the radius send the arrival broadcast again.
     */
    public void resetDestinationTrigger(){
        destinationReached = false;
        Log.v("", "Destination reset");
    }

    @SuppressWarnings({"MissingPermission"})
    private void startLocationUpdates() {
        // Fused path: request updates now if connected; otherwise start connecting unless already
        // connecting, and onConnected makes the request.
        if (sUseGooglePlayServices) {
            if (mGoogleApiClient.isConnected()) {
                performGoogleApiLocationRequest();
            } else if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        } else {
            // Fallback path needs both coarse and fine permission and returns silently otherwise.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat
                    .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (!isListeningToLocationUpdates()) {
                if (hasGpsProvider()) {
                    enableGpsLocationUpdates();
                    // Seeds the fix from the system cache so getLastKnownLocation has a value
                    // before the first update; this runs whenever the provider exists, even if
                    // enabling was skipped because it is disabled, and the cached value may be
                    // null.
                    lastKnownGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (hasNetworkProvider() && !listeningToNetworkUpdates) {
                    enableNetworkLocationUpdates();
                    lastKnownNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
    }

    /**
     * Handles PROVIDERS_CHANGED. When connected, the fused request is rebuilt; otherwise each
     * provider whose enabled state differs from the stored one is toggled. For example, GPS
     * switched off gives stored true, current false, so the GPS listener is removed and the stored
     * state becomes false.
     */
    private void updateLocationUpdatesAfterGpsStateChange() {
        if (mGoogleApiClient.isConnected()) {
            performGoogleApiLocationRequest();
        } else {
            if (hasGpsProvider() && lastKnownGpsState != isGpsProviderEnabled()) {
                if (lastKnownGpsState) {
                    disableGpsLocationUpdates();
                } else if (!lastKnownGpsState && !listeningToGpsUpdates) {
                    // enableGpsLocationUpdates rechecks that the provider is enabled before
                    // registering.
                    enableGpsLocationUpdates();
                }
                lastKnownGpsState = isGpsProviderEnabled();
            }

            if (hasNetworkProvider() && lastKnownNetworkState != isNetworkProviderEnabled()) {
                if (lastKnownNetworkState) {
                    disableNetworkLocationUpdates();
                } else if (!lastKnownNetworkState && !listeningToNetworkUpdates) {
                    enableNetworkLocationUpdates();
                }
                lastKnownNetworkState = isNetworkProviderEnabled();
            }
        }
    }

    /**
     * Handles the "updategps" broadcast by making the GPS listener match isGpsNecessary, or
     * rebuilding the fused request when connected.
     */
    private void updateGpsUpdatesAfterSettingsChange() {
        if (mGoogleApiClient.isConnected()) {
            performGoogleApiLocationRequest();
        } else if (hasGpsProvider()) {
            if (listeningToGpsUpdates) {
                if (!isGpsNecessary()) {
                    disableGpsLocationUpdates();
                }
            } else {
                if (isGpsNecessary()) {
                    enableGpsLocationUpdates();
                }
            }
        }
    }

    /**
     * Connected: true when a fused request exists. Using Play services but not connected yet:
     * false. Fallback: true if either LocationManager listener is registered.
     */
    public boolean isListeningToLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            return mLocationRequest != null;
        } else if (sUseGooglePlayServices) {
            return false;
        } else {
            return listeningToGpsUpdates || listeningToNetworkUpdates;
        }
    }

    /**
     * Removes both LocationManager listeners if registered, and the fused updates if connected.
     */
    private void stopLocationUpdates() {
        if (listeningToGpsUpdates) disableGpsLocationUpdates();
        if (listeningToNetworkUpdates) disableNetworkLocationUpdates();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Requires fine permission; registers with a 10 s and 10 m minimum only when GPS is enabled,
     * needed and not already registered.
     */
    private void enableGpsLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (isGpsProviderEnabled() && isGpsNecessary() && !listeningToGpsUpdates) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_MILISECONDS, LOCATION_MIN_METERS, gpsLocationListener);
            listeningToGpsUpdates = true;
        }
    }

    private void disableGpsLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The listener's stored fix is replaced with the "Fake location" object, which
        // checkLastKnownLocations later swaps for the system cache.
        if (listeningToGpsUpdates) {
            locationManager.removeUpdates(gpsLocationListener);
            listeningToGpsUpdates = false;

            lastKnownGpsLocation = getEmptyLocation();
        }
    }

    /**
     * Same as the GPS version but needs only coarse permission and has no isGpsNecessary check.
     */
    private void enableNetworkLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (isNetworkProviderEnabled() && !listeningToNetworkUpdates) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_MILISECONDS, LOCATION_MIN_METERS, networkLocationListener);
            listeningToNetworkUpdates = true;
        }
    }

    private void disableNetworkLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (listeningToNetworkUpdates) {
            locationManager.removeUpdates(networkLocationListener);
            listeningToNetworkUpdates = false;

            lastKnownNetworkLocation = getEmptyLocation();
        }
    }

    /**
     * Under the lock, refreshes marker entries and picks a fix. Newer and more accurate GPS wins;
     * older and less accurate GPS loses to network; otherwise the newer one wins, and equal times
     * go to network. Example: GPS at time 2000 with accuracy 40 and network at 1000 with accuracy
     * 20 returns GPS through the third branch.
     */
    @Override
    public Location getLastKnownLocation() {

        synchronized (lock) {
            checkLastKnownLocations();

            if (lastKnownGpsLocation != null && lastKnownNetworkLocation != null) {
                if (lastKnownGpsLocation.getTime() > lastKnownNetworkLocation.getTime()
                        && lastKnownGpsLocation.getAccuracy() < lastKnownNetworkLocation.getAccuracy()) {
                    return lastKnownGpsLocation;
                } else if (lastKnownGpsLocation.getTime() < lastKnownNetworkLocation.getTime()
                        && lastKnownGpsLocation.getAccuracy() > lastKnownNetworkLocation.getAccuracy()) {
                    return lastKnownNetworkLocation;
                } else if (lastKnownGpsLocation.getTime() > lastKnownNetworkLocation.getTime()) {
                    return lastKnownGpsLocation;
                } else {
                    return lastKnownNetworkLocation;
                }
            } else if (lastKnownGpsLocation != null) {
                return lastKnownGpsLocation;
            } else if (lastKnownNetworkLocation != null) {
                return lastKnownNetworkLocation;
            }
        }

        // Reached only when neither source has a fix.
        return null;
    }

    /**
     * Replaces an entry whose provider is "Fake location" with the system's cached fix for that
     * provider, which may be null; real fixes and entries for missing providers or permissions are
     * left as they are.
     */
    private void checkLastKnownLocations() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && hasGpsProvider()) {
            if (lastKnownGpsLocation != null && lastKnownGpsLocation.getProvider().equals("Fake location")) {
                lastKnownGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && hasNetworkProvider()) {
            if (lastKnownNetworkLocation != null && lastKnownNetworkLocation.getProvider().equals("Fake location")) {
                lastKnownNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    /**
     * Marked by the provider name "Fake location", which checkLastKnownLocations matches exactly,
     * so the two strings must stay equal; coordinates, accuracy and altitude are -1.
     */
    private Location getEmptyLocation(){
        Location loc = new Location("Fake location");
        loc.setLatitude(-1);
        loc.setLongitude(-1);
        loc.setAccuracy(-1);
        loc.setAltitude(-1);

        return loc;
    }

    @SuppressWarnings({"MissingPermission"})
    private void setupReceivers(){
        //turn gps class on
        IntentFilter ongps = new IntentFilter("com.lanribex.grip.turnongps");
        turnGpsOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                startLocationUpdates();
            }
        };
        registerReceiver(turnGpsOnReceiver, ongps);

        //turn gps class off
        IntentFilter offgps = new IntentFilter("com.lanribex.grip.turnoffgps");
        turnGpsOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                stopLocationUpdates();
            }
        };
        registerReceiver(turnGpsOffReceiver, offgps);

        //update gps class
        IntentFilter updategps = new IntentFilter("com.lanribex.grip.updategps");
        updateGpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                updateGpsUpdatesAfterSettingsChange();
            }
        };
        registerReceiver(updateGpsReceiver, updategps);

        //location providers changed
        IntentFilter providerChanged = new IntentFilter("android.location.PROVIDERS_CHANGED");
        gpsProvidersChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                updateLocationUpdatesAfterGpsStateChange();
            }
        };
        registerReceiver(gpsProvidersChangedReceiver, providerChanged);
    }

    /**
     * True when the device has the provider at all, whether or not the user has enabled it.
     */
    public boolean hasGpsProvider() {
        return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    }

    public boolean hasNetworkProvider() {
        return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
    }

    /**
     * Reports the user setting for the provider, which is separate from whether it exists.
     */
    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Uses the trip's arrival radius, 0 with no trip, so with no trip a fix can never count as
     * arrived. Strict comparisons mean a fix exactly at the radius changes nothing. With radius
     * 100: at 60 m, not yet reached, arrival is broadcast and the flag set; at 40 m nothing
     * happens; at 150 m departure is broadcast, the flag cleared and the notification cancelled.
     */
    private void processLocation(Location newLocation){
        Trip activeTrip = Trip.getActiveTrip(getApplicationContext());
        int minDistance = 0;
        if (activeTrip != null) {
            minDistance = activeTrip.getWaybill().getSettingAutoFinishGpsDistance();
        }

        // Check for destination
        if (newLocation != null && destinationLocation != null && newLocation.distanceTo(destinationLocation) < minDistance){
            if(!destinationReached){ // Make sure we only do this once
                Log.i("LocationService", "Destination reached");
                sendBroadcast(new Intent().setAction("com.lanribex.grip.destinationlocationreached"));
                destinationReached = true;
                // The notification is posted only with an active trip, the app in the background
                // and the preference enabled.
                if(activeTrip != null && !Grip.isApplicationOnForeground() && PreferencesHelper.getInstance().getShouldShowNotification()){
                    generateLocationReachedNotification();
                }
            }
        }else if (newLocation != null && destinationLocation != null && newLocation.distanceTo(destinationLocation) > minDistance){
            if(destinationReached){
                Log.i("LocationService", "Destination left");
                sendBroadcast(new Intent().setAction("com.lanribex.grip.destinationlocationleft"));
                destinationReached = false;
                cancelNotificationIfShown();
            }
        }

        // Save new location as reference position
        if(referenceLocation == null || referenceLocation.distanceTo(newLocation) > 100){
            referenceLocation = newLocation;
            sendBroadcast(new Intent().setAction("com.lanribex.grip.updatetemplatelist"));
            sendBroadcast(new Intent().setAction("com.lanribex.grip.updatelocationlist"));
        }
    }

    private void generateLocationReachedNotification(){
        // Built on the app's notification channel id; the vibration pattern alternates 500 ms
        // delays and pulses, and tapping opens the launcher activity and dismisses the
        // notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.lanribex.grip.notification_channel")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notification_destinationreached));

        long[] vibPattern = {500,500,500,500};
        notificationBuilder.setVibrate(vibPattern);

        notificationBuilder.setAutoCancel(true);

        Intent intent = new Intent(this, ActivityLauncherBase.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);

        // Request code 0 and FLAG_UPDATE_CURRENT make repeated posts reuse one pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        // Default sound is added to the built notification; id 4 is the same id
        // cancelNotificationIfShown removes.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notificationManager.notify(4, notification);
    }

    public void cancelNotificationIfShown() {
        // Has no effect when no notification with id 4 is showing.
        notificationManager.cancel(4);
    }

    /**
     * Accepts only fixes that report accuracy below 100 m; stores it and notifies the consumer
     * under the lock, then runs processLocation outside the lock.
     */
    private class GpsLocationListener implements android.location.LocationListener
    {
        public void onLocationChanged(Location location)
        {
            if (location != null && location.hasAccuracy()) {
                if (location.getAccuracy() < 100) {
                    synchronized (lock) {
                        lastKnownGpsLocation = location;
                        if (locationConsumer != null) {
                            locationConsumer.onLocationChanged(location, LocationService.this);
                        }
                    }
                    processLocation(location);
                }
            }
        }

        public void onProviderDisabled(String provider){}

        public void onProviderEnabled(String provider){}

        public void onStatusChanged(String provider, int status, Bundle extras){}
    }

    /**
     * Same filter and flow as the GPS listener, but stores into the network slot, so
     * getLastKnownLocation can compare the two sources.
     */
    private class NetworkLocationListener implements android.location.LocationListener
    {
        public void onLocationChanged(Location location)
        {
            if (location != null && location.hasAccuracy()){
                if (location.getAccuracy() < 100) {
                    synchronized (lock) {
                        lastKnownNetworkLocation = location;
                        if (locationConsumer != null) {
                            locationConsumer.onLocationChanged(location, LocationService.this);
                        }
                    }
                    processLocation(location);
                }
            }
        }

        public void onProviderDisabled(String provider){}

        public void onProviderEnabled(String provider){}

        public void onStatusChanged(String provider, int status, Bundle extras){}
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
        locationConsumer = myLocationConsumer;
        return true;
    }

    @Override
    public void stopLocationProvider() {
        locationConsumer = null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        performGoogleApiLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // ignore
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("LocationService", "Failed to connect to Google play services");
        Log.d("LocationService", "Start using old location manager");

        sUseGooglePlayServices = false;
        startLocationUpdates();
    }

    /**
     * Synchronized so concurrent callers cannot interleave removing and building the request.
     * Previous fused updates are removed first so this listener is not registered twice, then a 30
     * s, 10 s fastest, 10 m request is built and the settings check runs asynchronously.
     */
    private synchronized void performGoogleApiLocationRequest() {
        if (!mGoogleApiClient.isConnected())
            return;

        if (mLocationRequest != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LOCATION_MILISECONDS);
        mLocationRequest.setFastestInterval(LOCATION_MIN_MILISECONDS);
        mLocationRequest.setSmallestDisplacement(LOCATION_MIN_METERS);

        if (isGpsNecessary()) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @SuppressWarnings({"MissingPermission"})
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                // The client can disconnect between the check and its callback, so the result is
                // ignored then.
                if (!mGoogleApiClient.isConnected())
                    return;

                final Status status = locationSettingsResult.getStatus();
                locationSettingsResult.getLocationSettingsStates();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // With high-accuracy priority and either permission missing, the request
                        // is dropped instead of registered.
                        if ((ContextCompat.checkSelfPermission(LocationService.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(LocationService.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)
                                && mLocationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                            mLocationRequest = null;
                        } else {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, mLocationRequest, LocationService.this);
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The provider receives the status to start a resolution; its outcome
                        // comes back through onResolutionResultReceived.
                        if (mForegroundProvider != null) {
                            mForegroundProvider.resolutionRequiredForStatus(
                                    LocationService.this, status);
                        } else {
                            mLocationRequest = null;
                        }
                        break;
                    // Other status codes leave mLocationRequest set without requesting updates.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        mLocationRequest = null;
                        break;
                }
            }
        });
    }


    @Override
    public void onLocationChanged(Location location) {
        if (mLocationRequest != null) {
            if (mLocationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    || location.getAccuracy() < LOCATION_MIN_METERS) {
                gpsLocationListener.onLocationChanged(location);
            } else {
                networkLocationListener.onLocationChanged(location);
            }
        }

    }

    @SuppressWarnings({"MissingPermission"})
    public void onResolutionResultReceived(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // All required changes were successfully made
                if ((mGoogleApiClient.isConnected()
                        && (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED))
                        || mLocationRequest.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, this);
                } else {
                    mLocationRequest = null;
                }

                break;
            // Nothing is requested and mLocationRequest keeps its value.
            case Activity.RESULT_CANCELED:
                // The user was asked to change settings, but chose not to
                break;
            default:
                break;
        }
    }

    /**
     * Always true, so fused requests use high-accuracy priority and GPS registration is never
     * skipped on this check.
     */
    public boolean isGpsNecessary() {
        return true;
    }

    /**
     * Implemented by a caller that can show the settings resolution for a status from the settings
     * check.
     */
    public interface LocationForegroundProvider {
        void resolutionRequiredForStatus(LocationService service, Status status);
    }
}
