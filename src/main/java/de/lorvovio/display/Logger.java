/*
 * Gates Android log output per level through public static flags that start false, so nothing is
 * logged until a caller enables a level. All levels share TAG.
 */
package de.lorvovio.display;

import android.util.Log;

public class Logger {

    public static String TAG = "ScreenOn";

    // Log Levels
    public static boolean DEBUG_LOG_ENABLED;
    public static boolean INFO_LOG_ENABLED;
    public static boolean VERBOSE_LOG_ENABLED;


    protected static void verbose(String message) {
        if(VERBOSE_LOG_ENABLED) {
            Log.v(TAG, message);
        }
    }

    protected static void debug(String message) {
        if(DEBUG_LOG_ENABLED) {
            Log.d(TAG, message);
        }
    }

    protected static void info(String message) {
        if(INFO_LOG_ENABLED) {
            Log.i(TAG, message);
        }
    }
}
