/*
 * Runs as an Android service that receives location fixes from either the Play Services fused
 * provider or the platform GPS provider and, while tracking is on, passes each fix through a chain
 * of detectors that decide which points to store and upload. onCreate builds the Play Services
 * client, registers broadcast receivers, loads configuration and starts location updates;
 * startTracking and stopTracking switch foreground mode, the two timers and the persisted tracking
 * flag. Movement detection opens a track, and the track closes when movement stops or tracking
 * ends. Saved points go to storage and are uploaded by background tasks, and the completion
 * broadcasts those uploads produce trigger the next upload step. The detectors share the previous
 * fix, the current track and one location window each, all guarded by a single lock object, while
 * subclasses supply the foreground notification and start intent.
 */
package com.lanribex.lib.freetrack.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lanribex.lib.freetrack.libs.DateTimeUtils;
import com.lanribex.lib.freetrack.models.Config;
import com.lanribex.lib.freetrack.models.GpsPoint;
import com.lanribex.lib.freetrack.models.Track;
import com.lanribex.lib.freetrack.models.Unit;
import com.lanribex.lib.freetrack.network.FTHttpClient;
import com.lanribex.lib.freetrack.persistence.PreferencesHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the platform and the Play Services location listener interfaces, so one
 * onLocationChanged handles fixes from either source.
 */
