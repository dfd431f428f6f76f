/*
 * Keeps per-style settings in a file named "style." plus the given name. It records the app
 * version code that last generated the style, so callers can tell whether the style must be
 * regenerated; copyTo carries over only style_version.
 */
package com.telnozo.flipclock;

import android.content.Context;

public final class StylePreferences extends PreferenceStore {
	public StylePreferences(Context context, String name) {
		super(context,name);
	}
	
	@Override
	protected final String prefsName(String name) {
		return "style." + name;
	}
	
	public final boolean isStyleUpToDate(boolean update) { 
		int appCode = AppVersion.getVersionCode(context);
		int clockCode = preferences.getInt("style_version", 0);
		
		// A missing key reads as 0, so with a threshold of 3 a fresh file gives false.
		boolean upToDate = clockCode >= context.getResources().getInteger(R.integer.style_generate_version_code);
		if( update ) {
			if( !upToDate ) {
				DebugLog.debug("debug", "updating style from " + Integer.toString(clockCode) + " to " + Integer.toString(appCode));
			}
			// The current app code is stored even when the style was already up to date. The
			// returned value reflects the state before this write.
			editor.putInt("style_version", appCode);
			editor.commit();
		}
		
		return upToDate;
	}
	
	@Override
	protected final String[] getCopyKeys() {
		return new String[] { 
				"style_version" 
		};
	}
}
