/*
 * Subclasses choose the file name through prefsName and the keys that may be copied through
 * getCopyKeys. The constructor opens the file and keeps a single editor for it. copyTo writes into
 * the target store's editor, and clear empties this store's own file; both commit their changes at
 * once.
 */
package com.telnozo.flipclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Wraps a SharedPreferences file; the default preferences are used when no name is given
 */
public abstract class PreferenceStore {
	protected Context context;
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;
	
	public PreferenceStore(Context context, String name) {
		this.context = context;
		if( name == null ) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		} else {
			preferences = this.context.getSharedPreferences( prefsName(name), Context.MODE_PRIVATE );
		}
		editor = preferences.edit();
	}
	
	/**
	 * Called from the base constructor before the subclass's fields are set, so an override can
	 * rely only on its argument.
	 */
	protected abstract String prefsName(String name);

	/**
	 * Copies the values whose keys are listed by getCopyKeys() into the given store
	 */
	public final void copyTo( PreferenceStore to ) {
		String [] keys = getCopyKeys();
		SharedPreferences.Editor toEditor = to.editor;
				
        // Keys are matched against the copy list without regard to case, so "Style_Version" would
        // match "style_version". Keys the target already has but that are not copied keep their
        // values.
        Map<String, ?> prefs = preferences.getAll();
        for (Map.Entry<String,?> entry : prefs.entrySet()) {
        	String key = entry.getKey();
			Object value = entry.getValue();
			if( value != null ) {
	        	boolean use = false;
	        	for( int i = 0; i < keys.length; ++ i ) {
	        		if( key.equalsIgnoreCase( keys[i])) {
	        			use = true;
	        			break;
	        		}
	        	}
	        	if( use ) {
					// Values of any other type, such as string sets, are skipped without notice.
					if( value instanceof Boolean ) {
						toEditor.putBoolean(entry.getKey(), (Boolean)value);
					} else if( value instanceof Float ) {
						toEditor.putFloat(entry.getKey(), (Float)value);
					} else if( value instanceof Integer ) {
						toEditor.putInt(entry.getKey(), (Integer)value);
					} else if( value instanceof Long ) {
						toEditor.putLong(entry.getKey(), (Long)value);
					} else if( value instanceof String ) {
						toEditor.putString(entry.getKey(), (String)value);
					}
	        	}
			}
        }

        // commit writes synchronously and returns whether the write succeeded, but the result is
        // ignored here.
        toEditor.commit();
	}

	protected abstract String[] getCopyKeys();
	
	public final void clear( ) {
		editor.clear();
		editor.commit();
	}
}
