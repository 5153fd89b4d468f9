/*
 * Shows one web page in a WebView and turns some page events into native actions: tel: links dial
 * the phone after a CALL_PHONE check, a closepage link ends the screen, and text the page writes
 * through console.log starts a sign-in that is checked against the device location. The page
 * address comes from the launching Intent, either an id appended to a base URL or a url extra with
 * its app-scheme prefix removed. Sign-in data passes from ConsoleInterface.log to showSign, which
 * validates it and stores the event id, then to signIn, whose dialog submits through ApiClient.
 * The result comes back as EventBus events handled by the two onEvent methods.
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
import com.calravan.xh.api.ApiClient;
import com.calravan.xh.api.ApiCode;
import com.calravan.xh.base.BaseActivity;
import com.calravan.xh.bean.MyError;
import com.calravan.xh.util.ToastUtils;
import com.calravan.xh.util.Utils;
import com.calravan.xh.view.DialogManager;
import com.calravan.xh.view.MyWebView;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class DetailActivity extends BaseActivity {

    private MyWebView web;
    private ProgressBar bar;
    /**
     * Base address with an empty code parameter; init either appends the id extra to it or
     * replaces it entirely with the url extra.
     */
    private String webUrl = "http://203.0.113.10:9510/Coupon/Receive?code=";
    /**
     * Single sign-in dialog, created on the first signIn call and reused; its content is rebuilt
     * on every call.
     */
    private Dialog dialog;
    /**
     * Event id from the third &-separated field of the page message; it is read when the sign-in
     * button is pressed.
     */
    private String id;
    /**
     * tel: URL held while the CALL_PHONE request is pending, so onRequestPermissionsResult can
     * dial it afterwards.
     */
    private String phone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        init();
    }

    private void init() {
        // id takes precedence, so with both extras present the url extra is ignored. Example: id
        // "12126" produces the base URL ending in code=12126.
        if (getIntent().hasExtra("id")) {
            webUrl += getIntent().getStringExtra("id");
        } else if (getIntent().hasExtra("url")) {
            // Strips the opendetail app-scheme prefix so the embedded page address is loaded; a
            // URL without that prefix is left unchanged.
            webUrl = getIntent().getStringExtra("url").replace("xinhong://opendetail?url=", "");
        }
        web = (MyWebView) getViewById(R.id.wv_details_content_layout);
        bar = (ProgressBar) getViewById(R.id.myProgressBar);

        web.clearHistory();
        // Every load goes to the network instead of the HTTP cache.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("url_", url);
                //如果url包含tel字段则启动拨号界面
                if (url.contains("tel:")) {
                    // Dials at once if the permission is already held. Otherwise the URL is parked
                    // in phone, and request code 1001 links the answer back to
                    // onRequestPermissionsResult.
                    if (isCheckPermisson(Manifest.permission.CALL_PHONE)) {
                        call(url);
                    } else {
                        phone = url;
                        requestPermission(new String[]{Manifest.permission.CALL_PHONE}, 1001);
                    }
                } else {
                    if (url.contains("xinhong://closepage")) {
                        finish();
                    }
                    // Any other link is loaded into the same WebView, so it joins the back
                    // history.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 and shown again when a later load reports lower
                // progress, so it reappears for each navigation.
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
        // Exposes ConsoleInterface to page scripts under the name console, so a page's
        // console.log(...) calls reach the log method below.
        web.addJavascriptInterface(new ConsoleInterface(), "console");
        web.loadUrl(webUrl);
    }


    /**
     * Expects at least three &-separated fields: two coordinates and the event id. Example:
     * "120.1&30.2&55" stores id 55, passes 30.2 in the slot beside the device latitude and 120.1
     * beside the longitude, and runs signIn only if the distance result is 100 or less. Each
     * failure shows a prompt and stops.
     */
    private void showSign(String msg) {
        if (TextUtils.isEmpty(msg) || !msg.contains("&")) {
            showPromptDialog("数据错误，请重新加载");
            return;
        }
        // split drops trailing empty fields, so "1&2&" yields two parts and is rejected below.
        String[] txt = msg.split("&");
        if (txt.length < 3) {
            showPromptDialog("数据错误，请重新加载");
            return;
        }
        // id is stored before the location checks, so it keeps this value even when a later check
        // fails.
        id = txt[2];
        // locations is the inherited device position; without it no distance can be computed.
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

    private class ConsoleInterface {
        @JavascriptInterface
        public void log(String msg) {
            ii("---------------------" + msg);
            runOnUiThread(() -> showSign(msg.trim()));
        }
    }

    /**
     * Shows the reused dialog with a fresh sign-in form. Calling removeAllViews before addView
     * keeps only one form, and so one click listener, at a time.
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
        // This local EditText shadows the phone field, which holds a tel: URL.
        EditText phone = view.findViewById(R.id.activity_phone);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!isCheckText(connect, "请填写联系人")) {
                    return;
                }
                if (!isCheckText(phone, "请填写手机号")) {
                    return;
                }
                // Skips submission if the dialog has been dismissed in the meantime, so a stale
                // view cannot send a request.
                if (dialog == null || !dialog.isShowing())
                    return;
                // Sends the stored id with the trimmed contact and phone; the reply arrives
                // through onEvent.
                ApiClient.CommunityEventsActual(id, connect.getText().toString().trim(), phone.getText().toString().trim());
            }
        });

        name.setText("社区活动");
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Shows msg and returns false when the field is empty. Text is not trimmed here, so a field of
     * only spaces passes.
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
        if (error.getRequestCode() == ApiCode.CommunityEventsActual) {
            showPromptDialog("签到失败：" + error.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1001 matches the request made in shouldOverrideUrlLoading; the first result decides
            // whether the saved tel: URL is dialed.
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

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which is why CALL_PHONE
     * is needed; an empty value shows a prompt instead.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ii("onKeyDown:" + keyCode);
        // Back walks the WebView history first and closes the screen only when there is nothing to
        // go back to; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (web != null && web.canGoBack()) {
                web.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
