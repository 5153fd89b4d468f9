/*
 * Sends every API call as a form POST to one host through a shared OkHttp client and turns each
 * outcome into an EventBus event. postData adds a timestamp and signature, then enqueues the call.
 * On OkHttp's thread it checks the code in the reply and hands the result to sendReqMsg.
 * sendReqMsg packs the result into a Message for the handler. handleMessage then parses successful
 * bodies again and posts a map, or posts the MyError for failures. The singleton, its client and
 * its handler are shared by all callers.
 */
package com.calravan.xh.api;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calravan.xh.base.XHApplication;
import com.calravan.xh.bean.BaseModel;
import com.calravan.xh.bean.MyError;
import com.calravan.xh.util.DataUtils;
import com.calravan.xh.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ApiRequest implements Handler.Callback {


    /**
     * These are Message.what values. REQUEST_FAILED covers network errors and non-"200" codes in
     * the body; RESPONSE_FAILED covers an unsuccessful HTTP status.
     */
    private static final int SUCCESS = 1;
    private static final int REQUEST_FAILED = 2;
    private static final int RESPONSE_FAILED = 3;
    /**
     * Seconds, applied to the connect, write and read timeouts alike.
     */
    private final static int requestTimeOut = 10;
    /**
     * Created when the class loads, so the constructor reads XHApplication.CACHE_DIR at that
     * moment and relies on Application.onCreate having set it already.
     */
    private static final ApiRequest apiRequest = new ApiRequest();
    /**
     * Handler(Callback) binds to the Looper of the thread that initializes this class, so
     * handleMessage and every EventBus post run on that thread.
     */
    private Handler handler = new Handler(this);
    private OkHttpClient client;
    private static final String SUCCESS_CODE = "200";
    private static final String key = "YOUR_API_KEY";

    /**
     * Context used for the progress dialog; when it is null, no dialog is created or shown.
     */
    public static Activity base;

    private ApiRequest() {
        // Keeps up to 100 idle connections, each alive for up to 100 minutes.
        ConnectionPool connectionPool = new ConnectionPool(100, 100L, TimeUnit.MINUTES);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(requestTimeOut, TimeUnit.SECONDS);
        builder.writeTimeout(requestTimeOut, TimeUnit.SECONDS);
        builder.readTimeout(requestTimeOut, TimeUnit.SECONDS);
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache in the application cache directory.
        builder.cache(new Cache(XHApplication.CACHE_DIR, 50 * 1024 * 1024));
        builder.retryOnConnectionFailure(true);
        builder.connectionPool(connectionPool);
        client = builder.build();
    }

    public static ApiRequest getInstance() {
        return apiRequest;
    }

    /**
     * Every value in map must be a String, because each one is cast when the form is built, and
     * the map itself gains apptime and token. requestCode comes back with every result so
     * subscribers can tell calls apart.
     */
    public void postData(final Map<String, Object> map, final Class clazz, final int requestCode, final boolean isShowDialog) {
        final ProgressDialog progressDialog = getProgressDialog(base, "正在加载", false);
        if (isShowDialog) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        final Long requestStartTime = System.currentTimeMillis();
        // apptime must be stored before getToken runs, because the token is computed from it.
        map.put("apptime", DataUtils.getSystemTime("yyyyMMddHHmmss"));
        map.put("token", getToken(map));
        // JSON of the full parameter map, token included, which travels with the result as the
        // request record.
        final String json = new Gson().toJson(map);


        final String url = ApiUrl.HOST;
        Log.i("TAG", "request url:" + url + " requestCode:" + requestCode);
        FormBody.Builder builder = new FormBody.Builder();
        for (String str : map.keySet()) {
            String value = (String) map.get(str);
            Log.i("TAG", str + " :" + value);
            builder.add(str, value);
        }
        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Long requestEndTime = System.currentTimeMillis();
                Log.i("TAG", "request failed :" + e.getMessage() + "time:" + (requestEndTime - requestStartTime) + " requestCode:" + requestCode + " url:" + url);
                sendReqMsg(requestCode, REQUEST_FAILED, new MyError("2", requestCode, "网络请求失败，请检查网络"), null, json);
                closeMyDialog(progressDialog, isShowDialog);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                Long requestEndTime = System.currentTimeMillis();
                if (response.isSuccessful()) {
                    final String responseStr = response.body().string();
                    Log.i("style1", "request success time:" + (requestEndTime - requestStartTime) + " requestCode:" + requestCode + "  responseStr=" + responseStr);

                    try {
                        // Parsed here only to check the code; handleMessage parses the body again
                        // on the handler's thread. An empty body makes Gson return null, so
                        // setRequestCode throws and control goes to the catch.
                        BaseModel baseModel = (BaseModel) gson.fromJson(responseStr, clazz);
                        baseModel.setRequestCode(requestCode);
                        // Only the exact string "200" counts as success; for example, "404" gives
                        // REQUEST_FAILED with the fixed text for 404.
                        if (TextUtils.equals(SUCCESS_CODE, baseModel.getCode())) {
                            sendReqMsg(requestCode, SUCCESS, clazz, responseStr, json);
                        } else {
                            sendReqMsg(requestCode, REQUEST_FAILED, new MyError("2", requestCode, getResultDetail(baseModel.getCode(), baseModel.getMessage())), null, json);
                        }
                    } catch (Exception e) {
                        try {
                            // Fallback that reads code and message from a plain map. A numeric
                            // code is parsed as a Double and fails the String cast, which leads to
                            // the generic parse-error message.
                            Map<String, Object> maps = gson.fromJson(responseStr, new TypeToken<Map<String, Object>>() {
                            }.getType());
                            String responseCode = (String) maps.get("code");
                            String errorDetail = (String) maps.get("message");
                            sendReqMsg(requestCode, REQUEST_FAILED, new MyError("2", requestCode, getResultDetail(responseCode, errorDetail)), null, json);
                            e.printStackTrace();
                        } catch (Exception e1) {
                            sendReqMsg(requestCode, REQUEST_FAILED, new MyError("2", requestCode, "数据解析失败，请稍后再试"), null, json);
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // The HTTP status is outside 200–299; here the url, not the request JSON, is
                    // passed as the record.
                    sendReqMsg(requestCode, RESPONSE_FAILED, new MyError("3", requestCode, "服务器返回失败，请稍后再试"), null, url);
                    response.close();
                }

                // Runs after every branch of onResponse; onFailure closes the dialog itself.
                closeMyDialog(progressDialog, isShowDialog);
            }
        });
    }

    /**
     * The Bundle is only filled when clazz is non-null. On success callers pass the model class,
     * and on failure they pass the MyError, so handleMessage finds either one under "clazz".
     */
    private void sendReqMsg(int code, int what, Serializable clazz, String responseStr, String map) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = code;
        Bundle bundle = new Bundle();
        if (clazz != null) {
            bundle.putString("response", responseStr);
            bundle.putSerializable("clazz", clazz);
            bundle.putSerializable("requestMap", map);
        }
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        Bundle bundle = message.getData();
        switch (message.what) {
            case SUCCESS: {
                Object object;
                Gson gson = new Gson();
                try {
                    // Parses the stored body again into the class that sendReqMsg put in the
                    // Bundle.
                    object = gson.fromJson(bundle.getString("response"), (Class) bundle.getSerializable("clazz"));
                    // Subscribers receive data as the parsed model, code as the request code and
                    // requsetMap as the request record.
                    Map<String, Object> map = new HashMap<>();
                    map.put("data", object);
                    map.put("code", message.arg1);
                    map.put("requsetMap", bundle.getString("requestMap"));
                    EventBus.getDefault().post(map);
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new MyError("2", message.arg1, "数据解析失败，请重试!"));
                }

                break;
            }

            case REQUEST_FAILED:
            case RESPONSE_FAILED: {

                // Posts the MyError that postData built for this failure.
                EventBus.getDefault().post(bundle.getSerializable("clazz"));
                break;
            }
        }
        // Returning false lets Handler call its own handleMessage, which a plain Handler leaves
        // empty.
        return false;
    }

    private String getUrl(Map<String, Object> map) {
        String maps = "";
        if (map.size() < 1) {
            maps = "";
        } else if (map.size() == 1) {
            maps = map.get(0) + "=" + map.get(0);
        } else {
            StringBuffer s = new StringBuffer();
            for (Map.Entry<String, Object> mapping : map.entrySet()) {
                s.append(mapping.getKey() + "=" + mapping.getValue() + "&");
            }
            s.delete(s.length() - 1, s.length());
            maps = s.toString();
        }

        return ApiUrl.HOST + "?" + maps;
    }


    // Request signature: MD5 of the key followed by the request time
    private String getToken(Map<String, Object> map) {
        // Reads the apptime that postData stored just before this call; the result of Utils.MD5 is
        // lowercased.
        String apptime = (String) map.get("apptime");
        String keyTime = key + apptime;
        return Utils.MD5(keyTime).toLowerCase();
    }

    private void closeMyDialog(Dialog dialog, boolean isShowDialog) {
        // Does nothing when no dialog was requested or it is no longer showing; a failure to
        // dismiss is only logged.
        if (dialog != null && dialog.isShowing() && isShowDialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a null context, which postData treats as having no dialog.
     */
    public static ProgressDialog getProgressDialog(Context context, String msg, boolean canCancel) {
        if (context == null) {
            return null;
        }

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(canCancel);

        return progressDialog;
    }

    private String getResultDetail(String code) {
        return getResultDetail(code, "请求失败");
    }

    /**
     * Codes 403, 404, 405 and 500 map to fixed texts, and any other code returns defaults. For
     * example, code "401" with server message m returns m.
     */
    private String getResultDetail(String code, String defaults) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("403", "缺少必要的参数，拒绝访问");
        resultMap.put("404", "没有符合条件的数据");
        resultMap.put("405", "数据已存在，不能重复");
        resultMap.put("500", "程序内部错误");
        String detail;
        if (resultMap.containsKey(code)) {
            detail = resultMap.get(code);
        } else {
            detail = defaults;
        }

        return detail;
    }

}
