package de.lorvovio.display;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * This class receives Intents of various origins and redirects them, when applicable, to the fitting controller class to process them
 */
public class DisplayController extends BroadcastReceiver {

    // Constant used for toggling the display of toasts
    private static final boolean DISPLAY_TOAST = true;

    // Variable used to track the current overall activity status
    protected static boolean sFunctionalityInUse = false;

    // Variable to set whether the original timeout should be used after screen off or the screen should always be turned on if not within keep_on interval
    private static final boolean TURN_SCREEN_OFF_OUTSIDE_KEEP_ON = true;

    // Display time passed to the Unlock Activity when dismissing the lock screen
    private static final int UNLOCK_ACTIVITY_DISPLAY_TIME = 110;

    private static final int MAX_SCREEN_TIMOUT_VALUE = 111;

    // The maximum duration allowed
    private static final int DURATION_MAX = 604800000;

    // The minimum duration allowed. If due to error too small, the functionality will be ineffectual
    private static final int DURATION_MIN = 10000;

    // Constant for the value meant to be used whenever an error occured while trying to retrieve or save a value
    private static final int DEFAULT_ERROR_INT = -379;

    // The value that will be used as a default should the screen timeout be at the lowest possible value
    private static final int DEFAULT_SCREEN_OFF_INT = 15000;

    // Constant for the default timeout value to set when the original timeout cannot be restored
    private static final int DEFAULT_NO_TIMEOUT_FOUND = 120000;

    // Constant defining the key for the user timeout value being used and stored in the shared preferences
    private static final String STRING_TIMEOUT_USER = "c0ea24bae7c68b691badc98fec45ada5";

    // Constant defining the key for the timeout value being used temporarily and stored in the shared preferences
    private static final String STRING_TIMEOUT_TEMP = "d0df585a91b04e119a055b5bbb9c5a20";

    // Integer used to remember the value the user timeout before any changes were made
    private static int sUserTimeout = DEFAULT_ERROR_INT;

    // Integer used to remember the current screen timeout value
    private static int sTemporaryTimeoutValue = DEFAULT_ERROR_INT;

    // Local Context object which is set in onReceive method to allow methods not having a context variable to access
    private static Context sLocalContext = null;

    // SharedPreferences object to allow saving values to preferences
    private static SharedPreferences sLocalPreferences;

    // Used to track whether the screen is currently turned on or not
    private static boolean screenOn = true;

    // Variable used to determine whether the screen is currently being turned off
    private static boolean sScreenOffInProgress = false;

    // Variable used to save time when a screen state transition last occured
    private static long sLastScreenStateTransition;

    // WakeLock object to initialize and handle wakelocks used when the wakelock method is being used
    private static PowerManager.WakeLock sActiveWakeLock = null;

    // Integer used to save the selected mode of the functionality
    private static int sSelectedMode = DEFAULT_ERROR_INT;

    // Starting timestamp of keep_on interval in number of minutes since midnight
    private static long sDaytimeIntervalBegin = -1L;

