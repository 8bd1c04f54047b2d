package de.lorvovio.android.mgate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds a daily time window given as whole start and end hours, with minutes always 0, anchored to
 * today's date (yesterday's while a window that crossed midnight is still open) and moved forward by
 * update().
 */
public class AllowDuration {
    private Calendar start, end;

    public AllowDuration (String start , String end)    {
        Calendar cal = Calendar.getInstance();
        this.start = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),Integer.parseInt(start),0);
        this.end = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),Integer.parseInt(end),0);
        // An end hour before the start hour means the window crosses midnight. For example, start
        // "22" and end "6" gives 22:00 today until 06:00 tomorrow, or before 06:00 the window that
        // began at 22:00 yesterday.
        if (this.end.getTimeInMillis()<this.start.getTimeInMillis())
            crossMidnight();
    }

    /**
     * For a window whose end hour lies before its start hour: before today's end hour it began
     * yesterday and is still open, otherwise it ends tomorrow.
     */
    private void crossMidnight() {
        if (System.currentTimeMillis()<this.end.getTimeInMillis())
            this.start.add(Calendar.DAY_OF_MONTH,-1);
        else
            this.end.add(Calendar.DAY_OF_MONTH,1);
    }

    private void update()   {
        Calendar now = Calendar.getInstance();
        // The window is rebuilt only when the stored start falls on a different day of the year
        // than now. The stored hours are kept.
        if (this.start.get(Calendar.DAY_OF_YEAR)!=now.get(Calendar.DAY_OF_YEAR))    {
            this.start = new GregorianCalendar(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH),start.get(Calendar.HOUR_OF_DAY),0);
            this.end = new GregorianCalendar(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH),end.get(Calendar.HOUR_OF_DAY),0);
            if (this.end.getTimeInMillis()<this.start.getTimeInMillis())
                crossMidnight();
            else if (this.end.getTimeInMillis()<System.currentTimeMillis())    {
                this.start.add(Calendar.DAY_OF_MONTH,1);
                this.end.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    public boolean isAllowed()  {
        update();
        // Start and end hours both 0 mean no restriction, so every time is allowed.
        if ((this.start.get(Calendar.HOUR_OF_DAY)==0)&&(this.end.get(Calendar.HOUR_OF_DAY)==0))
            return true;
        // The start is inclusive and the end is exclusive.
        return this.start.getTimeInMillis()<=System.currentTimeMillis()
                && System.currentTimeMillis()<this.end.getTimeInMillis();
    }

    @Override
    public String toString() {
        update();
        return "Start:"+new Date(this.start.getTimeInMillis())+" End: "+new Date(this.end.getTimeInMillis());
    }

    public long getNextEnd()  {
        update();
        return this.end.getTimeInMillis();
    }
}
