/*
 * Schedules daily screen keep-on windows by posting timed messages to a handler on its own
 * background thread and broadcasting intents when they fire. init creates the thread and handler,
 * and it must run before supplyData, prepareMessages or destroy, because all of them use the
 * shared static context and handler. supplyData reads the window from an intent, stores it in
 * SharedPreferences and calls prepareMessages, which picks a mode and queues the first activate
 * and deactivate messages. Each handled activation or deactivation broadcasts its intent and
 * queues itself again one day later, or six days later in infinity mode. Deactivation also starts
 * a screen-off check that repeats every minute while outside the window. All times of day are
 * minutes since midnight in UTC.
 */
package de.lorvovio.display;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.lorvovio.android.mdc.MobileDeviceController;

public class DisplayTimer {


    /**
     * Context used for broadcasts and SharedPreferences. It is null until init and again after
     * destroy, and isReady depends on it.
     */
    protected static Context	sLocalContext;
    // DisplayControl values
    private static long sDaytimeIntervalBegin = -1;
    /**
     * Together with the begin value above, this holds the window in minutes since midnight UTC. -1
     * in both means no window is set, which is the state resetEverything restores.
     */
    private static long sDaytimeIntervalEnd = -1;
    /**
     * Set once prepareMessages has queued a schedule, and cleared by resetEverything.
     */
    private static boolean sAlreadyActive = false;
    /**
     * Chosen by prepareMessages and read by the handler, both to fill the mode extra and to decide
     * how to queue the next activation; it starts as MODE_ERROR.
     */
    private static int sSelectedMode = DisplayIntent.MODE_ERROR;
    // Functional Values
    private static final int SCREEN_OFF_CHECK_INTERVAL = 60000;
    // Handler
    protected static DisplayHandler sHandler;
    /**
     * Looper thread for DisplayHandler, so handleMessage runs here and not on the caller's thread.
     * init creates and starts it, and destroy leaves it alone.
     */
    private static HandlerThread displayHandlerThread;



    /**
     * Accepts -1/-1 for a fresh start with no window, or two non-negative minute values to restore
     * a saved window and queue its messages at once. Any other pair is treated as a fresh start.
     * Begin and end are taken as given here, without the timestamp conversion that supplyData
     * does.
     */
    public static void init(Context context, long daytimeIntervalBegin, long daytimeIntervalEnd) {
        Logger.debug("Init DisplayTimer, create new DisplayHandler");


        // create new HandlerThread, if not yet available (at virgin start)
        if (displayHandlerThread == null) {
            displayHandlerThread = new HandlerThread("DisplayHandlerThread");
        }
        // Starting a running thread throws, so the thread is started only when not alive. It must
        // be running before DisplayHandler asks for its looper, because getLooper returns null for
        // an unstarted thread.
        if (!displayHandlerThread.isAlive()) {
            displayHandlerThread.start();
        }

        if (daytimeIntervalBegin == -1 && daytimeIntervalEnd == -1) {
            Logger.debug("No values provided, this is a virgin start");
        } else if (daytimeIntervalBegin >= 0 && daytimeIntervalEnd >=0) {
            Logger.debug("Values provided, rebuild settings");
            sDaytimeIntervalBegin = daytimeIntervalBegin; // set internal values from supplied params
            sDaytimeIntervalEnd = daytimeIntervalEnd;
            sLocalContext = context;
            // The handler is built before prepareMessages because timedMessage posts to sHandler.
            sHandler = new DisplayHandler();
            prepareMessages(); // resume broadcasting the intents
            return; // work is done
        } else {
            Logger.debug("Not all values provided, cannot work with this, act like nothing was provided");
        }
        sLocalContext = context;
        sHandler = new DisplayHandler(); // create a singleton handler for the module
    }

    /**
     * True once init has set both the context and the handler; supplyData returns early otherwise.
     */
    public static boolean isReady() {
        return sLocalContext != null && sHandler != null;
    }


    /**
     * Needs init to have run first, because resetEverything uses sHandler and writes preferences
     * through sLocalContext before both are cleared.
     */
    public static void destroy() {
        resetEverything();
        sHandler = null;
        sLocalContext = null;
    }


