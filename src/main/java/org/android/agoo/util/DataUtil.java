/*
 * Converts between millisecond timestamps and date-time text, building a new SimpleDateFormat on
 * each call with the default locale and time zone.
 */
package org.android.agoo.util;

import java.text.SimpleDateFormat;

public class DataUtil {
    /**
     * 格式化时间String，格式（yyyy-MM-dd HH:mm:ss）
     * 
     * @param time
     * @return
     */
    public static String time2String(long time) {
        String str_time = "none";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // If formatting fails, the result stays "none".
            str_time = formatter.format(time);
        } catch (Throwable e) {
        }
        return str_time;
    }

    /**
     * Get linux time(timestamp)
     * 
     * @param date
     */
    public static long string2Time(String date) {
        long millis = -1;
        String pattern = "yyyyMMddHHmmss";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Expects fourteen digits for year, month, day, hour, minute and second. Unparsable or
            // null input is caught and -1 is returned.
            millis = format.parse(date).getTime();
        } catch (Throwable e) {

        }
        return millis;
    }

}
