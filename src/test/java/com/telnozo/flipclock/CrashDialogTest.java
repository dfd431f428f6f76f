/*
 * Checks how a provider crash is reported from start to finish. An update broadcast without widget
 * ids makes the provider throw, and the crash dialog then starts with the report in its stacktrace
 * extra. The test then checks the report's contents, that Send wraps the report in an email
 * chooser, and that both Send and Close finish the dialog.
 */
package com.telnozo.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashDialogTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void providerFailureOpensReportThatCanBeSent() {
		// An update without widget ids makes the provider fail
		HomeScreen.sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		Intent crash = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashDialog.class.getName(), crash.getComponent().getClassName());
		String report = crash.getStringExtra("stacktrace");
		// The report must carry device fields, memory figures, the exception type and the method
		// that threw it.
		for (String part : new String[] { "MODEL:", "NativeHeapSize:", "dalvikPss:", "NullPointerException", "FlipClockProvider.onReceive" }) {
			assertTrue(part, report.contains(part));
		}

		CrashDialog dialog = Robolectric.buildActivity(CrashDialog.class, crash).setup().get();
		assertEquals(app.getString(R.string.crash_title), ((TextView)dialog.findViewById(R.id.custom_title)).getText().toString());
		dialog.findViewById(R.id.crash_button_send).performClick();
		Intent chooser = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser holds the real send intent under EXTRA_INTENT, and its body text must equal
		// the report unchanged.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(report, email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(dialog.isFinishing());

		// A fresh dialog is built because the first one is already finishing after Send.
		dialog = Robolectric.buildActivity(CrashDialog.class, crash).setup().get();
		dialog.findViewById(R.id.crash_button_close).performClick();
		assertTrue(dialog.isFinishing());
	}
}