    /**
     * Expects EXTRA_SCREENON_BEGIN and EXTRA_SCREENON_END as longs. A missing extra reads as -1
     * and stops the setup after the reset.
     */
    protected static void supplyData(Intent intent) {
        if (!isReady()) {
            Logger.debug("Not yet initiated, must abort");
            return;
        }
        Logger.verbose("DisplayTimer initiated, can continue setup");

        // Both branches reset, so old messages are removed and -1/-1 is written to preferences. If
        // the intent then turns out to lack values, no window is left set.
        if (sAlreadyActive) {
            Logger.debug("DisplayTimer already in use, remove all old settings and begin new setup");
            resetEverything();
        } else {
            Logger.verbose("DisplayTimer in virgin state, nothing to remove (but still reset everything)");
            resetEverything();
        }

        long intervalBegin = intent.getLongExtra(DisplayIntent.EXTRA_SCREENON_BEGIN, -1);
        long intervalEnd = intent.getLongExtra(DisplayIntent.EXTRA_SCREENON_END, -1);

        if (intervalBegin < 0 || intervalEnd < 0) {
            Logger.debug("Not all values provided, cannot continue...");
            return;
        }
        Logger.debug("All values provided in intent, continue setup");

        // Minute values never go above 1440, so a value over 9999 is read as epoch milliseconds
        // and reduced to its UTC minute of day. Both values must be over 9999, otherwise both are
        // taken as minutes. For example, a begin timestamp at 07:30 UTC becomes 450.
        if (intervalBegin > 9999 && intervalEnd > 9999) { // supplied values should be seen as timestamps
            Logger.debug("[insupplyData] Received values as timestamps, convert to Minutes Since Midnigh (MSM)");
            sDaytimeIntervalBegin = DisplayUtil.convertToDaytime(intervalBegin);
            sDaytimeIntervalEnd = DisplayUtil.convertToDaytime(intervalEnd);
        } else { // must be supplied as Minutes Since Midnight (MSM)
            Logger.debug("[supplyData] Received values as Minutes Since Midnight (MSM), simply take them");
            Logger.info("New DisplayControl with following values (MSM): Begin=" + intervalBegin + ", End=" + intervalEnd);
            sDaytimeIntervalBegin = intervalBegin;
            sDaytimeIntervalEnd = intervalEnd;
        }
        // Stores the new window, replacing the -1 values that the reset above wrote.
        sendDisplayControlValuesToMdc();
        prepareMessages(); // reset, resume broadcasting the intents
    }



    /**
     * Queues a SCREEN_ON_ORDER two seconds ahead. When handled, it broadcasts
     * ACTION_SCREEN_OFF_OVERRIDE.
     */
    protected static void prepareWakeUpAttempt() {
        Logger.verbose("Triggered 'prepareWakeUpAttempt'");
        timedMessage(DisplayHandler.SCREEN_ON_ORDER, 2000);
    }







