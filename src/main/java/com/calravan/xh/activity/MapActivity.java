/*
 * Shows the MapView found at bmapView in the activity_map layout and passes the activity's resume,
 * pause and destroy on to it. The view is looked up in onCreate, so the later callbacks need
 * bmapView in that layout.
 */
package com.calravan.xh.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.baidu.mapapi.map.MapView;
import com.calravan.xh.R;
import com.calravan.xh.base.BaseActivity;

public class MapActivity extends BaseActivity {

    private MapView mapView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = (MapView) getViewById(R.id.bmapView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
