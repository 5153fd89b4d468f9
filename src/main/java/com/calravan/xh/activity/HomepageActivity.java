/*
 * Hosts the main web site in a WebView and routes its links. App-scheme links open the map,
 * UnityPlayerActivity in one of two modes, or a DetailActivity; tel: links dial after a CALL_PHONE
 * check; everything else loads in place. It shares DetailActivity's sign-in flow: page console.log
 * text is checked against the device location in showSign, signIn collects contact details in a
 * dialog, and EventBus results close the dialog or report the error. onPageFinished records the
 * current URL so the back key can tell top-level pages in indexList from inner ones. On a
 * top-level page, a second back press within one second exits.
 */
package com.calravan.xh.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calravan.xh.R;
import com.calravan.xh.UnityPlayerActivity;
import com.calravan.xh.api.ApiClient;
import com.calravan.xh.api.ApiCode;
import com.calravan.xh.base.BaseActivity;
import com.calravan.xh.bean.MyError;
import com.calravan.xh.util.ToastUtils;
import com.calravan.xh.util.Utils;
import com.calravan.xh.view.DialogManager;
import com.calravan.xh.view.MyWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class HomepageActivity extends BaseActivity {

    private MyWebView web;
    private ProgressBar bar;
    /**
     * Site root; the five top-level page URLs and the first load are built from it.
     */
    private String webUrl = "http://203.0.113.10:9510";
    private Dialog dialog;
    private String id;
    private String phone;
    /**
     * Last fully loaded URL, compared against indexList when back is pressed.
     */
    private String curUrl = "";
    /**
     * Top-level pages from which back does not walk history; a match requires exact string
     * equality with curUrl.
     */
    private List<String> indexList = new ArrayList<>();
    /**
     * Time of the last back press that did not exit, in ms; starting at 0 makes the first press
     * always show the hint.
     */
    private Long lastClickTime = 0L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        init();
        // The lead screen is started after init, so it sits on top while the home page loads
        // underneath.
        startActivity(LeadActivity.class);
    }

    private void init() {
        // Must stay identical to the URL loaded at the end of init, or the home page would not
        // count as top level.
        indexList.add(webUrl + "?android=1");
        indexList.add(webUrl + "/News?tid=1,2,3,4,5,6,13&title=%E6%96%B0%E9%97%BB%E2%80%A2%E6%B4%BB%E5%8A%A8");
        indexList.add(webUrl + "/ShoppingCenter/MerchantList");
        indexList.add(webUrl + "/Life");
        indexList.add(webUrl + "/home/login?desturl=http%3a%2f%2f203.0.113.10%3a9510%2fCustomer");
        web = (MyWebView) getViewById(R.id.wv_details_content_layout);
        bar = (ProgressBar) getViewById(R.id.myProgressBar);

        web.clearHistory();
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("url_", url);
                // Each check is a substring match, tested in order, and the first hit wins. A URL
                // containing both tel: and opendetail goes to the dialer.
                if (url.contains("xinhong://map")) {
                    startActivity(MapActivity.class);
                } else if (url.contains("xinhong://ar")) {
                    // The string argument selects the player mode; this branch passes "0" and the
                    // treasure link passes "1".
                    UnityPlayerActivity.newIntent(HomepageActivity.this, "0");
                } else if (url.contains("xinhong://treasure")) {
                    UnityPlayerActivity.newIntent(HomepageActivity.this, "1");
                } else if (url.contains("tel:")) {
                    //如果url包含tel字段则启动拨号界面
                    if (isCheckPermisson(Manifest.permission.CALL_PHONE)) {
                        call(url);
                    } else {
                        phone = url;
                        requestPermission(new String[]{Manifest.permission.CALL_PHONE}, 1001);
                    }
                } else if (url.contains("xinhong://opendetail")) {
                    // The full URL is passed on; DetailActivity removes the opendetail prefix
                    // itself.
                    Intent intent = new Intent(HomepageActivity.this, DetailActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (url.contains("detile-shequhuodong.html")) {
                    // These page URLs have no app-scheme prefix, so DetailActivity loads them
                    // unchanged.
                    Intent intent = new Intent(HomepageActivity.this, DetailActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Returns true for every URL, so the WebView never navigates by itself; the
                // branches above decide each load.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Updated only when a load completes, so back pressed during a load is compared
                // against the previous page.
                curUrl = url;
                super.onPageFinished(view, url);

            }
        });
        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100 and shows it again for the next load that reports lower
                // progress.
                if (newProgress == 100) {
                    Log.i("head:", view.getTitle());
                    Log.i("head1:", view.getUrl());
                    bar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(false);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setSupportZoom(false);
        web.getSettings().setDisplayZoomControls(false);
        web.getSettings().setDomStorageEnabled(true);//启用DOM(Document Object Model 文档对象模型)
        // Page scripts that call console.log(...) reach ConsoleInterface.log instead, which feeds
        // showSign.
        web.addJavascriptInterface(new ConsoleInterface(), "console");
        web.loadUrl(webUrl + "?android=1");
    }

    /**
     * ACTION_CALL dials directly, which needs CALL_PHONE; an empty value shows a prompt instead.
     */
    private void call(String phone) {
        if (TextUtils.isEmpty(phone)) {
            showPromptDialog("在线预约暂时未开通");
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phone));
            startActivity(intent);
        }
    }

    /**
     * Needs three &-separated fields. The second is passed as the first coordinate and the first
     * as the second, beside the device latitude and longitude. Example: "120.1&30.2&55" stores id
     * 55 and signs in only if the distance result is 100 or less.
     */
    private void showSign(String msg) {
        if (TextUtils.isEmpty(msg) || !msg.contains("&")) {
            showPromptDialog("数据错误，请重新加载");
            return;
        }
        // split drops trailing empty fields, so "1&2&" fails the length check.
        String[] txt = msg.split("&");
        if (txt.length < 3) {
            showPromptDialog("数据错误，请重新加载");
            return;
        }
        // Stored before the location checks and kept even if they fail.
        id = txt[2];
        if (locations == null || TextUtils.isEmpty(txt[1]) || TextUtils.isEmpty(txt[0])) {
            showPromptDialog("定位信息错误，请重新进入后尝试");
            return;
        }
        try {
            if (Utils.gps2m(Double.parseDouble(txt[1]), Double.parseDouble(txt[0]), locations.getLatitude(), locations.getLongitude()) > 100) {
                showPromptDialog("签到距离超过100米，签到失败");
                return;
            }
        } catch (NumberFormatException e) {
            showPromptDialog("定位信息错误，请重新进入后尝试");
            return;
        }
        signIn();
    }

    /**
     * Called on a WebView background thread, so the UI work is posted to the main thread.
     */
    private class ConsoleInterface {
        @JavascriptInterface
        public void log(String msg) {
            ii("---------------------" + msg);
            runOnUiThread(() -> showSign(msg.trim()));
        }
    }

    /**
     * Reuses one dialog and swaps in a new form each time, so only one click listener is attached.
     */
    private void signIn() {
        if (dialog == null)
            dialog = DialogManager.blankDialog(this);
        LinearLayout layout = dialog.findViewById(R.id.ll_blank);
        View view = LinearLayout.inflate(this, R.layout.dialog_sign_in, null);
        layout.removeAllViews();
        layout.addView(view);
        Button button = view.findViewById(R.id.login_btn);
        TextView name = view.findViewById(R.id.activity_name);
        EditText connect = view.findViewById(R.id.activity_connect);
        // Shadows the phone field, which holds a pending tel: URL.
        EditText phone = view.findViewById(R.id.activity_phone);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!isCheckText(connect, "请填写联系人")) {
                    return;
                }
                if (!isCheckText(phone, "请填写手机号")) {
                    return;
                }
                // Prevents a request from being sent after the dialog has been dismissed.
                if (dialog == null || !dialog.isShowing())
                    return;
                ApiClient.CommunityEventsActual(id, connect.getText().toString().trim(), phone.getText().toString().trim());
            }
        });

        // The current page title is shown as the event name in the form.
        name.setText(web.getTitle());
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * An empty field shows msg and returns false; text is not trimmed here, so spaces pass.
     */
    private boolean isCheckText(EditText editText, String msg) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            showPromptDialog(msg);
            return false;
        }
        return true;
    }

    @Subscribe
    public void onEvent(Map<String, Object> map) {
        // Only the CommunityEventsActual code is handled, and the map's code entry must be an
        // Integer.
        int code = (int) map.get("code");
        if (code == ApiCode.CommunityEventsActual) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            showPromptDialog("签到完成");
        }
    }

    @Subscribe
    public void onEvent(MyError error) {
        // On failure the dialog stays open so the form can be sent again.
        if (error.getRequestCode() == ApiCode.CommunityEventsActual) {
            showPromptDialog("签到失败：" + error.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the 1001 request; the tel: URL saved before the request is dialed if the
            // first result is granted.
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call(phone);
                } else {
                    ToastUtils.show("拨号权限申请失败");
                }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ii("onKeyDown:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Inner pages go back through history. On a top-level page, or with no history, back
            // becomes the exit check.
            if (web != null && web.canGoBack() && !indexList.contains(curUrl)) {
                web.goBack();
            } else {
                // Example: a press at t shows the hint and stores t. Another press at t+600 ms
                // exits, while one at t+1500 ms shows the hint again and restarts the window.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis();
                    ToastUtils.show(R.string.double_click);
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
