/*
 * Runs the sheet generator service once and checks its foreground notification, the files it
 * writes and what it does at the end. A second test checks that FlipAnimator refuses value arrays
 * of the wrong length.
 */
package com.telnozo.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GenerateFilesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void generatesEverySheetThenMarksStyleAndUpdates() {
		// Creates the service and handles one intent on the test thread, so all sheets are written
		// before the assertions run.
		GenerateFiles service = Robolectric.buildIntentService(GenerateFiles.class, new Intent(app, GenerateFiles.class))
				.create().handleIntent().get();

		// Shown in the foreground while the sheets render, removed at the end
		Notification notification = ReflectionHelpers.getField(service, "notification");
		// The service ran in the foreground under id 1 with a notification that cannot be cleared,
		// and asked for that notification to be removed when it left the foreground.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
		assertEquals(R.layout.notification, notification.contentView.getLayoutId());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A full run leaves 85 files in the app's files directory.
		assertEquals(85, app.getFilesDir().list().length);
		Bitmap sheet = BitmapFactory.decodeFile(new File(app.getFilesDir(), "flip_59_00.png").getPath());
		// Each sheet is a row of ten tiles, and each tile is 1.5 times as wide as the sheet is
		// tall; a sheet 100 pixels tall would be 1,500 wide.
		int tileWidth = sheet.getHeight() * 3 / 2;
		assertEquals(10 * tileWidth, sheet.getWidth());
		Bitmap first = Bitmap.createBitmap(sheet, 0, 0, tileWidth, sheet.getHeight());
		Bitmap last = Bitmap.createBitmap(sheet, 9 * tileWidth, 0, tileWidth, sheet.getHeight());
		// The first and last tiles must differ and the last must not be fully transparent, which
		// shows that the frames actually progress.
		assertFalse(first.sameAs(last));
		assertFalse(last.sameAs(Bitmap.createBitmap(tileWidth, sheet.getHeight(), Bitmap.Config.ARGB_8888)));

		// When it finishes, the service marks the default style current, broadcasts the widget
		// update and clears the shared running flag.
		assertTrue(new StylePreferences(app, "default").isStyleUpToDate(false));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.telnozo.flipclock.WIDGET_UPDATE".equals(i.getAction())));
		assertFalse(GenerateFiles.isRunning);
	}

	@Test
	public void animateFlipNeedsOneValuePerSlot() {
		FlipAnimator flipAnimator = new FlipAnimator(app);
		flipAnimator.initialize();
		// animateFlip needs exactly two values, the old one and the new one; one or three values
		// return null and write no file.
		assertNull(flipAnimator.animateFlip(new String[] { "01" }));
		assertNull(flipAnimator.animateFlip(new String[] { "01", "02", "03" }));
		assertEquals(0, app.getFilesDir().list().length);
	}
}
