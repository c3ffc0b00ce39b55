package app.media;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper class for converting milliseconds time to a humanly readable format.
 */
public class TimeFormatter {

    /**
     * time is in milliseconds. UTC keeps the local offset out of the minutes. 65432 gives
     * "01:05.432", and whole hours are dropped.
     */
    public static String formatTime(int time) {
        Date date = new Date(time);
        DateFormat formatter = new SimpleDateFormat("mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }
}
