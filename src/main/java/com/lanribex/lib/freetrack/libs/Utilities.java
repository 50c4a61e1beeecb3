package com.lanribex.lib.freetrack.libs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Helpers of the freetrack library.
 */
public class Utilities {

	/**
	 * The versionCode of the app that hosts the library, or 0 when its package cannot be looked up.
	 */
	public static int getVersionCode(Context context)
	{
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
