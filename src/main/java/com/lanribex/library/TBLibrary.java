/*
 * Holds shared constants for missing location readings and for network timeouts, plus helpers that
 * read the platform API level and tint the system overscroll drawables.
 */
package com.lanribex.library;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class TBLibrary {

	/**
	 * Markers for missing location data, one per type: an int marker, a double altitude and a
	 * large int distance.
	 */
	public static final int NO_GPS_VALUE = -1000;
	public static final double NO_GPS_ALTITUDE_VALUE = 0.0d;
	public static final int NO_GPS_DISTANCE = 999999999;

	public static final int SOCKET_TIME_OUT_TIME_SHORT = 30000;
	public static final int SOCKET_TIME_OUT_TIME_LONG = 60000;
	public static final int CONNECTION_TIMEOUT_TIME = 30000;
	
	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Looks up the framework's overscroll glow and edge drawables by name and multiplies their
	 * colours by newColor. If the platform has no drawable of that name, getIdentifier yields 0
	 * and getDrawable throws Resources.NotFoundException.
	 */
	public static void brandGlowEffect(Context context, int newColor) {
		//change the default glow to the specified 'newColor'
        final int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
        final Drawable androidGlow = context.getResources().getDrawable(glowDrawableId);
        androidGlow.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
        //change the edge to the specified one, too
        final int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        final Drawable androidEdge = context.getResources().getDrawable(edgeDrawableId);
        androidEdge.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
    }

}
