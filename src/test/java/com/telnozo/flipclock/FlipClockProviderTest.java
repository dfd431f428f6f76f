/*
 * Tests the widget provider by binding widget ids, sending it home screen broadcasts and reading
 * back the views it hands the widget manager. Static helpers here set the local clock by moving
 * the default time zone, read which sheet file an image view shows, and bind widgets; other tests
 * reuse the last of these. The tests cover drawing initialised widgets from rendered sheets,
 * starting the generator when the style is stale or a sheet is missing, the sheet names looked up
 * in both time formats, the minute alarm, deleted widgets and the migration of older settings.
 */
package com.telnozo.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FlipClockProviderTest {
	private static final long DAY = 24 * 60 * 60 * 1000;

	private Application app;
	private AppWidgetManager appWidgetManager;

	/** Moves the default time zone so that the clock reads hour:minute:20 now. */
	static void setClock(int hour, int minute) {
		// The offset is how far the wanted time of day lies ahead of the current UTC time of day,
		// folded into plus or minus half a day. Example: 10:30 is 37,820,000 ms into the day. At
		// 20:00 UTC, which is 72,000,000 ms, floorMod gives 52,220,000. That exceeds half a day,
		// so it becomes -34,180,000, and local time reads 10:30:20. Landing on second 20 leaves 40
		// seconds before the minute turns.
		long offset = Math.floorMod((hour * 60L + minute) * 60000 + 20000 - System.currentTimeMillis(), DAY);
		TimeZone.setDefault(new SimpleTimeZone((int)(offset > DAY / 2 ? offset - DAY : offset), "test"));
	}

	/** The file name of the sheet an image view of the widget shows, or null. */
	static String imageName(View widget, int id) {
		// Reads the image view's private mUri field by reflection; the last path segment of that
		// URI is the sheet's file name.
		Uri uri = ReflectionHelpers.getField(widget.findViewById(id), "mUri");
		return uri == null ? null : uri.getLastPathSegment();
	}

	/** Binds a widget, marked initialised or not. */
	static void addWidget(Context context, int id, boolean initialised) {
		HomeScreen.bindWidget(context, id);
		// The initialised flag decides whether the provider draws the widget, as
		// drawsEachInitialisedWidget shows.
		new WidgetPreferences(context, Integer.toString(id)).setInitialised(initialised);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		appWidgetManager = AppWidgetManager.getInstance(app);
	}

	@After
	public void tearDown() {
		// setClock changes a JVM-wide default, so the default zone is reset here to keep it from
		// leaking into later tests.
		TimeZone.setDefault(null);
	}

	private View widget(int id) {
		return shadowOf(appWidgetManager).getViewFor(id);
	}

	private void update() {
		// The update intent comes from the provider itself, so these tests send whatever action
		// and extras it defines.
		HomeScreen.sendToProvider(app, FlipClockProvider.getUpdateIntent());
	}

	private String tapOpens(View widget, int id) {
		// The click fires the pending intent that the provider attached, and the next started
		// activity shows where it leads.
		widget.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void drawsEachInitialisedWidget() {
		// Marks the style current and renders only the two sheets needed at 10:30 in 24-hour
		// format, each named from the previous value and the current one.
		ShadowSettings.set24HourTimeFormat(true);
		setClock(10, 30);
		new StylePreferences(app, "default").isStyleUpToDate(true);
		FlipAnimator flipAnimator = new FlipAnimator(app);
		flipAnimator.initialize();
		flipAnimator.animateFlip(new String[] { "09", "10" });
		flipAnimator.animateFlip(new String[] { "29", "30" });
		addWidget(app, 1, true);
		addWidget(app, 2, false);

		update();
		View widget = widget(1);
		// On the first draw after the hour changes, the hour sheet sits in the dynamic slot and
		// the static slot is hidden.
		assertEquals(R.layout.content_standard_a, widget.getSourceLayoutResId());
		assertEquals("flip_29_30.png", imageName(widget, R.id.flip_right_image));
		assertEquals("flip_09_10.png", imageName(widget, R.id.flip_left_dynamic_image));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.flip_left_dynamic_container).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.flip_left_static_container).getVisibility());
		// With no app chosen, both halves open the info screen.
		assertEquals(InfoActivity.class.getName(), tapOpens(widget, R.id.flip_left));
		assertEquals(InfoActivity.class.getName(), tapOpens(widget, R.id.flip_right));
		// Widget 2 is not initialised, so it gets no views; both needed sheets exist, so no
		// generation service starts.
		assertNull(widget(2));
		assertNull(shadowOf(app).getNextStartedService());

		// The same hour again: the other layout, the hour resting in the static slot, the chosen apps on tap
		WidgetPreferences widgetPrefs = new WidgetPreferences(app, "1");
		// The tap actions are saved through the helper, but the flag is written straight into the
		// widget's file so that the minute half uses its own app.
		widgetPrefs.setClickHourAction(new ComponentName("com.example.notes", "com.example.notes.Main"));
		widgetPrefs.setClickMinuteAction(new ComponentName("com.example.mail", "com.example.mail.Inbox"));
		app.getSharedPreferences("widget.1", 0).edit().putBoolean("widget_click_minute_use_hour", false).commit();
		update();
		widget = widget(1);
		assertEquals(R.layout.content_standard_b, widget.getSourceLayoutResId());
		assertEquals("flip_09_10.png", imageName(widget, R.id.flip_left_static_image));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.flip_left_static_container).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.flip_left_dynamic_container).getVisibility());
		assertEquals("com.example.notes.Main", tapOpens(widget, R.id.flip_left));
		assertEquals("com.example.mail.Inbox", tapOpens(widget, R.id.flip_right));
	}

	@Test
	public void startsGenerationAndShowsLoadingWhenStyleStaleOrSheetMissing() {
		// No style version is stored yet, so the first update starts GenerateFiles and puts the
		// loading layout on the widget.
		addWidget(app, 1, true);
		update();
		assertEquals(GenerateFiles.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.layout.loading, widget(1).getSourceLayoutResId());

		// Now the style is current but no sheet is rendered, and the missing file alone starts
		// generation again.
		new StylePreferences(app, "default").isStyleUpToDate(true);
		update();
		assertEquals(GenerateFiles.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.layout.loading, widget(1).getSourceLayoutResId());
	}

	@Test
	public void namesLookedForAreThoseGenerated() {
		addWidget(app, 1, true);
		update();
		// Generates every sheet once, so each case below only looks files up; a service started in
		// any case would mean that a looked-up name was never generated.
		HomeScreen.runStartedServices(app);

		// time format, hour, minute, the hour sheet and the minute sheet looked for
		String[][] cases = {
			{ "24", "0", "0", "flip_23_00.png", "flip_59_00.png" },
			{ "12", "0", "5", "flip_11#PM_12#AM.png", "flip_04_05.png" },
			{ "12", "1", "5", "flip_12#AM_1#AM.png", "flip_04_05.png" },
			{ "12", "12", "5", "flip_11#AM_12#PM.png", "flip_04_05.png" },
			{ "12", "13", "5", "flip_12#PM_1#PM.png", "flip_04_05.png" } };
		// Each name pairs the value before with the current one and wraps at the bottom, so
		// 24-hour 0:00 looks for 23 to 00 and 59 to 00. In 12-hour mode the hours carry AM or PM:
		// hour 0 is 12#AM after 11#PM, and hour 12 is 12#PM after 11#AM.
		for (String[] c : cases) {
			String label = String.join(" ", c);
			ShadowSettings.set24HourTimeFormat(c[0].equals("24"));
			setClock(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
			// Resetting the stored hour to -1 makes each draw treat the hour as changed, so the
			// hour sheet shows in the dynamic slot.
			new WidgetPreferences(app, "1").updateHour(-1);
			update();
			assertNull(label, shadowOf(app).getNextStartedService());
			assertEquals(label, c[3], imageName(widget(1), R.id.flip_left_dynamic_image));
			assertEquals(label, c[4], imageName(widget(1), R.id.flip_right_image));
		}
	}

	@Test
	public void minuteAlarmSetWhenEnabledAndCancelledWhenDisabled() {
		AlarmManager alarmManager = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		// Enabling schedules one RTC alarm that repeats every 60,000 ms and sends the provider's
		// update action.
		HomeScreen.sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(60000, alarm.interval);
		// The trigger falls on second 59 of a minute and at most a minute ahead. The lower bound
		// allows a trigger up to a second in the past: if now is 12:00:59.5, the trigger may be
		// 12:00:59.0.
		assertEquals(59000, alarm.triggerAtTime % 60000);
		assertTrue(alarm.triggerAtTime > now - 1000 && alarm.triggerAtTime <= now + 60000);
		assertEquals("com.telnozo.flipclock.WIDGET_UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());

		// Disabling cancels the alarm, leaving none scheduled.
		HomeScreen.sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
	}

	@Test
	public void deletedWidgetIsSkipped() {
		// The style is current and the sheets are missing, yet the deleted widget causes neither
		// drawing nor generation, because deletion cleared its initialised flag.
		new StylePreferences(app, "default").isStyleUpToDate(true);
		addWidget(app, 1, true);
		HomeScreen.sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		assertFalse(new WidgetPreferences(app, "1").isInitialised());
		update();
		assertNull(widget(1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void updateMigratesSavedSettings() {
		// There are four starting points: widget 1 has only a swap_1 key in the app-wide file,
		// widgets 2 and 3 carry stored versions 2 and 3, and widget 4 has nothing.
		app.getSharedPreferences("com.telnozo.flipclock.preferences", 0).edit().putBoolean("swap_1", true).commit();
		app.getSharedPreferences("widget.2", 0).edit().putInt("widget_version", 2).commit();
		app.getSharedPreferences("widget.3", 0).edit().putInt("widget_version", 3).commit();
		for (int id = 1; id <= 4; id++) {
			HomeScreen.bindWidget(app, id);
		}
		int version = AppVersion.getVersionCode(app);
		// The installed version code exceeds every stored one, so each widget's saved settings are
		// older than the app.
		assertTrue(version > 3);

		HomeScreen.sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1, 2, 3, 4 }));
		// After the update, widgets 1 and 2 are initialised and 3 and 4 are not, and every widget
		// is stamped with the current version code.
		boolean[] initialised = { true, true, false, false };
		for (int id = 1; id <= 4; id++) {
			WidgetPreferences widgetPrefs = new WidgetPreferences(app, Integer.toString(id));
			assertEquals("widget " + id, initialised[id - 1], widgetPrefs.isInitialised());
			assertEquals("widget " + id, version, app.getSharedPreferences("widget." + id, 0).getInt("widget_version", 0));
		}
		// Migration starts no crash dialog or other activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
