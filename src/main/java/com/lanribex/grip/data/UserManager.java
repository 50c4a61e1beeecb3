/*
 * Keeps local user state in step with the server: it wipes local data on logout, copies server
 * settings into ConfigurationHelper, checks the published app version, and compares dotted version
 * strings. The two network methods send GET requests through the AMv2HttpClient singleton. They
 * return nothing to the caller; each reports its outcome only by broadcasting an Intent whose
 * action names success or failure, with an error text and a short code as extras on failure. The
 * configuration download also broadcasts a progress increment sized by Grip.numberOfSyncTasks, so
 * it acts as one step of a larger sync.
 */
package com.lanribex.grip.data;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Error.ErrorType;
import com.lanribex.grip.network.AMv2HttpClient;
import com.lanribex.grip.network.GripV2HttpClient;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.library.ErrorMessageBuilder;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so every call works from the Context passed in and the
 * shared singletons it reaches.
 */
public class UserManager {

    /**
     * Clears preferences, the local database, the active trip and the cached configuration, then
     * cancels notifications with ids 4 and 5. Nothing is returned or broadcast.
     */
    public static void logout(Context context) {
        PreferencesHelper.getInstance().clearAllData(context);
        // The database file name comes from a string resource, so it must match the name used when
        // the database was created.
        context.deleteDatabase(context.getResources().getString(R.string.dbName));
        Trip.removeActiveTrip(context);
        ConfigurationHelper.getInstance().clearAllData();

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(4);
        mNotifyMgr.cancel(5);
    }