public abstract class FreetrackService extends Service implements
			LocationListener,
			com.google.android.gms.location.LocationListener,
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = FreetrackService.class.getName();

	/**
	 * Notification id passed to startForeground, so the tracking notification is replaced rather
	 * than duplicated across restarts of tracking.
	 */
	public static int NOTIFICATION_ID_TRACKING_ACTIVE = 100;

	/**
	 * Period of the tracking timer, which runs checkForWarnings and re-checks movement; the first
	 * run happens one full period after tracking starts.
	 */
	private static final int TRACKING_TIMER_TICK_INTERVAL_S = 60; // 1 min
	/**
	 * Upper bound for the alive timer period; getAliveTimerTickInterval uses the smaller of this
	 * and the configured alive interval.
	 */
	private static final int ALIVE_TIMER_TICK_INTERVAL_S = 30;
	private static final int GPS_MIN_DISTANCE = 0; // m
	/**
	 * Milliseconds between updates, used for both the platform request and the fused request
	 * interval.
	 */
	private static final int GPS_INTERVAL = 5000;
	private static final int GPS_MIN_INTERVAL = 1000;
	private static final int GPS_MAX_INTERVAL = 5000;

	/**
	 * In milliseconds; the same threshold applies to both the no-network and the no-GPS warnings.
	 */
	private static final int WARNING_THRESHOLD = 300000; // 5 minutes

	/**
	 * Static so it can be set before the service is created; it is read only in
	 * startLocationUpdates, which runs from onCreate.
	 */
	private static boolean sUseGooglePlayServices = true;

	// Config
	private int DISTANCE_BETWEEN_EVENTS_M;
	/**
	 * Degrees of bearing change that count as a turn; 0 disables direction detection.
	 */
	private int DIRECTION_CHANGE_ANGLE_DEG;
	/**
	 * Seconds; also the minimum gap between two direction events. A value below 4 disables
	 * direction detection.
	 */
	private int DIRECTION_CHANGE_TIME_WINDOW_S;
	/**
	 * Loaded from Config along with the other thresholds.
	 */
	private int SPEEDLIMIT_KMH;
	/**
	 * Seconds of history used for the start/stop decision; a value below 4 disables movement
	 * detection entirely.
	 */
	private int MOVING_CHECK_TIME_WINDOW;
	private int MOVING_CHECK_DISTANCE_M;
	/**
	 * Seconds; 0 stops the alive timer and turns alive messages off.
	 */
	private int ALIVE_MESSAGE_INTERVAL_S;
	/**
	 * In km/h per second; 0 disables the braking check. The acceleration limit below follows the
	 * same rule.
	 */
	private int HARSH_BRAKING_LIMIT_KMH_S;
	private int ACCELERATION_LIMIT_KMH_S;
	/**
	 * Seconds of gap between fixes that splits the track into a new segment; a value below 10
	 * disables the check.
	 */
	private int INVALID_FIX_INTERVAL_S;

	/**
	 * Persists the tracking flag and the current track's UUID and status, so they outlive a
	 * restart of the service.
	 */
	private PreferencesHelper helper;

	private NotificationManager notificationManager;
	private IBinder localBinder;
	/**
	 * Created in onCreate, so listeners can be added only once the service exists.
	 */
	private ArrayList<FreetrackServiceListener> mListeners;

	private LocationManager locationManager;
	/**
	 * Guards detector state (previous fix, current track, windows, gpsPoints), because the
	 * tracking timer's thread touches it as well as the location callback.
	 */
	private Object lock;
	/**
	 * Previous processed fix while tracking; null before the first tracked fix and after
	 * stopTrack.
	 */
	private Location lastLocation;
	/**
	 * Newest fix whether or not tracking is on; used for alive messages and for start/stop
	 * listener callbacks.
	 */
	private Location lastKnownLocation;
	/**
	 * Wall-clock time at which lastKnownLocation was last set; checkForWarnings measures the
	 * no-GPS delay from it.
	 */
	private Calendar mLastUpdateTime; // time of last location update;

	//Location data used for detecting movement, direction change and distance traveled
	private ArrayList<Location> movementLocations;
	/**
	 * Each detector keeps its own window of recent fixes; the windows are null outside a track and
	 * are created lazily.
	 */
	private ArrayList<Location> distanceTraveledLocations;
	private ArrayList<Location> directionChangeLocations;

	private Timer mTrackingTimer;
	private Timer aliveTimer;

	/**
	 * Fix time of the last saved point; the alive check and the distance window both measure from
	 * it.
	 */
	private long lastMessageDate;
	// Time the last alive message was sent
	private long lastSyncMessageDate;
	private long lastDistanceTraveledEvent;
	/**
	 * Fix time of the last direction event, used to space direction events at least one time
	 * window apart.
	 */
	private long lastDirectionChangeDate;
	/**
	 * Start time of the current segment; movement start/stop decisions wait until it is older than
	 * the movement window.
	 */
	private long lastSegmentDate;

	/**
	 * Mirrors the flag persisted by helper; updateTrackingState writes both.
	 */
	private boolean tracking;
	/**
	 * Current movement state; it is stored in every saved GpsPoint.
	 */
	private boolean moving;
	/**
	 * Set while a no-GPS warning is active, so the "returned" callback fires only once when fixes
	 * come back.
	 */
	private boolean mNoGPSConnection;
	private boolean mNoNetworkConnection;

	/**
	 * Non-null between startTrack and stopTrack; every detector except detectMovement does nothing
	 * while it is null.
	 */
	private Track currentTrack;
	/**
	 * Metres accumulated for the current track; reset to 0 in onCreate and in startTrack.
	 */
	private float tripMeter;

	private BroadcastReceiver updateGpsReceiver;
	private BroadcastReceiver gpsProvidersChangedReceiver;
	private BroadcastReceiver trackStartSucceededReceiver;
	private BroadcastReceiver sendGpsPointsSucceededReceiver;
	private BroadcastReceiver stopTrackSucceededReceiver;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Non-null while a fused request is pending or active, which also lets non-GPS fixes through
	 * to the detectors; it is reset to null on failure so performGoogleApiLocationRequest can try
	 * again.
	 */
	private LocationRequest mLocationRequest;
	/**
	 * Warnings go to the foreground provider when one is set, and to this listener only otherwise.
	 */
	private FreetrackBackgroundWarningListener mBackgroundWarningListener;
	private FreetrackForegroundProvider mForegroundProvider;
	private FreetrackStartStopDetectionListener mStartStopDetectionListener;

	/**
	 * Called on every startTracking to build the notification shown while in the foreground.
	 */
	protected abstract Notification buildTrackingActiveNotification();

	/**
	 * Passed to startForegroundService so the service keeps running after clients unbind.
	 */
	protected abstract Intent getForegroundServiceIntent();

	public FreetrackService() {
		mNoNetworkConnection = false;
		mNoGPSConnection = false;
	}

	/**
	 * Callbacks run on whichever thread delivers the fix or starts or stops the track.
	 */
	public interface FreetrackServiceListener {
		public void onTrackStarted(String trackUUID);
		public void onTrackStopped(String trackUUID);
		public void onLocationUpdated(Location location);
	}

	/**
	 * Receives warnings only when no foreground provider is set; it is never told about a missing
	 * first fix.
	 */
	public interface FreetrackBackgroundWarningListener {
		public void onNoGPSWarning(Calendar warningSinceDate);
		public void onGPSReturned();
		public void onNoNetworkConnectionWarning(Calendar warningSinceDate);
		public void onNetworkConnectionReturned();
	}

	/**
	 * Takes priority for warnings and is also asked to resolve unmet location settings, reporting
	 * back through onResolutionResultReceived.
	 */
	public interface FreetrackForegroundProvider {
		public void onNoGPSWarning(Calendar warningSinceDate);
		public void onGPSReturned();
		public void onNoNetworkConnectionWarning(Calendar warningSinceDate);
		public void onNetworkConnectionReturned();
		public void resolutionRequiredForStatus(FreetrackService freetrackService, Status status);
	}

	/**
	 * Notified by startMoving and stopMoving with the last known location, which may be null.
	 */
	public interface FreetrackStartStopDetectionListener {
		public void onStartMovingDetected(Location location);
		public void onStopMovingDetected(Location location, GregorianCalendar stopDate);
	}

	/**
	 * Hands the service instance itself to clients bound in the same process.
	 */
	public class FreetrackBinder extends Binder {
		public FreetrackService getLocationServiceInstance() {
			return FreetrackService.this;
		}
	}

	/**
	 * Null is ignored, but duplicates are not checked, so a listener added twice is notified
	 * twice.
	 */
	public void addListener(FreetrackServiceListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	/**
	 * Removes one occurrence of the listener; null is ignored.
	 */
	public void removeListener(FreetrackServiceListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Retries the fused request, because a settings problem that needs a dialog can only be
	 * resolved once a provider exists.
	 */
	public void setForegroundProvider(FreetrackForegroundProvider provider) {
		mForegroundProvider = provider;
		performGoogleApiLocationRequest();
	}

	/**
	 * Clears the provider only if it is the same instance, so an older provider cannot remove a
	 * newer one.
	 */
	public void removeProvider(FreetrackForegroundProvider provider) {
		if (mForegroundProvider == provider) {
			mForegroundProvider = null;
		}
	}

	public void setBackgroundWarningListener(FreetrackBackgroundWarningListener listener) {
		mBackgroundWarningListener = listener;
	}

	public void setStartStopDetectionListener(FreetrackStartStopDetectionListener listener) {
		mStartStopDetectionListener = listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBinder = new FreetrackBinder();
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		helper = new PreferencesHelper(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		lock = new Object();
		mListeners = new ArrayList<>();

		// Must exist before any fix arrives, because saveLocation appends to it.
		gpsPoints = new ArrayList<>();

		// Built only once; onConnected or onConnectionFailed follows the later connect call.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}

		setupReceivers();
		// Thresholds must be loaded before startLocationUpdates, because the first fixes already
		// run through the detectors.
		loadConfiguration();

		tripMeter = 0.0f;

		startLocationUpdates();

		Log.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// Uses the persisted flag to resume tracking when the system restarts the sticky service;
		// the intent, which can be null on such a restart, is not read.
		if (helper.isTracking()) {
			startTracking();
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return localBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		// Each receiver registered in setupReceivers is unregistered here.
		unregisterReceiver(updateGpsReceiver);
		unregisterReceiver(gpsProvidersChangedReceiver);
		unregisterReceiver(trackStartSucceededReceiver);
		unregisterReceiver(sendGpsPointsSucceededReceiver);
		unregisterReceiver(stopTrackSucceededReceiver);

		// Runs while lastLocation still exists, so stopTrack can save it as the final point before
		// location updates stop.
		stopTracking();

		stopLocationUpdates();
		// Disconnects only after stopLocationUpdates, which needs the client connected to remove
		// fused updates.
		mGoogleApiClient.disconnect();

		super.onDestroy();
	}

	/* Google Play Services location API methods */

	@Override
	public void onConnected(Bundle bundle) {
		// Creates the fused request once the client is connected; performGoogleApiLocationRequest
		// does nothing if one already exists.
		performGoogleApiLocationRequest();
	}

	@Override
	public void onConnectionSuspended(int status) {
	}

	private void startLocationUpdates() {
		// If application allowed the use of Google Play Services use them else use the old location manager
		if (sUseGooglePlayServices) {
			// Connects asynchronously; the request itself is made in onConnected, or the platform
			// GPS is used from onConnectionFailed.
			mGoogleApiClient.connect();
		} else {
			// On Android M and above without fine-location permission, no updates are requested
			// until the service is created again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "Service is running without required permission. Ask for permissions in the Activity before binding this service!");
					return;
				}
			}

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL * 1,
					GPS_MIN_DISTANCE, this);
		}

		Log.d(TAG, "Start location updates");
	}

	/**
	 * Stops both sources, since either one may be active depending on how the connection went.
	 */
	private void stopLocationUpdates() {
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}

		locationManager.removeUpdates(this);

		Log.d(TAG, "Stop location updates");
	}

	/**
	 * Each threshold is read once here, so Config changes take effect only the next time the
	 * service is created.
	 */
	private void loadConfiguration() {
		DISTANCE_BETWEEN_EVENTS_M = Config.getInstance(this).getDistanceBetweenEvents();
		DIRECTION_CHANGE_ANGLE_DEG = Config.getInstance(this).getDirectionChangeAngle();
		DIRECTION_CHANGE_TIME_WINDOW_S = Config.getInstance(this).getDirectionChangeTimeWindow();

		SPEEDLIMIT_KMH = Config.getInstance(this).getSpeedLimit();

		MOVING_CHECK_TIME_WINDOW = Config.getInstance(this).getMovingCheckTimeWindow();
		MOVING_CHECK_DISTANCE_M = Config.getInstance(this).getMovingCheckDistance();

		ALIVE_MESSAGE_INTERVAL_S = Config.getInstance(this).getAliveMessageInterval();

		HARSH_BRAKING_LIMIT_KMH_S = Config.getInstance(this).getBrakingLimit();
		ACCELERATION_LIMIT_KMH_S = Config.getInstance(this).getAccelerationLimit();

		INVALID_FIX_INTERVAL_S = Config.getInstance(this).getInvalidFixInterval();
	}

	public boolean isTracking() {
		return tracking;
	}

	/**
	 * Incremented when detectInvalidFix splits the track; reset to 0 in startTrack and stored in
	 * each GpsPoint.
	 */
	private int segmentId;
	private ArrayList<GpsPoint> gpsPoints;

	/**
	 * Returns the live list itself, so callers see later additions and the clear done in
	 * stopTrack.
	 */
	public ArrayList<GpsPoint> getGpsPoints() {
		return gpsPoints;
	}

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the provider's fix time with the device clock, so every time difference the
        // detectors compute uses one clock.
        location.setTime(new GregorianCalendar().getTimeInMillis());
        // Also refreshes mLastUpdateTime and runs checkForWarnings, which clears a no-GPS warning
        // as soon as fixes resume.
        setLastKnownLocation(location);

        // Listeners get every fix, even while not tracking.
        for(FreetrackServiceListener listener: mListeners) {
            listener.onLocationUpdated(location);
        }

        if (tracking) {
            // Only GPS fixes, or any fix while a fused location request is active, are processed
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER) ||
                    mLocationRequest != null) {
                // The first tracked fix only seeds lastLocation, because the detectors below need
                // a previous fix to compare against.
                if (lastLocation == null) {
                    lastLocation = location;
                    return;
                }

                // The order matters: every detector reads lastLocation as the previous fix, so it
                // is updated only after all of them have run.
                detectInvalidFix(location);
                updateTripMeter(location);
                distanceTraveled(location);
                // On a detected stop this closes the track, so the detectors after it find
                // currentTrack null and return.
                detectMovement(location);
                detectDirectionChange(location);

                detectHarshBraking(location);
                detectRapidAcceleration(location);

                // Also re-seeds lastLocation after stopTrack nulled it, so the next track compares
                // against this fix.
                lastLocation = location;
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Falls back to the platform GPS provider with the same interval and distance.
        Log.d(TAG, "Failed to connect to Google play services");
        Log.d(TAG, "Start using old location manager");

        // Start requesting location updates from the old android location service
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL,
                GPS_MIN_DISTANCE, this);
    }

    @Override
    public void onProviderEnabled(String s) {
        // Called only when using older location service
    }

    @Override
    public void onProviderDisabled(String s) {
        // Called only when using older location service
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Called only when using older location service
    }

	/**
	 * Synchronized, and the null check on mLocationRequest prevents onConnected and
	 * setForegroundProvider from creating two requests.
	 */
	private synchronized void performGoogleApiLocationRequest() {
		if (mGoogleApiClient.isConnected() && mLocationRequest == null) {
			mLocationRequest = new LocationRequest();
			// 5 s interval, at most one fix per second, batching up to 5 s, no minimum
			// displacement, high accuracy.
			mLocationRequest.setInterval(GPS_INTERVAL);
			mLocationRequest.setFastestInterval(GPS_MIN_INTERVAL);
			mLocationRequest.setMaxWaitTime(GPS_MAX_INTERVAL);
			mLocationRequest.setSmallestDisplacement(GPS_MIN_DISTANCE);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest(mLocationRequest);

			// The settings check completes asynchronously; updates start only in its callback.
			PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
			result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult results) {
					final Status status = results.getStatus();
					results.getLocationSettingsStates();

					// Any other status code leaves mLocationRequest set, so later calls do not
					// retry.
					switch (status.getStatusCode()) {
						case LocationSettingsStatusCodes.SUCCESS:
							if (ContextCompat.checkSelfPermission(FreetrackService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, FreetrackService.this);
							} else {
								// Without permission the request is dropped, so a later call can
								// build it again.
								mLocationRequest = null;
							}
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							// Location settings are not satisfied.
							// However we have no way to fix the settings so we won't show the dialog.
							mLocationRequest = null;
							break;
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// Location settings are not satisfied.
							// But could be fixed by showing the user a dialog
							if (mForegroundProvider != null) {
								// mLocationRequest stays set while the dialog is pending, so
								// further calls wait for onResolutionResultReceived.
								mForegroundProvider.resolutionRequiredForStatus(FreetrackService.this, status);
							} else {
								mLocationRequest = null;
							}
							break;
					}
				}
			});
		}
	}

	/**
	 * Expects the result of the settings dialog started through resolutionRequiredForStatus; it
	 * acts only while that request is still pending.
	 */
	public void onResolutionResultReceived(int resultCode, Intent data) {
		// If the result is not OK, mLocationRequest is reset so that a later
		// performGoogleApiLocationRequest can retry.
		if (mGoogleApiClient.isConnected() && mLocationRequest != null) {
			if (resultCode == Activity.RESULT_OK) {
				if (ContextCompat.checkSelfPermission(FreetrackService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, FreetrackService.this);
				} else {
					mLocationRequest = null;
				}
			} else {
				mLocationRequest = null;
			}
		}
	}

	// Start tracking
	public void startTracking() {
		Log.d(TAG, "Start tracking");

		// The guard makes repeated calls harmless, as when onStartCommand calls again after a
		// restart.
		if (!isTracking()) {
            // Activate foreground protection
            ContextCompat.startForegroundService(getApplicationContext(), getForegroundServiceIntent());
            // From Android Q on, the foreground service type must declare location access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID_TRACKING_ACTIVE, buildTrackingActiveNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID_TRACKING_ACTIVE, buildTrackingActiveNotification());
            }
			Log.d(TAG, "startForeground");

            // Start warning checking for no GPS
            if (lastKnownLocation != null) {
				mLastUpdateTime = Calendar.getInstance();
			}

            updateTrackingState(true);
            // Reset so that the first movement detected after starting opens a new track.
            moving = false;

            startAliveTimer();
            startTrackingTimer();

            Log.d(TAG, "Tracking started");
		}
	}

    // Stop tracking
    public void stopTracking() {
        Log.d(TAG, "Stop tracking");

		if (isTracking()) {
            // Turn off foreground protection
            stopForeground(true);
            stopSelf();
            Log.d(TAG, "stopForeground");
            Log.d(TAG, "stopSelf");

            // Closes the open track, which saves the last fix and triggers the final upload steps.
            if (currentTrack != null) {
                stopTrack();
            }

            stopAliveTimer();
            stopTrackingTimer();

            updateTrackingState(false);
            Log.d(TAG, "Tracking stopped");
		}
	}

	private void updateTrackingState(boolean value) {
		tracking = value;
		helper.setTracking(value);
	}

	/**
	 * Creates the track at the current time, persists its UUID with status 1, saves it locally,
	 * then registers the start in the background.
	 */
	private void startTrack() {
		GregorianCalendar startDate = new GregorianCalendar();
		currentTrack = new Track(startDate);
		helper.setCurrentTrackUUID(currentTrack.getTrackUUID());
		helper.setCurrentTrackStatus(1);

		Track.saveTrack(this, currentTrack);
		new StartTrackTask(currentTrack.getTrackUUID()).execute();

		// With lastMessageDate at 0, the distance window keeps all its fixes until the first point
		// is saved.
		lastMessageDate = 0;
		lastSyncMessageDate = 0;
		lastDirectionChangeDate = 0;
		lastDistanceTraveledEvent = 0;
		tripMeter = 0.0f;

		segmentId = 0;
		lastSegmentDate = 0;

		sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.trackstarted"));

		if (mListeners != null) {
			for(FreetrackServiceListener listener: mListeners) {
				listener.onTrackStarted(currentTrack.getTrackUUID());
			}
		}
	}

	private void stopTrack() {
		// Saves the final fix while currentTrack is still set; saveLocation ignores a null fix.
		saveLocation(lastLocation);

		GregorianCalendar stopDate = new GregorianCalendar();

		if (currentTrack != null) {
			Track.updateStopDateForTrack(this, helper.getCurrentTrackUUID(), stopDate);
			
			// The track lock keeps these status reads and writes in order with the upload
			// receivers in setupReceivers.
			synchronized(Track.getTrackLock()) {
				// Status 4 is set in both branches; the send-points-succeeded receiver checks for
				// 4 to follow a finished upload with StopTrackTask.
				if (helper.getCurrentTrackStatus() < 2) {
					helper.setCurrentTrackStatus(4);

					new StartTrackTask(helper.getCurrentTrackUUID()).execute();
				} else {
					helper.setCurrentTrackStatus(4);

					ArrayList<GpsPoint> points = GpsPoint.getUnsentGpsPointsForTrack(this, helper.getCurrentTrackUUID());

					// With nothing unsent, the stop is sent directly instead of after an upload.
					if (points.size() > 0) {
						new SendGpsPointsTask(helper.getCurrentTrackUUID()).execute();
					} else {
						new StopTrackTask(helper.getCurrentTrackUUID()).execute();
					}
				}
			}

			if (mListeners != null) {
				for(FreetrackServiceListener listener: mListeners) {
					listener.onTrackStopped(currentTrack.getTrackUUID());
				}
			}
		}

		// Clears detector state under the lock, so the tracking timer never sees a half-reset
		// track.
		synchronized(lock) {
			currentTrack = null;

			if (directionChangeLocations != null) {
				directionChangeLocations = null;
			}
			if (movementLocations != null) {
				movementLocations = null;
			}
			if (distanceTraveledLocations != null) {
				distanceTraveledLocations = null;
			}

			lastSegmentDate = 0;
			lastLocation = null;

			gpsPoints.clear();
		}
	
		sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.trackstopped"));
	}

	// Check periodically for warnings
	private void startTrackingTimer() {
		// TimerTask runs on the Timer's own thread, which is why the movement check here takes the
		// lock.
		mTrackingTimer = new Timer();
		mTrackingTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				checkForWarnings();

				synchronized(lock) {
					// While moving, re-checks movement with a copy of the last fix stamped now, so
					// a stop is detected even when no new fixes arrive.
					if (lastLocation != null && moving) {
						// Copies the fix so the stored lastLocation keeps its original time.
						Location location = new Location(lastLocation);
						location.setTime(new GregorianCalendar().getTimeInMillis());

						detectMovement(location);
					}
				}
			}
		}, TRACKING_TIMER_TICK_INTERVAL_S * 1000, TRACKING_TIMER_TICK_INTERVAL_S * 1000);
	}

	/**
	 * Cancels and nulls the timer, because a cancelled Timer cannot be scheduled again and
	 * startTrackingTimer creates a new one.
	 */
	private void stopTrackingTimer() {
		if (mTrackingTimer != null) {
			mTrackingTimer.cancel();
			mTrackingTimer.purge();
			mTrackingTimer = null;
		}
	}

	private void startAliveTimer() {
		// An interval of 0 turns alive messages off.
		if (ALIVE_MESSAGE_INTERVAL_S == 0) {
			stopAliveTimer();
		} else {
			aliveTimer = new Timer();
			aliveTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					sendAliveMessage();
				}
			}, getAliveTimerTickInterval() * 1000, getAliveTimerTickInterval() * 1000);
		}
	}

	private void stopAliveTimer() {
		if (aliveTimer != null) {
			aliveTimer.cancel();
			aliveTimer.purge();
			aliveTimer = null;
		}
	}

	private void sendAliveMessage() {
		if (ALIVE_MESSAGE_INTERVAL_S == 0) {
			stopAliveTimer();
			return;
		} else if (lastKnownLocation == null) {
			return;
		}

		long now = new GregorianCalendar().getTimeInMillis();
		// Long division truncates to whole seconds before widening to double; for example, 59,999
		// ms gives 59.
		double timerSinceMessage = (now - lastMessageDate) / 1000;
		double timerSinceSyncMessage = (now - lastSyncMessageDate) / 1000;

		// Both the last saved point and the last alive message must be older than the interval;
		// with an interval of 120 and a point saved 90 s ago, nothing is sent.
		if (timerSinceMessage > ALIVE_MESSAGE_INTERVAL_S && timerSinceSyncMessage > ALIVE_MESSAGE_INTERVAL_S) {
			Log.d(TAG, "Alive message");
			// Set before the task runs, so a send that fails still waits a full interval before
			// the next try.
			lastSyncMessageDate = now;

			new AliveMessageAsyncTask(lastKnownLocation).execute();
		}
	}

	// Check if we have a warning condition
	private void checkForWarnings() {
		// A null time means the HTTP client has no current connection failure.
		Calendar connectionExceptionDate = FTHttpClient.getInstance(this).getConnectionExceptionTime();

		if (connectionExceptionDate != null) {
			Calendar now = Calendar.getInstance();
			long timeDelta = now.getTimeInMillis() - connectionExceptionDate.getTimeInMillis();

			// 5 min
			if (timeDelta > WARNING_THRESHOLD) {
				// Fires again on every check while the condition holds, that is every timer tick
				// and every fix.
				mNoNetworkConnection = true;

				if (mForegroundProvider != null) {
					mForegroundProvider.onNoNetworkConnectionWarning(connectionExceptionDate);
				} else if (mBackgroundWarningListener != null) {
					mBackgroundWarningListener.onNoNetworkConnectionWarning(connectionExceptionDate);
				}
			} else {
				// The flag makes "returned" fire only once, after a warning was actually raised.
				if (mNoNetworkConnection) {
					mNoNetworkConnection = false;

					if (mForegroundProvider != null) {
						mForegroundProvider.onNetworkConnectionReturned();
					} else if (mBackgroundWarningListener != null) {
						mBackgroundWarningListener.onNetworkConnectionReturned();
					}
				}
			}
		} else if (mNoNetworkConnection) {
			mNoNetworkConnection = false;

			if (mForegroundProvider != null) {
				mForegroundProvider.onNetworkConnectionReturned();
			} else if (mBackgroundWarningListener != null) {
				mBackgroundWarningListener.onNetworkConnectionReturned();
			}
		}

		// mLastUpdateTime is refreshed on each fix, so this measures the time since the last fix.
		if (mLastUpdateTime != null) {
			Calendar now = Calendar.getInstance();
			long timeDelta = now.getTimeInMillis() - mLastUpdateTime.getTimeInMillis();

			// 5 min
			if (timeDelta > WARNING_THRESHOLD) {
				mNoGPSConnection = true;

				if (mForegroundProvider != null) {
					mForegroundProvider.onNoGPSWarning(mLastUpdateTime);
				} else if (mBackgroundWarningListener != null) {
					mBackgroundWarningListener.onNoGPSWarning(mLastUpdateTime);
				}
			} else {
				if (mNoGPSConnection) {
					mNoGPSConnection = false;

					if (mForegroundProvider != null) {
						mForegroundProvider.onGPSReturned();
					} else if (mBackgroundWarningListener != null) {
						mBackgroundWarningListener.onGPSReturned();
					}
				}
			}
		} else if (lastKnownLocation == null) {
			// With no fix ever received, only the foreground provider is warned, and the clock
			// starts now, so later checks use the threshold branch above.
			mNoGPSConnection = true;
			mLastUpdateTime = Calendar.getInstance();

			if (mForegroundProvider != null) {
				mForegroundProvider.onNoGPSWarning(mLastUpdateTime);
			} // No background notification for no data.
		}
	}

	private void saveLocation(Location location) {
		if (location == null) {
			return;
		}

		if (currentTrack == null) {
			return;
		}

		// Uses the fix time rather than the wall clock; the distance window and alive checks
		// compare against fix times.
		lastMessageDate = location.getTime();

		Log.d(TAG, "Saving location: " + location.getLatitude() + "," + location.getLongitude());

		// Each point carries the current movement state and segment id.
		GpsPoint gpsPoint = new GpsPoint(
			location.getLatitude(),
			location.getLongitude(),
			location.getAltitude(),
			location.getAccuracy(),
			location.getBearing(),
			location.getSpeed(),
			DateTimeUtils.dateFromMillis(location.getTime()),
			moving,
			currentTrack.getTrackUUID(),
			segmentId
		);

		// Persisted first, then added to the in-memory list and announced by broadcast.
		GpsPoint.saveGpsPoint(this, gpsPoint);

		gpsPoints.add(gpsPoint);

		sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.trackupdated"));

		synchronized(Track.getTrackLock()) {
			// If the track's start is not yet confirmed (status below 2), the start is sent again;
			// the start-succeeded receiver then uploads the pending points.
			if (helper.getCurrentTrackStatus() < 2) {
				new StartTrackTask(currentTrack.getTrackUUID()).execute();
			} else {
				ArrayList<GpsPoint> points = GpsPoint.getUnsentGpsPointsForTrack(this, helper.getCurrentTrackUUID());

				if (points.size() > 0) {
					new SendGpsPointsTask(currentTrack.getTrackUUID()).execute();
				}
			}
		}
	}

	// If the event interval is too big an event is triggered to mark this
	private void detectInvalidFix(Location location) {
		// Values below 10 seconds disable the check.
		if (INVALID_FIX_INTERVAL_S < 10) {// 10 sec
			return;
		}

		synchronized(lock) {
			if (lastLocation == null) {
				return;
			}

			if (currentTrack == null) {
				return;
			}

			// For example, with a limit of 60, a previous fix at t and a new one at t+90 s gives a
			// gap of 90, so both ends are saved around a segment break.
			long invalidFixIntervalInSeconds = (location.getTime() - lastLocation.getTime()) / 1000;

			if (invalidFixIntervalInSeconds > INVALID_FIX_INTERVAL_S) {
				saveLocation(lastLocation);

				// Incremented between the two saves, so the old fix closes the old segment and the
				// new fix opens the next one.
				segmentId += 1;
				// Delays movement decisions until the new segment is a full window old.
				lastSegmentDate = location.getTime();

				saveLocation(location);
			}
		}
	}

	private void updateTripMeter(Location location) {
		synchronized(lock) {
			if (currentTrack == null) {
				return;
			}

			// lastLocation is non-null here because onLocationChanged seeds it before calling the
			// detectors.
			float distance = location.distanceTo(lastLocation);

			// Counts a step if it covers at least 15 m or the speed is at least 1.38 m/s; for
			// example, 10 m at 2 m/s counts, but 10 m at 0.5 m/s does not.
			if (distance >= 15 || location.getSpeed() >= 1.38f) { // 15m or 5km/h
				tripMeter += distance;
			}
		}
	}

	// If the user travels a certain distance an event is triggered
	private void distanceTraveled(Location location) {
		// 0 disables distance events.
		if (DISTANCE_BETWEEN_EVENTS_M == 0) {
			return;
		}

		synchronized(lock) {
			if (currentTrack == null) {
				return;
			}

			if (distanceTraveledLocations == null) {
				distanceTraveledLocations = new ArrayList<>();
				lastDistanceTraveledEvent = 0;
			}

			// Keeps only fixes newer than the last saved point, so the distance is measured from
			// the last point saved for any reason.
			ArrayList<Location> tempLocations = new ArrayList<>();

			// Purge locations older than the last saved location
			for(Location tempLocation : distanceTraveledLocations) {
				if (tempLocation.getTime() > (lastMessageDate)) {
						tempLocations.add(tempLocation);
				}
			}

			// Fast fixes are always kept; slow fixes are kept only when more than 15 m from the
			// newest kept fix, and dropped when the window is empty.
			if (location.getSpeed() >= 1.38f) { // 5 km/h
				tempLocations.add(location);
			} else if (tempLocations.size() > 0) {
				if (location.distanceTo(tempLocations.get(tempLocations.size() - 1)) > 15) { // 15 m
					tempLocations.add(location);
				}
			}

			distanceTraveledLocations.clear();
			distanceTraveledLocations.addAll(tempLocations);

			// Sums the path length over consecutive kept fixes; for example, fixes at 0, 200, 400
			// and 550 m on a straight line give 550.
			float distanceSum = 0.0f;
			if (distanceTraveledLocations.size() >= 2) {
				for(int index = 0; index < distanceTraveledLocations.size() - 1; index++) {
					Location locationA = distanceTraveledLocations.get(index);
					Location locationB = distanceTraveledLocations.get(index + 1);

					float distance = locationA.distanceTo(locationB);

					distanceSum += distance;
				}
			}

			// With a limit of 500, that sum of 550 saves the fix; saveLocation moves
			// lastMessageDate to this fix time, so the next call purges every kept fix, including
			// this one.
			if (distanceSum >= DISTANCE_BETWEEN_EVENTS_M) {
				saveLocation(location);

				lastDistanceTraveledEvent = location.getTime();
			}
		}
	}

	// Detect when the user starts or stops driving
	private void detectMovement(Location location) {
		// Detection is disabled when the time window or distance is too small
		if (MOVING_CHECK_TIME_WINDOW < 4 || MOVING_CHECK_DISTANCE_M < 10) {
			// Returning here also means tracks are never opened automatically.
			return;
		}

		// Does not require currentTrack, because this detector is the one that opens tracks; it is
		// also called from the timer thread.
		synchronized(lock) {
			if (movementLocations == null) {
				movementLocations = new ArrayList<Location>();
			}

			GregorianCalendar timeWindow = new GregorianCalendar();
			// The window starts that many seconds before the fix; with 120 s and a fix at
			// 10:02:00, only fixes after 10:00:00 are kept.
			timeWindow.setTimeInMillis(location.getTime() - MOVING_CHECK_TIME_WINDOW * 1000); // ms

			ArrayList<Location> tempLocations = new ArrayList<Location>();

			// Purge locations that are older than the actual time interval
			for(Location tempLocation : movementLocations) {
				if (tempLocation.getTime() > timeWindow.getTimeInMillis()) {
					tempLocations.add(tempLocation);
				}
			}

			// Only start checking once the current segment is at least MOVING_CHECK_TIME_WINDOW seconds old
			boolean fits = false;
			// lastSegmentDate is 0 at track start, so the check runs at once; after a segment
			// break or a start, it waits one full window.
			if (lastSegmentDate < timeWindow.getTimeInMillis()) {
				for(Location previousLocation : tempLocations) {
					// Counts as moving if any kept fix lies more than the configured distance
					// away; with 100 m, a fix 150 m back is enough.
					if (location.distanceTo(previousLocation) > MOVING_CHECK_DISTANCE_M) {
						fits = true;
						break;
					}
				}

				// The user has started driving
				if (!moving && fits) {
					// On a start, opens a track if needed, saves the fix and marks the segment
					// start.
					moving = true;

					startMoving();
					saveLocation(location);

					lastSegmentDate = location.getTime();
				// The user has stopped driving
				} else if (moving && !fits) {
					// Setting lastLocation first makes stopTrack save this fix as the track's
					// final point.
					moving = false;
					lastLocation = location;

					// Reports the window start, that is the fix time minus the window, as the stop
					// date.
					stopMoving(timeWindow);
					// Returning is required: stopTrack has set movementLocations to null, so the
					// append and clear below must not run.
					return;
				}
			}

			// Uses the same append rule as the distance window.
			if (location.getSpeed() >= 1.38f) { // 5 km/h
				tempLocations.add(location);
			} else if (tempLocations.size() > 0) {
				if (location.distanceTo(tempLocations.get(tempLocations.size() - 1)) > 15) { // 15 m
					tempLocations.add(location);
				}
			}

			movementLocations.clear();
			movementLocations.addAll(tempLocations);
		}
	}

	/**
	 * Opens a track only if none is open, so repeated starts reuse the current track.
	 */
	private void startMoving() {
		if (currentTrack == null) {
			startTrack();
		}

		if (mStartStopDetectionListener != null) {
			// getLastKnownLocation may query the providers when no fix has been seen yet.
			mStartStopDetectionListener.onStartMovingDetected(getLastKnownLocation());
		}
	}

	private void stopMoving(GregorianCalendar stopDate) {
		if (currentTrack != null) {
			stopTrack();
		}

		if (mStartStopDetectionListener != null) {
			mStartStopDetectionListener.onStopMovingDetected(getLastKnownLocation(), stopDate);
		}
	}

	// If the bearing changes by more than the configured angle within the time window an event is triggered
	private void detectDirectionChange(Location location) {
		if (DIRECTION_CHANGE_TIME_WINDOW_S < 4 || DIRECTION_CHANGE_ANGLE_DEG == 0) {
			return;
		}

		// Fixes without a bearing are not compared and not added to the window.
		if (!location.hasBearing()) {
			return;
		}

		synchronized(lock) {
			if (currentTrack == null) {
				return;
			}

			if (directionChangeLocations == null) {
				directionChangeLocations = new ArrayList<Location>();
				lastDirectionChangeDate = 0;
			}

			GregorianCalendar timeWindow = new GregorianCalendar();
			timeWindow.setTimeInMillis(location.getTime() - DIRECTION_CHANGE_TIME_WINDOW_S * 1000); // ms

			ArrayList<Location> tempLocations = new ArrayList<Location>();

			// Purge locations which are older than the actual time interval
			for(Location tempLocation : directionChangeLocations) {
				if (tempLocation.getTime() > timeWindow.getTimeInMillis()) {
					tempLocations.add(tempLocation);
				}
			}

			if (location.getSpeed() >= 1.38f) { // 5km/h
				for(Location tempLocation: tempLocations) {
					// Reduces the bearing difference to 0–180 degrees; for example, 350 and 10
					// give 340, which becomes 20.
					float angle = Math.abs(location.getBearing() - tempLocation.getBearing());
					angle = (angle + 3600) % 360;

					if (angle > 180) {
						angle = 360 - angle;
					}

					if (angle > DIRECTION_CHANGE_ANGLE_DEG) {
						// Enforces the window as the minimum gap; after a save,
						// lastDirectionChangeDate equals this fix's time, so other entries in the
						// same loop cannot save it again.
						if ((location.getTime() - lastDirectionChangeDate) / 1000 >= DIRECTION_CHANGE_TIME_WINDOW_S) {
							saveLocation(location);

							lastDirectionChangeDate = location.getTime();
						}
					}
				}

				// Added after the loop, so the fix is never compared with itself.
				tempLocations.add(location);
			} else if (tempLocations.size() > 0) {
				// Slow fixes are kept only after moving more than 15 m, as in the other windows.
				if (location.distanceTo(tempLocations.get(tempLocations.size() - 1)) > 15) { // 15 m
					tempLocations.add(location);
				}
			}

			directionChangeLocations.clear();
			directionChangeLocations.addAll(tempLocations);
		}
	}

	// If the user brakes harder than the configured limit an event is triggered
	private void detectHarshBraking(Location location) {
		if (HARSH_BRAKING_LIMIT_KMH_S == 0) {
			return;
		}

		synchronized(lock) {
			if (currentTrack == null) {
				return;
			}

			// Only the new fix is checked for speed; the previous fix's speed is used as reported.
			if (!location.hasSpeed()) {
				return;
			}

			if (lastLocation.getSpeed() <= location.getSpeed()) { // no braking
				return;
			}

			// Calculate time interval
			float timeSinceLastLocation = (location.getTime() - lastLocation.getTime()) / 1000f; // sec

			// Acceleration = delta v / delta t
			float speedDelta = lastLocation.getSpeed() - location.getSpeed();
			// 3.6 converts m/s to km/h; for example, 20 m/s down to 14 m/s in 1 s gives 21.6
			// km/h/s, which is saved under a limit of 15.
			float speedDeltaKmh = speedDelta * 3.6f;
			float accelKmh = speedDeltaKmh / timeSinceLastLocation; // km/h/s

			// Accelerations above the threshold should be accepted
			if (accelKmh >= HARSH_BRAKING_LIMIT_KMH_S) {
				saveLocation(location);
			}
		}
	}

	// If the user accelerates faster than the configured limit an event is triggered
	private void detectRapidAcceleration(Location location) {
		if (ACCELERATION_LIMIT_KMH_S == 0) {
			return;
		}

		synchronized(lock) {
			if (currentTrack == null) {
				return;
			}

			if (!location.hasSpeed()) {
				return;
			}

			// Equal speeds return here, so only a strict increase is measured.
			if (lastLocation.getSpeed() >= location.getSpeed()) { // Speed decreasing, so no acceleration
				return;
			}

			// Calculate time interval
			float timeSinceLastLocation = (location.getTime() - lastLocation.getTime()) / 1000f; // sec

			// Acceleration = delta v / delta t
			float speedDelta = location.getSpeed() - lastLocation.getSpeed();
			// For example, 5 m/s up to 9 m/s over 2 s gives 4 × 3.6 / 2 = 7.2 km/h/s.
			float speedDeltaKmh = speedDelta * 3.6f;
			float accelKmh = speedDeltaKmh / timeSinceLastLocation; // km/h/s

			// Accelerations above the threshold should be accepted
			if (accelKmh >= ACCELERATION_LIMIT_KMH_S) {
				saveLocation(location);
			}
		}
	}

	/**
	 * Fills the fix lazily from the fused provider when connected, otherwise from platform GPS; a
	 * null result leaves it null and clears mLastUpdateTime.
	 */
	public Location getLastKnownLocation() {
		if (lastKnownLocation == null) {
			if (mGoogleApiClient.isConnected()) {
				setLastKnownLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
			} else {
				setLastKnownLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		}

		return lastKnownLocation;
	}

	public boolean hasGpsProvider() {
		return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
	}

	public boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Registered as not exported, so other apps cannot send these actions to the service.
	 */
	private void setupReceivers() {
		// Broadcast receivers
		IntentFilter updateGpsIntentFilter = new IntentFilter("com.lanribex.lib.freetrack.updategps");
		updateGpsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

			}
		};
		ContextCompat.registerReceiver(this, updateGpsReceiver, updateGpsIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter gpsProvidersChangedIntentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
		// Relays provider changes under the library's own action name.
		gpsProvidersChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.gpsproviderschanged"));
			}
		};
		ContextCompat.registerReceiver(this, gpsProvidersChangedReceiver, gpsProvidersChangedIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter trackStartSucceededIntentFilter = new IntentFilter("com.lanribex.lib.freetrack.trackstartsucceeded");
		trackStartSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Once the start is confirmed, uploads any points that were saved in the meantime.
				synchronized(Track.getTrackLock()) {
					ArrayList<GpsPoint> points = GpsPoint.getUnsentGpsPointsForTrack(FreetrackService.this, helper.getCurrentTrackUUID());

					if (points.size() > 0) {
						new SendGpsPointsTask(helper.getCurrentTrackUUID()).execute();
					}
				}
			}
		};
		ContextCompat.registerReceiver(this, trackStartSucceededReceiver, trackStartSucceededIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter sendGpsPointsSucceededIntentFilter = new IntentFilter("com.lanribex.lib.freetrack.sendgpspointssucceeded");
		sendGpsPointsSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				synchronized(Track.getTrackLock()) {
					// Only a track marked 4 by stopTrack goes on to StopTrackTask after its points
					// are uploaded.
					if (helper.getCurrentTrackStatus() == 4) {
						new StopTrackTask(helper.getCurrentTrackUUID()).execute();
					}
				}
			}
		};
		ContextCompat.registerReceiver(this, sendGpsPointsSucceededReceiver, sendGpsPointsSucceededIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter trackStopSucceededIntentFilter = new IntentFilter("com.lanribex.lib.freetrack.trackstopsucceeded");
		stopTrackSucceededReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Clears the persisted UUID only after the stop has succeeded.
				helper.setCurrentTrackUUID(null);
			}
		};
		ContextCompat.registerReceiver(this, stopTrackSucceededReceiver, trackStopSucceededIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private int getAliveTimerTickInterval() {
		if (ALIVE_MESSAGE_INTERVAL_S > ALIVE_TIMER_TICK_INTERVAL_S) {
			return ALIVE_TIMER_TICK_INTERVAL_S;
		}

		return ALIVE_MESSAGE_INTERVAL_S;
	}

	/**
	 * A non-null fix refreshes the no-GPS clock and re-checks warnings at once; null clears both
	 * the fix and the clock.
	 */
	private void setLastKnownLocation(Location location) {
		if (location != null) {
			lastKnownLocation = location;
			mLastUpdateTime = Calendar.getInstance();

			checkForWarnings();
		} else {
			lastKnownLocation = null;
			mLastUpdateTime = null;
		}
	}

	/**
	 * Read only in startLocationUpdates, which runs from onCreate, so it must be set before the
	 * service is created to have an effect.
	 */
	public static void setUseGooglePlayServices(boolean useGooglePlayServices) {
		sUseGooglePlayServices = useGooglePlayServices;
	}

	public boolean hasNoGPSConnection() {
		return mNoGPSConnection;
	}

	public boolean hasNoNetworkConnection() {
		return mNoNetworkConnection;
	}

	/**
	 * Runs Track.startTrack off the main thread; the result is ignored. The other tasks below
	 * follow the same pattern.
	 */
	private class StartTrackTask extends AsyncTask<Object, Object, Object> {
		private String trackUUID;

		public StartTrackTask(String trackUUID) {
				this.trackUUID = trackUUID;
		}

		@Override
		protected Object doInBackground(Object... nothing) {
				Track.startTrack(FreetrackService.this, trackUUID);

				return null;
		}
	}

	private class SendGpsPointsTask extends AsyncTask<Object, Object, Object> {
		private String trackUUID;

		public SendGpsPointsTask(String trackUUID) {
				this.trackUUID = trackUUID;
		}

		@Override
		protected Object doInBackground(Object... nothing) {
				Track.sendGpsPoints(FreetrackService.this, trackUUID);

				return null;
		}
	}

	private class StopTrackTask extends AsyncTask<Object, Object, Object> {
		private String trackUUID;

		public StopTrackTask(String trackUUID) {
			this.trackUUID = trackUUID;
		}

		@Override
		protected Object doInBackground(Object... nothing) {
			// Stops the track by UUID, passing null as the third argument.
			Track.stopTrack(FreetrackService.this, trackUUID, null);

			return null;
		}
	}

	private class AliveMessageAsyncTask extends AsyncTask<Object, Object, Object> {
		private Location location;

		public AliveMessageAsyncTask(Location location) {
			this.location = location;
		}

		@Override
		protected Object doInBackground(Object... nothing) {
			// Sends the alive message with the fix captured when the task was created.
			Unit.sendAliveMessage(FreetrackService.this, location);

			return null;
		}
	}
}
