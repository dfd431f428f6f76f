/*
 * Checks two preference helpers against the raw shared preference files: copying one widget's
 * settings into another's, and the style version check.
 */
package com.telnozo.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void copyToTakesListedKeysIgnoringCaseAndKnownTypesOnly() {
		// Four keys of different types are stored. After the copy, only the mixed-case boolean and
		// the int arrive, so key names match regardless of case and the string and string set are
		// dropped.
		app.getSharedPreferences("widget.1", 0).edit()
				.putBoolean("Widget_Swap", true)
				.putInt("widget_hour", 5)
				.putString("widget_other", "x")
				.putStringSet("widget_click_hour_action", Collections.singleton("x"))
				.commit();
		new WidgetPreferences(app, "1").copyTo(new WidgetPreferences(app, "2"));
		assertEquals(Map.of("Widget_Swap", true, "widget_hour", 5), app.getSharedPreferences("widget.2", 0).getAll());
	}

	@Test
	public void styleIsUpToDateFromTheGenerateVersionCodeOn() {
		// The threshold is the style_generate_version_code resource: a missing version or one
		// below it counts as stale, and an equal version counts as current.
		int generateCode = app.getResources().getInteger(R.integer.style_generate_version_code);
		assertFalse(new StylePreferences(app, "default").isStyleUpToDate(false));
		app.getSharedPreferences("style.default", 0).edit().putInt("style_version", generateCode - 1).commit();
		assertFalse(new StylePreferences(app, "default").isStyleUpToDate(false));
		app.getSharedPreferences("style.default", 0).edit().putInt("style_version", generateCode).commit();
		assertTrue(new StylePreferences(app, "default").isStyleUpToDate(false));
	}
}
