package com.lanribex.lib.freetrack;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanribex.lib.freetrack.models.Config;
import com.lanribex.lib.freetrack.models.GpsPoint;
import com.lanribex.lib.freetrack.models.Track;
import com.lanribex.lib.freetrack.models.User;
import com.lanribex.lib.freetrack.persistence.PreferencesHelper;
import com.lanribex.lib.freetrack.service.FreetrackService;

import java.util.ArrayList;

/**
 * This is the main class of the Freetrack library. It provides handy access to user
 * registration, license management, configuration management, tracking and more.
 */
public class Freetrack {

    /**
     * Broadcast emited when the registration procedure completes successfully.
     */
    public static final String SIGNIN_SUCCEEDED = "com.lanribex.lib.freetrack.registersucceeded";

    /**
     * Broadcast emited when the registration procedure fails.
     */
    public static final String SIGNIN_FAILED = "com.lanribex.lib.freetrack.registerfailed";

    /**
     * Broadcast emited when the validation procedure completes successfully.
     */
    public static final String VALIDATION_SUCCEEDED = "com.lanribex.lib.freetrack.validationsucceeded";

    /**
     * Broadcast emited when the validation procedure fails.
     */
    public static final String VALIDATION_FAILED = "com.lanribex.lib.freetrack.validationfailed";

    /**
     * Broadcast emited when new configuration has beend downloaded successfully.
     */
    public static final String CONFIG_DOWNLOAD_SUCCEEDED = "com.lanribex.lib.freetrack.configdownloadsucceeded";

    /**
     * Broadcast emited when new configuration download has failed.
     */
    public static final String CONFIG_DOWNLOAD_FAILED = "com.lanribex.lib.freetrack.configdownloadfailed";

    /**
     * Broadcast emited when an update to the current license has finished successfully.
     */
    public static final String UPDATE_LICENSE_SUCCEEDED = "com.lanribex.lib.freetrack.updatelicensesucceeded";

    /**
     * Broadcast emited when an update to the current license has failed.
     */
    public static final String UPDATE_LICENSE_FAILED = "com.lanribex.lib.freetrack.updatelicensefailed";

    /**
     * Broadcast emited when an update of the current license failed because it is expired.
     */
    public static final String LICENSE_EXPIRED = "com.lanribex.lib.freetrack.licenseexpired";

    /**
     * Broadcast emited when a license has been verified successfully.
     */
    public static final String CHECK_LICENSE_SUCCEEDED = "com.lanribex.lib.freetrack.checklicensesucceeded";

    /**
     * Broadcast emited when a license could not be verified.
     */
    public static final String CHECK_LICENSE_FAILED = "com.lanribex.lib.freetrack.checklicensefailed";

    /**
     * Broadcast emited when the sessionId is invalid.
     */
    public static final String SESSION_INVALID = "com.lanribex.lib.freetrack.sessioninvalid";

    /**
     * Broadcast emited when the sessionIs is unknown.
     */
    public static final String SESSION_UNKNOWN = "com.lanribex.lib.freetrack.sessionunknown";

    /**
     * Broadcast emited when the GPS providers (GPS and NETWORK) have changed (i.e. enabled,
     * disabled) their status or availability.
     */
    public static final String GPS_PROVIDERS_CHANGED = "com.lanribex.lib.freetrack.gpsproviderschanged";

    /**
     * Broadcast emited when the user starts tracking.
     */
    public static final String TRACK_STARTED = "com.lanribex.lib.freetrack.trackstarted";

    /**
     * Broadcast emited when the tracking has stopped.
     */
    public static final String TRACK_STOPPED = "com.lanribex.lib.freetrack.trackstopped";

    /**
     * Broadcast emited live while tracking is going on.
     */
    public static final String TRACK_UPDATED = "com.lanribex.lib.freetrack.trackupdated";

    /**
     * Broadcast emited when new GPS points have been sent successfully.
     */
    public static final String SEND_GPS_POINTS_SUCCEEDED = "com.lanribex.lib.freetrack.sendgpspointssucceeded";

    /**
     * Broadcast emited when sending new GPS points has failed.
     */
    public static final String SEND_GPS_POINTS_FAILED = "com.lanribex.lib.freetrack.sendgpspointsfailed";

