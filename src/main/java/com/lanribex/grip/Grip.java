/*
 * Android Application subclass that sets up process-wide state at startup and holds the constants
 * the rest of the program shares. onCreate turns on Crashlytics collection, registers the
 * notification channel, and initialises PreferencesHelper and ConfigurationHelper. It then tags
 * crash reports with the stored user details and caches the package version. Static fields hold a
 * debug flag that Log reads, the version values, and a count of started activities that tells
 * whether the app is in the foreground. Both helpers are initialised before the first
 * PreferencesHelper.getInstance call, so that order must be kept.
 */
package com.lanribex.grip;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;

public class Grip extends Application {
    /**
     * Net count of started minus stopped activities. It is reset in onCreate and changed only by
     * activityStarted and activityStopped.
     */
    private static int numberOfActivities;
    public static final String APP_TOKEN = "YOUR_APP_TOKEN";
    public static final String OS_TYPE = "Android";

    /**
     * Request codes for activity results; every value in this group is distinct, so a result can
     * be matched to exactly one request.
     */
    public static final int REQUEST_CODE_SIGN_ONTVANGER = 600;
    public static final int REQUEST_CODE_SIGN_ONTDOENER = 601;
    public static final int REQUEST_CODE_SELECT_TRAILER = 700;
    public static final int REQUEST_CODE_ADD_LOCATION = 300;
    public static final int REQUEST_CODE_LOAD_AMOUNT = 400;
    public static final int REQUEST_CODE_PARTIAL_MUTATION = 401;
    public static final int REQUEST_CODE_ADD_NOTE = 500;
    public static final int REQUEST_CODE_REGISTER = 801;
    public static final int REQUEST_CODE_REGISTER_USER = 802;
    public static final int REQUEST_CODE_PICK_ORIGIN = 900;
    public static final int REQUEST_CODE_PICK_DESTINATION = 901;
    public static final int REQUEST_CODE_PICK_PLANNED_ORIGIN = 902;
    public static final int REQUEST_CODE_PICK_PLANNED_DESTINATION = 903;
    public static final int REQUEST_CODE_PLAY_STORE = 1000;
    public static final int REQUEST_CODE_POPUP = 1100;
    public static final int REQUEST_CODE_UPDATE_4_0 = 1300;
    public static final int REQUEST_CODE_MAP = 1400;
    public static final int REQUEST_CODE_DEPLOY = 1500;
    public static final int REQUEST_CODE_ESTIMATE_WEIGHT = 1200;
    /**
     * Both timeouts are 60 * 1000 = 60000, one minute when read as milliseconds.
     */
    public static final int CONNECTION_TIMEOUT_TIME = 60 * 1000;
    public static final int SOCKET_TIME_OUT_TIME = 60 * 1000;

    public static final String UPDATE_SLIDEMENU = "com.lanribex.grip.updateslidemenu";

