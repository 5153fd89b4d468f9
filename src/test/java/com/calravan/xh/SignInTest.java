/*
 * Robolectric tests of event sign-in over real HTTP. A page message reaches the screen's console
 * bridge as three &-separated parts: longitude, then latitude, then a third part. The screen
 * checks the parts and the distance from the stored location, opens a sign-in form and posts it to
 * a MobileHandlerServer on a loopback port. setUp points ApiUrl.HOST at that server and clears the
 * static location. Each test reads the outcome from the newest alert dialog.
 */
package com.calravan.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calravan.xh.activity.DetailActivity;
import com.calravan.xh.activity.LeadActivity;
import com.calravan.xh.api.ApiUrl;
import com.calravan.xh.base.BaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mobilehandler.MobileHandlerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Event sign-in from the page's console.log, posted to the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MobileHandlerServer server;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reads back for the URL.
        server = new MobileHandlerServer(0, "YOUR_API_KEY");
        ApiUrl.HOST = "http://127.0.0.1:" + server.getPort() + "/MobileHandler.ashx";
        // locations is static and would otherwise carry a fix over from an earlier test in the
        // same process.
        Field locations = BaseActivity.class.getDeclaredField("locations");
        locations.setAccessible(true);
        locations.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        if (controller != null) {
            // Pausing the screen makes BaseActivity drop it from ApiRequest.base and from EventBus
            // before the next test.
            controller.pause().stop().destroy();
        }
    }

    /** The splash starts location updates; the device then reports this place. */
    private void locate(double lat, double lng) {
        // Granted first, so the splash starts location updates instead of asking for the
        // permission; it is paused so that it no longer holds ApiRequest.base.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(LeadActivity.class).setup().pause();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches BaseActivity's static listener, which stores it in locations
        // once the main looper is idled.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void console(String msg) throws Exception {
        WebView web = controller.get().findViewById(R.id.wv_details_content_layout);
        Object console = shadowOf(web).getJavascriptInterface("console");
        Method log = console.getClass().getMethod("log", String.class);
        log.setAccessible(true);
        // A page's script reaches the bridge on a thread of its own, not the main one
        Throwable[] error = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                log.invoke(console, msg);
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        // A failure inside the bridge thread is rethrown here, so the test fails on it.
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        // Runs any work the bridge posted to the main thread before the caller checks the dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String prompt() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static Dialog signIn(String contact, String phone) {
        // Takes the newest plain dialog to be the sign-in form; the click submits what was typed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.activity_connect)).setText(contact);
        ((EditText) dialog.findViewById(R.id.activity_phone)).setText(phone);
        dialog.findViewById(R.id.login_btn).performClick();
        return dialog;
    }

    private static String awaitAnswer() throws InterruptedException {
        // The answer arrives from a network thread, so this loop idles the main looper every 20
        // ms, for up to 15 s, until a prompt with the sign-in prefix appears. On timeout it
        // returns whatever prompt is showing, so the assertion reports it.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (prompt().startsWith("签到")) {
                return prompt();
            }
            Thread.sleep(20);
        }
        return prompt();
    }

    @Test
    public void signInOnHomePageIsKeptAndNotTakenTwice() throws Exception {
        locate(30.2741, 120.1551);
        controller = AppStartTest.launch();
        // With only two parts, the message is rejected as bad data; the next message, with a
        // non-numeric latitude, is rejected as a location error.
        console("120.1552&30.2742");
        assertEquals("数据错误，请重新加载", prompt());
        console("120.1552&north&77");
        assertEquals("定位信息错误，请重新进入后尝试", prompt());
        // This point is about 14.7 m from the stored fix, well under 100 m, so the form opens; a
        // progress dialog then shows until the server answers.
        console("120.1552&30.2742&77");
        Dialog dialog = signIn("张三", "13800000000");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals("签到完成", awaitAnswer());
        assertFalse(dialog.isShowing());

        // The same event and phone a second time: the server answers 405, and the screen reports a
        // duplicate.
        console("120.1552&30.2742&77");
        signIn("张三", "13800000000");
        assertEquals("签到失败：数据已存在，不能重复", awaitAnswer());
    }

    private void detail() {
        controller = Robolectric.buildActivity(DetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", "12126")).setup();
    }

    @Test
    public void showSignRefusesBadDataMissingLocationAndDistance() throws Exception {
        detail();
        // With no location stored, malformed data is still reported as bad data, and well-formed
        // data fails on the missing location.
        console("no data");
        assertEquals("数据错误，请重新加载", prompt());
        console("120.1552&30.2742&77");
        assertEquals("定位信息错误，请重新进入后尝试", prompt());
        console("120.1552&30.2742");
        assertEquals("数据错误，请重新加载", prompt());
        locate(30.2741, 120.1551);
        console("east&30.2742&77");
        assertEquals("定位信息错误，请重新进入后尝试", prompt());
        // 0.0049 degrees of longitude at this latitude is about 471 m, beyond the 100 m limit.
        console("120.1600&30.2742&77");
        assertEquals("签到距离超过100米，签到失败", prompt());
    }

    @Test
    public void emptyContactIsNotPosted() throws Exception {
        locate(30.2741, 120.1551);
        detail();
        console("120.1552&30.2742&77");
        assertEquals("社区活动", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.activity_name)).getText().toString());
        signIn("", "13800000000");
        assertEquals("请填写联系人", prompt());
    }

    @Test
    public void noServerListeningFailsTheSignIn() throws Exception {
        // Stopped before the sign-in, so the post finds nothing listening and the screen reports a
        // network failure.
        server.stop();
        locate(30.2741, 120.1551);
        detail();
        console("120.1552&30.2742&77");
        signIn("张三", "13800000000");
        assertEquals("签到失败：网络请求失败，请检查网络", awaitAnswer());
    }
}
