/*
 * Thin wrappers over android.util.Log that pass the caller's tag through and prefix each message
 * with "flipclock:", at debug or error level.
 */
package com.telnozo.flipclock;

import android.util.Log;

public final class DebugLog {
	public static void debug(String tag, String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("flipclock");
		sb.append(":");
		sb.append(message);
		Log.d(tag, sb.toString());
	}
	public static void error(String tag, String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("flipclock");
		sb.append(":");
		sb.append(message);
		Log.e(tag, sb.toString());
	}
}
