/*
 * Stores the app's session and trip state as key/value pairs in one private SharedPreferences
 * file, whose name comes from a string resource, and reads it back with a fixed default for each
 * absent key. init creates the single instance and getInstance returns it. The instance keeps one
 * Editor for its whole life, so every setter stages a change on that shared editor and then writes
 * it with commit (synchronous) or, for a few keys, apply (asynchronous). Richer values are
 * flattened into strings: decimals as their text form, single locations as JSON objects, and load
 * and unload stops as JSON arrays that are read, changed and written back whole. The reset methods
 * remove groups of keys in one write so the matching getters fall back to their defaults.
 */
package com.lanribex.grip.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.models.User;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.library.UnitTypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesHelper {

    /**
     * Backing store opened once in the constructor. Every getter reads from it and sees staged
     * changes only once they have been committed or applied.
     */
    private SharedPreferences preferences = null;
    /**
     * Created once from preferences and reused by every setter and reset method. Puts stay staged
     * on this shared editor until the next commit or apply, so any write also flushes whatever
     * else is pending on it.
     */
    private SharedPreferences.Editor editor = null;

    private Context context = null;


    /**
     * Singleton pattern
     */

    private static PreferencesHelper instance = null;

    /**
     * Opens the private file named by R.string.preferences_name. The constructor is private, so
     * init is the only way to build the shared instance.
     */
    private PreferencesHelper(Context context) {
        this.preferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
        editor = this.preferences.edit();
        this.context = context;
    }

    /**
     * Must run before any getInstance call. Only the first call creates the instance; later calls
     * are ignored together with the Context they pass, so the first Context is the one held from
     * then on.
     */
    public static void init(Context context) {
        if (PreferencesHelper.instance == null) {
            PreferencesHelper.instance = new PreferencesHelper(context);
        }
    }

    /**
     * Returns null until init has run, so every caller, including restoreDefaultSettings, depends
     * on init having been called first.
     */
    public static PreferencesHelper getInstance() {
        return instance;
    }

    /**
     * Wipes both this helper's own file and the app's default SharedPreferences file. apply
     * empties both in memory at once and writes to disk in the background, so values read straight
     * afterwards are already gone.
     */
    public void clearAllData(Context context) {
        editor.clear();
        editor.apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }


    /**
     * App preferences.
     */

    public void setFirstUse(boolean firstUse) {
        editor.putBoolean("firstuse", firstUse);
        editor.commit();
    }

    public boolean isFirstUse() {
        // Defaults to true, so a fresh install, or one after clearAllData, counts as first use
        // until setFirstUse(false) is written.
        return preferences.getBoolean("firstuse", true);
    }


    /**
     * User preferences.
     */

    public void setAccessToken(String accessToken) {
        editor.putString("access_token", accessToken);
        editor.commit();
    }

    public String getAccessToken() {
        // Returns null rather than an empty string when no token is stored, so callers can tell a
        // missing token from a saved one.
        return preferences.getString("access_token", null);
    }

    public void setAppType(Grip.AppType appType) {
        // Stores the enum's numeric value rather than its name. apply makes the change visible to
        // getAppType at once while the disk write finishes later.
        editor.putInt("app_type", appType.getValue());
        editor.apply();
    }

    public Grip.AppType getAppType() {
        // Falls back to the value of AppType.User when nothing is stored, then maps the int back
        // through AppType.fromValue.
        return Grip.AppType.fromValue(preferences.getInt("app_type", Grip.AppType.User.getValue()));
    }

    /**
     * Clears only the id, name and telephone keys in one commit. The user type and all relation
     * fields stay stored.
     */
    public void resetUser() {
        editor.remove("user_id");
        editor.remove("username");
        editor.remove("user_telephone");
        editor.commit();
    }

    public void setUserId(int userId) {
        editor.putInt("user_id", userId);
        editor.apply();
    }

    /**
     * Returns 0 when no user id is stored.
     */
    public int getUserId() {
        return preferences.getInt("user_id", 0);
    }

    public void setUserName(String userName) {
        editor.putString("username", userName);
        editor.commit();
    }

    public String getUserName() {
        // Returns an empty string, not null, when no name is stored.
        return preferences.getString("username", "");
    }

    public void setUserTelephone(String userTelephone) {
        editor.putString("user_telephone", userTelephone);
        editor.commit();
    }

    public String getUserTelephone() {
        return preferences.getString("user_telephone", "");
    }

    public void setUserType(User.UserType userType) {
        // Saved by enum name, so renaming a UserType constant leaves earlier saved values
        // unreadable by getUserType.
        editor.putString("user_type", userType.name());
        editor.commit();
    }

    public User.UserType getUserType() {
        // Enum.valueOf throws IllegalArgumentException if the stored text matches no UserType
        // constant. With nothing stored, the name of Unkown is parsed instead.
        return User.UserType.valueOf(preferences.getString("user_type", User.UserType.Unkown.name()));
    }

    public void setUserRelation(String userRelation) {
        editor.putString("userrelation", userRelation);
        editor.commit();
    }

    public String getUserRelation() {
        return preferences.getString("userrelation", "");
    }

    public void setUserRelationAddress(String userRelationAddress) {
        editor.putString("userrelationaddress", userRelationAddress);
        editor.commit();
    }

    public String getUserRelationAddress() {
        return preferences.getString("userrelationaddress", "");
    }

    public void setUserRelationPostal(String userRelationPostal) {
        editor.putString("userrelationpostal", userRelationPostal);
        editor.commit();
    }

    public String getUserRelationPostal() {
        return preferences.getString("userrelationpostal", "");
    }

    public void setUserRelationCity(String userRelationCity) {
        editor.putString("userrelationcity", userRelationCity);
        editor.commit();
    }

    public void setUserRelationID(int userRelationID) {
        editor.putInt("userrelationid", userRelationID);
        editor.commit();
    }

    /**
     * Returns 0 when no relation id is stored.
     */
    public int getUserRelationID() {
        return preferences.getInt("userrelationid", 0);
    }

    public String getUserRelationCity() {
        return preferences.getString("userrelationcity", "");
    }

    public void setShouldHideSlidemenuOnFinish(boolean shouldHide) {
        editor.putBoolean("shouldhideslidemenu", shouldHide);
        editor.commit();
    }

    public boolean getShouldHideSlidemenuOnFinish() {
        // Defaults to true when the flag has never been written.
        return preferences.getBoolean("shouldhideslidemenu", true);
    }


    /**
     * Work period.
     */

    public int getWorkPeriodId() {
        // Returns -1 when no work period id is stored.
        return preferences.getInt("workperiodid", -1);
    }

    public void setWorkPeriodId(int workPeriodId) {
        editor.putInt("workperiodid", workPeriodId);
        editor.commit();
    }


    /**
     * Truck and trailer
     */

    public int getTruckId() {
        // Returns -1 when absent. resetTruck removes the key and restoreDefaultSettings writes -1
        // explicitly, so both leave this getter at -1.
        return preferences.getInt("truckid", -1);
    }

    public void setTruckId(int truckId) {
        editor.putInt("truckid", truckId);
        editor.commit();
    }

    public int getTrailerId() {
        return preferences.getInt("trailerid", -1);
    }

    public void setTrailerId(int trailerId) {
        editor.putInt("trailerid", trailerId);
        editor.commit();
    }

    public String getTruckLicense() {
        return preferences.getString("license", "");
    }

    public void setTruckLicense(String licence) {
        editor.putString("license", licence);
        editor.commit();
    }

    public void setTrailerLicense(String licence) {
        editor.putString("trailerlicense", licence);
        editor.commit();
    }

    public String getTrailerLicense() {
        return preferences.getString("trailerlicense", "");
    }

    public void setTruckVolume(double value) {
        // The double is saved as its Java text form, so 12.5 becomes "12.5" and getTruckVolume can
        // rebuild it as a BigDecimal from that text.
        editor.putString("truckvolume", String.valueOf(value));
        editor.commit();
    }

    public BigDecimal getTruckVolume() {
        // Parses the stored text into a BigDecimal. The default "0.00" gives zero with scale 2,
        // while setTruckVolume(0) stores "0.0", which is zero with scale 1. BigDecimal.equals
        // treats those two as different, so compareTo is the way to test for zero.
        return new BigDecimal(preferences.getString("truckvolume", "0.00"));
    }

    public void setTruckTonnage(double value) {
        // Same text round trip as truck volume, read back by getTruckTonnage.
        editor.putString("trucktonnage", String.valueOf(value));
        editor.commit();
    }

    public BigDecimal getTruckTonnage() {
        return new BigDecimal(preferences.getString("trucktonnage", "0.00"));
    }

    /**
     * Same text round trip as truck volume. A large value that String.valueOf writes as "1.0E7" is
     * still accepted by the BigDecimal constructor in the getter.
     */
    public void setTrailerVolume(double value){
        editor.putString("trailervolume", String.valueOf(value));
        editor.commit();
    }

    public BigDecimal getTrailerVolume(){
        return new BigDecimal(preferences.getString("trailervolume", "0.00"));
    }

    public void setTrailerTonnage(double value){
        editor.putString("trailertonnage", String.valueOf(value));
        editor.commit();
    }

    public BigDecimal getTrailerTonnage(){
        return new BigDecimal(preferences.getString("trailertonnage", "0.00"));
    }

    public void setTruckWeight(int weightKGS) {
        // Weight is kept as a whole number in an int, unlike volume and tonnage, which go through
        // strings.
        editor.putInt("truckweight", weightKGS);
        editor.commit();
    }

    public int getTruckWeight() {
        return preferences.getInt("truckweight", 0);
    }

    public void setTrailerWeight(int weightKGS) {
        editor.putInt("trailerweight", weightKGS);
        editor.commit();
    }

    public int getTrailerWeight() {
        return preferences.getInt("trailerweight", 0);
    }

    public String getTruckReference() {
        return preferences.getString("truckreference", "");
    }

    public void setTruckReference(String truckReference) {
        editor.putString("truckreference", truckReference);
        editor.commit();
    }

    public String getTruckCountryCode() {
        return preferences.getString("truckcountrycode", "");
    }

    public void setTruckCountryCode(String truckReference) {
        editor.putString("truckcountrycode", truckReference);
        editor.commit();
    }

    public String getTrailerReference() {
        return preferences.getString("trailerreference", "");
    }

    public void setTrailerReference(String trailerReference) {
        editor.putString("trailerreference", trailerReference);
        editor.commit();
    }

    public String getTrailerCountryCode() {
        return preferences.getString("trailercountrycode", "");
    }

    public void setTrailerCountryCode(String trailerReference) {
        editor.putString("trailercountrycode", trailerReference);
        editor.commit();
    }

    /**
     * Removes every key the truck setters write, in one commit. Afterwards each truck getter
     * returns its default: -1 for the id, an empty string for text, 0.00 for volume and tonnage,
     * and 0 for weight.
     */
    public void resetTruck() {
        editor.remove("truckid");
        editor.remove("license");
        editor.remove("truckvolume");
        editor.remove("trucktonnage");
        editor.remove("truckweight");
        editor.remove("truckreference");
        editor.remove("truckcountrycode");
        editor.commit();
    }

    /**
     * Removes every key the trailer setters write, in one commit, with the same defaults
     * afterwards as resetTruck gives for the truck.
     */
    public void resetTrailer() {
        editor.remove("trailerid");
        editor.remove("trailerlicense");
        editor.remove("trailervolume");
        editor.remove("trailertonnage");
        editor.remove("trailerweight");
        editor.remove("trailerreference");
        editor.remove("trailercountrycode");
        editor.commit();
    }


    /**
     * Current template.
     */

    public void setCurrentTemplateSerial(String serialNumber) {
        editor.putString("currenttemplate_serial", serialNumber);
        editor.commit();
    }

    public String getCurrentTemplateSerial() {
        return preferences.getString("currenttemplate_serial", "");
    }

    public void setPartialMutationsExecuted(boolean partialMutationsExecuted) {
        editor.putBoolean("partialmutationsexecuted", partialMutationsExecuted);
        editor.commit();
    }

    public boolean getPartialMutationsExecuted() {
        return preferences.getBoolean("partialmutationsexecuted", false);
    }

    /**
     * This key is not among those resetCurrentTemplate removes, so it survives a template reset.
     */
    public void setCurrentWaybillTrackUUID(String waybillTrackUUID) {
        editor.putString("currentwaybilltrackuuid", waybillTrackUUID);
        editor.commit();
    }

    public String getCurrentWaybillTrackUUID() {
        return preferences.getString("currentwaybilltrackuuid", "");
    }

    /**
     * Full reset that also clears template settings through ConfigurationHelper.
     */
    public void resetCurrentTemplate() {
        resetCurrentTemplate(true);
    }

    /**
     * Removes the per-waybill and per-trip keys in a single commit, so their getters return
     * defaults. For example, getTripCount gives 1 again, getPartialMutationLocationId gives -1 and
     * the origin and destination getters give null. Truck, trailer, user and sync-date keys are
     * left in place.
     */
    public void resetCurrentTemplate(boolean resetTemplateSettings) {

        editor.remove("currenttemplate_id");
        editor.remove("currenttemplate_serial");
        editor.remove("currentweighbill_deployed");
        editor.remove("currentweighbill_repetitive");
        editor.remove("currentweighbill_dispensation");
        editor.remove("currentweighbill_serial");
        editor.remove("currentweighbill_uuid");
        editor.remove("currentweighbill_referencenumber");
        editor.remove("currentweighbill_key");
        editor.remove("currentweighbill_deliverydate");
        editor.remove("currentweighbill_signature1");
        editor.remove("currentweighbill_signature2");
        editor.remove("currentweighbill_signature3");
        editor.remove("currentweighbill_signature4");
        editor.remove("currentweighbill_processmethod");
        editor.remove("currentweighbill_euralcode");
        editor.remove("currentwaybillcheckload");
        editor.remove("currentweighbill_amount_description");
        editor.remove("current_waybill_goods_item_designation");
        editor.remove("partialmutationlocationid");
        editor.remove("partialmutationsexecuted");
        editor.remove("weighingexecutedbeforetripend");
        editor.remove("totalamountloaded");
        editor.remove("totalamountunloaded");
        editor.remove("unloadamounttype");
        editor.remove("shouldshownotification");
        editor.remove("signature");
        editor.remove("shouldsignweighbill");
        editor.remove("shouldresettemplate");
        editor.remove("currentweighbillsignature2asked");
        editor.remove("waybilloriginlocation");
        editor.remove("waybilldestinationlocation");
        editor.remove("loadlocations");
        editor.remove("unloadlocations");
        editor.remove("tripcount");
        editor.remove("lastweighingdescription");
        editor.remove("lastweighingnumber");

        editor.remove("firstweighingserial");
        editor.remove("firstweighingbrutoweight");
        editor.remove("firstweighingtimestamp");

        editor.remove("waybillhasplanning");
        editor.remove("waybilloriginlocation");
        editor.remove("waybilldestinationlocation");
        editor.remove("load_performed");
        editor.remove("unload_performed");

        editor.remove("lastmutationamount");
        editor.remove("current_waybill_estimated_weight");
        // Committed before the optional ConfigurationHelper reset, so this file is already cleared
        // when that call runs.
        editor.commit();

        // Passing false clears only the preference keys above and keeps the template settings.
        if (resetTemplateSettings) {
            ConfigurationHelper.getInstance().resetTemplateSettings();
        }
        Log.i("", "Current template reset");
    }

    public void setPartialMutationLocationId(int locationId) {
        editor.putInt("partialmutationlocationid", locationId);
        editor.commit();
    }

    public int getPartialMutationLocationId() {
        // Returns -1 when no location is stored, including after a template reset.
        return preferences.getInt("partialmutationlocationid", -1);
    }

    public void setTripCount(int tripCount) {
        editor.putInt("tripcount", tripCount);
        editor.commit();
    }

    public int getTripCount() {
        // Reads as 1 when unset, including right after resetCurrentTemplate removes the key.
        return preferences.getInt("tripcount", 1);
    }

    public int getLastKnownVersionCode() {
        // Returns -1 when no version code has been recorded.
        return preferences.getInt("lastknownversioncode", -1);
    }

    public void setLastKnownVersionCode(int versionCode) {
        editor.putInt("lastknownversioncode", versionCode);
        editor.commit();
    }


    /**
     * Syncing
     */

    public void setSyncing(boolean syncing) {
        editor.putBoolean("syncing", syncing);
        editor.commit();
    }

    public boolean isSyncing() {
        return preferences.getBoolean("syncing", false);
    }

    public void setSyncProgress(double syncProgress) {
        // Narrowed to float because SharedPreferences has no double type. getSyncProgress widens
        // it back, so digits beyond float precision are lost.
        editor.putFloat("syncprogress", (float) syncProgress);
        editor.commit();
    }

    public double getSyncProgress() {
        // The stored float is widened to double; the default is 0 when no progress was saved.
        return preferences.getFloat("syncprogress", 0);
    }


    /**
     * Settings
     */

    public void restoreDefaultSettings(Context context) {
        // Goes through getInstance, which is this same object once init has run. Each setter
        // commits on its own, so these twelve calls make twelve separate writes. Tonnage keys and
        // the other keys in this file are left as they are.
        PreferencesHelper.getInstance().setTruckLicense("");
        PreferencesHelper.getInstance().setTruckCountryCode("");
        PreferencesHelper.getInstance().setTruckId(-1);
        PreferencesHelper.getInstance().setTruckReference("");
        PreferencesHelper.getInstance().setTruckVolume(0);
        PreferencesHelper.getInstance().setTruckWeight(0);
        PreferencesHelper.getInstance().setTrailerLicense("");
        PreferencesHelper.getInstance().setTrailerCountryCode("");
        PreferencesHelper.getInstance().setTrailerId(-1);
        PreferencesHelper.getInstance().setTrailerReference("");
        PreferencesHelper.getInstance().setTrailerVolume(0);
        PreferencesHelper.getInstance().setTrailerWeight(0);
        // A local editor on the app's default SharedPreferences, separate from the editor field.
        // Clearing it leaves this helper's own file as the lines above set it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.clear();
        editor.commit();
    }


    /**
     * Weighing and mutations.
     */

    public void resetFirstWeighing() {
        // The same three first-weighing keys that resetCurrentTemplate removes, cleared here on
        // their own in one commit.
        editor.remove("firstweighingserial");
        editor.remove("firstweighingbrutoweight");
        editor.remove("firstweighingtimestamp");
        editor.commit();
    }

    public void saveFirstWeighingSerial(String weighingSerial) {
        editor.putString("firstweighingserial", weighingSerial);
        editor.commit();
    }

    public String getFirstWeighingSerial() {
        // Returns null when no first weighing serial is stored.
        return preferences.getString("firstweighingserial", null);
    }


    public void saveFirstWeighingBrutoWeight(int brutoWeight) {
        editor.putInt("firstweighingbrutoweight", brutoWeight);
        editor.commit();
    }

    public int getFirstWeighingBrutoWeight() {
        // Returns -1 when no bruto weight is stored.
        return preferences.getInt("firstweighingbrutoweight", -1);
    }

    public void saveFirstWeighingTimestamp(String weighingTimestamp) {
        editor.putString("firstweighingtimestamp", weighingTimestamp);
        editor.commit();
    }

    public String getFirstWeighingTimestamp() {
        return preferences.getString("firstweighingtimestamp", "");
    }

    public void saveLastWeighingDescription(String description) {
        editor.putString("lastweighingdescription", description);
        editor.commit();
    }

    public String getLastWeighingDescription() {
        return preferences.getString("lastweighingdescription", null);
    }

    public void saveLastWeighingNumber(int lastWeightingNumber) {
        editor.putInt("lastweighingnumber", lastWeightingNumber);
        editor.commit();
    }

    public int getLastWeighingNumber() {
        return preferences.getInt("lastweighingnumber", 0);
    }


    public void setLastMutationAmount(BigDecimal amount) {
        // Converted to float on the way in, so any precision beyond float is lost.
        editor.putFloat("lastmutationamount", amount.floatValue());
        editor.commit();
    }

    public BigDecimal getLastMutationAmount() {
        // new BigDecimal(float) widens the value to double and keeps its exact binary value. For
        // example, 2.5 reads back as 2.5, but 0.1 reads back as 0.100000001490116119384765625.
        return new BigDecimal(preferences.getFloat("lastmutationamount", 0));
    }

    public void setLastSelectedWeighingType(Weighing.WeighingType weighingType) {
        editor.putInt("lastweighingtype", weighingType.getValue());
        editor.commit();
    }

    public Weighing.WeighingType getLastSelectedWeighingType() {
        // Defaults to the WeighingType whose value is 1 when no type has been saved.
        return Weighing.WeighingType.fromValue(preferences.getInt("lastweighingtype", 1));
    }

    public String getPushRegistrationId() {
        return preferences.getString("gcmregistrationid", "");
    }

    public void setPushRegistrationId(String registrationId) {
        editor.putString("gcmregistrationid", registrationId);
        editor.commit();
    }

    public void saveLastFinishTimeInMillis() {
        // A GregorianCalendar built with no arguments holds the current time, so this stores the
        // present moment as milliseconds since the epoch.
        GregorianCalendar today = new GregorianCalendar();
        editor.putLong("lastfinishtimeinmillis", today.getTimeInMillis());
        editor.commit();
    }

    public long getLastFinishTimeInMillis() {
        // Returns -1 when no finish time has been saved.
        return preferences.getLong("lastfinishtimeinmillis", -1);
    }


    public void saveLastWeighingMutationTimeInMillis() {
        GregorianCalendar today = new GregorianCalendar();
        editor.putLong("lastmutationtimeinmillis", today.getTimeInMillis());
        editor.commit();
    }

    public long getLastWeighingMutationTimeInMillis() {
        // Returns -1 when no mutation time has been saved.
        return preferences.getLong("lastmutationtimeinmillis", -1);
    }

    public void saveLastWeighingMutationSerial(String weighingSerial) {
        editor.putString("lastmutationserial", weighingSerial);
        editor.commit();
    }

    public String getLastMutationSerial() {
        return preferences.getString("lastmutationserial", "");
    }

    public void saveSettingsPasscode(String passCode) {
        editor.putString("settingspasscode", passCode);
        editor.commit();
    }

    public String getSettingsPasscode() {
        return preferences.getString("settingspasscode", "");
    }

    public void saveDeployNoteId(long id) {
        editor.putLong("deploynoteid", id);
        editor.commit();
    }

    public long getDeployNoteId() {
        return preferences.getLong("deploynoteid", -1);
    }

    public String getTemplatesSyncDate() {
        // Returns an empty string when no templates sync date has been stored.
        return preferences.getString("templatessyncdate", "");
    }

    public void saveTemplatesSyncDate(String templatesSyncDate) {
        editor.putString("templatessyncdate", templatesSyncDate);
        editor.commit();
    }

    public boolean getShouldShowNotification() {
        return preferences.getBoolean("shouldshownotification", false);
    }

    public void setShouldShowNotification(boolean showNotification) {
        editor.putBoolean("shouldshownotification", showNotification);
        editor.commit();
    }

    public String getLocationsSyncDate() {
        // Returns an empty string when no locations sync date has been stored.
        return preferences.getString("locationssyncdate", "");
    }

    public void setLocationsSyncDate(String locationsSyncDate) {
        editor.putString("locationssyncdate", locationsSyncDate);
        editor.commit();
    }

    public String getTrucksSyncDate() {
        return preferences.getString("truckssyncdate", "");
    }

    public void setTrucksSyncDate(String trucksSyncDate) {
        editor.putString("truckssyncdate", trucksSyncDate);
        editor.commit();
    }

    public String getTrailerssSyncDate() {
        return preferences.getString("trailerssyncdate", "");
    }

    public void setTrailerssSyncDate(String trailerssSyncDate) {
        editor.putString("trailerssyncdate", trailerssSyncDate);
        editor.commit();
    }

    public void setTotalAmountLoaded(BigDecimal amountLoaded) {
        editor.putString("totalamountloaded", amountLoaded.toString());
        editor.commit();
    }

    public BigDecimal getTotalAmountLoaded() {
        // Defaults to -1, not 0, when nothing has been stored. resetCurrentTemplate removes this
        // key, so the value returns to -1.
        return new BigDecimal(preferences.getString("totalamountloaded", "-1"));
    }

    public void setTotalAmountUnloaded(BigDecimal amountUnloaded) {
        editor.putString("totalamountunloaded", amountUnloaded.toString());
        editor.commit();
    }

    public BigDecimal getTotalAmountUnloaded() {
        // Returns 0 when unset.
        return new BigDecimal(preferences.getString("totalamountunloaded", "0"));
    }

    public BigDecimal getTotalAmountInTransport() {
        // Loaded minus unloaded: for example, 1200 loaded and 450 unloaded gives 750. With no
        // loaded amount stored, the -1 default gives -1 - 0 = -1.
        return getTotalAmountLoaded().subtract(getTotalAmountUnloaded());
    }


    /**
     * Unload amount type.
     */

    public UnitTypes.UnitType getUnloadAmountType() {
        // Falls back to KILOGRAM's value when no type is stored, then converts the int through
        // UnitType.fromInt.
        return UnitTypes.UnitType.fromInt(preferences.getInt("unloadamounttype", UnitTypes.UnitType.KILOGRAM.getValue()));
    }

    public void setUnloadAmountType(UnitTypes.UnitType unitType) {
        editor.putInt("unloadamounttype", unitType.getValue());
        editor.commit();
    }


    /**
     * Signature
     */

    public void saveSignature(String signature) {
        editor.putString("signature", signature);
        editor.commit();
    }

    public String getSignature() {
        // Returns null when no signature is stored.
        return preferences.getString("signature", null);
    }


    public void setShouldSignWeighbill(boolean shouldSignWeighbill) {
        editor.putBoolean("shouldsignweighbill", shouldSignWeighbill);
        editor.commit();
    }

    public boolean getShouldSignWeighbill() {
        return preferences.getBoolean("shouldsignweighbill", false);
    }


    public void setShouldResetTemplate(boolean shouldResetTemplate) {
        editor.putBoolean("shouldresettemplate", shouldResetTemplate);
        editor.commit();
    }

    public boolean getShouldResetWeighbill() {
        // Reads the key written by setShouldResetTemplate. Returns false when it is unset or after
        // resetCurrentTemplate removes it.
        return preferences.getBoolean("shouldresettemplate", false);
    }


    public boolean getCurrentWeighbillSignature2Asked() {
        return preferences.getBoolean("currentweighbillsignature2asked", false);
    }

    public void setCurrentWeighbillSignature2Asked(boolean signature2asked) {
        editor.putBoolean("currentweighbillsignature2asked", signature2asked);
        editor.commit();
    }


    public void setLastVersionCheckTimestamp(long lastVersionCheckTimestamp) {
        editor.putLong("lastversionchecktimestamp", lastVersionCheckTimestamp);
        editor.commit();
    }

    public long getLastVersionCheckTimestamp() {
        // Returns 0 when no version check has been recorded.
        return preferences.getLong("lastversionchecktimestamp", 0);
    }


    public void setLastWaybillCheckTimestamp(long lastWaybillCheckTimestamp) {
        editor.putLong("last_waybill_check_timestamp", lastWaybillCheckTimestamp);
        editor.commit();
    }

    public long getLastWaybillCheckTimestamp() {
        // Returns 0 when no waybill check has been recorded.
        return preferences.getLong("last_waybill_check_timestamp", 0);
    }


    public void setUseProximityFilter(boolean useProximityFilter) {
        editor.putBoolean("use_proximity_filter", useProximityFilter);
        editor.commit();
    }

    public boolean getUseProximityFilter() {
        // Defaults to true when the flag has never been written.
        return preferences.getBoolean("use_proximity_filter", true);
    }


    public void setWeighingExecutedBeforeTripEnd(boolean weighingExecutedBeforeTripEnd) {
        editor.putBoolean("weighingexecutedbeforetripend", weighingExecutedBeforeTripEnd);
        editor.commit();
    }

    public boolean getWeighingExecutedBeforeTripEnd() {
        return preferences.getBoolean("weighingexecutedbeforetripend", false);
    }


    /**
     * A null location is saved as an empty string rather than by removing the key. The getter
     * treats both cases the same, since neither parses as JSON.
     */
    public void setCurrentWaybillOriginLocation(TBLocation originLocation) {
        if (originLocation == null) {
            editor.putString("waybilloriginlocation", "");
        } else {
            editor.putString("waybilloriginlocation", originLocation.toJSON().toString());
        }

        editor.commit();
    }

    public TBLocation getCurrentWaybillOriginLocation() {
        try {
            // org.json throws JSONException on an empty or malformed string, so an unset key, a
            // location saved as null or bad JSON all make this return null; any JSONException
            // while building the TBLocation does the same.
            JSONObject locationJSON = new JSONObject(preferences.getString("waybilloriginlocation", ""));
            return new TBLocation(locationJSON);
        } catch (JSONException e) {
            return null;
        }
    }


    public void setCurrentWaybillDestinationLocation(TBLocation destinationLocation) {
        // Uses the same empty-string convention for null as the origin location.
        if (destinationLocation == null) {
            editor.putString("waybilldestinationlocation", "");
        } else {
            editor.putString("waybilldestinationlocation", destinationLocation.toJSON().toString());
        }

        editor.commit();
    }

    public TBLocation getCurrentWaybillDestinationLocation() {
        try {
            // Returns null in the same cases as the origin getter: unset, saved as null, or
            // unparsable.
            JSONObject locationJSON = new JSONObject(preferences.getString("waybilldestinationlocation", ""));
            return new TBLocation(locationJSON);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setCurrentWaybillHasPlanning(boolean currentWaybillHasPlanning) {
        editor.putBoolean("waybillhasplanning", currentWaybillHasPlanning);
        editor.commit();
    }

    public boolean getCurrentWaybillHasPlanning() {
        return preferences.getBoolean("waybillhasplanning", false);
    }


    /**
     * Reads, changes and writes back the whole JSON array. A missing or unparsable value starts a
     * new empty array, so text that cannot be parsed as an array is replaced by an array holding
     * only the new stop.
     */
    public void addLoadLocation(TBLocation tbLocation) {
        JSONArray locationsJSONArray = null;
        try {
            locationsJSONArray = new JSONArray(preferences.getString("loadlocations", ""));
        } catch (JSONException e) {
            locationsJSONArray = new JSONArray();
        }
        locationsJSONArray.put(tbLocation.toJSON());
        editor.putString("loadlocations", locationsJSONArray.toString());
        editor.commit();
    }

    /**
     * Needs at least one parsable stored load location. On an empty list, size() - 1 is -1 and
     * ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void removeLastLoadLocation() {
        // Builds the list through getLoadLocations, which skips entries that fail to parse, so
        // those entries are also dropped when the list is written back.
        ArrayList<TBLocation> loadLocations = getLoadLocations();

        // Remove the last entered load location.
        loadLocations.remove(loadLocations.size() - 1);

        // The remaining stops are serialised again in order, and the new array replaces the stored
        // one.
        JSONArray loadLocationsJSONArray = new JSONArray();
        for (TBLocation tbLocation : loadLocations) {
            loadLocationsJSONArray.put(tbLocation.toJSON());
        }

        editor.putString("loadlocations", loadLocationsJSONArray.toString());
        editor.commit();
    }


    /**
     * Returns the final array element, which is the most recently added stop. Returns null when
     * the list is unset or empty, or when that last entry fails to parse.
     */
    public TBLocation getLastLoadLocation() {
        JSONArray locationsJSONArray = null;
        try {
            locationsJSONArray = new JSONArray(preferences.getString("loadlocations", ""));
        } catch (JSONException e) {
            locationsJSONArray = new JSONArray();
        }


        if (locationsJSONArray.length() > 0) {
            try {
                return new TBLocation(locationsJSONArray.getJSONObject(locationsJSONArray.length() - 1));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Entries that throw JSONException are printed and skipped, so the list can be shorter than
     * the stored array. An unset key gives an empty list, never null.
     */
    public ArrayList<TBLocation> getLoadLocations() {
        JSONArray locationsJSONArray = null;
        try {
            locationsJSONArray = new JSONArray(preferences.getString("loadlocations", ""));
        } catch (JSONException e) {
            locationsJSONArray = new JSONArray();
        }

        ArrayList<TBLocation> loadLocations = new ArrayList<>();
        for (int i = 0; i < locationsJSONArray.length(); i++) {
            try {
                loadLocations.add(new TBLocation(locationsJSONArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return loadLocations;
    }

    /**
     * Same read-append-write as addLoadLocation, but on the separate unloadlocations key.
     */
    public void addUnloadLocation(TBLocation tbLocation) {
        JSONArray locationsJSONArray = null;
        try {
            locationsJSONArray = new JSONArray(preferences.getString("unloadlocations", ""));
        } catch (JSONException e) {
            locationsJSONArray = new JSONArray();
        }
        locationsJSONArray.put(tbLocation.toJSON());
        editor.putString("unloadlocations", locationsJSONArray.toString());
        editor.commit();
    }

    /**
     * Needs at least one parsable stored unload location, for the same reason as
     * removeLastLoadLocation. Unparsable entries are dropped when the list is rewritten.
     */
    public void removeLastUnloadLocation() {
        ArrayList<TBLocation> unloadLocations = getUnloadLocations();

        // Remove the last entered unload location.
        unloadLocations.remove(unloadLocations.size() - 1);

        JSONArray unloadLocationsJSONArray = new JSONArray();
        for (TBLocation tbLocation : unloadLocations) {
            unloadLocationsJSONArray.put(tbLocation.toJSON());
        }

        editor.putString("unloadlocations", unloadLocationsJSONArray.toString());
        editor.commit();
    }


    /**
     * Returns the most recently added unload stop, or null when there is none or it fails to
     * parse.
     */
    public TBLocation getLastUnloadLocation() {
        JSONArray locationsJSONArray = null;
        try {
            locationsJSONArray = new JSONArray(preferences.getString("unloadlocations", ""));
        } catch (JSONException e) {
            locationsJSONArray = new JSONArray();
        }

        if (locationsJSONArray.length() > 0) {
            try {
                return new TBLocation(locationsJSONArray.getJSONObject(locationsJSONArray.length() - 1));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Skips entries that fail to parse and returns an empty list, never null, when nothing is
     * stored.
     */
    public ArrayList<TBLocation> getUnloadLocations() {
        JSONArray locationsJSONArray = null;
        try {
            locationsJSONArray = new JSONArray(preferences.getString("unloadlocations", ""));
        } catch (JSONException e) {
            locationsJSONArray = new JSONArray();
        }

        ArrayList<TBLocation> unloadLocations = new ArrayList<>();
        for (int i = 0; i < locationsJSONArray.length(); i++) {
            try {
                unloadLocations.add(new TBLocation(locationsJSONArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return unloadLocations;
    }


    public void saveWeighingDelay(int weighingDelay) {
        editor.putInt("weighingdelay", weighingDelay);
        editor.commit();
    }

    public int getWeighingDelay() {
        // Returns 0 when no delay has been saved.
        return preferences.getInt("weighingdelay", 0);
    }

    public void savePartnerSyncDates(JSONObject partnerSyncDates) {
        editor.putString("partnersyncdates", partnerSyncDates.toString());
        editor.commit();
    }

    public JSONObject getPartnerSyncDates() {
        try {
            // Returns an empty JSONObject when nothing is stored or the text fails to parse, so
            // callers always receive a non-null object.
            return new JSONObject(preferences.getString("partnersyncdates", ""));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Uses apply instead of commit. Getters see the new value at once, while the disk write
     * happens in the background.
     */
    public void setLoadPerformed(boolean shouldLoad) {
        editor.putBoolean("load_performed", shouldLoad);
        editor.apply();
    }

    public void setUnloadPerformed(boolean unloadPerformed) {
        editor.putBoolean("unload_performed", unloadPerformed);
        editor.apply();
    }

    public boolean isLoadPerformed() {
        // Returns false when the key is unset or after resetCurrentTemplate removes
        // load_performed; the same holds for unload_performed below.
        return preferences.getBoolean("load_performed", false);
    }

    public boolean isUnloadPerformed() {
        return preferences.getBoolean("unload_performed", false);
    }
}
