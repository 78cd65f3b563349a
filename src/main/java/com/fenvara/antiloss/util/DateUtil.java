/*
 * Formats a Date with a pattern the caller supplies, returning an empty string for null.
 */
package com.fenvara.antiloss.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    @SuppressLint("SimpleDateFormat")
    public static String format(Date time, String pattern) {
        if (time == null) {
            return "";
        }
        // Builds a fresh formatter per call, so no SimpleDateFormat is shared between threads. An
        // invalid pattern throws IllegalArgumentException.
        SimpleDateFormat formater = new SimpleDateFormat(pattern);
        return formater.format(time);
    }
}