    // Ending timestamp of keep_on interval in number of minutes since midnight
    private static long sDaytimeIntervalEnd = -1L;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("Called 'onReceive'");
        if (isInitialStickyBroadcast()) {
            Logger.verbose("Received sticky broadcast state, ignoring");
            return;
        }
        sLocalContext = context;
        String action = null;
        if (intent != null) {
            // If intent doesnt have a name or the name is null, this value will be null and nothing will happen
            action = intent.getAction();
        }
        if (action != null) {
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Logger.verbose("Intent: Screen On (System)");

                // Inform other components, if they wish to know, about a change regarding the screen state
                Intent stateIntent = new Intent("de.lorvovio.action.UNI_BOXTOSERVER_MSG");
                stateIntent.putExtra("de.lorvovio.screenon.screenState", action);
                Logger.debug("Prepared state broadcast: " + stateIntent.toUri(0));
                context.sendBroadcast(stateIntent);

                // Set the boolean to indicate that the screen is on
                screenOn = true;

                // Send a broadcast on every screen state change
                Intent screenStateChangeIntent = new Intent("de.lorvovio.SCREEN_STATE_CHANGE");
                screenStateChangeIntent.putExtra("screenOn", screenOn);
                screenStateChangeIntent.putExtra("sLastScreenStateTransition", sLastScreenStateTransition);
                context.sendBroadcast(screenStateChangeIntent);

                // Update the last time screen state change occurred
                sLastScreenStateTransition = System.currentTimeMillis();

                // Intent registered on every ScreenOn event and will determine if interval is active and thus screen is kept on or not
                overrideTurnedOnScreen();
            } else if (action.equals("de.lorvovio.screenon.ScreenOn")) {
                Logger.verbose("Intent: Screen On (Individual Function)");
                setScreenOn();
            } else if (action.equals("de.lorvovio.screenon.ScreenOffOverride")) {
                Logger.verbose("Intent: Override Screen Off (Individual Function)");
                overrideTurnedOffScreen();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.verbose("Intent: Screen Off (System)");

                // Inform other components, if they wish to know, about a change regarding the screen state
                Intent stateIntent = new Intent("de.lorvovio.action.UNI_BOXTOSERVER_MSG");
                stateIntent.putExtra("de.lorvovio.screenon.screenState", action);
                Logger.debug("Prepared state broadcast: " + stateIntent.toUri(0));
                context.sendBroadcast(stateIntent);

                // Set the boolean to indicate that the screen is off
                screenOn = false;

                // Send a broadcast on every screen state change
                Intent screenStateChangeIntent = new Intent("de.lorvovio.SCREEN_STATE_CHANGE");
                screenStateChangeIntent.putExtra("screenOn", screenOn);
                screenStateChangeIntent.putExtra("sLastScreenStateTransition", sLastScreenStateTransition);
                context.sendBroadcast(screenStateChangeIntent);

                // Update the last time screen state change occurred
                sLastScreenStateTransition = System.currentTimeMillis();

                // Let the DisplayTimer determine if it would be necessary to wake the device up to turn on the screen
                DisplayTimer.prepareWakeUpAttempt();
            } else if (action.equals("de.lorvovio.screenon.ScreenOff")) {
                Logger.verbose("Intent: Screen Off (Individual Function)");
                setScreenOff();
            } else if (action.equals("de.lorvovio.wakelock.LockOn")) {
                // Starts a new KEEP_ON functionality process

                Logger.verbose("Intent: Initiate functionality");
                Logger.info("### FUNCTIONALITY WILL BE INITIATED ###");

                // Check whether the current timeout value is detected to be problematic and replace it, if so
                checkForProblematicScreenTimeout();

                // Clear the values stored in the Controller to avoid using outdated values
                clearControllerValues();

                // Send other extras to the DisplayTimer to allow further processing
                DisplayTimer.supplyData(intent);
            } else if (action.equals("de.lorvovio.screenon.KeepOn.Activate")) {
                // The declared interval is starting and thus the screen should be prevented from turning off

                Logger.verbose("***** Intent: Enter KEEP_ON interval *****");

                // Variables to get values from the DisplayTimer specifying the active interval
                long begin = intent.getLongExtra("de.lorvovio.screenon.begin", -1);
                long end = intent.getLongExtra("de.lorvovio.screenon.end", -1);
                int selectedMode = intent.getIntExtra("de.lorvovio.screenon.Mode", DEFAULT_ERROR_INT);

                if (begin < 0L || end < 0L || selectedMode <= 0) {
                    Logger.debug("Some value was not legal, assuming corrupted data, ABORT");
                    return;
                } else {
                    // Values were 0 or larger, so assumed to be legal: Proceed
                    Logger.verbose("All values were larger or identical to 0, assuming correct data");
                }
                sSelectedMode = selectedMode;

                sDaytimeIntervalBegin = begin;
                sDaytimeIntervalEnd = end;

                // Try the wakelock method first, fall back to the timeout method
                boolean wakeLock = useWakeLockMethod();
                boolean timeout = false;
                if (!wakeLock) {
                    timeout = useScreenTimeoutMethod();
                }

                if (wakeLock || timeout) {
                    sFunctionalityInUse = true;
                    Logger.debug("New functionality state: " + sFunctionalityInUse + ", (Some method used)");
                    dismissLockScreen(UNLOCK_ACTIVITY_DISPLAY_TIME);
                } else {
                    Logger.debug("Neither method could be used to use functionality");
                }
            } else if (action.equals("de.lorvovio.wakelock.LockOff")) {
                // Handle the case of a server call to stop or an internal change to a KEEP_OFF interval

                Logger.verbose("***** Intent: Enter KEEP_OFF interval *****");

                // Intent internally used to inform a change to KEEP_OFF interval, does not affect the applications overall functionality state
                boolean keepOffInterval = intent.getIntExtra("de.lorvovio.screenon.InternalDeactivate", -1) > 0;

                if (keepOffInterval) {
                    Logger.debug("Internal call, simply enter KEEP_OFF interval");

                    sFunctionalityInUse = true;
                    Logger.debug("New functionality state: " + sFunctionalityInUse + ", (Internal call KEEP_OFF)");
                } else {
                    Logger.debug("Server call, completely stop functionality");
                    Logger.info("### FUNCTIONALITY WILL BE STOPPED COMPLETELY ###");

                    sFunctionalityInUse = false;
                    Logger.debug("New functionality state: " + sFunctionalityInUse + ", (Server call KEEP_OFF)");

                    // Reset all variables used to display information with DisplayTimer
                    DisplayTimer.resetEverything();
                }

                returnToFormerScreenTimeout();

                // Check if a wakelock is active and release it if so
                if (null != sActiveWakeLock) {
                    if (releaseWakeLock(1)) {
                        // Indicate that the wakelock was removed
                        wakeLockReleaseMessage();
                        Logger.debug("Has issued wakelock release");
                    }
                } else {
                    Logger.debug("No wakelock to release, nothing to do");
                }

                // Clear the values within the controller only when functionality is completely stopped
                if (!sFunctionalityInUse) {
                    clearControllerValues();
                    removeFromPreferences(STRING_TIMEOUT_USER);
                    removeFromPreferences(STRING_TIMEOUT_TEMP);
                }
            } else if (action.equals("de.lorvovio.screenon.DismissLockScreen")) {
                Logger.verbose("Intent: Dismiss Lockscreen (Individual Function)");
                int activityDisplayTime = intent.getIntExtra("de.lorvovio.screenon.RemovalActivityDisplayTime", UNLOCK_ACTIVITY_DISPLAY_TIME);
                dismissLockScreen(activityDisplayTime);
            } else {
                Logger.debug("Received intent with illegal action: " + action);
            }
        } else {
            Logger.debug("Action null (Null Intent?), do nothing");
        }
    }

    private static void initSharedPrefs() {
        if (null == sLocalPreferences) {
            sLocalPreferences = sLocalContext.getSharedPreferences("bc811f0e7b011aef059dc384b1a0a32e", Context.MODE_PRIVATE);
        }
    }

    private static void checkForProblematicScreenTimeout() {
        final int SCREEN_TIMEOUT = getScreenTimeout();
        if (SCREEN_TIMEOUT < DEFAULT_SCREEN_OFF_INT) {
            // Used to save whether any value was found, DEFAULT_ERROR_INT = no value
            int foundValue;

            Logger.debug("#### FOUND PROBLEMATIC SCREEN TIMEOUT: " + SCREEN_TIMEOUT + " ####");

            initSharedPrefs();

            // Check if a user timeout is being saved in the preferences
            foundValue = sLocalPreferences.getInt(STRING_TIMEOUT_USER, DEFAULT_ERROR_INT);

            if (foundValue != DEFAULT_ERROR_INT && foundValue > 1000) {
                Logger.debug("User timeout found in Preferences, will use it to replace problematic value");
                setScreenTimeout(foundValue);
                return;
            }

            // Check if a temporary timeout is being saved in the preferences
            foundValue = sLocalPreferences.getInt(STRING_TIMEOUT_TEMP, DEFAULT_ERROR_INT);

            if (foundValue != DEFAULT_ERROR_INT && foundValue > 1000) {
                Logger.debug("Temporary timeout found in Preferences, will use it to replace problematic value");
                setScreenTimeout(foundValue);
                return;
            }

            // No value was found, will replace with default
            Logger.debug("Will replace problematic timeout value with specified default value");
            setScreenTimeout(DEFAULT_NO_TIMEOUT_FOUND);
        } else {
            Logger.debug("#### SCREEN TIMEOUT IS OKAY: " + SCREEN_TIMEOUT + " ####");
        }
    }

    private static void clearControllerValues() {
        Logger.debug("Set all values to default as (new) init command is issued");
        sDaytimeIntervalBegin = -1L;
        sDaytimeIntervalEnd = -1L;
        sUserTimeout = DEFAULT_ERROR_INT;
        sTemporaryTimeoutValue = DEFAULT_ERROR_INT;
        sSelectedMode = DEFAULT_ERROR_INT;
    }

    private static void returnToFormerScreenTimeout() {
        if (sUserTimeout != DEFAULT_ERROR_INT && sUserTimeout != DEFAULT_SCREEN_OFF_INT) {
            Logger.debug("[TIMEOUT] User Timeout is different to DEFAULT_ERROR_INT and DEFAULT_SCREEN_OFF_INT, it is: " + sUserTimeout);

            if (setScreenTimeout(sUserTimeout)) {
                Logger.debug("[TIMEOUT, LOCAL] Returned timeout to former value of " + sUserTimeout + " after DEACTIVATE intent received");
                makeToast("Screen Timeout was returned to user value of " + sUserTimeout + "ms");
                sUserTimeout = DEFAULT_ERROR_INT;
            } else {
                Logger.debug("[TIMEOUT, LOCAL] (ERROR) Unable to change timeout setting when attempting to restore default");
            }
            return;
        }
        Logger.debug("[TIMEOUT, LOCAL] User Timeout is identical to DEFAULT_ERROR_INT or DEFAULT_SCREEN_OFF_INT, it is: " + DEFAULT_ERROR_INT);

        // Used to retrieve values from the shared preferences
        int readValue;

        initSharedPrefs();

        // Try to get value from user timeout key
        readValue = sLocalPreferences.getInt(STRING_TIMEOUT_USER, DEFAULT_ERROR_INT);

        if (readValue == DEFAULT_ERROR_INT || readValue == DEFAULT_SCREEN_OFF_INT) {
            Logger.debug("[TIMEOUT, PREF] Timeout value in SharedPreferences identical to DEFAULT_ERROR_INT or DEFAULT_SCREEN_OFF_INT value");

            // No usable value saved, check the current timeout
            readValue = getScreenTimeout();

            if (readValue == DEFAULT_ERROR_INT || readValue == DEFAULT_SCREEN_OFF_INT) {
                Logger.debug("Current timeout is identical to DEFAULT_ERROR_INT or DEFAULT_SCREEN_OFF_INT value: " + readValue);

                // There still was no value to use, now look for a temporary value (when abort was called while screen was off)
                readValue = sLocalPreferences.getInt(STRING_TIMEOUT_TEMP, DEFAULT_ERROR_INT);

                if (readValue == DEFAULT_ERROR_INT || readValue == DEFAULT_SCREEN_OFF_INT) {
                    Logger.debug("[TIMEOUT, DEFAULT] Will use set default for screen timeout");
                    setScreenTimeout(DEFAULT_NO_TIMEOUT_FOUND);
                } else {
                    Logger.debug("[TIMEOUT, TEMP] There still was a temporary timeout saved (" + readValue + "), use it as new timeout value");
                    setScreenTimeout(readValue);
                    return;
                }
            } else {
                Logger.debug("Current timeout (" + readValue + ") seems legit, keep it");
            }

            return;
        }
        if (setScreenTimeout(readValue)) {
            Logger.debug("[TIMEOUT, PREF] Returned timeout to former value of " + readValue + " after DEACTIVATE intent received");
            makeToast("Screen Timeout was returned to user value of " + readValue + "ms");
        }
    }

    private static void overrideTurnedOnScreen() {
        // Global: Check if functionality already in use
        if (sFunctionalityInUse) {
            // Functionality is in use: Determine if within defined interval that keeps display on
            Logger.debug("Functionality in use, determine current interval (overrideTurnedOnScreen)");
            if (!currentlyWithinKeepOn()) {
                // Was not within KEEP_ON interval, so need to fall back to OFF state
                // This would indicate an external trigger turning the device on, so would need to adjust
                Logger.debug("***** [SCREEN EVENT] Outside defined KEEP_ON interval, try to turn off screen *****");
                setScreenOff();
            }
        } else {
            // Functionality is not in use: Will not alter state of screen
            Logger.verbose("Functionality not in use, do not deactivate screen (overrideTurnedOnScreen)");
        }
    }

    private static void overrideTurnedOffScreen() {
        // Global: Check if functionality already in use
        if (sFunctionalityInUse) {
            // Functionality is in use: Determine if within defined interval that keeps display on

            Logger.debug("Functionality in use, determine current interval (overrideTurnedOffScreen)");
            if (currentlyWithinKeepOn()) {
                // Was within KEEP_ON interval, so need to switch back to ON state
                Logger.debug("***** [SCREEN EVENT] Within defined KEEP_ON interval, turn on screen *****");
                setScreenOn();
                dismissLockScreen(UNLOCK_ACTIVITY_DISPLAY_TIME);

                if (null != sActiveWakeLock) {
                    if (!sActiveWakeLock.isHeld()) {
                        Logger.debug("[WAKELOCK] Wakelock didn't survive turned off device, need to recreate it");
                        useWakeLockMethod();
                    } else {
                        Logger.debug("[WAKELOCK] Wakelock has survived the screen off event");
                    }
                }
            } else {
                Logger.verbose("Not within defined KEEP_ON interval, do nothing");
            }
        } else {
            // Functionality is not in use: Will not alter state of screen
            Logger.verbose("Functionality not in use, do not reactivate screen (overrideTurnedOffScreen)");
        }
    }

    private static boolean useWakeLockMethod() {
        Logger.debug("Triggered 'useWakeLockMethod'");
        if (!havePermission(sLocalContext, Manifest.permission.WAKE_LOCK)) {
            return false;
        }
        if (sActiveWakeLock != null) {
            Logger.debug("Will remove old wakelock before acquiring a new one");
            releaseWakeLock(1);
        }

        long duration;
        if (sSelectedMode == DisplayIntent.MODE_INFINITY) {
            // Infinity mode
            Logger.debug("Infinity mode, use max value of " + DURATION_MAX + " milliseconds for wakelock");
            prepareNewWakeLockDuration(sLocalContext, 1, DURATION_MAX);
            return true;

        } else if (sSelectedMode == DisplayIntent.MODE_INTERVAL) {
            // Mode with duration
            duration = calculateDurationUntilIntervalEnd();
            if (duration < DURATION_MIN) {
                Logger.debug("(WARNING) Calculated duration from now (" + duration + "ms) is very small");
                prepareNewWakeLockDuration(sLocalContext, 1, duration);
                return true;
            }

            Logger.debug("Duration from now calculated (" + duration + "ms), use it to prepare wakelock");

            prepareNewWakeLockDuration(sLocalContext, 1, duration);
            return true;

        } else if (sSelectedMode == DEFAULT_ERROR_INT) {
            // Mode not correctly set, should never happen
            Logger.debug("Mode not correctly set, is still DEFAULT_ERROR_INT");
        } else {
            // Mode is not supported, should never happen
            Logger.debug("Cannot prepare wakelock for unknown mode " + sSelectedMode);
        }

        return false;
    }

    private static boolean useScreenTimeoutMethod() {
        if (sSelectedMode == DisplayIntent.MODE_INFINITY) {
            // Infinity mode
            if (changeTimeoutValue(DURATION_MAX)) {
                setScreenOn();
                dismissLockScreen(UNLOCK_ACTIVITY_DISPLAY_TIME);
                Logger.debug("Successfully used timeout method to use functionality");
                return true;
            }

            Logger.debug("Failed to use timeout method (INFINITY) , ABORT");
        } else if (sSelectedMode == DisplayIntent.MODE_INTERVAL) {
            // Mode with duration
            int duration = (int) calculateDurationUntilIntervalEnd();
            if (duration < DURATION_MIN) {
                Logger.debug("(WARNING) Calculated duration from now (" + duration + "ms) is very small, ABORT");
                return false;
            }

            Logger.debug("Duration from now calculated (" + duration + "ms), use it to set screen timeout");

            if (changeTimeoutValue(duration)) {
                setScreenOn();
                dismissLockScreen(UNLOCK_ACTIVITY_DISPLAY_TIME);
                Logger.debug("Successfully used Timeout method to use functionality");
                return true;
            }

            Logger.debug("Failed to use timeout method (not INFINITY) , ABORT");
        }

        return false;
    }

    private static boolean currentlyWithinKeepOn() {
        if (sDaytimeIntervalBegin > -1L && sDaytimeIntervalEnd > -1L) {
            Logger.verbose("(Check Interval) Daytime values are positive (hopefully correctly initiated)");
            if (sDaytimeIntervalBegin <= 1440L && sDaytimeIntervalEnd <= 1440L) {

                if (sDaytimeIntervalBegin == sDaytimeIntervalEnd) {
                    // Assuming infinity interval, so stay active
                    Logger.debug("(Check Interval) Begin and End values are identical, assuming INFINITY mode");
                    return true;

                } else if (sDaytimeIntervalBegin < sDaytimeIntervalEnd) {
                    // Interval on a single day

                    final long CURRENT_TIME = DisplayUtil.convertToDaytime(System.currentTimeMillis());

                    if (CURRENT_TIME >= sDaytimeIntervalBegin && CURRENT_TIME < sDaytimeIntervalEnd) {
                        Logger.debug("(INTERVAL SINGLE DAY) Current time is between begin and end values, WITHIN specified interval");
                        return true;
                    } else {
                        Logger.debug("(INTERVAL SINGLE DAY) Current time is not between begin and end values, OUTSIDE specified interval");
                        return false;
                    }
                } else {
                    // Interval spans midnight

                    final long CURRENT_TIME = DisplayUtil.convertToDaytime(System.currentTimeMillis());

                    if (CURRENT_TIME >= sDaytimeIntervalEnd && CURRENT_TIME < sDaytimeIntervalBegin) {
                        Logger.debug("(INTERVAL CROSS MIDNIGHT) Current time is between end and begin values, OUTSIDE specified interval");
                        return false;
                    } else {
                        Logger.debug("(INTERVAL CROSS MIDNIGHT) Current time is not between end and begin values, WITHIN specified interval");
                        return true;
                    }
                }
            }
            Logger.debug("(ERROR) Daytime values exceeded maximum of 1440L. Begin = " + sDaytimeIntervalBegin + ", End = " + sDaytimeIntervalEnd);

        } else {
            Logger.debug("(Check Interval) Daytime values are not set yet (are negative), assuming still outside first entry into KEEP_ON");
        }
        return false;
    }

    /**
     * Calculates the duration between the time of calling the method and the time where the daytime period declared does end.
     *
     * @return duration the calculated duration
     */
    private static long calculateDurationUntilIntervalEnd() {
        final long CURRENT_TIME = System.currentTimeMillis();
        final long TODAYS_END = DisplayUtil.convertToTodayTimestamp(sDaytimeIntervalEnd);
        final long TIME_TO_BE_ACTIVE_TODAY = TODAYS_END - CURRENT_TIME;

        if (TIME_TO_BE_ACTIVE_TODAY > 0) {
            Logger.debug("Calculated a duration of " + TIME_TO_BE_ACTIVE_TODAY + " milliseconds until todays end of KEEP_ON interval");
            return TIME_TO_BE_ACTIVE_TODAY;
        }

        Logger.debug("Calculated duration was negative, will use duration until daytime limit of the next day...");

        final long TOMORROWS_END = DisplayUtil.addOneDay(TODAYS_END);
        final long TIME_TO_BE_ACTIVE_TOMORROW = TOMORROWS_END - CURRENT_TIME;

        if (TIME_TO_BE_ACTIVE_TOMORROW > 0) {
            Logger.debug("Calculated a duration of " + TIME_TO_BE_ACTIVE_TOMORROW + " milliseconds until tomorrows end of KEEP_ON interval");
            return TIME_TO_BE_ACTIVE_TOMORROW;
        }

        Logger.debug("Calculated duration is STILL negative, something went massively wrong... Supply default of 60 seconds");
        return 60000L;
    }

    // ##########################################
    // TIMEOUT DUTY
    // ##########################################

    public static int getScreenTimeout() {
        int result = Settings.System.getInt(sLocalContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                DEFAULT_ERROR_INT);
        if (result != DEFAULT_ERROR_INT) {
            Logger.debug("Getting ScreenTimeout value was possible, it says '" + result + "'");
        } else {
            Logger.debug("Getting ScreenTimeout value was not possible");
        }
        return result;
    }

    protected static boolean setScreenTimeout(int timeout) {
        if (timeout == DEFAULT_ERROR_INT) {
            Logger.debug("[setScreenTimeout] Provided new timeout (" + timeout + ") is not accepted");
            return false;
        }

        // Update system setting with provided timeout
        Settings.System.putInt(sLocalContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);

        // Check whether the provided timeout was applied
        int check = getScreenTimeout();
        if (timeout == DEFAULT_SCREEN_OFF_INT && check != DEFAULT_SCREEN_OFF_INT) {
            // Retry setting the minimum timeout
            Logger.debug("Provided timeout was NOT set, try default of 15sec");
            Settings.System.putInt(sLocalContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_OFF_INT);

            if (getScreenTimeout() == DEFAULT_SCREEN_OFF_INT) {
                Logger.debug("[setScreenTimeout] Set screen timeout to " + DEFAULT_SCREEN_OFF_INT);
                return true;
            } else {
                Logger.debug("[setScreenTimeout] Unable to set screen timeout to " + DEFAULT_SCREEN_OFF_INT);
                return false;
            }

        } else if (check == timeout) {
            // Timeout was successfully set
            Logger.debug("[setScreenTimeout] Set screen timeout to " + timeout);
            return true;
        } else {
            // Unable to change from last to new timeout value
            Logger.debug("[setScreenTimeout] Unable to set screen timeout to " + timeout);
            return false;
        }
    }

    private static boolean changeTimeoutValue(int newTimeout) {
        int currentSetting = getScreenTimeout();

        // Determine if can change the timeout
        if (currentSetting != DEFAULT_ERROR_INT) {
            if (setScreenTimeout(newTimeout)) {
                if (sUserTimeout == DEFAULT_ERROR_INT) {
                    Logger.debug("[TIMEOUT] Saving new userTimeout: " + sUserTimeout);
                    sUserTimeout = currentSetting;
                    // Save timeout value (initial value specified by user) in preferences
                    saveTimeoutToPreferences(STRING_TIMEOUT_USER, currentSetting);

                    // Send user Default as feedback to the server immediately after finding the first changes
                    sendFeedbackToServer();
                } else {
                    Logger.debug("This should already be an changed value (" + currentSetting + "), keep older timeout of " + sUserTimeout);
                }
                Logger.debug("Can change setting, will use timeout method, set timeout to " + newTimeout);
                return true;
            }
            Logger.debug("Cannot change setting, will not use timeout method");
            return false;
        }
        Logger.debug("Reading test failed, cannot use timeout method");
        return false;
    }

    /**
     * Attempts to turn off the screen by setting the timeout to the minimum possible value.
     * Schedules a delayed Runnable which restores the former timeout.
     */
    private static void setScreenOff() {
        if (sScreenOffInProgress) {
            Logger.debug("Already attempting to turn off screen, discard this call");
            return;
        }

        sScreenOffInProgress = true;

        // Save the current timeout
        sTemporaryTimeoutValue = getScreenTimeout();

        // Save temporary timeout value in SharedPreferences in case something goes wrong before it is restored
        initSharedPrefs();
        saveTimeoutToPreferences(STRING_TIMEOUT_TEMP, sTemporaryTimeoutValue);

        // Turn off screen by setting its timeout to the minimum
        setScreenTimeout(DEFAULT_SCREEN_OFF_INT);

        // Former screen timeout value is restored after the delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if the timeout to use should be the temporary timeout
                if (sTemporaryTimeoutValue != DEFAULT_ERROR_INT && sTemporaryTimeoutValue != DEFAULT_SCREEN_OFF_INT) {
                    // Found temporary timeout, reset to it
                    Logger.debug("(SCREEN_OFF) Used 'sTemporaryTimeoutValue' to return screen timeout to former value");
                    setScreenTimeout(sTemporaryTimeoutValue);
                } else {
                    // Check if there was a value saved to preferences
                    initSharedPrefs();

                    int value = sLocalPreferences.getInt(STRING_TIMEOUT_TEMP, DEFAULT_ERROR_INT);
                    if (value == DEFAULT_ERROR_INT || value == DEFAULT_SCREEN_OFF_INT) {
                        if (sFunctionalityInUse) {
                            // Was not able to load former timeout value
                            Logger.debug("(SCREEN_OFF) Unable to load former timeout from preferences, " +
                                    "will use default of DEFAULT_NO_TIMEOUT_FOUND");
                            setScreenTimeout(DEFAULT_NO_TIMEOUT_FOUND);
                        } else {
                            Logger.debug("(SCREEN_OFF) Functionality no longer in use, discard this...");
                        }
                    } else {
                        // Former value could be loaded from preferences
                        Logger.debug("(SCREEN_OFF) Loaded former timeout from preferences, will return timeout to " + value);
                        setScreenTimeout(value);
                    }
                }
                // Remove temporary screen timeout value from preferences
                removeFromPreferences(STRING_TIMEOUT_TEMP);
                // Discard remaining (possibly illegal) value to prevent outdated timeouts from persisting
                sTemporaryTimeoutValue = DEFAULT_ERROR_INT;
                // Allow the next screen off attempt
                sScreenOffInProgress = false;
            }
        }, 25000L);
    }

    private static void setScreenOn() {
        // Note that this is meant to simulate the user pressing the power button

        if (havePermission(sLocalContext, Manifest.permission.WAKE_LOCK)) {

            final long WAKEUP_DURATION = 5000;

            // Manually set screen on
            acquireWakeLock(sLocalContext, 2, WAKEUP_DURATION);

        }
    }

    private static boolean dismissLockScreen(int removalActivityDisplayTime) {
        if (removalActivityDisplayTime < 0) {
            return false;
        }

        Intent intent = new Intent(sLocalContext, UnlockActivity.class);
        intent.putExtra("de.lorvovio.screenon.RemovalActivityDisplayTime", removalActivityDisplayTime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sLocalContext.startActivity(intent);
        return true;
    }

    // ##########################################
    // PERMISSION & WAKELOCK DUTY
    // ##########################################

    static boolean havePermission(Context context, String permission) {
        boolean permissionGiven = false;
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            permissionGiven = true;
        }
        Logger.debug("Permission '" + permission + "' given? " + permissionGiven);
        return permissionGiven;
    }

    public static void prepareNewWakeLockDuration(Context context, int id, long wakeLockDuration) {
        Logger.debug("Will acquire wakelock with duration of " + wakeLockDuration + " milliseconds");
        acquireWakeLock(context, id, wakeLockDuration);
    }

    private static void acquireWakeLock(Context context, int id, long duration) {
        // Get power service instance
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (id == 1) {
            // Add 'KEEP_ON' wakelock
            sActiveWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MDC:ScreenOn");
            sActiveWakeLock.setReferenceCounted(false);
            sActiveWakeLock.acquire(duration);
            Logger.debug("Adding new WakeLock with following name: 'MDC:ScreenOn'");
        } else if (id == 2) {
            // Add wakeup wakelock, temporarily turning on the screen
            PowerManager.WakeLock wakeupLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MDC:ScreenOn_WakeUp");
            wakeupLock.setReferenceCounted(false);
            wakeupLock.acquire(duration);
            Logger.debug("Adding new WakeLock with following name: 'MDC:ScreenOn_WakeUp'");
        } else {
            // No supported id specified
            Logger.debug("Wakelock id is not supported: " + id);
        }
    }

    /**
     * Takes an Integer and releases the wake lock associated with it, if applicable
     *
     * @param id The id of the wakelock to be released
     * @return Whether an active wake lock was found and released
     */
    private static boolean releaseWakeLock(int id) {
        if (id >= 1) {
            try {
                if (sActiveWakeLock != null) {
                    if (sActiveWakeLock.isHeld()) {
                        Logger.debug("Wakelock still held, release it");
                        sActiveWakeLock.release();
                        sActiveWakeLock = null;
                        return true;
                    } else {
                        Logger.debug("There was a wakelock, but not held, nothing to do");
                        sActiveWakeLock = null;
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Throwable th) {
                Logger.debug("Entered catch block while releasing wakelock, hopefully because wakelock was already released");
                return false;
            }
        } else {
            return false;
        }
    }

    // ##########################################
    // MISC DUTY
    // ##########################################

    private static boolean saveTimeoutToPreferences(String prefKey, int input) {
        if (input != DEFAULT_ERROR_INT) {
            initSharedPrefs();
            SharedPreferences.Editor editor = sLocalPreferences.edit();
            editor.putInt(prefKey, input);
            editor.apply();
            Logger.verbose("Saved value '" + input + "' with key '" + prefKey + "' to preferences");
            return true;
        }
        Logger.verbose("Supplied value was DEFAULT_ERROR_INT, indicating error while reading timeout. Do nothing");
        return false;
    }

    private static void removeFromPreferences(String prefKey) {
        // Remove the key from the SharedPreferences
        initSharedPrefs();
        SharedPreferences.Editor editor = sLocalPreferences.edit();
        Logger.debug("Removing entry with key '" + prefKey + "' from preferences");
        editor.remove(prefKey);
        editor.apply();
    }

    private static void sendFeedbackToServer() {
        Intent feedbackIntent = new Intent();
        feedbackIntent.setAction("de.lorvovio.action.UNI_BOXTOSERVER_MSG");
        feedbackIntent.putExtra("de.lorvovio.screenon.UserDefault", sUserTimeout);
        sLocalContext.sendBroadcast(feedbackIntent);
    }

    private static void makeToast(String text) {
        if (DISPLAY_TOAST) {
            Logger.debug("Displaying of toasts activated, will display following message:\n" + text);
            Toast.makeText(sLocalContext, text, Toast.LENGTH_LONG).show();
        }
    }

    private static void wakeLockReleaseMessage() {
        // Toast whenever wakelock is removed

        int currentTimeout = getScreenTimeout();
        if (currentTimeout == DEFAULT_ERROR_INT) {
            Logger.debug("Set wakelock message, informing that timeout couldn't be read");
            makeToast("Wakelock removal ordered, couldn't read set screen timeout value");

        } else if (currentTimeout <= 0) {
            Logger.debug("Set wakelock message, informing that timeout was below zero");
            makeToast("Wakelock removal ordered, screen timeout seems to be disabled");

        } else if (currentTimeout > 0) {
            Logger.debug("Set wakelock message, informing that timeout was above zero (" + currentTimeout + ")");
            makeToast("Wakelock removal ordered, screen timeout has setting of " + currentTimeout + "ms");

        } else {
            Logger.debug("(SHOULD NOT HAPPEN) Case screenTimeout = " + currentTimeout + " is not handled");
        }
    }

    public static boolean isScreenOn() {
        return screenOn;
    }
}
