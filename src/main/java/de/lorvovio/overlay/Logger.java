package de.lorvovio.overlay;

import android.util.Log;

/**
 * Simple class for debug, info level output
 */
public class Logger {
	/**
	 * TAG is public and not final, so any code can change the tag for all later output.
	 */
	public static String TAG = "OverlayService";

	public static final boolean VERBOSE_LOG_ENABLED = true;
	public static final boolean DEBUG_LOG_ENABLED = true;
	public static final boolean INFO_LOG_ENABLED = true;

	protected static void verbose(String text) {
		if (VERBOSE_LOG_ENABLED) Log.v(TAG, text);
	}

	protected static void debug(String text) {
		if (DEBUG_LOG_ENABLED) Log.d(TAG, text);
	}

	/**
	 * Writes at debug level through Log.d, not Log.i, so this output appears under the debug
	 * filter.
	 */
	protected static void info(String text) {
		if (INFO_LOG_ENABLED) Log.d(TAG, text);
	}
}
