/*
 * Returns the version code that the package manager records for the app's own package.
 */
package com.telnozo.flipclock;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version code from the package manager.
 */
public final class AppVersion {
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.error("debug", "Package not found: " + e.getMessage());
			// Callers get 0 instead of an exception when the package lookup fails.
			return 0;
		}
	}
}