    /**
     * Action strings share the package name as a prefix, and most come in SUCCEEDED/FAILED pairs
     * so a listener can tell the outcome of one operation by its action alone.
     */
    public static final String LOGIN_SUCCEEDED = "com.lanribex.grip.loginsucceeded";
    public static final String LOGIN_FAILED = "com.lanribex.grip.loginfailed";
    public static final String GPS_BRIDGES_SUCCEEDED = "com.lanribex.grip.gpsbridgessucceeded";
    public static final String GPS_BRIDGES_FAILED = "com.lanribex.grip.gpsbridgesfailed";
    public static final String CONFIGURATION_SYNC_SUCCEEDED = "com.lanribex.grip.configurationsyncsucceeded";
    public static final String CONFIGURATION_SYNC_FAILED = "com.lanribex.grip.configurationsyncfailed";
    public static final String DOWNLOAD_WEIGHING_SUCCEEDED = "com.lanribex.grip.downloadweighingsucceeded";
    public static final String DOWNLOAD_WEIGHING_FAILED = "com.lanribex.grip.downloadweighingfailed";
    public static final String DOWNLOAD_ALL_WEIGHINGS_SUCCEEDED = "com.lanribex.grip.downloadalweighingssucceeded";
    public static final String DOWNLOAD_ALL_WEIGHINGS_FAILED = "com.lanribex.grip.downloadalweighingsfailed";
    public static final String LOCATION_SYNC_SUCCEEDED = "com.lanribex.grip.locationsyncsucceeded";
    public static final String LOCATION_SYNC_FAILED = "com.lanribex.grip.locationsyncfailed";
    public static final String LOCATION_UPDATE_SUCCEEDED = "com.lanribex.grip.locationupdatesucceeded";
    public static final String LOCATION_UPDATE_FAILED = "com.lanribex.grip.locationupdatefailed";
    public static final String LOCATION_ADD_SUCCEEDED = "com.lanribex.grip.locationaddsucceeded";
    public static final String LOCATION_ADD_FAILED = "com.lanribex.grip.locationaddfailed";
    public static final String LOCATION_LOOKUP_SUCCEEDED = "com.lanribex.grip.locationlookupsucceeded";
    public static final String LOCATION_LOOKUP_FAILED = "com.lanribex.grip.locationlookupfailed";
    public static final String TRUCK_SYNC_SUCCEEDED = "com.lanribex.grip.trucksyncsucceeded";
    public static final String TRUCK_SYNC_FAILED = "com.lanribex.grip.trucksyncfailed";
    public static final String TRAILER_SYNC_SUCCEEDED = "com.lanribex.grip.trailersyncsucceeded";
    public static final String TRAILER_SYNC_FAILED = "com.lanribex.grip.trailersyncfailed";
    public static final String VERSION_CHECK_SUCCEEDED = "com.lanribex.grip.versionchecksucceeded";
    public static final String VERSION_CHECK_FAILED = "com.lanribex.grip.versioncheckfailed";
    public static final String TEMPLATE_SYNC_SUCCEEDED = "com.lanribex.grip.templatesyncsucceeded";
    public static final String TEMPLATE_SYNC_FAILED = "com.lanribex.grip.templatesyncfailed";
    public static final String WEIGHING_SUCCEEDED = "com.lanribex.grip.weighingsucceeded";
    public static final String WEIGHING_FAILED = "com.lanribex.grip.weighingfailed";
    public static final String MUTATION_SUCCEEDED = "com.lanribex.grip.mutationsucceeded";
    public static final String MUTATION_FAILED = "com.lanribex.grip.mutationfailed";
    public static final String FINISH_WEIGHBILL_SUCCEEDED = "com.lanribex.grip.finishweighbillsucceeded";
    public static final String FINISH_WEIGHBILL_FAILED = "com.lanribex.grip.finishweighbillfailed";
    public static final String SIGN_WEIGHBILL_SUCCEEDED = "com.lanribex.grip.signweighbillsucceeded";
    public static final String SIGN_WEIGHBILL_FAILED = "com.lanribex.grip.signweighbillfailed";
    public static final String ABORT_WEIGHBILL_SUCCEEDED = "com.lanribex.grip.abortweighbillsucceeded";
    public static final String ABORT_WEIGHBILL_FAILED = "com.lanribex.grip.abortweighbillfailed";
    public static final String UPDATE_SESSION_SUCCEEDED = "com.lanribex.grip.updatesessionsucceeded";
    public static final String UPDATE_SESSION_FAILED = "com.lanribex.grip.updatesessionfailed";

    public static final String UPDATE_TEMPLATE_LIST = "com.lanribex.grip.updatetemplatelist";
    public static final String UPDATE_LOCATION_LIST = "com.lanribex.grip.updatelocationlist";

    public static final String DESTINATION_LOCATION_LEFT = "com.lanribex.grip.destinationlocationleft";
    public static final String DESTINATION_LOCATION_REACHED = "com.lanribex.grip.destinationlocationreached";

    public static final String TURN_OFF_GPS = "com.lanribex.grip.turnoffgps";
    public static final String TURN_ON_GPS = "com.lanribex.grip.turnongps";
    public static final String UPDATE_GPS = "com.lanribex.grip.updategps";

    public static final String WEIGHING_NOTIFICATION_RECEIVED = "com.lanribex.grip.weighingreceived";
    public static final String SHOW_TEMPLATES = "com.lanribex.grip.showtemplates";
    public static final String SHOW_START_WORK_PERIOD = "com.lanribex.grip.showstartworkperiod";
    public static final String FINISH = "com.lanribex.grip.finishactivity";
    public static final String FINISH_FROM_SLIDEMENU = "com.lanribex.grip.finishfromslidemenu";
    public static final String FINISH_HOME = "com.lanribex.grip.finishhomeactivity";
    public static final String SYNC_FINISHED = "com.lanribex.grip.syncfinished";
    public static final String MODE_CHANGE = "com.lanribex.grip.goalchange";
    public static final String LOAD_AMOUNT_ENTERED = "com.lanribex.grip.loadamountentered";
    public static final String UPDATE_DESTINATION_LOCATION_SUCCEEDED = "com.lanribex.grip.updatedestinationlocationsucceeded";
    public static final String UPDATE_DESTINATION_LOCATION_FAILED = "com.lanribex.grip.updatedestinationlocationfailed";
    public static final String UPDATE_DELIVERY_DATE_SUCCEEDED = "com.lanribex.grip.updatedeliverydatesucceeded";
    public static final String UPDATE_DELIVERY_DATE_FAILED = "com.lanribex.grip.updatedeliverydatefailed";
    public static final String UPDATE_ORIGIN_LOCATION_SUCCEEDED = "com.lanribex.grip.updateoriginlocationsucceeded";
    public static final String UPDATE_ORIGIN_LOCATION_FAILED = "com.lanribex.grip.updateoriginlocationfailed";
    public static final String UPDATE_ESTIMATED_AMOUNT_SUCCEEDED = "com.lanribex.grip.updateestimatedamountsucceeded";
    public static final String UPDATE_ESTIMATED_AMOUNT_FAILED = "com.lanribex.grip.updateestimatedamountfailed";
    public static final String UPDATE_SYNC_PROGRESS = "com.lanribex.grip.updatesyncprogress";

