package com.telnozo.flipclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Example home screen: binds a widget to FlipClockProvider, sends it the broadcasts a home screen
 * sends, configures it through FlipClockPreferenceActivity and shows what the widget draws.
 * Run with: mvn -B -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	static final int WIDGET_ID = 1;

	/** Binds a widget id to the provider, as the home screen does when the widget is placed. */
	static void bindWidget(Context context, int id) {
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, FlipClockProvider.class));
	}

	/** Sends a widget broadcast to the provider, as the home screen does, and lets it run. */
	static void sendToProvider(Context context, Intent intent) {
		// The explicit component sends the broadcast to the provider alone.
		intent.setComponent(new ComponentName(context, FlipClockProvider.class));
		context.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper; idling runs the provider before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services that the app started, then delivers what they broadcast. */
	static void runStartedServices(Application app) {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			// Each started intent is handled as GenerateFiles. The loop repeats until nothing
			// started is left.
			Robolectric.buildIntentService(GenerateFiles.class, service).create().handleIntent().destroy();
		}
		// Delivers the update broadcast the services sent when they finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric's window draws no frames: stamps the frame's time, as a window does, and draws it. */
	private static void drawFrame(View widget, Bitmap bitmap) {
		ReflectionHelpers.setField(ReflectionHelpers.getField(widget, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// Clears the last frame, so the bitmap holds only the frame drawn now.
		bitmap.eraseColor(0);
		widget.draw(new Canvas(bitmap));
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		bindWidget(app, WIDGET_ID);
		sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		sendToProvider(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { WIDGET_ID }));

		// The configure step: the screen opens, the images are generated, its refresh enables OK
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, FlipClockPreferenceActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
		ActivityController<FlipClockPreferenceActivity> screen = Robolectric.buildActivity(FlipClockPreferenceActivity.class, configure).setup();
		runStartedServices(app);
		// A second of looper time lets the screen's refresh see generation done and enable OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.get().findViewById(R.id.pref_button_ok).performClick();
		System.out.println("configure result: " + (shadowOf(screen.get()).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
		// Runs what OK started and delivers its update, so the widget view exists before it is
		// read.
		runStartedServices(app);

		View widget = shadowOf(appWidgetManager).getViewFor(WIDGET_ID);
		System.out.println("time format: " + (DateFormat.is24HourFormat(app) ? "24-hour" : "12-hour"));
		System.out.println("layout: " + app.getResources().getResourceEntryName(widget.getSourceLayoutResId()));
		for (int id : new int[] { R.id.flip_left_static_image, R.id.flip_left_dynamic_image, R.id.flip_right_image }) {
			ImageView image = widget.findViewById(id);
			System.out.println(app.getResources().getResourceEntryName(id) + ": " + ReflectionHelpers.getField(image, "mUri")
					+ (((View)image.getParent()).getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		for (int id : new int[] { R.id.flip_left, R.id.flip_right }) {
			widget.findViewById(id).performClick();
			Intent opened = shadowOf(app).getNextStartedActivity();
			System.out.println(app.getResources().getResourceEntryName(id) + " tap opens: " + opened.getComponent().flattenToShortString());
		}

		// Shows the widget in a window and draws its frames for a second, while the flip plays
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		home.setContentView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		// The widget has a size only after the layout pass that the idle above ran.
		Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
		// Twenty frames 50 ms apart cover one second; the bitmap keeps only the last frame.
		for (int frame = 0; frame < 20; frame++) {
			drawFrame(widget, bitmap);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Resolved against the working directory, which is the project root under Maven.
		File png = new File("target/widget.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("widget drawn to " + png.getAbsolutePath());

		// The launcher opens the info screen
		Activity info = Robolectric.buildActivity(InfoActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, InfoActivity.class)).setup().get();
		System.out.println("info screen Configure button: " + (info.findViewById(R.id.info_button_configure).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
