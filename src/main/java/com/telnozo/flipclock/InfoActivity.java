/*
 * Info screen showing the app's text with working links, a close button and a configure button for
 * widgets that are already set up. A widget counts as configured when its WidgetPreferences are
 * initialised. countConfiguredWidgets refills widgetIds, which configureWidget and the chooser
 * dialog both index into. onResume hides the configure button when there are no such widgets or
 * the HIDE_CONFIG extra is set. With several widgets, a list dialog lets the user pick one through
 * WidgetSelectListener, and the choice opens FlipClockPreferenceActivity for that widget id.
 */
package com.telnozo.flipclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class InfoActivity extends Activity implements View.OnClickListener {
	
    private boolean hideConfig = false;
    private Button configureButton;
    private Button closeButton;
    
    /**
     * Configured widget ids from the latest count; positions in this array are the indexes that
     * the chooser and configureWidget use.
     */
    private Integer[] widgetIds = null;
	
    /**
     * Queries every id for FlipClockProvider and keeps those whose preferences are initialised; it
     * returns the count and replaces widgetIds as a side effect.
     */
    private int countConfiguredWidgets() {
		ComponentName provider = new ComponentName(getApplicationContext(), FlipClockProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = appWidgetManager.getAppWidgetIds(provider);

		ArrayList<Integer> idList = new ArrayList<Integer>();
		for(int id : ids) {
            WidgetPreferences widgetPreferences = new WidgetPreferences(getApplicationContext(), Integer.toString(id));
			if(widgetPreferences.isInitialised())
				idList.add(id);
		}
		widgetIds = new Integer[idList.size()];
		idList.toArray(widgetIds);
		return widgetIds.length;
	}
	
	/**
	 * which must be a valid index into widgetIds as last counted; HIDE_INFO is passed on to the
	 * preferences screen.
	 */
	final void configureWidget(int which) {
		int widgetId = widgetIds[which];
		DebugLog.debug("debug", "InfoActivity.configureAppWidget, widget = " + Integer.toString(widgetId));
		Intent i = new Intent(this, FlipClockPreferenceActivity.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		i.putExtra("HIDE_INFO", true);
		startActivity(i);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.info_button_close:
			{
				DebugLog.debug("debug", "InfoActivity.onClick, buttonClose");
				finish();
			}
			return;
		case R.id.info_button_configure:
			{
				DebugLog.debug("debug", "InfoActivity.onClick, buttonConfigure");
				int count = countConfiguredWidgets();
				// More than one widget shows the chooser. Exactly one opens directly, and none
				// does nothing. The old chooser is dropped so it lists the widgets counted now.
				if(count > 1) {
					removeDialog(0);
					showDialog(0);
				} else if(count > 0) {
					configureWidget(0);
				}
			}
			return;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.debug("debug", "InfoActivity.onCreate");
		
	    Bundle extras = getIntent().getExtras();
	    // Without extras, hideConfig keeps its default of false.
	    if(extras != null) {
			hideConfig = extras.getBoolean("HIDE_CONFIG", false);
	    }

		setContentView(R.layout.info);

		String title = getString(R.string.app_name);
		// [title] placeholders in the info text are replaced by the app name before the HTML is
		// parsed.
		String info = getString(R.string.info_text).replaceAll("\\[title\\]", title);
		
        TextView infoText = (TextView)findViewById(R.id.info_text);
        // LinkMovementMethod makes links in the parsed HTML respond to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setText(Html.fromHtml(info));
        
        configureButton = (Button)findViewById(R.id.info_button_configure);
        configureButton.setOnClickListener(this);

        closeButton = (Button)findViewById(R.id.info_button_close);
        closeButton.setOnClickListener(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
	    switch (id) {
	    case 0:
	    	{
		    	DebugLog.debug("debug", "InfoActivity.onCreateDialog, buttonConfigure");
		    	// Also runs when a showing chooser is restored, before onResume has counted.
		    	countConfiguredWidgets();
		    	// The item order matches widgetIds, so a tapped position maps straight back to its
		    	// id.
		    	CharSequence[] items = new CharSequence[widgetIds.length];
		    	for(int i = 0; i< widgetIds.length; i++) {
		    		items[i] = "Widget: " + Integer.toString(widgetIds[i]);
		    	}
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setTitle("Select a widget");
		    	builder.setItems(items, new WidgetSelectListener(this));
		    	dialog = builder.create();
	    	}
	        	break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	@Override
	public void onDestroy() {
		DebugLog.debug("debug", "InfoActivity.onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		DebugLog.debug("debug", "InfoActivity.onPause");
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		DebugLog.debug("debug", "InfoActivity.onResume");
		
		super.onResume();

		// The count is redone on every resume, so the button follows widgets added or removed
		// while the screen was paused.
		if(hideConfig || countConfiguredWidgets() == 0)
			configureButton.setVisibility(View.GONE);
		else
			configureButton.setVisibility(View.VISIBLE);
	}
	
}
