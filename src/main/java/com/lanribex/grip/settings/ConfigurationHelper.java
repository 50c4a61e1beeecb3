package com.lanribex.grip.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanribex.grip.R;

/**
 * Helper for application settings storage.
 */
public class ConfigurationHelper {

	// Singleton reference
	private static ConfigurationHelper instance = null;

	// Editable storage references
	private SharedPreferences preferences;
	/**
	 * One editor is shared by every setter. Changes staged on it by one method are written by the
	 * next commit() or apply() from any method.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Inits the singleton instance with the given context.
	 * 
	 * @param context 
	 *        the context to use for loading stored settings.
	 */
	public static void init(Context context){
		// Only the first call creates the instance. Contexts passed to later calls are ignored.
		if(ConfigurationHelper.instance == null){
			ConfigurationHelper.instance = new ConfigurationHelper(context);
		}
	}
	
	/**
	 * Returns singleton instance of this helper.
	 * 
	 * @return
	 * 			the helper instance or null if not {@link #init(Context)}ed yet.
	 */
	public static ConfigurationHelper getInstance(){
		// Stays null until init(Context) has run, so callers must init first.
		return ConfigurationHelper.instance;
	}
	
	/**
	 * Privatized constructor. Inits the preferences file with
	 * a {@link SharedPreferences} object.
	 * @param c
	 * 		The context used by this helper.
	 */
	private ConfigurationHelper(Context c){
		
		// The file name comes from a string resource. Changing that resource points at a different
		// file, and settings already stored under the old name are no longer read.
		String id = c.getResources().getString(R.string.configuration_name);
		
		// MODE_PRIVATE keeps the file readable only by this application.
		this.preferences = c.getSharedPreferences(id, Context.MODE_PRIVATE);
		// The editor is created once and reused for the lifetime of the singleton.
		this.editor = preferences.edit();
	}

	/**
	 * Clears all settings.
	 */
	public void clearAllData() {
		// The editor applies clear() before any puts staged in the same commit, so values staged
		// earlier on the shared editor survive the clear.
		editor.clear();
		// commit() writes synchronously and returns success, which is ignored here.
		editor.commit();
	}

	/**
	 * Resets all settings related to template loading.
	 */
	public void resetTemplateSettings() {

		// Only the non-prefixed template keys are removed. The matching "default_" keys stay, so
		// their getters keep returning stored defaults after a reset.
		editor.remove("manualmutation");
		editor.remove("waitforweighing");
		editor.remove("combinationmutation");
		editor.remove("tonnagemutation");
		editor.remove("executeweighing");
		editor.remove("weighingtype");
		editor.remove("originweighing");
		editor.remove("signbegeleidingsbrief2");
		editor.remove("signbegeleidingsbrief4");
		editor.remove("autofinishgps");
		editor.remove("autofinishgpsdistance");
		editor.remove("manualmutationunit");
        editor.remove("overridable_origin");
        editor.remove("overridable_destination");
        editor.remove("large_shipments");
        editor.remove("no_end_date");
		editor.remove("estimate_weight");
		// This key is also read by getUseFreetrack(), which returns false after a reset until it
		// is set again.
		editor.remove("use_freetrack");
		
		// All removals above are written in one commit.
		editor.commit();
	}
	
	public void setUseDayTracking(boolean use){
		editor.putBoolean("daytracking", use);
		editor.commit();
	}
	
	public boolean getUseDayTracking(){
		return preferences.getBoolean("daytracking", false);
	}

	public void setDayTrackingStorageDays(int days){
		editor.putInt("daytrackingstoragedays", days);
		editor.commit();
	}

	public int getDayTrackingStorageDays(){
		// Falls back to 2 days when nothing is stored.
		return preferences.getInt("daytrackingstoragedays", 2);
	}

	public void setConfirmTrip(boolean enable){
		editor.putBoolean("confirmtrip", enable);
		editor.commit();
	}

	public boolean getConfirmTrip(){
		// Unset means enabled, unlike most flags here that default to false.
		return preferences.getBoolean("confirmtrip", true);
	}

	public boolean getRelationUseFreetrack(){
		return preferences.getBoolean("relation_use_freetrack", false);
	}

	public void setRelationUseFreetrack(boolean useFreetrack){
		editor.putBoolean("relation_use_freetrack", useFreetrack);
		editor.commit();
	}

