/*
 * Forwards the index tapped in InfoActivity's widget chooser to configureWidget, which maps it to
 * a widget id through the activity's current widgetIds.
 */
package com.telnozo.flipclock;

import android.content.DialogInterface;

final class WidgetSelectListener implements DialogInterface.OnClickListener {

	private InfoActivity activity = null;
	
	WidgetSelectListener(InfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
    	DebugLog.debug("debug", "DialogInterface.OnClickListener, item = " + Integer.toString(which));
    	activity.configureWidget(which);
    }

}
