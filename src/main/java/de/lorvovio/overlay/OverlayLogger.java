package de.lorvovio.overlay;

import android.util.Log;

public class OverlayLogger {
	/**
	 * With these flags false, info, debug and verbose do nothing; only warning and error always
	 * reach the log.
	 */
	private static final boolean INFO = false;
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	
	public static void warning(String tag, String string) { Log.w(tag, string); }
	public static void error(String tag, String string) { Log.e(tag, string); }
	public static void info(String tag, String string) { if (INFO) Log.i(tag, string); }
	public static void debug(String tag, String string) { if (DEBUG) Log.d(tag, string); }
	public static void verbose(String tag, String string) { if (VERBOSE) Log.v(tag, string); }
}
