/*
 * Robolectric tests of app start-up. launch() finds the launcher activity through the package's
 * launch intent and drives it to the resumed state. The tests check that the home screen loads its
 * page, shows load progress and opens the splash. They also check that the splash shows its image,
 * asks for fine location and finishes on its own. NavigationTest and SignInTest reuse launch().
 */
package com.calravan.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calravan.xh.activity.LeadActivity;
import com.calravan.xh.base.XHApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started from its launcher, and the splash it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the launcher activity that the manifest names, as the device's launcher would. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity; the next line would then throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the screen is in the
        // state a user would see.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void launcherShowsHomePageAndOpensSplash() throws Exception {
        Activity home = launch().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof XHApplication);
        assertNotNull(XHApplication.CACHE_DIR);
        WebView web = home.findViewById(R.id.wv_details_content_layout);
        assertEquals("http://203.0.113.10:9510?android=1", shadowOf(web).getLastLoadedUrl());
        // The home screen starts the splash during setup, so the splash is the first started
        // intent recorded.
        assertEquals(LeadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ProgressBar bar = home.findViewById(R.id.myProgressBar);
        // Drives the page's progress callback by hand: 40 is copied to the bar, and 100 hides the
        // bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void splashShowsImageAndClosesAfterAboutThreeSeconds() throws Exception {
        LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
        ImageView image = lead.findViewById(R.id.image);
        assertEquals(R.mipmap.lead, shadowOf(image.getDrawable()).getCreatedFromResId());
        // without the location permission the splash asks for it
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(lead).getLastRequestedPermission().requestedPermissions[0]);
        // The splash is not finished straight after setup; it closes only after its delay.
        assertFalse(lead.isFinishing());

        // Waits up to six seconds of wall time, idling the main looper every 50 ms so that work
        // posted to it runs; the assertion below fails if the splash has not finished by then.
        long end = System.currentTimeMillis() + 6000;
        while (!lead.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lead.isFinishing());
    }
}