	public void setChangeDeliveryDate(boolean enable){
		editor.putBoolean("changedeliverydate", enable);
		editor.commit();
	}
	
	public boolean getChangeDeliveryDate(){
		return preferences.getBoolean("changedeliverydate", false);
	}

	/**
	 * Sets the default mutation input method setting.
	 */
	public void setMutationInputMethod(int mutationInputMethod){
		editor.putInt("mutationinputmethod", mutationInputMethod);
		editor.commit();
	}

	/**
	 * Returns the mutation input method, defaulting to 1 if not set.
	 */
	public int getMutationInputMethod(){
		// Falls back to method 1 when nothing is stored.
		return preferences.getInt("mutationinputmethod", 1);
	}

	/**
	 * Sets the ask confirmation flag for manual weighing units
	 * for weighing that is followed up by a mutation
	 */
	public void setAskWeighingMutationConfirmation(boolean askConfirmation){
		editor.putBoolean("weighingmutationconfirmation", askConfirmation);
		editor.commit();
	}

	/**
	 * Returns the flag which indicates if the driver should be asked to confirm manual unit for
	 * weighings that are followed by a mutation.
	 */
	public boolean getAskWeighingMutationConfirmation(){
		return preferences.getBoolean("weighingmutationconfirmation", true);
	}

	/**
	 * On/Off switch for license checking.
	 */
	public boolean getCheckLicense() {
		return preferences.getBoolean("check_license", false);
	}

	public void setCheckLicense(boolean checkLicense) {
		this.editor.putBoolean("check_license", checkLicense);
		this.editor.commit();
	}

	/**
	 * On/off switch for freetrack tracking.
	 */
	public boolean getUseFreetrack() {
		return preferences.getBoolean("use_freetrack", false);
	}

	public void setUseFreetrack(boolean useFreetrack) {
		this.editor.putBoolean("use_freetrack", useFreetrack);
		this.editor.commit();
	}

	/**
	 * Sets the default manual mutation setting.
	 */
	public void setDefaultManualMutation(boolean manualMutation){
		editor.putBoolean("default_manualmutation", manualMutation);
		editor.commit();
	}

	/**
	 * Returns the default manual mutation setting.
	 */
	public boolean getDefaultManualMutation(){
		return preferences.getBoolean("default_manualmutation", true);
	}

	/**
	 * Sets the default wait for weighing setting.
	 */
	public void setDefaultWaitForWeighing(boolean waitForWeighing){
		editor.putBoolean("default_waitforweighing", waitForWeighing);
		editor.commit();
	}

	/**
	 * Returns the default wait for weighing setting.
	 */
	public boolean getDefaultWaitForWeighing(){
		return preferences.getBoolean("default_waitforweighing", true);
	}

	/**
	 * Sets the default combination mutation setting.
	 */
	public void setDefaultCombinationMutation(boolean combinationMutation){
		editor.putBoolean("default_combinationmutation", combinationMutation);
		editor.commit();
	}

	/**
	 * Returns the default combination mutation setting.
	 */
	public boolean getDefaultCombinationMutation(){
		return preferences.getBoolean("default_combinationmutation", true);
	}

	/**
	 * Sets the default tonnage mutation setting.
	 */
	public void setDefaultTonnageMutation(boolean tonnageMutation){
		editor.putBoolean("default_tonnagemutation", tonnageMutation);
		editor.commit();
	}

	/**
	 * Returns the default tonnage mutation setting.
	 */
	public boolean getDefaultTonnageMutation(){
		return preferences.getBoolean("default_tonnagemutation", false);
	}

	/**
	 * Sets the default execute weighing setting.
	 */
	public void setDefaultExecuteWeighing(boolean executeWeighing){
		editor.putBoolean("default_executeweighing", executeWeighing);
		editor.commit();
	}

	/**
	 * Returns the default execute weighing setting.
	 */
	public boolean getDefaultExecuteWeighing(){
		return preferences.getBoolean("default_executeweighing", true);
	}

	/**
	 * Sets the default weighing type setting.
	 */
	public void setDefaultWeighingType(String weighingType){
		editor.putString("default_weighingtype", weighingType);
		editor.commit();
	}

