/*
 * Tests the info screen opened from the launcher: its text, its Close button, and the Configure
 * button that leads to the settings screen for an initialised widget. Configure is hidden when
 * HIDE_CONFIG is set and when no widget is bound. With one initialised widget it opens that widget
 * directly; with several it asks through a chooser listing "Widget: <id>". The last test rebuilds
 * the activity from saved state that marks the chooser as showing, and checks that the chooser
 * comes back and still works.
 */
package com.telnozo.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The HIDE_CONFIG extra is added only when asked for, so its absence is the default case.
	 */
	private InfoActivity launch(boolean hideConfig) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, InfoActivity.class);
		if (hideConfig) {
			intent.putExtra("HIDE_CONFIG", true);
		}
		return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
	}

	/** Presses Configure and returns the widget id of the settings screen it opened. */
	private int configure(InfoActivity info, int pick) {
		info.findViewById(R.id.info_button_configure).performClick();
		CharSequence label = null;
		if (pick >= 0) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Select a widget", shadowOf(dialog).getTitle().toString());
			label = shadowOf(dialog).getItems()[pick];
			shadowOf(dialog).clickOnItem(pick);
		}
		Intent opened = shadowOf(info).getNextStartedActivity();
		assertEquals(FlipClockPreferenceActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("HIDE_INFO", false));
		int widgetId = opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		if (label != null) {
			assertEquals("Widget: " + widgetId, label.toString());
		}
		return widgetId;
	}

	@Test
	public void infoScreenShowsTextAndCloses() {
		InfoActivity info = launch(false);
		String text = ((TextView)info.findViewById(R.id.info_text)).getText().toString();
		assertTrue(text.contains("Flip Clock"));
		// The placeholder must already be replaced in the text that is shown.
		assertFalse(text.contains("[title]"));
		assertEquals(View.GONE, info.findViewById(R.id.info_button_configure).getVisibility());
		info.findViewById(R.id.info_button_close).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void configureOpensTheOneConfiguredWidgetOrAsksWhich() {
		// Widget 4 is bound but not initialised, so only widget 3 counts and Configure opens it
		// without a chooser.
		FlipClockProviderTest.addWidget(app, 3, true);
		FlipClockProviderTest.addWidget(app, 4, false);
		assertEquals(View.GONE, launch(true).findViewById(R.id.info_button_configure).getVisibility());
		InfoActivity info = launch(false);
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_button_configure).getVisibility());
		assertEquals(3, configure(info, -1));

		// With widgets 3 and 5 initialised, the chooser lists them in that order, so item 1 is
		// widget 5.
		FlipClockProviderTest.addWidget(app, 5, true);
		info = launch(false);
		assertEquals(5, configure(info, 1));
		// A widget added after the chooser closed is offered the next time it opens.
		FlipClockProviderTest.addWidget(app, 7, true);
		// The list now holds 3, 5 and 7, so item 2 opens widget 7.
		assertEquals(7, configure(info, 2));
	}

	@Test
	public void chooserShowingAtRotationComesBack() {
		FlipClockProviderTest.addWidget(app, 3, true);
		FlipClockProviderTest.addWidget(app, 5, true);
		// The state Activity saves for a showing managed dialog; Robolectric's showDialog keeps
		// its own dialogs, so recreate() alone would not save it.
		Bundle chooser = new Bundle();
		chooser.putBoolean("android:dialogShowing", true);
		chooser.putBundle("android:dialogHierarchy", new Bundle());
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] { 0 });
		// The saved id, 0, is the one the restored dialog is rebuilt for; the empty hierarchy
		// bundle gives it no view state to restore.
		dialogs.putBundle("android:dialog_0", chooser);
		Bundle saved = new Bundle();
		saved.putBundle("android:savedDialogs", dialogs);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup(saved).get();
		// Restoring brings back the chooser listing widgets 3 and 5, and choosing an item still
		// opens the settings screen for that widget.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Widget: 5", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(5, shadowOf(info).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
