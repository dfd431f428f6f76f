/*
 * Draws clock home-screen widgets from pre-rendered hour and minute images and keeps them updated
 * once a minute. onEnabled sets a repeating alarm that broadcasts the update action, and
 * onDisabled cancels it. onReceive turns that action and time or time-zone changes into an update
 * of every widget of this provider, migrates preferences on system update requests, and opens the
 * crash activity on any exception. onUpdate first requires the style's generated files to be
 * current; otherwise it starts the generation service and shows a loading layout. For each
 * initialised widget it then picks the image files, chooses a layout and the static or flipping
 * hour view, and sets the tap actions.
 */
package com.telnozo.flipclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

public class FlipClockProvider extends AppWidgetProvider {
	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public static Intent getUpdateIntent() {
		// onReceive tests this same action string, and both the alarm and the settings screen send
		// this intent, so all of them must agree on it.
		return new Intent("com.telnozo.flipclock.WIDGET_UPDATE");
	}
	
	/**
	 * Replaces each listed widget with the loading layout, which holds no image or tap action.
	 */
	private static void showLoadingWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Load the content view on the widget
		final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
        	int appWidgetId = appWidgetIds[i];
        	DebugLog.debug("debug", "loading widget " + Integer.toString(appWidgetId));
        	final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.loading);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}
	
	private static PendingIntent getUpdatePendingIntent(Context context) {
		// Request code 0 and the same action yield a matching PendingIntent each time, so the
		// cancel in onDisabled finds the alarm set in onEnabled.
		return PendingIntent.getBroadcast(context, 0, getUpdateIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Mark each deleted widget as not initialised
		int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
        	int appWidgetId = appWidgetIds[i];
        	DebugLog.debug("debug", "onDeleted: " + Integer.toString(appWidgetId));
    		
    		WidgetPreferences widgetPrefs = new WidgetPreferences(context, Integer.toString(appWidgetId));
    		widgetPrefs.setInitialised(false);
        }
	}
	
	@Override
	public void onDisabled(Context context) {
		DebugLog.debug("debug", "onDisabled");
		// Cancel the update intent
		PendingIntent pi = getUpdatePendingIntent(context);
		getAlarmManager(context).cancel(pi);
	}
	
	@Override
	public void onEnabled(Context context) {
		DebugLog.debug("debug", "onEnabled");
		// Start just before the next minute and then repeat every minute
		PendingIntent pi = getUpdatePendingIntent(context);
		// Rounds down to the start of the current minute, adds one minute and subtracts one
		// second. For example, at 10:15:30 the first alarm fires at 10:15:59, then every 60000 ms.
		// An RTC alarm does not wake the device, so a tick due while asleep is delivered on wake.
		long wakeup = (System.currentTimeMillis() / 60000) * 60000 + 60000 - 1000;
		getAlarmManager(context).setRepeating(AlarmManager.RTC, wakeup, 60000, pi);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			DebugLog.debug("debug", "onReceive: " + action);
			
			if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
				Intent.ACTION_TIME_CHANGED.equals(action) ||
				"com.telnozo.flipclock.WIDGET_UPDATE".equals(action)
				) {
				
				// These actions always update every widget of this provider, since the intents
				// carry no ids.
				ComponentName thisAppWidget = new ComponentName(context.getApplicationContext(), FlipClockProvider.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				
				// Builds an id list only for the debug log, for example {12,15,}.
				String ids = "";
				for (int i = 0, N = appWidgetIds.length; i < N; i++) {
					int id = appWidgetIds[i];
					ids += Integer.toString(id) + ",";
				}
				DebugLog.debug("debug", "update widget: {" + ids + "}");
				
				onUpdate(context.getApplicationContext(), appWidgetManager, appWidgetIds);
			}
			else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
				Bundle extras = intent.getExtras();
	        	int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        	// A delete without a valid id is ignored.
	        	if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
	            	onDeleted(context.getApplicationContext(), new int[] { appWidgetId });
			}
			else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
				Bundle extras = intent.getExtras();
				// Each widget's preferences are migrated before the base class dispatches the
				// update to onUpdate, so the drawing reads migrated values.
				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				for (int i = 0, N = appWidgetIds.length; i < N; i++) {
					int id = appWidgetIds[i];
					DebugLog.debug("debug", "check widget preference update: " + Integer.toString(id));
					WidgetPreferences widgetPrefs = new WidgetPreferences(context, Integer.toString(id));
					widgetPrefs.migrateIfNeeded(id);
				}
				
				super.onReceive(context, intent);
			}
			else {
				super.onReceive(context, intent);
			}
		}
		catch (Exception e) {
			// Display the crash dialog if we catch an exception
			CrashDialog.startCrashActivity(context, e);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Check that the files are up to date
		StylePreferences stylePrefs = new StylePreferences(context, "default");
		boolean styleUpToDate = stylePrefs.isStyleUpToDate(false);
		
		if (!styleUpToDate) {
			// isRunning is a static flag shared with the service, so a second start is skipped
			// while one runs. The early return leaves every widget on the loading layout until a
			// later update finds the files current.
			if (GenerateFiles.isRunning) {
				DebugLog.debug("debug", "still waiting for service");
			}
			else {
				DebugLog.debug("debug", "starting service");
				final Intent serviceIntent = new Intent(context, GenerateFiles.class);
				context.startService(serviceIntent);
			}
			
			// Display information to user
			showLoadingWidgets(context, appWidgetManager, appWidgetIds);
			
			return;
		}
		
		// Update each of the widgets
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
        	int appWidgetId = appWidgetIds[i];
        	
        	WidgetPreferences widgetPrefs = new WidgetPreferences(context, Integer.toString(appWidgetId));
        	// A widget not yet confirmed on the settings screen, or marked by onDeleted, is
        	// skipped and keeps whatever it last showed.
        	boolean initialisedPref = widgetPrefs.isInitialised();
        	if (!initialisedPref) {
        		DebugLog.debug("debug", "widget not initialised");
        		
        		continue;
        	}
        	
        	DebugLog.debug("debug", "updating " + Integer.toString(appWidgetId));
        	
        	// Get the next minute so that the user sees the correct time after waking up
            Calendar now = Calendar.getInstance();
            // Adding one second offsets the alarm that fires one second early, so the time read is
            // the minute about to start; an alarm at 10:15:59 reads 10:16.
            now.add(Calendar.MILLISECOND, 1000);
            int currentMinutes = now.get(Calendar.MINUTE);
            // The previous minute wraps, so 00 pairs with 59. The pair of previous and current
            // values names the image for the flip between them.
            String prevMinutesVal = String.format("%02d", (currentMinutes == 0) ? 59 : (currentMinutes - 1));
            String currMinutesVal = String.format("%02d", currentMinutes);
            
            // Use the 24 hour format if the device is set to it
          	String fileHourVal;
          	String prevHourVal;
          	int currentHour;
            if (DateFormat.is24HourFormat(context)) {
            	currentHour = now.get(Calendar.HOUR_OF_DAY);
            	// In 24-hour mode both values are zero-padded, and hour 0 pairs with 23.
            	prevHourVal = String.format("%02d", (currentHour == 0) ? 23 : (currentHour - 1));
            	fileHourVal = String.format("%02d", currentHour);
            }
            else {
            	currentHour = now.get(Calendar.HOUR);
            	
            	boolean isAM = now.get(Calendar.AM_PM) == Calendar.AM;
          		
            	// Calendar.HOUR runs 0 to 11, so 0 is shown as 12.
            	currentHour = (currentHour == 0) ? 12 : currentHour;
            	int prevHour = (currentHour == 1) ? 12 : (currentHour - 1);
            	prevHourVal = Integer.toString(prevHour);
            	// The previous hour stays in the current half of the day except at 12, where it
            	// falls in the other half. So 12 PM pairs with 11#AM, 1 PM with 12#PM and 12 AM
            	// with 11#PM.
            	prevHourVal += ((currentHour == 12) ? isAM : !isAM) ? "#PM" : "#AM";
            	fileHourVal = Integer.toString(currentHour);
            	fileHourVal += isAM ? "#AM" : "#PM";
            }
            
            // Locate the rendered images for the hour and minute flips
            File fullBottomHour = FlipAnimator.getImageFile(context, new String[] { prevHourVal, fileHourVal });
            File fullBottomMinute = FlipAnimator.getImageFile(context, new String[] { prevMinutesVal, currMinutesVal });
            // If either image is missing, the service is started and all widgets, not just this
            // one, show loading. The loop then stops for this update.
            boolean filesExist = fullBottomHour.exists() && fullBottomMinute.exists();
            if (!filesExist) {
            	DebugLog.debug("debug", "file not found, starting service");
            	// Start the service if the image files aren't found
        		final Intent serviceIntent = new Intent(context, GenerateFiles.class);
        		context.startService(serviceIntent);
            	
            	// Display information to user
            	showLoadingWidgets(context, appWidgetManager, appWidgetIds);
            	
            	return;
            }
          	
            // The layout depends on toggleSwap's result for this widget, choosing between the A
            // and B layouts.
            int layoutID = widgetPrefs.toggleSwap() ? R.layout.content_standard_a : R.layout.content_standard_b;
          	Uri fullBottomMinutesUri;
          	Uri fullBottomHourUri;
          	// Below API level 8 (FROYO), the URI is parsed from the bare path; later versions get
          	// a file: URI from Uri.fromFile.
          	if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.FROYO) {
          		fullBottomMinutesUri = Uri.parse(fullBottomMinute.getAbsolutePath());
          		fullBottomHourUri = Uri.parse(fullBottomHour.getAbsolutePath());
          	}
          	else {
          		fullBottomMinutesUri = Uri.fromFile(fullBottomMinute);
          		fullBottomHourUri = Uri.fromFile(fullBottomHour);
          	}
          	
            // Load the content view on the widget
            final RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);
            views.setImageViewUri(R.id.flip_right_image, fullBottomMinutesUri);
            
            // Check the state to see if the hour has updated
            boolean updatedHour = widgetPrefs.updateHour(currentHour);
            if (updatedHour) {
            	// Reveal the dynamic flip layout and make the static layout invisible
            	views.setViewVisibility(R.id.flip_left_dynamic_container, View.VISIBLE);
            	views.setImageViewUri(R.id.flip_left_dynamic_image, fullBottomHourUri);
            	views.setViewVisibility(R.id.flip_left_static_container, View.INVISIBLE);
            	views.setImageViewResource(R.id.flip_left_static_image, 0);	// Also remove the drawable from the hidden image
            }
            else {
            	// Hide the dynamic flip layout and reveal the static layout
            	views.setViewVisibility(R.id.flip_left_dynamic_container, View.INVISIBLE);
            	views.setImageViewResource(R.id.flip_left_dynamic_image, 0);	// Also remove the drawable from the hidden image
            	views.setViewVisibility(R.id.flip_left_static_container, View.VISIBLE);
            	views.setImageViewUri(R.id.flip_left_static_image, fullBottomHourUri);
            }
            
            Intent leftIntent;
            ComponentName leftComponent = widgetPrefs.getClickHourAction();
            // With no stored hour action, a tap opens the info screen; otherwise it launches the
            // chosen component with ACTION_MAIN.
            if (leftComponent == null) {
            	DebugLog.debug("debug", "left click: info");
            	leftIntent = new Intent(context, InfoActivity.class);
            }
            else {
            	DebugLog.debug("debug", "left click: " + leftComponent.flattenToString());
            	leftIntent = new Intent(Intent.ACTION_MAIN);
        		leftIntent.setComponent(leftComponent);
            }
            // Both tap intents use request code 0. PendingIntent matching compares action and
            // component, so the hour and minute intents stay distinct when their targets differ.
            PendingIntent leftPending = PendingIntent.getActivity(context, 0, leftIntent, 0);
            views.setOnClickPendingIntent(R.id.flip_left, leftPending);
            
            boolean rightUseLeft = widgetPrefs.isClickMinuteUseHour();
            // When minute taps reuse the hour action, the minute side gets the very same
            // PendingIntent.
            PendingIntent rightPending = leftPending;
            if (!rightUseLeft) {
	            Intent rightIntent;
	            ComponentName rightComponent = widgetPrefs.getClickMinuteAction();
	            if (rightComponent == null) {
	            	DebugLog.debug("debug", "right click: info");
	            	rightIntent = new Intent(context, InfoActivity.class);
	            }
	            else {
	            	DebugLog.debug("debug", "right click: " + rightComponent.flattenToString());
	            	rightIntent = new Intent(Intent.ACTION_MAIN);
	        		rightIntent.setComponent(rightComponent);
	            }
	            rightPending = PendingIntent.getActivity(context, 0, rightIntent, 0);
            }
            else {
            	DebugLog.debug("debug", "right click: left click");
            }
            views.setOnClickPendingIntent(R.id.flip_right, rightPending);
            
            // Tell the widget manager
            appWidgetManager.updateAppWidget(appWidgetId, views);
            DebugLog.debug("debug", "widget updated");
        }
	}
}
