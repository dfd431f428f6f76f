/*
 * Tests the widget settings screen by opening it with a configure intent for a widget id. The
 * first test sets the generator's shared status to running and checks that the screen shows
 * progress and keeps OK disabled. It then ends generation and marks the style current, so that a
 * refresh after a second enables OK. Pressing OK saves the widget, returns its id and broadcasts
 * an update, while Back cancels without saving. The second test picks apps for the tap actions
 * through pick-activity results and checks what gets stored.
 */
package com.telnozo.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FlipClockPreferenceActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs the activity through its full lifecycle, then drains the main looper so that work
	 * posted during setup has run before any assertion.
	 */
	private FlipClockPreferenceActivity open(int widgetId) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, FlipClockPreferenceActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		FlipClockPreferenceActivity activity = Robolectric.buildActivity(FlipClockPreferenceActivity.class, configure).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void configureWaitsForImagesThenSavesTheWidget() {
		// A non-default value is stored in the widget's own file, widget.<id>, before opening, so
		// the unchecked box shows that the screen loads it.
		app.getSharedPreferences("widget.7", 0).edit().putBoolean("widget_click_minute_use_hour", false).commit();
		// GenerateFiles keeps its status in static fields that the screen reads; setting them
		// fakes a run at 40 percent, and the finally block resets them so later tests start idle.
		GenerateFiles.isRunning = true;
		GenerateFiles.progressPercent = 40;
		try {
			FlipClockPreferenceActivity activity = open(7);
			View ok = activity.findViewById(R.id.pref_button_ok);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.pref_progress_container).getVisibility());
			assertEquals(40, ((ProgressBar)activity.findViewById(R.id.pref_progress_bar)).getProgress());
			assertFalse(ok.isEnabled());
			assertFalse(((CheckBoxPreference)activity.findPreference("widget_click_minute_use_hour")).isChecked());

			GenerateFiles.isRunning = false;
			// The order matters: generation is marked finished and the style current before the
			// looper advances one second, so the screen's next check hides the progress.
			new StylePreferences(app, "default").isStyleUpToDate(true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.GONE, activity.findViewById(R.id.pref_progress_container).getVisibility());
			assertTrue(ok.isEnabled());

			// OK marks widget 7 initialised, keeps the unchecked box, returns RESULT_OK with the
			// id and sends the update action the provider listens for.
			ok.performClick();
			assertTrue(new WidgetPreferences(app, "7").isInitialised());
			assertFalse(new WidgetPreferences(app, "7").isClickMinuteUseHour());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			assertTrue(activity.isFinishing());
			assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.telnozo.flipclock.WIDGET_UPDATE".equals(i.getAction())));
		} finally {
			GenerateFiles.isRunning = false;
			GenerateFiles.progressPercent = 0;
		}

		// Widget 8 is never confirmed: Info passes HIDE_CONFIG to the info screen, and Back gives
		// RESULT_CANCELED with nothing initialised.
		FlipClockPreferenceActivity activity = open(8);
		activity.findViewById(R.id.pref_button_info).performClick();
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getBooleanExtra("HIDE_CONFIG", false));
		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(new WidgetPreferences(app, "8").isInitialised());
	}

	@Test
	public void tapActionsArePickedAndSaved() {
		// Registers an installed app so that the label lookup for the picked component can find
		// "Notes".
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		shadowOf(app.getPackageManager()).installPackage(notes);

		FlipClockPreferenceActivity activity = open(7);
		ListView list = activity.getListView();
		// List position 0 is the hour action; picking it starts a pick-activity request, whose
		// result carries the chosen component.
		shadowOf(list).performItemClick(0);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setClassName("com.example.notes", "com.example.notes.Main"));
		assertEquals("Launch: Notes", activity.findPreference("widget_click_hour_action").getSummary().toString());

		Preference minuteAction = activity.findPreference("widget_click_minute_action");
		assertFalse(minuteAction.isEnabled());
		// Position 1 turns off the option that makes the minute half use the hour's action, which
		// enables the separate minute action.
		shadowOf(list).performItemClick(1);
		assertTrue(minuteAction.isEnabled());

		shadowOf(list).performItemClick(2);
		pick = shadowOf(activity).getNextStartedActivityForResult();
		// A component whose package is not installed is refused with a toast and leaves the minute
		// action unset, as the null check below confirms.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).setClassName("com.example.gone", "com.example.gone.Main"));
		assertEquals("Package not found", ShadowToast.getTextOfLatestToast());

		// The picks are written only on OK: the hour component is stored and the minute action
		// stays null.
		activity.findViewById(R.id.pref_button_ok).performClick();
		WidgetPreferences widgetPrefs = new WidgetPreferences(app, "7");
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), widgetPrefs.getClickHourAction());
		assertFalse(widgetPrefs.isClickMinuteUseHour());
		assertNull(widgetPrefs.getClickMinuteAction());
	}
}
