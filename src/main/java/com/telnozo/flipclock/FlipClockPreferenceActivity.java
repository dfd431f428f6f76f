/*
 * Configures one home-screen widget by editing a scratch copy of its preferences and committing
 * them only when OK is pressed. onCreate clears the scratch set, copies the widget's stored values
 * into it and binds the preference screen. Picking a tap action opens the system activity picker,
 * whose result returns through onActivityResult to update the summary and the scratch set. OK
 * marks the scratch set initialised, copies it onto the widget's own set, returns RESULT_OK and
 * broadcasts the update action; leaving any other way keeps the RESULT_CANCELED set in onCreate.
 * While the style's files are out of date, a progress bar replaces the usable OK button.
 */
package com.telnozo.flipclock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class FlipClockPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {
	// Members
	private int widgetId = 0;
	private boolean hideInfo = false;
	/**
	 * The scratch set, named with null, that this screen edits. Its values reach the widget's own
	 * set only through the copy in the OK handler.
	 */
	private WidgetPreferences widgetPrefs;
	/**
	 * Built with this activity. onResume schedules its refresh, and onPause removes its pending
	 * messages with code 0.
	 */
	private RefreshHandler refreshHandler = new RefreshHandler(this);
	
	// Preferences
	private Preference hourActionPref;
	private CheckBoxPreference minuteUseHourPref;
	private Preference minuteActionPref;
	
	// Views
	private Button okButton;
	private Button infoButton;
	private LinearLayout progressContainer;
	private ProgressBar progressBar;
	
	// Methods
	private String getAppLabel(ComponentName component) {
		// Every lookup failure shows a toast and returns null, so callers only need a null check.
		if (component == null) {
			Toast.makeText(getBaseContext(), "Component not found", Toast.LENGTH_LONG).show();
			return null;
		}
		
		final PackageManager packageManager = getPackageManager();
		try {
			final ApplicationInfo appInfo = packageManager.getApplicationInfo(component.getPackageName(), 0);
			if (appInfo == null) {
				Toast.makeText(getBaseContext(), "App info not found", Toast.LENGTH_LONG).show();
				return null;
			}
			
			final CharSequence appLabel = packageManager.getApplicationLabel(appInfo);
			if (appLabel == null) {
				Toast.makeText(getBaseContext(), "App label not found", Toast.LENGTH_LONG).show();
				return null;
			}
			
			return appLabel.toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(getBaseContext(), "Package not found", Toast.LENGTH_LONG).show();
			DebugLog.error(getLocalClassName(), "Package not found: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * requestCode 1 sets the hour tap action and 2 the minute one, matching onPreferenceClick; any
	 * other code does nothing. saveToPrefs is false when onCreate restores existing choices, so
	 * only picker results are written back. A null component or an unresolvable label leaves the
	 * summary untouched.
	 */
	private void setClickAction(int requestCode, ComponentName component, boolean saveToPrefs) {
		if (component == null) return;
		
		String appLabel = getAppLabel(component);
		if (appLabel == null) return;
		
		switch (requestCode) {
		case 1:
			hourActionPref.setSummary("Launch: " + appLabel);
			if (saveToPrefs)
				widgetPrefs.setClickHourAction(component);
			break;
		case 2:
			minuteActionPref.setSummary("Launch: " + appLabel);
			if (saveToPrefs)
				widgetPrefs.setClickMinuteAction(component);
			break;
		}
	}
	
	/**
	 * Returns true while the default style's files are out of date. In that case it shows the
	 * progress bar and disables OK, so an unfinished set can't be committed. Progress is the
	 * generator's static percent while it runs and 0 otherwise, out of a maximum of 100.
	 */
	final boolean updateGenerationProgress() {
		StylePreferences stylePrefs = new StylePreferences(this, "default");
		boolean styleUpToDate = stylePrefs.isStyleUpToDate(false);
		
		if (!styleUpToDate) {
			progressContainer.setVisibility(View.VISIBLE);
			okButton.setEnabled(false);
			
			progressBar.setMax(100);
			if (GenerateFiles.isRunning)
				progressBar.setProgress(GenerateFiles.progressPercent);
			else
				progressBar.setProgress(0);
			
			return true;
		}
		else {
			progressContainer.setVisibility(View.GONE);
			okButton.setEnabled(true);
			
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker that returns no data leaves the current choice as it is. resultCode is not
		// checked, only data.
		if (data != null) {
			setClickAction(requestCode, data.getComponent(), true);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			DebugLog.debug("debug", "FlipClockPreferenceActivity.onClick, buttonOK");
			
			// Initialised must be set before the copy so the widget's own set carries it. The
			// provider skips any widget whose set isn't initialised.
			widgetPrefs.setInitialised(true);
			widgetPrefs.copyTo(new WidgetPreferences(getApplicationContext(), Integer.toString(widgetId)));
			
			final Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	        setResult(RESULT_OK, resultValue);
	        
			// The broadcast makes the provider redraw every widget right away instead of at the
			// next minute alarm.
			sendBroadcast(FlipClockProvider.getUpdateIntent());
			finish();
		}
		else if (v == infoButton) {
			DebugLog.debug("debug", "FlipClockPreferenceActivity.onClick, buttonInfo");
			
			final Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
			intent.putExtra("HIDE_CONFIG", true);
			startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.debug("debug", "FlipClockPreferenceActivity.onCreate");
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			hideInfo = extras.getBoolean("HIDE_INFO", false);
		}
		
		// Clearing the null-named set first drops values left from an earlier session before the
		// widget's stored values are copied over it.
		widgetPrefs = new WidgetPreferences(getApplicationContext(), null);
		widgetPrefs.clear();
		
		WidgetPreferences initialPrefs = new WidgetPreferences(getApplicationContext(), Integer.toString(widgetId));
		initialPrefs.copyTo(widgetPrefs);
		
		// The preferences are added before the custom layout is set, and the findViewById and
		// findPreference calls below rely on both.
		addPreferencesFromResource(R.xml.flipclock_preference);
		setContentView(R.layout.flipclock_preference);
		
		okButton = (Button)findViewById(R.id.pref_button_ok);
		okButton.setOnClickListener(this);
		
		infoButton = (Button)findViewById(R.id.pref_button_info);
		infoButton.setOnClickListener(this);
		if (hideInfo)
			infoButton.setVisibility(View.GONE);
		
		progressContainer = (LinearLayout)findViewById(R.id.pref_progress_container);
		progressBar = (ProgressBar)findViewById(R.id.pref_progress_bar);
		
		hourActionPref = findPreference("widget_click_hour_action");
		hourActionPref.setOnPreferenceClickListener(this);
		
		minuteUseHourPref = (CheckBoxPreference)findPreference("widget_click_minute_use_hour");
		minuteUseHourPref.setOnPreferenceChangeListener(this);
		
		minuteActionPref = findPreference("widget_click_minute_action");
		minuteActionPref.setOnPreferenceClickListener(this);
		
		// Restores the summaries from the stored choices without writing them back. The checkbox
		// change is replayed by calling the listener directly, so the minute-action row starts
		// enabled or disabled to match; for example, true disables it.
		setClickAction(1, widgetPrefs.getClickHourAction(), false);
		onPreferenceChange(minuteUseHourPref, widgetPrefs.isClickMinuteUseHour());
		setClickAction(2, widgetPrefs.getClickMinuteAction(), false);
		
		// Cancellation is reported with the id up front, so backing out tells the host the widget
		// wasn't configured. The OK handler overwrites this with RESULT_OK.
		final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);
        
        // Sets the initial state of the progress bar and the OK button before the first refresh
        // arrives.
        updateGenerationProgress();
	}
	
	@Override
    public void onDestroy() {
		DebugLog.debug("debug", "FlipClockPreferenceActivity.onDestroy");
		super.onDestroy();
    }
	
	@Override
    protected void onPause() {
		DebugLog.debug("debug", "FlipClockPreferenceActivity.onPause");
		// Stops pending refreshes while the screen is hidden. onResume schedules them again.
		refreshHandler.removeMessages(0);
		super.onPause();
    }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		if ("widget_click_minute_use_hour".equals(key)) {
			// newValue is the checkbox's new Boolean. When minute taps reuse the hour action, the
			// minute picker row is disabled. Returning true lets the checkbox store the value.
			minuteActionPref.setEnabled(!((Boolean)newValue).booleanValue());
		}
		
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;
		int requestCode = 0;
		final String key = preference.getKey();
		if ("widget_click_hour_action".equals(key)) {
			requestCode = 1;
		}
		else if ("widget_click_minute_action".equals(key)) {
			requestCode = 2;
		}
		
		if (requestCode > 0) {
			// The picker lists launcher activities (MAIN plus LAUNCHER). The request code tells
			// onActivityResult which action the choice is for. Any other preference returns false,
			// so its default handling runs.
			final Intent main = new Intent(Intent.ACTION_MAIN, null);
		    main.addCategory(Intent.CATEGORY_LAUNCHER);
		    handled = true;
		
		    Intent chooser = new Intent(Intent.ACTION_PICK_ACTIVITY);
		    chooser.putExtra(Intent.EXTRA_INTENT, main);
		    startActivityForResult(chooser, requestCode);
		}
		
		return handled;
	}
	
	@Override
	protected void onResume() {
		DebugLog.debug("debug", "FlipClockPreferenceActivity.onResume");
		super.onResume();
		// Restarts the refreshes that onPause removed, so progress keeps updating when the user
		// returns.
		refreshHandler.scheduleRefresh();
	}
}
