/*
 * Per-widget settings kept in a preferences file named "widget." plus the key, using the context,
 * preferences and editor from PreferenceStore. Each setter commits right away. migrateIfNeeded
 * records the app version per widget and marks widgets from older installs as initialised.
 * getCopyKeys returns the seven keys this store writes.
 */
package com.telnozo.flipclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public final class WidgetPreferences extends PreferenceStore {

	public WidgetPreferences(Context context, String key) {
		super(context, key);
	}

	@Override
	protected final String prefsName(String prefsKey) {
		return "widget." + prefsKey;
	}

	@Override
	protected final String[] getCopyKeys() {
		return new String[] {
        	"widget_version", "widget_initialised", "widget_swap", "widget_hour",
        	"widget_click_hour_action", "widget_click_minute_use_hour", "widget_click_minute_action"
        };
	}
	
	/**
	 * A missing version counts as 0, but a swap_<id> entry in the old shared preferences file
	 * marks the widget as version 1. When the stored version differs from the app's, any version
	 * from 1 to 2 is marked initialised and the current version is saved; a fresh widget at 0 only
	 * gets the version written. Example: id 5 with swap_5 and app version 4 gives last = 1, so it
	 * is marked initialised and 4 is stored.
	 */
	public final void migrateIfNeeded(int appWidgetId) {
		int appWidgetVersion = AppVersion.getVersionCode(context);
        int lastWidgetVersion = preferences.getInt("widget_version", 0);
        if(lastWidgetVersion == 0) {
        	SharedPreferences oldPrefs = context.getSharedPreferences("com.telnozo.flipclock.preferences", Context.MODE_PRIVATE);
        	if(oldPrefs.contains("swap_" + Integer.toString(appWidgetId)))
        		lastWidgetVersion = 1;
        }
        if(lastWidgetVersion != appWidgetVersion) {
        	if(lastWidgetVersion > 0) {
        		DebugLog.debug("debug", "updating widget from " + Integer.toString(lastWidgetVersion) + " to " + Integer.toString(appWidgetVersion));
        		if(lastWidgetVersion < 3) {
	            	setInitialised(true);
        		}
        	}
        	editor.putInt("widget_version", appWidgetVersion);
        	editor.commit();
        }
	}

    public final boolean isInitialised() {
    	return preferences.getBoolean("widget_initialised", false);
    }
    
    public final void setInitialised(boolean value) {
    	editor.putBoolean("widget_initialised", value);
    	editor.commit();
    }

    /**
     * Stores the hour and reports whether it changed. The first call compares against a default of
     * 0, so storing 0 first returns false.
     */
    public final boolean updateHour(int value) {
        int lastHour = preferences.getInt("widget_hour", 0);
        
        editor.putInt("widget_hour", value);
        editor.commit();
        
        return value != lastHour;
    }

    /**
     * Returns the new value; the default is false, so the first call returns true.
     */
    public final boolean toggleSwap() {
        boolean swap = !preferences.getBoolean("widget_swap", false);
        
        editor.putBoolean("widget_swap", swap);
        editor.commit();
        
        return swap;
    }

    public final ComponentName getClickHourAction() {
    	String clickHourAction = preferences.getString("widget_click_hour_action", "");
    	if(clickHourAction == "")
    		return null;
    	// unflattenFromString reads the package/class form that setClickHourAction writes.
    	return ComponentName.unflattenFromString(clickHourAction);
    }
    
    public final void setClickHourAction(ComponentName clickHourAction) {
        // flattenToString is called on the argument, so a null argument throws a
        // NullPointerException.
        editor.putString("widget_click_hour_action", clickHourAction.flattenToString());
        editor.commit();
    }

    /**
     * Defaults to true when never set.
     */
    public final boolean isClickMinuteUseHour() {
    	return preferences.getBoolean("widget_click_minute_use_hour", true);
    }
    
    public final ComponentName getClickMinuteAction() {
    	String clickMinuteAction = preferences.getString("widget_click_minute_action", "");
    	if(clickMinuteAction == "")
    		return null;
    	return ComponentName.unflattenFromString(clickMinuteAction);
    }
    
    public final void setClickMinuteAction(ComponentName clickMinuteAction) {
        editor.putString("widget_click_minute_action", clickMinuteAction.flattenToString());
        editor.commit();
    }

}