	/**
	 * Returns the default weighing type setting.
	 */
	public String getDefaultWeighingType(){
		// Falls back to the literal "choose" when no type is stored.
		return preferences.getString("default_weighingtype", "choose");
	}

	/**
	 * Sets the default auto finish on gps setting.
	 */
	public void setDefaultAutoFinishOnGps(boolean autoFinishOnGps){
		editor.putBoolean("default_autofinishgps", autoFinishOnGps);
		editor.commit();
	}

	/**
	 * Returns the default auto finish on gps setting.
	 */
	public boolean getDefaultAutoFinishOnGps(){
		return preferences.getBoolean("default_autofinishgps", true);
	}

	/**
	 * Sets the default auto finish on gps distance setting.
	 */
	public void setDefaultAutoFinishOnGpsDistance(int autoFinishOnGpsDistance){
		editor.putInt("default_autofinishgpsdistance", autoFinishOnGpsDistance);
		editor.commit();
	}

	/**
	 * Returns the default auto finish on gps distance setting.
	 */
	public int getDefaultAutoFinishOnGpsDistance(){
		// Falls back to 250 when nothing is stored.
		return preferences.getInt("default_autofinishgpsdistance", 250);
	}

	/**
	 * Sets the default sign Begeleidingsbrief2 setting.
	 */
	public void setDefaultSignBegeleidingsbrief2(boolean signBegeleidingsbrief2){
		editor.putBoolean("default_signbegeleidingsbrief2", signBegeleidingsbrief2);
		editor.commit();
	}

	/**
	 * Returns the default sign Begeleidingsbrief2 setting.
	 */
	public boolean getDefaultSignBegeleidingsbrief2(){
		return preferences.getBoolean("default_signbegeleidingsbrief2", false);
	}

	/**
	 * Sets the default sign Begeleidingsbrief4 setting.
	 */
	public void setDefaultSignBegeleidingsbrief4(boolean signBegeleidingsbrief4){
		editor.putBoolean("default_signbegeleidingsbrief4", signBegeleidingsbrief4);
		editor.commit();
	}

	/**
	 * Returns the default sign Begeleidingsbrief4 setting.
	 */
	public boolean getDefaultSignBegeleidingsbrief4(){
		return preferences.getBoolean("default_signbegeleidingsbrief4", false);
	}

	public void setDefaultWeighingMoment(int weighingMoment){
		editor.putInt("default_weighingmoment", weighingMoment);
		editor.commit();
	}

	public int getDefaultWeighingMoment(){
		return preferences.getInt("default_weighingmoment", 0);
	}

	public void setDefaultNewLocationSingleUse(boolean singleUse){
		editor.putBoolean("default_newlocationsingleuse", singleUse);
		editor.commit();
	}
	
	public boolean getDefaultNewLocationSingleUse(){
		return preferences.getBoolean("default_newlocationsingleuse", false);
	}

	public void setDefaultOverridableOrigin(boolean overridable){
		// apply() updates memory at once and writes to disk asynchronously with no result. Any
		// other change staged on the shared editor is written with it.
		editor.putBoolean("default_overridable_origin", overridable).apply();
	}

	public boolean getDefaultOverridableOrigin(){
		return preferences.getBoolean("default_overridable_origin", false);
	}

	public void setDefaultOverridableDestination(boolean overridable){
		editor.putBoolean("default_overridable_destination", overridable).apply();
	}

	public boolean getDefaultOverridableDestination(){
		return preferences.getBoolean("default_overridable_destination", false);
	}

	public void setDefaultLargeShipments(boolean largeShipments){
		editor.putBoolean("default_large_shipments", largeShipments).apply();
	}

	public boolean getDefaultLargeShipments(){
		return preferences.getBoolean("default_large_shipments", false);
	}

	public void setDefaultNoEndDate(boolean noEndDate){
		editor.putBoolean("default_no_end_date", noEndDate).apply();
	}

	public boolean getDefaultNoEndDate(){
		return preferences.getBoolean("default_no_end_date", false);
	}

	public boolean getDefaultEstimateWeight(){
		return preferences.getBoolean("default_estimate_weight", false);
	}

	public void setDefaultEstimateWeight(boolean noEndDate){
		editor.putBoolean("default_estimate_weight", noEndDate).apply();
	}
}
