/*
 * Hosts a Unity player as the whole content view and passes the activity's resume, pause and
 * destroy on to it. The player is created in onCreate, so the later callbacks rely on it being set
 * there. newIntent opens the screen with the scene mode as a string extra.
 */
package com.calravan.xh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {

    // The scene reads its mode from this extra: "0" AR, "1" treasure
    public static final String MODE = "mode";

    protected UnityPlayer mUnityPlayer;

    /**
     * Starts the screen at once and returns nothing; callers pass "0" or "1" as the mode.
     */
    public static void newIntent(Context context, String mode) {
        Intent intent = new Intent(context, UnityPlayerActivity.class);
        intent.putExtra(MODE, mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
