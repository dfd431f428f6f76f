package com.telnozo.flipclock;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that polls the activity once a second for as long as it asks for another refresh
 */
final class RefreshHandler extends Handler {
	private FlipClockPreferenceActivity activity;
	
	RefreshHandler( FlipClockPreferenceActivity activity ) { 
		super(); 
		this.activity = activity;
	}

	public final void scheduleRefresh() {
		// Clearing pending messages first keeps at most one refresh queued, so repeated calls
		// don't stack polls.
		removeMessages(0);
		sendMessageDelayed( obtainMessage(0), 1000 );
	}		

	@Override
	public final void handleMessage(Message message) {
    	// Polling stops as soon as the activity returns false.
    	boolean refresh = activity.updateGenerationProgress();
    	
    	if( refresh ) {
    		scheduleRefresh();
    	}
	}        
}