    /**
     * Broadcast emited when the location service has been initialized and is ready to receive GPS
     * data.
     */
    public static final String LOCATION_SERVICE_INITIALIZED = "com.lanribex.lib.freetrack.locationserviceinitialized";

    /**
     * Broadcast emited when an "alive" message was sent successfully.
     */
    public static final String SEND_ALIVE_MESSAGE_SUCCEEDED = "com.lanribex.lib.freetrack.sendalivemessagesucceeded";

    /**
     * Broadcast emited when sending an "alive" message has failed.
     */
    public static final String SEND_ALIVE_MESSAGE_FAILED = "com.lanribex.lib.freetrack.sendalivemessagefailed";

    /**
     * Broadcast emited when the start of a new track (race) has succeeded.
     */
    public static final String TRACK_START_SUCCEEDED = "com.lanribex.lib.freetrack.trackstartsucceeded";

    /**
     * Broadcast emited when the start of a new track (race) has failed.
     */
    public static final String TRACK_START_FAILED = "com.lanribex.lib.freetrack.trackstartfailed";

    /**
     * Broadcast emited when the request to stop the current track (race) was performed successfully.
     */
    public static final String TRACK_STOP_SUCCEEDED = "com.lanribex.lib.freetrack.trackstopsucceeded";

    /**
     * Broadcast emited when the request to stop the current track (race) has failed.
     */
    public static final String TRACK_STOP_FAILED = "com.lanribex.lib.freetrack.trackstopfailed";

    /**
     * Auxiliary broadcast for internal use to inform the location service of newly detected
     * location.
     */
    public static final String UPDATE_GPS = "com.lanribex.lib.freetrack.updategps";

    /**
     * Signs the user in at the Freetrack API.
     *
     * @param context Context
     * @param email Email provided by the user
     * @param fullName Full name of the user
     * @param nationality Nationality of the user
     * @param birthdate Birthdate of the user
     */
    @Deprecated
    public static void signIn(Context context, String email, String fullName, String nationality, String birthdate) {
        User.signIn(context, email, fullName, nationality, birthdate);
    }

    /**
     * Registers the user at the Freetrack API.
     *
     * @param context Context
     * @param email Email to register
     * @param firstName First name
     * @param lastName Last name
     */
    public static void register(Context context, String email, String firstName, String lastName) {
        User.register(context, email, firstName, lastName);
    }

    /**
     * Initializes the library
     *
     * @param context Context
     */
    public static void initBeforeRegistration(Context context) {
        Resources resources = context.getResources();
        // The default base URL comes from the library's string resource; the overload below takes
        // a custom one.
        String defaultBaseUrl = resources.getString(R.string.FreetrackApiBaseURL);

        initBeforeRegistration(context, defaultBaseUrl);
    }

