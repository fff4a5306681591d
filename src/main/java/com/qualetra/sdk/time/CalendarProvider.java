/*
 * Supplies the current time to the SDK, with a process-wide static override that tests can set and
 * reset.
 */
package com.qualetra.sdk.time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarProvider
{
    private static Calendar overrideCalendar = null;

    /**
     * @return the current time, allows overriding the time for testing purposes.
     */
    public static Date now()
    {
        // The stored reference is read on every call, so the time stays at what that calendar
        // holds, and later changes to the same Calendar object show up here.
        if (overrideCalendar != null)
        {
            return overrideCalendar.getTime();
        }
        else
        {
            return GregorianCalendar.getInstance().getTime();
        }
    }

    public static void overrideCalendar(Calendar calendar)
    {
        overrideCalendar = calendar;
    }

    public static void resetCalendar()
    {
        overrideCalendar = null;
    }
}
