/*
 * Application entry point. On creation it records itself as the shared instance and stores the
 * cache directory that ApiRequest's HTTP cache needs. It then initializes the Baidu map SDK with
 * BD09LL coordinates.
 */
package com.calravan.xh.base;

import android.app.Application;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;

import java.io.File;

public class XHApplication extends Application {


    private static XHApplication instance;
    public static File CACHE_DIR;

    public static XHApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CACHE_DIR = getCacheDir();
        initMap();
    }

    private void initMap() {
        SDKInitializer.initialize(this);
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }
}
