/*
 * Static date helpers that work in seconds or milliseconds since the epoch, using SimpleDateFormat
 * with Locale.CHINA in the device's default time zone.
 */
package cc.eltanix.services;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * @return 当前时间戳(单位：秒)
     */
    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Both strings must match yyyy-MM-dd HH:mm:ss, or ParseException is thrown. The millisecond
     * difference is divided in long arithmetic, which truncates toward zero: 36 hours gives 1, and
     * minus 36 hours gives -1.
     */
    public static int daysBetween(String start, String end) throws ParseException {
        long diff = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date d1 = sdf.parse(start);
        Date d2 = sdf.parse(end);
        diff = d2.getTime() - d1.getTime();
        Double days = Math.floor(diff / (1000 * 60 * 60 * 24));
        return days.intValue();
    }

    /**
     * A null pattern falls back to yyyy-MM-dd HH:mm:ss; text that cannot be parsed returns 0.
     */
    public static long parseToSeconds(String time, String patten) {
        if (patten == null) {
            patten = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat format = new SimpleDateFormat(patten, Locale.CHINA);
        long ts = 0L;
        try {
            ts = format.parse(time).getTime() / 1000;
        } catch (ParseException e) { }
        return ts;
    }

    /**
     * Timestamp is a Date subclass, so the pattern formats it like any Date.
     */
    public static String formatTime(long timeMillis, String patten) {
        SimpleDateFormat format = new SimpleDateFormat(patten, Locale.CHINA);
        return format.format(new Timestamp(timeMillis));
    }

    public static String formatNow(String patten) {
        SimpleDateFormat format = new SimpleDateFormat(patten, Locale.CHINA);
        return format.format(new Timestamp(System.currentTimeMillis()));
    }

    public static String formatMillis(long ts) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(new Timestamp(ts));
    }
}
