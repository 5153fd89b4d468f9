// Stand-in for the Unity engine's player view: no engine runs here, the view stays empty.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }
}