    public static void downloadConfiguration(final Context context) {
        AMv2HttpClient client = AMv2HttpClient.getInstance(context);

        // The request runs through the listener callbacks; the method itself returns right after
        // queuing it.
        client.get("settings/", null, null, new GripV2HttpClient.GripHttpRequestListener() {

            public void onSuccess(JSONObject response) {
                Resources resources = context.getResources();
                Intent mIntent = new Intent();

                // Only getJSONObject("settings") can throw here, since every other read uses opt
                // methods. So a missing or non-object "settings" fails before any setting is
                // written.
                try {
                    // read response
                    JSONObject settings = response.getJSONObject("settings");

                    // all settings
                    boolean bAutoFinish = settings.optInt("autofinishgps", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps() ? 1 : 0) == 1;
                    int iGpsDistance = settings.optInt("autofinishgpsdistance", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGpsDistance());
                    boolean bChangeDeliveryDate = settings.optInt("changedeliverydate", ConfigurationHelper.getInstance().getChangeDeliveryDate() ? 1 : 0) == 1;
                    boolean bConfirmTrip = settings.optInt("confirmtrip", ConfigurationHelper.getInstance().getConfirmTrip() ? 1 : 0) == 1;
                    String sWeighingType = settings.optString("weighingtype", ConfigurationHelper.getInstance().getDefaultWeighingType());
                    int iWeighingMoment = settings.optInt("originweighing", ConfigurationHelper.getInstance().getDefaultWeighingMoment());
                    // No fallback is given here, so a missing key yields an empty string, which
                    // the check further down treats as leave unchanged.
                    String sMutationInputMethod = settings.optString("mutationinputmethod");
                    boolean bNewLocationSingleUse = settings.optInt("newlocationsingleuse", ConfigurationHelper.getInstance().getDefaultNewLocationSingleUse() ? 1 : 0) == 1;
                    boolean bWeighingMutationConfirmation = settings.optInt("confirmweighingmutation", ConfigurationHelper.getInstance().getAskWeighingMutationConfirmation() ? 1 : 0) == 1;
                    boolean bMediaTags = settings.optInt("large_shipment", ConfigurationHelper.getInstance().getDefaultLargeShipments() ? 1 : 0) == 1;
                    boolean bNoEndDate = settings.optInt("no_end_date", ConfigurationHelper.getInstance().getDefaultNoEndDate() ? 1 : 0) == 1;
                    boolean bEstimateWeight = settings.optInt("estimate_weight", ConfigurationHelper.getInstance().getDefaultEstimateWeight() ? 1 : 0) == 1;
                    boolean bFreetrack = settings.optInt("freetrack", ConfigurationHelper.getInstance().getRelationUseFreetrack() ? 1 : 0) == 1;
                    boolean bDayTracking = settings.optInt("daytracking", ConfigurationHelper.getInstance().getUseDayTracking() ? 1 : 0) == 1;
                    int iDayTrackingStorageDays = settings.optInt("daytrackingstoragedays", ConfigurationHelper.getInstance().getDayTrackingStorageDays());

                    // set back all settings
                    ConfigurationHelper.getInstance().setDefaultAutoFinishOnGps(bAutoFinish);
                    ConfigurationHelper.getInstance().setDefaultAutoFinishOnGpsDistance(iGpsDistance);
                    ConfigurationHelper.getInstance().setChangeDeliveryDate(bChangeDeliveryDate);
                    ConfigurationHelper.getInstance().setConfirmTrip(bConfirmTrip);
                    ConfigurationHelper.getInstance().setDefaultWeighingType(sWeighingType);
                    ConfigurationHelper.getInstance().setDefaultWeighingMoment(iWeighingMoment);
                    ConfigurationHelper.getInstance().setDefaultNewLocationSingleUse(bNewLocationSingleUse);
                    ConfigurationHelper.getInstance().setAskWeighingMutationConfirmation(bWeighingMutationConfirmation);
                    ConfigurationHelper.getInstance().setDefaultLargeShipments(bMediaTags);
                    ConfigurationHelper.getInstance().setDefaultNoEndDate(bNoEndDate);
                    ConfigurationHelper.getInstance().setDefaultEstimateWeight(bEstimateWeight);
                    ConfigurationHelper.getInstance().setRelationUseFreetrack(bFreetrack);
                    ConfigurationHelper.getInstance().setUseDayTracking(bDayTracking);
                    ConfigurationHelper.getInstance().setDayTrackingStorageDays(iDayTrackingStorageDays);

                    // set mutation input method without exceptions
                    if (!TextUtils.isEmpty(sMutationInputMethod)) {
                        int iMutationInputMethod = sMutationInputMethod.equals("numeric") ? 2 : 1;
                        ConfigurationHelper.getInstance().setMutationInputMethod(iMutationInputMethod);
                    }

                    // The nested groups are optional. If a group object is absent, every setting
                    // in it keeps its stored value rather than being reset to its default.
                    JSONObject finishtype = settings.optJSONObject("finishtype");
                    if (finishtype != null) {

                        // read settings
                        boolean bManualMutation = finishtype.optInt("manualmutation", ConfigurationHelper.getInstance().getDefaultManualMutation() ? 1 : 0) == 1;
                        boolean bWaitForWeighing = finishtype.optInt("waitforweighing", ConfigurationHelper.getInstance().getDefaultWaitForWeighing() ? 1 : 0) == 1;
                        boolean bExecuteWeighing = finishtype.optInt("executeweighing", ConfigurationHelper.getInstance().getDefaultExecuteWeighing() ? 1 : 0) == 1;
                        boolean bCombinationMutation = finishtype.optInt("combinationmutation", ConfigurationHelper.getInstance().getDefaultCombinationMutation() ? 1 : 0) == 1;
                        boolean bTonnageMutation = finishtype.optInt("tonnagemutation", ConfigurationHelper.getInstance().getDefaultTonnageMutation() ? 1 : 0) == 1;

                        // write settings
                        ConfigurationHelper.getInstance().setDefaultManualMutation(bManualMutation);
                        ConfigurationHelper.getInstance().setDefaultWaitForWeighing(bWaitForWeighing);
                        ConfigurationHelper.getInstance().setDefaultExecuteWeighing(bExecuteWeighing);
                        ConfigurationHelper.getInstance().setDefaultCombinationMutation(bCombinationMutation);
                        ConfigurationHelper.getInstance().setDefaultTonnageMutation(bTonnageMutation);
                    }

                    JSONObject signbegeleidingsbrief = settings.optJSONObject("signbegeleidingsbrief");
                    if (signbegeleidingsbrief != null) {

                        // read settings
                        boolean bSignBegeleidingsbrief2 = signbegeleidingsbrief.optInt("signature2", ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief2() ? 1 : 0) == 1;
                        boolean bSignBegeleidingsbrief4 = signbegeleidingsbrief.optInt("signature4", ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief4() ? 1 : 0) == 1;

                        // write settings
                        ConfigurationHelper.getInstance().setDefaultSignBegeleidingsbrief2(bSignBegeleidingsbrief2);
                        ConfigurationHelper.getInstance().setDefaultSignBegeleidingsbrief4(bSignBegeleidingsbrief4);
                    }

                    JSONObject overridablelocation = settings.optJSONObject("overridablelocation");
                    if (overridablelocation != null) {

                        // read settings
                        boolean overridable_herkomst = overridablelocation.optInt("overridable_herkomst", ConfigurationHelper.getInstance().getDefaultOverridableOrigin() ? 1 : 0) == 1;
                        boolean overrideable_bestemming = overridablelocation.optInt("overridable_bestemming", ConfigurationHelper.getInstance().getDefaultOverridableDestination() ? 1 : 0) == 1;

                        // write settings
                        ConfigurationHelper.getInstance().setDefaultOverridableOrigin(overridable_herkomst);
                        ConfigurationHelper.getInstance().setDefaultOverridableDestination(overrideable_bestemming);
                    }

                    // Gives this step's share of overall sync progress. With four sync tasks, for
                    // example, each success adds 25.0 percent.
                    double dProgressUpdate = 100.0 / Grip.numberOfSyncTasks;

                    // send progress update
                    context.sendBroadcast(new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", dProgressUpdate));

                    // succeeded intent
                    mIntent = new Intent().setAction("com.lanribex.grip.configurationsyncsucceeded");

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    // Parse failures reuse the same message and code G112 as the JSONError case in
                    // onError, so receivers see one code for bad JSON whichever path detects it.
                    mIntent = new Intent().setAction("com.lanribex.grip.configurationsyncfailed");
                    mIntent.putExtra("error", resources.getString(R.string.configurationsync_error_json));
                    mIntent.putExtra("code", "G112");
                } finally {
                    // Whether parsing succeeded or failed, exactly one result intent is broadcast
                    // from here, so listeners waiting for success or failure are always answered.
                    context.sendBroadcast(mIntent);
                }
            }

            // Maps the client's error categories to a failed intent. Each intent carries a
            // user-facing message and a code that tells the categories apart.
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent mIntent;

                switch (errorType) {
                    case JSONError:
                        mIntent = new Intent().setAction("com.lanribex.grip.configurationsyncfailed");
                        mIntent.putExtra("error", resources.getString(R.string.configurationsync_error_json));
                        mIntent.putExtra("code", "G112");
                        break;
                    case ServerError:
                        mIntent = new Intent().setAction("com.lanribex.grip.configurationsyncfailed");
                        // Server errors build their message from the returned code and text and
                        // prefix the code with "A". A code of 500, for example, is sent as "A500".
                        mIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        mIntent.putExtra("code", "A" + String.valueOf(errorCode));
                        break;
                    // Both timeout kinds and I/O errors share one message and code, so receivers
                    // can't tell them apart.
                    case SocketTimeoutError:
                    case ConnectionTimeoutError:
                    case IOError:
                        mIntent = new Intent().setAction("com.lanribex.grip.configurationsyncfailed");
                        mIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        mIntent.putExtra("code", "G111");
                        break;
                    // Any other category reuses the JSON message text but gets its own code, G113.
                    default:
                        mIntent = new Intent().setAction("com.lanribex.grip.configurationsyncfailed");
                        mIntent.putExtra("error", resources.getString(R.string.configurationsync_error_json));
                        mIntent.putExtra("code", "G113");
                        break;
                }

                // send intent
                context.sendBroadcast(mIntent);
            }
        });
    }

