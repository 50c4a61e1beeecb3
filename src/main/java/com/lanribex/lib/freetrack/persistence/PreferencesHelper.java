/*
 * Reads and writes the library's settings in a private SharedPreferences file named by a string
 * resource. Every setter writes through one shared editor and calls apply(), so the write is
 * queued asynchronously while an immediate read on the same preferences already sees the new
 * value. Getters supply defaults when a key is missing.
 */
package com.lanribex.lib.freetrack.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanribex.lib.freetrack.R;

public class PreferencesHelper {

	private Context mContext;
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	public PreferencesHelper(Context context) {
		preferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE);
		editor = preferences.edit();
		mContext = context;
	}
	
	/**
	 * Empties both the library's named file and the app's default preferences, so any values the
	 * host app keeps in its default preferences are erased too.
	 */
	public void clearAllPreferences(){
		editor.clear();
		editor.apply();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.clear();
	    editor.apply();
	}

	public void setCurrentTrackUUID(String uuid) {
		editor.putString("currenttrackuuid", uuid);
		editor.apply();
	}

	public String getCurrentTrackUUID() {
		// null means no track is currently set.
		return preferences.getString("currenttrackuuid", null);
	}

	public void setTracking(boolean isTracking) {
		editor.putBoolean("istracking", isTracking);
		editor.apply();
	}

	public boolean isTracking() {
		return preferences.getBoolean("istracking", false);
	}

	public int getCurrentTrackStatus() {
		// 0 is returned until a status has been stored.
		return preferences.getInt("current_track_status", 0);
	}

	public void setCurrentTrackStatus(int status) {
		editor.putInt("current_track_status", status);
		editor.apply();
	}

	 //BASE URL
	public void setBaseUrl(String baseUrl){
		editor.putString("base_url", baseUrl);
		editor.apply();
	}
	
	public String getBaseUrl(){
		// FTHttpClient reads this only when the singleton is first created, so a change made
		// afterwards does not affect requests.
		return preferences.getString("base_url", "");
	}
	
	public void setSessionId(String sessionId){
		editor.putString("session_identifier", sessionId);
		editor.apply();
	}
	
	public String getSessionId(){
		// Every request with a session header sends this value, including "" when nothing is
		// stored.
		return preferences.getString("session_identifier", "");
	}

}
