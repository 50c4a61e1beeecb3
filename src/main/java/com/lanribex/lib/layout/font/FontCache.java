package com.lanribex.lib.layout.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Loads each font from the app's assets once and hands out the same Typeface afterwards.
 */
public class FontCache {

	private static final String TAG = "FontCache";

	private static final HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

	/**
	 * The path is relative to the assets folder, e.g. "fonts/PTSans.ttf". A font that cannot be
	 * loaded gives null, which setTypeface treats as the default font.
	 */
	public static Typeface getTypeface(String path, Context context) {
		synchronized (fontCache) {
			Typeface typeface = fontCache.get(path);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), path);
				} catch (Exception e) {
					Log.d(TAG, "getTypeface: could not load " + path, e);
					return null;
				}
				fontCache.put(path, typeface);
			}
			return typeface;
		}
	}
}