    /**
     * Stays false until setDebuggable is called; onCreate never sets it, so Log output stays off
     * until some caller does.
     */
    private static boolean debuggable;
    private static int versionCode;
    /**
     * Starts empty so getVersionName never returns null before onCreate has run.
     */
    private static String versionName = "";

    /**
     * Notification ids 1 to 5 are distinct, so posting with one id replaces only the earlier
     * notification with that same id.
     */
    public static final int NOTIFICATION_NEW_MESSAGE = 1;
    public static final int NOTIFICATION_NEW_WIFI_NETWORK = 2;
    public static final int NOTIFICATION_UPDATE_AVAILABLE = 3;
    public static final int NOTIFICATION_DESTINATION_REACHED = 4;
    public static final int NOTIFICATION_TRIP_ACTIVE = 5;

    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_REJECTED = 6;
    public static final int STATUS_ABORTED = 6;

    /**
     * The id both to create the channel and to post to it; on Android 8 and later a notification
     * is shown only on a channel that has been registered.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.lanribex.grip.notification_channel";

    public static double numberOfSyncTasks = 7d;

    @Override
    public void onCreate() {
        // Must run first so the Application base class is fully set up before any context work
        // below.
        super.onCreate();

        /* Crashlytics */
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The channel is registered before any later step that might post a notification.
        createNotificationChannel();
        // Initialised before PreferencesHelper.getInstance is used on the lines below, which
        // depend on it.
        PreferencesHelper.init(this);
        ConfigurationHelper.init(this);

        /* Crashlytics */
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Each custom key is set only when a value is present: a user id above 0, a non-empty name
        // and a non-null app type. Otherwise the key is left off the crash report rather than
        // recorded empty.
        int userId = PreferencesHelper.getInstance().getUserId();
        if (userId > 0) crashlytics.setCustomKey("UserId", userId);
        String userName = PreferencesHelper.getInstance().getUserName();
        if (!TextUtils.isEmpty(userName)) crashlytics.setCustomKey("Username", userName);
        AppType appType = PreferencesHelper.getInstance().getAppType();
        if (appType != null) crashlytics.setCustomKey("Apptype", appType.name());

        // A new process starts with no activities, so the foreground count starts at 0.
        numberOfActivities = 0;

        try {
            // Reads this app's own package info. If the lookup fails, versionCode falls back to 0
            // and versionName to the empty string, and startup continues.
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            versionName = "";
            e.printStackTrace();
        }
    }

    /* Notification channel creation place */
    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26 (O); on older devices nothing is registered
        // and notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // getSystemService can return null; the channel is then simply not created.
            if (notificationManager != null) {
                // Registering an existing id again on each launch is allowed by the platform, so
                // this call is repeated on every start.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void setDebuggable(Context context) {
        // Bit test on the application flags: the result is true only when FLAG_DEBUGGABLE is set,
        // as in a debuggable build.
        debuggable = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * App mode stored as an int; getValue and fromValue convert in each direction.
     */
    public enum AppType {
        User(0),
        Vehicle(1);

        private final int value;

        AppType(int value) {
            this.value = value;
        }

        /**
         * Any unknown value falls back to User: fromValue(1) gives Vehicle, while fromValue(0) or
         * fromValue(7) give User.
         */
        public static AppType fromValue(int value) {
            switch (value) {
                case 1:
                    return Vehicle;
                case 0:
                default:
                    return User;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Builds "label version (device, Android release)". For example, manufacturer "M" and model
     * "X1" give the device "M X1". If the package lookup fails, label and version stay empty and
     * the string begins with two spaces.
     */
    public static String getUserAgent(Context context) {
        String appName = "";
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String version = android.os.Build.VERSION.RELEASE;
        // The check is case-sensitive. It avoids doubling the manufacturer when the model already
        // starts with it, as with model "M X1".
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName + " " + appVersion + " (" + model + ", Android " + version + ")";
    }

    /**
     * True while at least one activity is started; this holds only if every activity calls
     * activityStarted and activityStopped in pairs.
     */
    public static boolean isApplicationOnForeground() {
        return numberOfActivities > 0;
    }

    public static void activityStarted() {
        numberOfActivities++;
    }

    public static void activityStopped() {
        numberOfActivities--;
    }
}