    /**
     * Turns the stored window into today's UTC timestamps and queues one ACTIVATE_ORDER and, in
     * interval mode, one DEACTIVATE_ORDER. A delay of zero or less is sent at once. The negative
     * value still travels in arg1, so the handler can queue the next run for the same time the
     * following day.
     */
    protected static void prepareMessages() {

        long intervalBeginTimestamp = DisplayUtil.convertToTodayTimestamp(sDaytimeIntervalBegin);
        long intervalEndTimestamp = DisplayUtil.convertToTodayTimestamp(sDaytimeIntervalEnd);

        long currentTimestamp = System.currentTimeMillis();

        // Milliseconds from now until today's begin and end; a negative value means that time has
        // already passed today.
        long intervalBeginDetlaMs = intervalBeginTimestamp - currentTimestamp;
        long intervalEndDetlaMs = intervalEndTimestamp - currentTimestamp;




        // Determine what kind of setup we have:
        if (sDaytimeIntervalBegin < sDaytimeIntervalEnd) { // lower values on start side -> both values within a day
            // Example with begin 480 and end 1200 at 10:00 UTC. The begin delta is -2 h, so
            // activation is sent at once and the handler queues the next one 22 h later. The end
            // delta is +10 h, so deactivation fires at 20:00. At 06:00 instead, activation waits 2
            // h. Deactivation gets 14 h minus a day, so it is sent at once and the handler queues
            // the next one for 20:00.
            Logger.debug("(MODE) Selected INTERVAL mode for a singular day");
            sSelectedMode = DisplayIntent.MODE_INTERVAL;

            // Once today's end has passed, the next activation is tomorrow's begin.
            if (currentTimestamp > intervalEndTimestamp) {
                timedMessage(DisplayHandler.ACTIVATE_ORDER, DisplayUtil.addOneDay(intervalBeginDetlaMs)); // day1->day2
            } else {
                timedMessage(DisplayHandler.ACTIVATE_ORDER, intervalBeginDetlaMs); // day1
            }
            // Before today's begin, deactivation is treated as yesterday's end. It is sent now,
            // and the handler moves the next one to today's end.
            if (currentTimestamp < intervalBeginTimestamp) {
                timedMessage(DisplayHandler.DEACTIVATE_ORDER, DisplayUtil.substractOneDay(intervalEndDetlaMs)); // day0->day1
            } else {
                timedMessage(DisplayHandler.DEACTIVATE_ORDER, intervalEndDetlaMs); // day1
            }
        } else if (sDaytimeIntervalBegin > sDaytimeIntervalEnd) { // higher values on start side -> overlapping midnight
            // Example with begin 1320 and end 360 at 23:00 UTC. The end delta is -17 h, and adding
            // a day puts deactivation at 06:00 tomorrow. The begin delta is -1 h, so activation is
            // sent at once.
            Logger.debug("(MODE) Selected INTERVAL mode that crosses midnight");
            sSelectedMode = DisplayIntent.MODE_INTERVAL;

            // After today's begin, the window's end falls tomorrow morning.
            if (currentTimestamp > intervalBeginTimestamp) {
                timedMessage(DisplayHandler.DEACTIVATE_ORDER, DisplayUtil.addOneDay(intervalEndDetlaMs)); // day1->day2
            } else {
                timedMessage(DisplayHandler.DEACTIVATE_ORDER, intervalEndDetlaMs); // day1
            }
            // Before today's end, the current window began yesterday, so activation goes out now
            // with a negative delay.
            if (currentTimestamp < intervalEndTimestamp) {
                timedMessage(DisplayHandler.ACTIVATE_ORDER, DisplayUtil.substractOneDay(intervalBeginDetlaMs)); // day0->day1
            } else {
                timedMessage(DisplayHandler.ACTIVATE_ORDER, intervalBeginDetlaMs); // day1
            }

        } else if (sDaytimeIntervalBegin == sDaytimeIntervalEnd) { // identical values
            // Equal begin and end count as always inside the window in currentlyWithinKeepOn. No
            // deactivation is queued, and the handler repeats the activation every six days.
            Logger.debug("(MODE) Selected INFINITY mode");
            sSelectedMode = DisplayIntent.MODE_INFINITY;

            // activation is anchored at 135 minutes since midnight (UTC)
            long delta0215 = DisplayUtil.convertToTodayTimestamp(135) - currentTimestamp;
            if (delta0215 < 0) {
                timedMessage(DisplayHandler.ACTIVATE_ORDER, delta0215);
            } else {
                timedMessage(DisplayHandler.ACTIVATE_ORDER, DisplayUtil.substractOneDay(delta0215)); // day0->day1
            }


        } else {
            Logger.debug("(MODE) Error while trying to determine mode, ABORT");
            return;
        }
        // Reached only after a mode branch has queued its messages.
        sAlreadyActive = true;
    }




    /**
     * Removes every pending message kind, sets the window to -1/-1 and stores that in preferences;
     * sSelectedMode keeps its value. Needs init, because it uses sHandler and sLocalContext.
     */
    protected static void resetEverything() {
        Logger.debug("Reseting everything within DisplayTimer");
        sHandler.removeMessages(DisplayHandler.ACTIVATE_ORDER);
        sHandler.removeMessages(DisplayHandler.DEACTIVATE_ORDER);
        sHandler.removeMessages(DisplayHandler.SCREEN_OFF_ORDER);
        sHandler.removeMessages(DisplayHandler.SCREEN_ON_ORDER);
        sDaytimeIntervalBegin = -1;
        sDaytimeIntervalEnd = -1;
        sendDisplayControlValuesToMdc();
        sAlreadyActive = false;
    }