    /**
     * Initializes the library using a custom base URL
     *
     * @param context Context
     * @param baseUrl Base URL of the Freetrack API
     */
    public static void initBeforeRegistration(Context context, String baseUrl) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        // This overwrites any stored session id, so none from an earlier session remains while
        // registration is pending.
        preferencesHelper.setSessionId("");
        preferencesHelper.setBaseUrl(baseUrl);
    }

    /**
     * This only starts the config download; unlike init, it leaves the stored session id and base
     * URL as they are.
     */
    public static void initAfterRegistration(Context context) {
        Config.DownloadConfigTask downloadConfigTask = new Config.DownloadConfigTask(context);
        downloadConfigTask.execute();
    }

    /**
     * Initializes the library
     *
     * @param context Context
     * @param sessionId Session id
     */
    public static void init(Context context, String sessionId) {
        Resources resources = context.getResources();
        String defaultBaseUrl = resources.getString(R.string.FreetrackApiBaseURL);

        init(context, sessionId, defaultBaseUrl);
    }

    /**
     * Initializes the library using a custom base URL
     *
     * @param context Context
     * @param sessionId Session id
     * @param baseUrl Base URL of the Freetrack API
     */
    public static void init(Context context, String sessionId, String baseUrl) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        // The session id and base URL are stored before the download task is created, so both are
        // in place when it starts.
        preferencesHelper.setSessionId(sessionId);
        preferencesHelper.setBaseUrl(baseUrl);

        Config.DownloadConfigTask downloadConfigTask = new Config.DownloadConfigTask(context);
        downloadConfigTask.execute();
    }

    /**
     * Removes all configuration and user data from the device.
     *
     * @param context Context
     */
    public static void deleteData(Context context) {
        // Data is cleared in three steps: stored preferences, the Config instance, then the
        // library database.
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        preferencesHelper.clearAllPreferences();

        Config config = Config.getInstance(context);
        config.clear();

        Resources resources = context.getResources();
        // Context.deleteDatabase returns false when no such database exists, and the result is
        // ignored, so a second call does nothing more.
        context.deleteDatabase(resources.getString(R.string.freetrack_lib_db_name));
    }

    /**
     * Checks whether the user is currently tracking.
     *
     * @param context Context
     * @return True if the user is tracking, false otherwise
     */
    public static boolean isTracking(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        // This reads the stored flag only; nothing here checks whether tracking is actually
        // running.
        return preferencesHelper.isTracking();
    }

    /**
     * Sets the tracking status of the user.
     *
     * @param context Context
     * @param isTracking Set to true if the user has started tracking, false otherwise
     */
    public static void setTracking(Context context, boolean isTracking) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        // This stores the flag only; it does not start or stop tracking.
        preferencesHelper.setTracking(isTracking);
    }

    /**
     * This method validates a registered user
     *
     * @param context Context
     * @param pin Pin to validate
     */
    public static void validateUser(Context context, int pin) {
        // An int carries no leading zeros, so a pin entered as 0123 reaches User.validate as 123.
        User.validate(context, pin);
    }

    /**
     * This method performs an update to use the new license on this device
     *
     * @param context Context
     * @param licenseKey Current license key
     * @param licenseKeyNew New license key
     */
    public static void changeLicense(Context context, String licenseKey, String licenseKeyNew) {
        // Both the current and the new key are passed on. The method is void, so callers cannot
        // learn the outcome from this call.
        User.changeLicense(context, licenseKey, licenseKeyNew);
    }

    /**
     * Checks whether the current license is valid.
     *
     * @param context Context
     * @param licenseKey Current license key
     * @param trackeId Tracker Id
     */
    public static void checkLicense(Context context, String licenseKey, String trackeId) {
        // The method is void, so callers cannot learn from this call whether the license is valid.
        User.checkLicense(context, licenseKey, trackeId);
    }

    /**
     * Retrieves track information.
     *
     * @param context Context
     * @param trackId Track id of the track to be retrieved
     * @return track
     */
    public static Track getTrack(Context context, String trackId) {
        return Track.getTrack(context, trackId);
    }

    /**
     * Returns all GPS points for a given track.
     *
     * @param context Context
     * @param trackId Track id of the track for which GPS points should be retrieved
     * @return array of GPS points
     */
    public static ArrayList<GpsPoint> getGpsPointsForTrack(Context context, String trackId) {
        return GpsPoint.getGpsPointsForTrack(context, trackId);
    }

    /**
     * Finishes a track whose tracking session was aborted.
     *
     * @param context Context
     * @param mappingToken Token identifying the aborted track
     */
    public static void finishAbortedTrack(Context context, String mappingToken) {
        Track.finishAbortedTrack(context, mappingToken);
    }

    /**
     * Cleans up track history to delete all old tracks and all obsolete data from them.
     *
     * @param context Context
     */
    public static void cleanUpTrackHistory(Context context) {
        Track.cleanUpTrackHistory(context);
    }

    /**
     * Retrieves all tracks that are currently known.
     *
     * @param context Context
     * @return List of tracks
     */
    public static ArrayList<Track> getAllTracks(Context context) {
        return Track.getAllTracks(context);
    }

    /**
     * Determines if Google Play is available and if this app should use it
     *
     * @param activity needed to check the connection result
     * @return true if in case Google Play should be used by the library
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        // Only ConnectionResult.SUCCESS counts. A missing, outdated or disabled Play services
        // install yields false, and no dialog is shown to resolve it.
        boolean useGooglePlayServices = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;

        // The check also sets FreetrackService's choice, so it configures the service even when
        // the return value is ignored.
        FreetrackService.setUseGooglePlayServices(useGooglePlayServices);
        return useGooglePlayServices;
    }
}
