/*
 * Base for the app's screens. While a screen is in the foreground, ApiRequest.base points to it,
 * and it is an EventBus subscriber if it has @Subscribe methods; onPause undoes both. It also
 * keeps one static last-known GPS location for every screen, set first by initLocation and then by
 * a static listener. initLocation and onRequestPermissionsResult work as a pair: a missing
 * permission is asked for, and a grant under REQUEST_LOCATION runs initLocation again.
 */
package com.calravan.xh.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.calravan.xh.api.ApiRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class BaseActivity extends Activity {

    private static final int REQUEST_LOCATION = 1002;

    // The current location, shared by all screens
    protected static Location locations;

    /**
     * Static, so it outlives any one screen; each fix it receives replaces locations, which
     * therefore holds the newest reading.
     */
    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locations = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ApiRequest.base = this;
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // this screen has no @Subscribe method
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only while it still points here, so a screen that has already taken the slot
        // keeps it.
        if (ApiRequest.base == this) {
            ApiRequest.base = null;
        }
        // Checked first because a screen without @Subscribe methods was never registered in
        // onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public View getViewById(int id) {
        return findViewById(id);
    }

    public void startActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * True only when the permission is granted at this moment; checkSelfPermission needs API level
     * 23 or later.
     */
    public boolean isCheckPermisson(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    public void showPromptDialog(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void ii(String msg) {
        Log.i(getClass().getSimpleName(), msg);
    }

    // Keeps the current location in locations, asking for the permission first when it is missing
    protected void initLocation() {
        if (!isCheckPermisson(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Null when GPS has no fix yet; the previous value of locations is then kept until the
        // listener reports one.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            locations = last;
        }
        // Asks for updates at most every 1000 ms, with no minimum distance, delivered to the
        // shared static listener.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled; a cancellation or a denial leaves
        // locations unchanged and asks nothing again.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLocation();
        }
    }
}
