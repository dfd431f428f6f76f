/*
 * Builds a diagnostic report for an exception and shows it in a small activity. The report holds
 * build and OS fields, native heap sizes, the process memory counters, the exception's stack trace
 * and a dump of the device log. The static builder passes the report text to the activity through
 * an intent extra. onCreate reads it back into a field, the send button hands that same text to
 * any app that takes a plain-text send, and the close button just finishes.
 */
package com.telnozo.flipclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashDialog extends Activity implements View.OnClickListener {
	
	// Members
	private String stackTrace;
	
	private TextView titleView;
	private Button sendButton;
	private Button closeButton;
	
	// Methods
	public static void startCrashActivity(Context context, Exception e) {
		// The report is built on the calling thread, which may be a broadcast receiver's. Reading
		// the log below blocks the caller until logcat's output ends.
		StringBuilder message = new StringBuilder();
		
		message.append("This message contains all the details around the crash.\n");
    	message.append("==========\n");
    	message.append("VERSION.INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL + "\n");
    	message.append("VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE + "\n");
    	message.append("VERSION.SDK:" + android.os.Build.VERSION.SDK + "\n");
    	message.append("BOARD:" + android.os.Build.BOARD + "\n");
    	message.append("BRAND:" + android.os.Build.BRAND + "\n");
    	message.append("DEVICE:" + android.os.Build.DEVICE + "\n");
    	message.append("FINGERPRINT:" + android.os.Build.FINGERPRINT + "\n");
    	message.append("HOST:" + android.os.Build.HOST + "\n");
    	message.append("ID:" + android.os.Build.ID + "\n");
    	message.append("MODEL:" + android.os.Build.MODEL + "\n");
    	message.append("PRODUCT:" + android.os.Build.PRODUCT + "\n");
    	message.append("TAGS:" + android.os.Build.TAGS + "\n");
    	message.append("TIME:" + Long.toString(android.os.Build.TIME) + "\n");
    	message.append("TYPE:" + android.os.Build.TYPE + "\n");
    	message.append("USER:" + android.os.Build.USER + "\n");
    	message.append("==========\n");
    	message.append("NativeHeapSize:" + Long.toString(Debug.getNativeHeapSize()) + "\n");
    	message.append("NativeHeapAllocatedSize:" + Long.toString(Debug.getNativeHeapAllocatedSize()) + "\n");
    	message.append("NativeHeapFreeSize:" + Long.toString(Debug.getNativeHeapFreeSize()) + "\n");
    	message.append("==========\n");
    	Debug.MemoryInfo info = new Debug.MemoryInfo();
    	// getMemoryInfo fills the object passed in, and the counters appended below are read from
    	// it afterwards.
    	Debug.getMemoryInfo(info);
    	message.append("dalvikPrivateDirty:" + Integer.toString(info.dalvikPrivateDirty) + "\n");
    	message.append("dalvikPss:" + Integer.toString(info.dalvikPss) + "\n");
    	message.append("dalvikSharedDirty:" + Integer.toString(info.dalvikSharedDirty) + "\n");
    	message.append("nativePrivateDirty:" + Integer.toString(info.nativePrivateDirty) + "\n");
    	message.append("nativePss:" + Integer.toString(info.nativePss) + "\n");
    	message.append("nativeSharedDirty:" + Integer.toString(info.nativeSharedDirty) + "\n");
    	message.append("otherPrivateDirty:" + Integer.toString(info.otherPrivateDirty) + "\n");
    	message.append("otherPss:" + Integer.toString(info.otherPss) + "\n");
    	message.append("otherSharedDirty:" + Integer.toString(info.otherSharedDirty) + "\n");
    	message.append("==========\n");
    	
    	// printStackTrace writes into the PrintWriter, so the StringWriter ends up holding the
    	// full trace, including any causes, as plain text.
    	final StringWriter result = new StringWriter();
    	final PrintWriter printWriter = new PrintWriter(result);
    	e.printStackTrace(printWriter);
    	message.append(result.toString());
    	message.append("==========\n");
    	
		try {
			// logcat -d dumps the buffered log and exits, and stderr is merged into stdout so one
			// stream carries both. If the process can't start, the IOException is only logged and
			// the report goes out without log text.
			Process process = new ProcessBuilder().command("logcat", "-d").redirectErrorStream(true).start();
			
			try {
				InputStream in = process.getInputStream();
				byte[] buffer = new byte[8192];
				while(true) {
					int read = in.read(buffer);
					// read returns -1 at end of stream. Each chunk is decoded with the platform
					// default charset and appended as it arrives.
					if (read < 0) break;
					
					message.append(new String(buffer, 0, read));
				}
		    }
		    finally {
		    	// destroy runs in finally, so the child process is ended whether reading finishes
		    	// or throws.
		    	process.destroy();
		    }
		}
		catch(IOException exio) {
			DebugLog.error("debug", exio.getMessage());
		}
		
		final Intent intent = new Intent(context, CrashDialog.class);
		intent.putExtra("stacktrace", message.toString());
		// NEW_TASK is set because the context may be a receiver or application context rather than
		// an activity, and starting an activity from such a context requires it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the clicked view is matched by identity against the
		// stored button fields.
		if (v == closeButton) {
			finish();
		}
		else if (v == sendButton) {
			// Sends the stored report as plain text with a fixed recipient and subject through a
			// chooser, then finishes this activity.
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("text/plain");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugs@mail.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, "Flip Clock Error Report");
			email.putExtra(Intent.EXTRA_TEXT, stackTrace);
			startActivity(Intent.createChooser(email, "Send error report using..."));
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crash_dialog);
		
		final Bundle extras = getIntent().getExtras();
		// The key must match the one used in startCrashActivity, or the send button would carry a
		// null text.
		stackTrace = extras.getString("stacktrace");
		
		titleView = (TextView)findViewById(R.id.custom_title);
		titleView.setText(R.string.crash_title);
		
		TextView textView = (TextView)findViewById(R.id.crash_text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The body is a string resource parsed as HTML, and LinkMovementMethod makes any links in
		// it respond to taps.
		textView.setText(Html.fromHtml(getString(R.string.crash_text)));
		
		sendButton = (Button)findViewById(R.id.crash_button_send);
		sendButton.setOnClickListener(this);
		
		closeButton = (Button)findViewById(R.id.crash_button_close);
		closeButton.setOnClickListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
