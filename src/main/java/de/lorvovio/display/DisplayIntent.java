/*
 * Collects the broadcast action names, intent extra keys and mode codes that DisplayTimer uses
 * when it sends and reads intents.
 */
package de.lorvovio.display;

public interface DisplayIntent {

    // Basic intents:
    public static final String ACTION_ACTIVATE_WAKELOCK = "de.lorvovio.wakelock.LockOn";
    public static final String ACTION_DEACTIVATE_WAKELOCK = "de.lorvovio.wakelock.LockOff";
    public static final String ACTION_DISMISS_LOCKSCREEN = "de.lorvovio.screenon.DismissLockScreen";

    public static final String ACTION_SCREEN_ON = "de.lorvovio.screenon.ScreenOn";
    public static final String ACTION_SCREEN_OFF = "de.lorvovio.screenon.ScreenOff";
    public static final String ACTION_SCREEN_OFF_OVERRIDE = "de.lorvovio.screenon.ScreenOffOverride";

    // Advanced intents:
    public static final String ACTION_KEEP_ON_ACTIVATE = "de.lorvovio.screenon.KeepOn.Activate";
    public static final String ACTION_KEEP_ON_DEACTIVATE = "de.lorvovio.wakelock.LockOff";

    public static final String ACTION_INIT = "de.lorvovio.wakelock.LockOn";

    // Intent specific extras
    public static final String EXTRA_SCREENON_BEGIN = "de.lorvovio.screenon.begin";
    public static final String EXTRA_SCREENON_END = "de.lorvovio.screenon.end";
    public static final String EXTRA_SCREENON_USER_DEFAULT = "de.lorvovio.screenon.UserDefault";
    /**
     * UnlockActivity reads this same key as a literal string and takes it as an int display time
     * in milliseconds.
     */
    public static final String EXTRA_SCREENON_DISMISS_DISPLAY_TIME = "de.lorvovio.screenon.RemovalActivityDisplayTime";
    public static final String EXTRA_SCREENON_DEACTIVATE_INTERNAL = "de.lorvovio.screenon.InternalDeactivate";
    public static final String EXTRA_SCREENON_SCREEN_STATE = "de.lorvovio.screenon.screenState";
    /**
     * EXTRA_SCREENON_MODE carries one of the MODE values below.
     */
    public static final String EXTRA_SCREENON_MODE = "de.lorvovio.screenon.Mode";

    // Other
    public static final int MODE_ERROR = -1;
    public static final int MODE_INFINITY = 1;
    public static final int MODE_INTERVAL = 2;


    public static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
}
