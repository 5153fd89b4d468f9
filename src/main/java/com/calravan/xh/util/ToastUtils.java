/*
 * Shows short toasts through the application context, so no activity is needed; the resource-id
 * overload looks up the text first.
 */
package com.calravan.xh.util;

import android.widget.Toast;

import com.calravan.xh.base.XHApplication;

public class ToastUtils {

    public static void show(String msg) {
        Toast.makeText(XHApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(XHApplication.getInstance().getString(resId));
    }
}