    /**
     * Fetches the current published version and broadcasts it together with the optional minimum
     * version. Failures use the same scheme as the configuration download, with codes in the G14x
     * range.
     */
    public static void checkVersion(final Context context) {
        AMv2HttpClient client = AMv2HttpClient.getInstance(context);

        client.get("current_version/", null, null, new GripV2HttpClient.GripHttpRequestListener() {

            public void onSuccess(JSONObject response) {
                Resources resources = context.getResources();
                Intent mIntent = new Intent();

                try {
                    // "version" is required: if it is missing, the JSONException path runs and the
                    // check timestamp isn't stored.
                    String version = response.getString("version");

                    // successfully checked, store timestamp
                    PreferencesHelper.getInstance().setLastVersionCheckTimestamp(new GregorianCalendar().getTimeInMillis());
                    // The minimum version is optional, and its absence doesn't fail the check.
                    String min_version = response.optString("min_version");

                    mIntent = new Intent().setAction("com.lanribex.grip.versionchecksucceeded");
                    mIntent.putExtra("version", version);

                    if (min_version != null) {
                        mIntent.putExtra("min_version", min_version);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    mIntent = new Intent().setAction("com.lanribex.grip.versioncheckfailed");
                    mIntent.putExtra("error", resources.getString(R.string.configurationsync_error_json));
                    mIntent.putExtra("code", "G142");
                } finally {
                    // As in the configuration download, exactly one intent is sent whatever the
                    // parse outcome.
                    context.sendBroadcast(mIntent);
                }
            }

            // Uses the same error-category mapping as downloadConfiguration, with version-check
            // actions and codes.
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent mIntent;

                switch (errorType) {
                    case JSONError:
                        mIntent = new Intent().setAction("com.lanribex.grip.versioncheckfailed");
                        mIntent.putExtra("error", resources.getString(R.string.configurationsync_error_json));
                        mIntent.putExtra("code", "G142");
                        break;
                    case ServerError:
                        mIntent = new Intent().setAction("com.lanribex.grip.versioncheckfailed");
                        mIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        mIntent.putExtra("code", "A" + String.valueOf(errorCode));
                        break;
                    case SocketTimeoutError:
                    case ConnectionTimeoutError:
                    case IOError:
                        mIntent = new Intent().setAction("com.lanribex.grip.versioncheckfailed");
                        mIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        mIntent.putExtra("code", "G141");
                        break;
                    default:
                        mIntent = new Intent().setAction("com.lanribex.grip.versioncheckfailed");
                        mIntent.putExtra("error", resources.getString(R.string.configurationsync_error_json));
                        mIntent.putExtra("code", "G143");
                        break;
                }

                // send intent
                context.sendBroadcast(mIntent);
            }
        });
    }

