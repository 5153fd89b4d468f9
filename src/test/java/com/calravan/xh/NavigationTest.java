/*
 * Robolectric tests of the links the pages hand to their WebViewClient, and of the back key. Each
 * test takes the home screen from AppStartTest.launch() and taps links by calling
 * shouldOverrideUrlLoading directly. It then reads the intent the tap started, and often builds
 * that screen with start() to check what it loads. Permission results, page-finished events and
 * back presses are fed to the activities by hand.
 */
package com.calravan.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.mapapi.map.MapView;
import com.calravan.xh.activity.DetailActivity;
import com.calravan.xh.activity.MapActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The links of the home page, the screens they open, calls and the back key. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.wv_details_content_layout);
    }

    /** Taps a link in the page of this screen; returns the screen it starts, if any. */
    private static Intent tap(Activity activity, String url) {
        // The app must handle every tapped link, even one it then loads in place.
        // getNextStartedActivity removes the intent it returns, so each tap sees only its own
        // intent.
        WebView web = web(activity);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Activity home() throws Exception {
        Activity home = AppStartTest.launch().get();
        shadowOf(home).getNextStartedActivity(); // the splash
        return home;
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds whichever activity the intent names and passes the intent along, so its extras
        // reach the screen.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void homeLinksOpenTheirScreensOrLoadInPlace() throws Exception {
        Activity home = home();
        String open = "xinhong://opendetail?url=http://203.0.113.10:9510/News/1";
        Intent detail = tap(home, open);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra holds the whole link, scheme included, not just the inner address.
        assertEquals(open, detail.getStringExtra("url"));
        String event = "http://203.0.113.10:9510/detile-shequhuodong.html?id=5";
        // An event page link on the server also opens a screen, with the link itself as its url
        // extra.
        assertEquals(event, tap(home, event).getStringExtra("url"));
        assertNull(tap(home, "http://203.0.113.10:9510/Life"));
        assertEquals("http://203.0.113.10:9510/Life", shadowOf(web(home)).getLastLoadedUrl());
    }

    @Test
    public void mapLinkOpensTheMapView() throws Exception {
        Intent intent = tap(home(), "xinhong://map");
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        Activity map = start(intent);
        assertTrue(map.findViewById(R.id.bmapView) instanceof MapView);
    }

    @Test
    public void arAndTreasureLinksStartTheUnityPlayerWithTheirMode() throws Exception {
        Activity home = home();
        // Each pair is a link and the mode extra it must produce.
        for (String[] link : new String[][]{{"xinhong://ar", "0"}, {"xinhong://treasure", "1"}}) {
            Activity unity = start(tap(home, link[0]));
            assertTrue(unity instanceof UnityPlayerActivity);
            // The player is the first child of the content frame because setContentView was given
            // the player itself.
            assertTrue(((ViewGroup) unity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
            assertEquals(link[1], unity.getIntent().getStringExtra(UnityPlayerActivity.MODE));
        }
    }

    @Test
    public void telLinkCallsWithPermissionElseAsksAndToastsOnRefusal() throws Exception {
        Activity home = home();
        tap(home, "tel:10086");
        // The test process has not granted the call permission, so it is asked for, with request
        // code 1001.
        assertEquals(1001, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal shows a toast. The grant that follows still dials the number from the earlier
        // tap, so the screen keeps that number while the request is open.
        home.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拨号权限申请失败", ShadowToast.getTextOfLatestToast());
        home.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());

        // Once the permission is held, a tel link on a detail screen starts the call at once, and
        // tap() returns that call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity detail = start(tap(home, "xinhong://opendetail?url=http://203.0.113.10:9510/Shop"));
        call = tap(detail, "tel:10010");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10010"), call.getData());
    }

    @Test
    public void detailLoadsByIdOrUrlClosesOnCloseLinkAndGoesBack() throws Exception {
        Activity byId = start(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", "12126"));
        // An id extra becomes the coupon address, with the id as its code parameter.
        assertEquals("http://203.0.113.10:9510/Coupon/Receive?code=12126", shadowOf(web(byId)).getLastLoadedUrl());
        tap(byId, "xinhong://closepage");
        assertTrue(byId.isFinishing());

        Activity byUrl = start(tap(home(), "xinhong://opendetail?url=http://203.0.113.10:9510/News/1"));
        // Given the whole opendetail link as its extra, the screen loads only the address after
        // url=.
        assertEquals("http://203.0.113.10:9510/News/1", shadowOf(web(byUrl)).getLastLoadedUrl());
        shadowOf(web(byUrl)).setCanGoBack(true);
        // Back goes back in the page history while there is one, without finishing; with no
        // history, back finishes the screen.
        byUrl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web(byUrl)).getGoBackInvocations());
        assertFalse(byUrl.isFinishing());
        shadowOf(web(byUrl)).setCanGoBack(false);
        byUrl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(byUrl.isFinishing());
    }

    @Test
    public void backOnIndexPageClosesOnlyOnSecondPressWithinOneSecond() throws Exception {
        Activity home = home();
        WebView web = web(home);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // After any page other than the index page finishes, back goes back in the history.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://203.0.113.10:9510/News/1");
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On the Life page, which is treated as the index, back ignores the history and shows the
        // double_click toast instead.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://203.0.113.10:9510/Life");
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(home.getString(R.string.double_click), ShadowToast.getTextOfLatestToast());
        // Waiting 1.1 s of wall time lets the first press expire, so the next press only shows the
        // toast again; that is the second toast counted below.
        Thread.sleep(1100);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A press straight after that one, well within a second, finishes the screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }
}