    /**
     * Sends at once when the delay is zero or negative, otherwise after delayInMS. arg1 keeps the
     * delay cast to int. The longest delay queued here, six days or 518,400,000 ms, fits in the
     * int range.
     */
    private static void timedMessage(int kindOfMessage, long delayInMS) {
        Message msg = sHandler.obtainMessage(kindOfMessage);
        msg.arg1 = (int)delayInMS;
        if(delayInMS <= 0) {
            Logger.debug("Sending type " + msg.what + " message without delay");
            sHandler.sendMessage(msg);
        } else {
            Logger.debug("Sending type " + msg.what + " message with delay of " + delayInMS + "ms");
            sHandler.sendMessageDelayed(msg,delayInMS);
        }
    }




    /**
     * Publishes the current window under the controller's preference keys, including -1/-1 after a
     * reset. apply writes asynchronously.
     */
    private static void sendDisplayControlValuesToMdc() {
        sLocalContext.getSharedPreferences(MobileDeviceController.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(MobileDeviceController.PREF_DISPLAY_BEGIN, sDaytimeIntervalBegin)
                .putLong(MobileDeviceController.PREF_DISPLAY_END, sDaytimeIntervalEnd).apply();
    }




    /**
     * Reports whether the current UTC minute of day lies in the window, with begin counted inside
     * and end counted outside. Unset values or values above 1440 count as outside, and equal
     * values count as always inside.
     */
    private static boolean currentlyWithinKeepOn() {
        // General checks for input data
        if (sDaytimeIntervalBegin > -1 && sDaytimeIntervalEnd > -1) {
            Logger.verbose("Daytime values are positive (hopefully correctly initiated)");
        } else {
            Logger.debug("(ERROR) Daytime values are negative");
            return false;
        }
        if (sDaytimeIntervalBegin > 1440 || sDaytimeIntervalEnd > 1440) {
            Logger.debug("(ERROR) Daytime values exceeded maximum of 1440L. Begin = " + sDaytimeIntervalBegin + ", End = " + sDaytimeIntervalEnd);
            return false;
        }

        // Case of infinity mode
        if (sDaytimeIntervalBegin == sDaytimeIntervalEnd) {
            Logger.debug("Begin and End values are identical, assuming INFINITY mode");
            return true;
        }

        // Case of intervals
        if (sDaytimeIntervalBegin < sDaytimeIntervalEnd) { // lower values on start side, values within a day
            // The current minute of day is truncated in UTC, the same reference the window values
            // use.
            long currentDaytime = DisplayUtil.convertToDaytime(System.currentTimeMillis());
            if (currentDaytime >= sDaytimeIntervalBegin && currentDaytime < sDaytimeIntervalEnd) {
                Logger.debug("(SINGLE DAY) Current time is between begin and end values, within specified interval");
                return true;
            } else {
                Logger.debug("(SINGLE DAY) Current time is not between begin and end values, outside specified interval");
                return false;
            }
        }
        // higher values on start side, overlapping midnight
        long currentDaytime = DisplayUtil.convertToDaytime(System.currentTimeMillis());
        // Across midnight the outside part is from end up to begin. For begin 1320 and end 360,
        // minute 300 (05:00) is inside and minute 600 is outside.
        if (currentDaytime >= sDaytimeIntervalEnd && currentDaytime < sDaytimeIntervalBegin) {
            Logger.debug("(CROSS MIDNIGHT) Current time is between end and begin values, outside specified interval");
            return false;
        } else {
            Logger.debug("(CROSS MIDNIGHT) Current time is not between end and begin values, within specified interval");
            return true;
        }
    }






    /**
     * Handles the four order kinds on displayHandlerThread and broadcasts through sLocalContext.
     * Activation and deactivation always queue their next run, screen-off repeats only while
     * outside the window, and screen-on runs once.
     */
    public static class DisplayHandler extends Handler {
        protected static final int ACTIVATE_ORDER = 1;
        protected static final int DEACTIVATE_ORDER = 2;
        protected static final int SCREEN_OFF_ORDER = 3;
        protected static final int SCREEN_ON_ORDER = 4;

        /**
         * Binds to displayHandlerThread's looper, so init must have started that thread first.
         */
        public DisplayHandler() {
            super(displayHandlerThread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();

            // The delay the message was queued with; a negative value means its time had already
            // passed when it was queued.
            long receivedDelay = msg.arg1;
            Logger.verbose("Message type = " + msg.what + ", received duration was '" + receivedDelay + "'");

            switch (msg.what) {
                case (ACTIVATE_ORDER):
                {
                    Logger.debug("[MESSAGE] Received message to send activation order");

                    // Carries the window and the mode so receivers get the current settings.
                    intent.setAction(DisplayIntent.ACTION_KEEP_ON_ACTIVATE);
                    intent.putExtra(DisplayIntent.EXTRA_SCREENON_BEGIN, sDaytimeIntervalBegin);
                    intent.putExtra(DisplayIntent.EXTRA_SCREENON_END, sDaytimeIntervalEnd);
                    intent.putExtra(DisplayIntent.EXTRA_SCREENON_MODE, sSelectedMode);
                    sLocalContext.sendBroadcast(intent);

                    // Assign new timed message after trigger
                    if (sSelectedMode == DisplayIntent.MODE_INFINITY) {
                        // Six days in milliseconds; infinity mode ignores the received delay.
                        timedMessage(ACTIVATE_ORDER, 518400000L); // 6 days
                    } else if (sSelectedMode == DisplayIntent.MODE_INTERVAL) {

                        // Adding a day to a negative delay lands on the original time tomorrow: a
                        // message queued 2 h late gets its next run 22 h away. Otherwise the
                        // message fired on time and the next run is exactly one day later.
                        if (receivedDelay < 0) { // must have been delayed in handling
                            timedMessage(ACTIVATE_ORDER, DisplayUtil.addOneDay(receivedDelay));
                        } else {
                            timedMessage(ACTIVATE_ORDER, DisplayUtil.addOneDay(0));
                        }
                    } else {
                        Logger.debug("(ERROR) Not defined mode found: " + sSelectedMode);
                        // do nothing
                    }
                    break;
                }
                case (DEACTIVATE_ORDER):
                {
                    Logger.debug("[MESSAGE] Received message to send deactivation order");

                    intent.setAction(DisplayIntent.ACTION_KEEP_ON_DEACTIVATE);
                    intent.putExtra(DisplayIntent.EXTRA_SCREENON_DEACTIVATE_INTERNAL, 1);

                    // Screen-off checks begin five seconds after deactivation and keep repeating
                    // through SCREEN_OFF_ORDER until the window starts again.
                    timedMessage(SCREEN_OFF_ORDER, 5000); // start issuing screenOff messages shortly after deactivation
                    sLocalContext.sendBroadcast(intent);

                    // Assign new timed message after trigger
                    if (receivedDelay < 0) { // must have been delayed in handling
                        timedMessage(DEACTIVATE_ORDER, DisplayUtil.addOneDay(receivedDelay));
                    } else {
                        timedMessage(DEACTIVATE_ORDER, DisplayUtil.addOneDay(0));
                    }
                    break;
                }
                case (SCREEN_OFF_ORDER):
                {
                    Logger.debug("[MESSAGE] Received message to turn screen off");
                    if (!currentlyWithinKeepOn()) {
                        // The next check is queued before broadcasting, so the minute check
                        // continues whether or not the screen is on. Once inside the window no new
                        // check is queued, and the next DEACTIVATE_ORDER starts the cycle again.
                        timedMessage(SCREEN_OFF_ORDER, DisplayTimer.SCREEN_OFF_CHECK_INTERVAL); // repeat the check while outside the interval

                        // Check, whether screen is off already
                        if (DisplayController.isScreenOn()) {
                            Logger.debug("Screen is on, send intent to turn it off");
                            intent.setAction(DisplayIntent.ACTION_SCREEN_OFF);
                            sLocalContext.sendBroadcast(intent);
                        } else {
                            Logger.debug("Screen is already off, no need to send intent");
                        }
                    } else {
                        Logger.debug("Current time within interval, stop issuing ScreenOff commands, do not send current command");
                    }
                    break;
                }
                case (SCREEN_ON_ORDER):
                {
                    Logger.debug("[MESSAGE] Received message to turn screen on");
                    // The screen-on order broadcasts the override action and does not queue itself
                    // again.
                    intent.setAction(DisplayIntent.ACTION_SCREEN_OFF_OVERRIDE);
                    sLocalContext.sendBroadcast(intent);
                    break;
                }
                default:
                {
                    Logger.debug("[MESSAGE] Illegal msg.what (" + msg.what + "), do nothing");
                    break; // do nothing
                }
            }
        }
    }
}
