/*
 * Formats the current time with the given SimpleDateFormat pattern, building a new formatter on
 * every call.
 */
package com.calravan.xh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataUtils {

    public static String getSystemTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