    /**
     * Compares the first three numeric components of two version strings. The result is negative,
     * zero or positive as version1 is lower, equal or higher; its value is the difference of the
     * first unequal component. For example, "1.5 123 text" against "1.4.9" becomes [1,5,0] against
     * [1,4,9] and returns 5 - 4 = 1.
     */
    public static int compareVersions(String version1, String version2) {

        try {
            // Strip the text after the space (f.e. 1.5.0 123 Some text)
            version1 = version1.split(" ")[0];
            version2 = version2.split(" ")[0];

            String[] v1 = version1.split("\\.");
            String[] v2 = version2.split("\\.");

            // Arrays are at least three long, so shorter versions are padded with zeros: "2"
            // compares as 2.0.0 and equals "2.0.0". Components after the third are parsed but
            // never compared.
            int[] v1i = new int[Math.max(3, v1.length)];
            int[] v2i = new int[Math.max(3, v2.length)];

            for (int i = 0; i < v1.length; i++) {
                // A non-numeric component throws NumberFormatException, caught below. An empty
                // string also splits to one empty part and fails the same way.
                v1i[i] = Integer.parseInt(v1[i]);
            }

            for (int i = 0; i < v2.length; i++) {
                v2i[i] = Integer.parseInt(v2[i]);
            }

            if (v1i[0] != v2i[0])
                return (v1i[0] - v2i[0]);
            if (v1i[1] != v2i[1])
                return (v1i[1] - v2i[1]);
            if (v1i[2] != v2i[2])
                return (v1i[2] - v2i[2]);

            return 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
