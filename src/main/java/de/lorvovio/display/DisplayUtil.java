/*
 * Converts between epoch milliseconds and minutes since midnight in UTC, and shifts millisecond
 * delays by one day, for DisplayTimer's scheduling.
 */
package de.lorvovio.display;

import java.util.Calendar;
import java.util.TimeZone;

public class DisplayUtil {





    /**
     * Truncates to whole minutes since the UTC midnight of the timestamp's own day, so 01:30:45
     * UTC gives 90. Negative input returns 1439.
     */
    protected static long convertToDaytime(long timestamp) {

        if (timestamp < 0) {
            Logger.debug("(ERROR) Illegal supplied value: " + timestamp + ". Will supply default of 23:59 daytime");
            return 1439; // 23:59 daytime
        }

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timestamp);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long msSinceMidnight = timestamp - c.getTimeInMillis();
        long currentDayTime = msSinceMidnight / 1000 / 60; // get minutes
        Logger.verbose("Calculated daytime from timestamp " + timestamp + ": " + currentDayTime);
        return currentDayTime;
    }

    /**
     * Returns the epoch milliseconds of the given minute on the current UTC date, with seconds
     * zeroed; 135 gives today's 02:15 UTC. Values outside 0 to 1440 become 1439, and 1440 maps to
     * today's midnight rather than tomorrow's.
     */
    protected static long convertToTodayTimestamp(long minutesSinceMidnight) {
        if (minutesSinceMidnight < 0 || minutesSinceMidnight > 1440) {
            Logger.debug("(ERROR) Illegal supplied value: " + minutesSinceMidnight + ". Will supply default of 23:59 timestamp");
            minutesSinceMidnight = 1439;
        }
        if (minutesSinceMidnight == 1440) {
            Logger.debug("(WARNING) Supplied value was '1440', act as if it was '0'");
            minutesSinceMidnight = 0;
        }

        // Calendar.getInstance starts from now, so only the time fields are replaced and the date
        // stays today's.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.HOUR_OF_DAY, (int)(minutesSinceMidnight/60));
        c.set(Calendar.MINUTE, (int)(minutesSinceMidnight % 60));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Logger.verbose("Calculated todays timestamp of " + minutesSinceMidnight + " minutes since midnight: " + c.getTimeInMillis());
        return c.getTimeInMillis();
    }

    /**
     * One day is 86,400,000 ms, computed in int arithmetic without overflow.
     */
    protected static long addOneDay(long current) {
        return (current + 24 * 60 * 60 * 1000);// 1天
    }

    protected static long substractOneDay(long current) {
        return (current - 24 * 60 * 60 * 1000);
    }
}
