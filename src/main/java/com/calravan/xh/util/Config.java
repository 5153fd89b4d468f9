/*
 * Holds the display's width and height in pixels in static fields, which stay 0 until initScreen
 * is called.
 */
package com.calravan.xh.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Config {

    public static int screenWidth;
    public static int screenHeight;

    public static void initScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
