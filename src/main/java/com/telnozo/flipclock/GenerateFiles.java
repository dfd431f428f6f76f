/*
 * Background service that renders every flip sheet the clock uses while showing a progress
 * notification. onHandleIntent puts the service in the foreground, then has one FlipAnimator
 * render 85 sheets: 60 minute changes, the 23 to 00 hour change and 24 twelve-hour changes
 * carrying AM or PM. The public static fields isRunning and progressPercent are updated while this
 * runs. Once every sheet is done, the style is marked up to date and a widget update is broadcast.
 * The notification is removed in a finally block, and any exception goes to CrashDialog.
 */
package com.telnozo.flipclock;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class GenerateFiles extends IntentService {
	public static boolean isRunning = false;
	public static int progressPercent = 0;
	
	private RemoteViews notificationView;
	private NotificationManager notificationManager;
	private Notification notification;
	private int progress;
	
	private void stopNotification() {
		DebugLog.debug("debug", "GenerateFiles.notificationStop");
		// stopForeground is looked up by reflection; older platforms fall back to setForeground
		try {
			Method stopForeground = getClass().getMethod("stopForeground", new Class[] {Boolean.TYPE});
			stopForeground.invoke(this, true);
		} catch(NoSuchMethodException e1) {
			notificationManager.cancel(1);
			setForeground(false);
		} catch(Exception e2) {
			Log.w(getPackageName(), "Unable to invoke startForeground", e2);
		}
	}
	
	/**
	 * Called once per sheet, with 85 as the total (60 + 1 + 24). progress starts at 1 from setup,
	 * so the k-th call reports k * 100 / 85 and the last reports 100.
	 */
	private void updateProgress() {
		DebugLog.debug("debug", "progress: " + Integer.toString(progress) + " / " + Integer.toString(85));
		progressPercent = progress * 100 / 85;
		notificationView.setProgressBar(R.id.notification_progress, 85, ++progress, false);
		notificationManager.notify(1 , notification);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			DebugLog.debug("debug", "service run");

			DebugLog.debug("debug", "start notification");
			DebugLog.debug("debug", "GenerateFiles.notificationStart");
			
			String title = getString(R.string.app_name);
			String text = getString(R.string.notification_ticker).replaceAll("\\[title\\]", title);
			String longtext = getString(R.string.notification_title).replaceAll("\\[title\\]", title);

			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			progress = 0;
			notificationView = new RemoteViews(getPackageName(), R.layout.notification);
			notificationView.setTextViewText(R.id.notification_title, longtext);
			notificationView.setProgressBar(R.id.notification_progress, 73, ++progress, false);
			notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
			// Ongoing and no-clear flags keep the user from dismissing the notification while
			// rendering runs.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notification.contentView = notificationView;
			notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, InfoActivity.class), 0);
			
			// startForeground is looked up by reflection; older platforms fall back to setForeground
			try {
				Method startForeground = getClass().getMethod("startForeground", new Class[] {Integer.TYPE, Notification.class});
				startForeground.invoke(this, 1, notification);
			} catch(NoSuchMethodException e1) {
				setForeground(true);
				notificationManager.notify(1, notification);
			} catch(Exception e2) {
				Log.w(getPackageName(), "Unable to invoke startForeground", e2);
			}

			try {
				// isRunning is true only while sheets are rendered; the finally below resets it
				// even when rendering throws.
				isRunning = true;
				
				try {
					FlipAnimator flipAnimator = new FlipAnimator(this);
					flipAnimator.initialize();
					
					for(int i = 0; i < 60; i++)
					{
						// Each minute sheet flips from the previous minute and wraps at the start:
						// i = 0 gives 59 to 00, and i = 7 gives 06 to 07.
						int j = (i == 0 ? 59 : i - 1);
						String[] values = new String[] {
							String.format("%02d", j),
							String.format("%02d", i)
						};
						flipAnimator.animateFlip(values);
						
						updateProgress();
					}
					{
						String[] values = new String[] {
							"23",
							"00"
						};
						flipAnimator.animateFlip(values);
						
						updateProgress();
					}
					// Hours are twelve-hour and unpadded, with the suffix after '#' drawn as side
					// text. At i = 12 the suffix switches, giving 11#AM to 12#PM and 11#PM to
					// 12#AM, while i = 1 wraps 12 to 1 and keeps the suffix.
					for(int i = 1; i <= 12; i++)
					{
						String prevHour = (i == 1 ? "12" : Integer.toString(i - 1));
						String hour = Integer.toString(i);
						{
							String[] values = new String[] {
								prevHour + "#AM",
								hour + (i < 12 ? "#AM" : "#PM")
							};
							flipAnimator.animateFlip(values);

							updateProgress();
						}
						{
							String[] values = new String[] {
								prevHour + "#PM",
								hour + (i < 12 ? "#PM" : "#AM")
							};
							flipAnimator.animateFlip(values);

							updateProgress();
						}
					}
					
					DebugLog.debug("debug", "generation complete");
				} finally {
					DebugLog.debug("debug", "isRunning = false");
					isRunning = false;
				}
				DebugLog.debug("debug", "signal complete");
				
				// Reached only when every sheet rendered, since an exception jumps to the outer
				// finally and the catch.
				StylePreferences stylePreferences = new StylePreferences(getApplicationContext(), "default");
				stylePreferences.isStyleUpToDate(true);

				DebugLog.debug("debug", "request widget update");
				sendBroadcast(FlipClockProvider.getUpdateIntent());
				DebugLog.debug("debug", "update requested");
			} finally {
				DebugLog.debug("debug", "stop notification");
				stopNotification();
			}
			
			DebugLog.debug("debug", "end of service");
		} catch(Exception e) {
			CrashDialog.startCrashActivity(this, e);
		}
	}

	public GenerateFiles() {
		super("GenerateFiles");
		
		DebugLog.debug("debug", "GenerateFiles, constructor");
	}

}
