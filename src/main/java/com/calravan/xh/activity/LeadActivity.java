/*
 * Shows a full-screen lead image, starts location lookup through the base class, and closes itself
 * after a delay so the screen beneath it reappears.
 */
package com.calravan.xh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.calravan.xh.R;
import com.calravan.xh.base.BaseActivity;
import com.calravan.xh.util.Config;

public class LeadActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead);
        Config.initScreen(this);
        ((ImageView) getViewById(R.id.image)).setImageResource(R.mipmap.lead);
        initLocation();
        // Show the splash for about three seconds, then close it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Thirty sleeps of 100 ms run off the main thread so the UI stays responsive. An
                // interrupt only cuts one step short, and the loop continues.
                for (int i = 0; i < 30; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // finish is posted back to the main thread rather than called from the worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens DetailActivity with a fixed id, which DetailActivity appends to its base URL.
     */
    private void showDetail() {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", "12126");
        startActivity(intent);
    }
}
