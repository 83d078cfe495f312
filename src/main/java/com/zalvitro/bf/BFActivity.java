/*
 * Hosts the Cocos2d-x game and bridges its native code to Android and to the Matrix game SDK.
 * Native code reaches Java through the static methods, and most of them act on the activity stored
 * in instance by onCreate, so those may not run before onCreate. Web requests travel as Messages
 * to handler and run on the main thread. SDK screens are launched on the UI thread with
 * Matrix.invokeActivity, and the JSON string each callback receives decides what goes back through
 * BFNative. Login results and the device token are shared through the Cocos2dxPrefsFile
 * preferences, which BFService reads; BFService is started on every pause.
 */
package com.zalvitro.bf;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.umeng.analytics.MobclickAgent;
import com.zalvitro.bf.qh.R;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class BFActivity extends Cocos2dxActivity {
    /**
     * Message codes for handler: openWeb posts the first and openNewsWeb the second, each with the
     * URL as obj, while JSOnClick posts the third with no payload.
     */
    public static final int OPEN_EXTERNAL_WEB_VIEW = 0;
    public static final int OPEN_EMBED_WEB_VIEW = 1;
    public static final int CLOSE_EMBED_WEB = 2;
    /**
     * Panel inflated by the last OPEN_EMBED_WEB_VIEW; closeEmbedWeb removes it from contentLayout
     * but does not clear this reference.
     */
    private ViewGroup mWebContent;
    /**
     * True from an embedded-web open until closeEmbedWeb; tells the next open whether a panel must
     * be removed first.
     */
    private boolean isShowEmbedWeb;
    /**
     * Set in onCreate and read by the static entry points; null until the first onCreate, and it
     * points to the newest activity if more than one is created.
     */
    static BFActivity instance;
    /**
     * JSON from setUserInfo; sdkPay reads access_token, uid and uname from it and does nothing
     * while it is null.
     */
    JSONObject userInfo;

    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs there; this lets openWeb and openNewsWeb be called from the game thread
     * and still touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPEN_EXTERNAL_WEB_VIEW: {
                    // ACTION_VIEW with the parsed URL lets the system pick an app, such as a
                    // browser, to show the page outside the game.
                    Intent it = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(msg.obj.toString()));
                    startActivity(it);
                    break;
                }
                case OPEN_EMBED_WEB_VIEW: {
                    // Each open inflates a new panel in place of the one still showing, so
                    // mWebContent is the panel on screen and the one closeEmbedWeb removes.
                    if (isShowEmbedWeb) {
                        contentLayout.removeView(mWebContent);
                    }
                    mWebContent = (ViewGroup) View.inflate(
                            BFActivity.getInstance(), R.layout.pay_layout, null);
                    contentLayout.addView(mWebContent);
                    isShowEmbedWeb = true;

                    WebView mWebView = (WebView) mWebContent
                            .findViewById(R.id.web_view);
                    // get setting
                    WebSettings settings = mWebView.getSettings();
                    settings.setSupportZoom(true);
                    settings.setBuiltInZoomControls(true);
                    // JavaScript is needed so the page can call BF.onBackToGame; the wide viewport
                    // setting makes the WebView honour the page's viewport meta tag.
                    settings.setJavaScriptEnabled(true);
                    settings.setUseWideViewPort(true);
                    final String startUrl = msg.obj.toString();
                    // Every link the page follows passes through here. The bridge named BF is
                    // added when the new URL has the same scheme, host and port as startUrl, and
                    // removed otherwise. The URL is then loaded in this same WebView, and
                    // returning true keeps it from going to another app. For example, a page on
                    // the same host but on another port loses the bridge.
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,
                                String url) {
                            if (isSameOrigin(url, startUrl)) {
                                view.addJavascriptInterface(new JSOnClick(), "BF");
                            } else {
                                view.removeJavascriptInterface("BF");
                            }
                            view.loadUrl(url);
                            return true;
                        }
                    });
                    // Added before the first load because shouldOverrideUrlLoading is not
                    // consulted for loadUrl itself, so the start page gets the bridge only through
                    // this line.
                    mWebView.addJavascriptInterface(new JSOnClick(), "BF");
                    mWebView.loadUrl(startUrl);
                    // The close button calls closeEmbedWeb directly, since click listeners already
                    // run on the main thread.
                    Button closeBtn = (Button) mWebContent.findViewById(R.id.btn_close);
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeEmbedWeb();
                        }
                    });
                    break;
                }
                case CLOSE_EMBED_WEB:
                    // Reaches closeEmbedWeb through instance, which is this activity unless a
                    // newer one has been created.
                    BFActivity.getInstance().closeEmbedWeb();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Object exposed to page script as BF. WebView calls such methods on its own background
     * thread, so onBackToGame only posts CLOSE_EMBED_WEB to handler instead of removing views
     * itself; the result value is only printed.
     */
    class JSOnClick {
        public void onBackToGame(int result) {
            System.out.println(String.format("onPayComplete,result:%d", result));
            handler.sendEmptyMessage(CLOSE_EMBED_WEB);
        }
    }

    /**
     * Same-origin test used by shouldOverrideUrlLoading: scheme and host must match ignoring case,
     * and the ports must be equal. A URL with no host or scheme, such as a relative one, returns
     * false. getPort gives -1 when no port is written, so an https URL with an explicit :443 and
     * one without it compare as 443 against -1 and count as different origins.
     */
    private static boolean isSameOrigin(String url, String base) {
        Uri target = Uri.parse(url);
        Uri origin = Uri.parse(base);
        String host = target.getHost();
        String scheme = target.getScheme();
        return host != null && scheme != null
                && host.equalsIgnoreCase(origin.getHost())
                && scheme.equalsIgnoreCase(origin.getScheme())
                && target.getPort() == origin.getPort();
    }

    static {
        // Loads the native game library when the class is first initialized, before onCreate, so
        // the native methods in BFNative can be resolved by the time the game calls them.
        System.loadLibrary("game");
    }

    public static BFActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored right after super.onCreate because getDeviceID, a few lines down, reads instance.
        instance = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications still showing, such as the ones BFService posts, once the game is
        // open again.
        nMgr.cancelAll();
        MobclickAgent.onError(this);

        SharedPreferences pref = this.getSharedPreferences("Cocos2dxPrefsFile",
                MODE_PRIVATE);
        // The device ID is saved as devicetoken in the shared Cocos2dxPrefsFile preferences, where
        // BFService reads it, and commit writes it before onCreate goes on. A null or empty ID
        // makes BFService stop when it starts.
        String deviceID = getDeviceID();
        pref.edit().putString("devicetoken", deviceID).commit();

        try {
            // Starts the Matrix SDK that the login, pay and exit screens use. A failure is only
            // logged and the game keeps starting; onDestroy pairs this call with Matrix.destroy.
            Matrix.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns data.code from an SDK reply only when errno is 0. Null or empty input, any other
     * errno, or a JSONException (such as missing data or code) returns null. For example
     * {"errno":0,"data":{"code":"a1"}} gives "a1" and {"errno":5} gives null.
     */
    private String parseAuthorizationCode(String data) {
        String authorizationCode = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                int errCode = json.getInt("errno");
                switch (errCode) {
                    case 0: {
                            JSONObject content = json.getJSONObject("data");
                            if (content != null) {
                                authorizationCode = content.getString("code");
                            }
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return authorizationCode;
    }

    public void onGotAuthorizationCode(String authorizationCode) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts only to the release of Back, so one press opens one exit dialog; the event still
        // goes on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            exitConfrim();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases what Matrix.init set up in onCreate.
        Matrix.destroy(this);

        Log.d("", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent.onPause here and onResume below bracket each visible session for
        // analytics.
        MobclickAgent.onPause(this);
        Log.d("", "onPause");
        // Every pause starts BFService, which reads its settings again and polls only while this
        // process is in the background.
        Intent it = new Intent(BFActivity.this, BFService.class);
        startService(it);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Removes the embedded panel and tells the native side it closed. Runs on the main thread,
     * from handler or from the close button, and does nothing if no panel was ever opened.
     */
    public void closeEmbedWeb() {
        if (mWebContent != null) {
            contentLayout.removeView(mWebContent);
            isShowEmbedWeb = false;
            BFNative.onPayEmbedWebViewClosed();
        }
    }

    /**
     * Callable from any thread: it only posts OPEN_EMBED_WEB_VIEW with the URL, and handler opens
     * the panel on the main thread. Needs instance to be set.
     */
    public static void openNewsWeb(String url) {
        Message msg = new Message();
        msg.what = BFActivity.OPEN_EMBED_WEB_VIEW;
        msg.obj = url;
        getInstance().handler.sendMessage(msg);
    }

    /**
     * Logs the model, SDK level, maker, display build and version name, then returns
     * TelephonyManager.getDeviceId. That call needs the READ_PHONE_STATE permission and can return
     * null on devices without telephony. Requires instance.
     */
    public static String getDeviceID() {
        TelephonyManager tm = (TelephonyManager) instance
                .getSystemService(Context.TELEPHONY_SERVICE);
        Log.d("", "型号：" + Build.MODEL);
        Log.d("", "sdk:" + Build.VERSION.SDK);
        Log.d("", "os:" + Build.MANUFACTURER + "DISPLAY:" + Build.DISPLAY);
        Log.d("", "versionName:" + getPackageVersion());
        return tm.getDeviceId();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Build.VERSION.SDK is the API level as a string, for example "19".
     */
    public static String getDeviceSdk() {
        return Build.VERSION.SDK;
    }

    public static String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns this package's versionName. It stays empty only if the lookup throws
     * NameNotFoundException, and it is null if the manifest sets no versionName.
     */
    public static String getPackageVersion() {
        PackageManager pm = instance.getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(instance.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Works like openNewsWeb but posts OPEN_EXTERNAL_WEB_VIEW, so the URL opens outside the game.
     */
    public static void openWeb(String url) {
        Message msg = new Message();
        msg.what = BFActivity.OPEN_EXTERNAL_WEB_VIEW;
        msg.obj = url;
        getInstance().handler.sendMessage(msg);
    }

    /**
     * Deletes path and everything under it depth-first: children go before their directory, since
     * File.delete does not remove a non-empty directory. A path that does not exist is ignored.
     */
    public static void deleteAllFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File item : files) {
                    BFActivity.deleteAllFile(item.getAbsolutePath());
                }
            }
            file.delete();
        }
    }

    /**
     * Sends a "login" analytics event with the player id as its string value.
     */
    public static void umengLoginEvent(int pId) {
        MobclickAgent.onEvent(BFActivity.getInstance(), "login",
                String.valueOf(pId));
    }

    /**
     * Opens the SDK login screen on the UI thread and handles its reply in onFinished. Error_code
     * 0 with a valid token stores the access token as auth_code and starts the native login. Any
     * other code, an invalid token or bad JSON only logs.
     */
    public static void sdkLogin() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                bundle.putBoolean("screen_orientation", true);
                // #div#登录界面透明显示，不显示背景图
                bundle.putBoolean("login_bg_transparent", true);
                bundle.putInt("function_code", 258);

                Intent intent = new Intent(instance, ContainerActivity.class);
                intent.putExtras(bundle);

                Matrix.invokeActivity(instance, intent, new IDispatcherCallback() {

                    @Override
                    public void onFinished(String result) {
                        // A null reply ends the native director and finishes the activity, so the
                        // game closes without a login.
                        if (result == null) {
                            BFNative.dirctorEnd();
                            instance.finish();
                            return;
                        }

                        try {
                            JSONObject data = new JSONObject(result);
                            int code = data.getInt("error_code");
                            // optString gives an empty value when data is missing. Tokens that
                            // parseJson returns as null, or that fail isValid, are dropped without
                            // a login.
                            String dataString = data.optString("data");

                            switch (code) {
                                case 0:
                                    TokenInfo tokenInfo = TokenInfo
                                            .parseJson(dataString);
                                    if (tokenInfo != null
                                            && tokenInfo.isValid()) {
                                        SharedPreferences pref = instance
                                                .getSharedPreferences(
                                                        "Cocos2dxPrefsFile",
                                                        MODE_PRIVATE);
                                        // commit writes auth_code synchronously, so it is stored
                                        // before the queued startLogin runs.
                                        pref.edit()
                                                .putString(
                                                        "auth_code",
                                                        tokenInfo
                                                                .getAccessToken())
                                                .commit();
                                        instance.runOnUiThread(new Runnable() {
                                            public void run() {
                                                BFNative.startLogin();
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d("sdk", "login result received");
                    }
                });
            }
        });
    }

    /**
     * Parses the user JSON for sdkPay; invalid JSON is logged and leaves the previous userInfo in
     * place.
     */
    public static void setUserInfo(String str) {
        try {
            instance.userInfo = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SDK pay screen when userInfo is set, and otherwise does nothing. amount and ext
     * are sent as strings, with ext used both as app_ext_1 and as app_order_id. If userInfo lacks
     * access_token, uid or uname, getString throws and the catch below logs it; then no screen
     * opens and no close signal is sent.
     */
    public static void sdkPay(final String productId, final String productName,
            final int amount, final int ext) {
        if (instance.userInfo != null) {
            Log.d("sdk", "amount:" + amount + ",ext:" + ext);
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();

                        bundle.putBoolean("screen_orientation", true);
                        bundle.putString("access_token", instance.userInfo.getString("access_token"));
                        bundle.putString("qihoo_user_id", instance.userInfo.getString("uid"));
                        bundle.putString("amount", String.valueOf(amount));
                        bundle.putString("rate", "10");
                        bundle.putString("product_name", productName);
                        bundle.putString("product_id", productId);
                        bundle.putString("notify_uri", "http://notify.example:81/partner.360");
                        bundle.putString("app_name", "远古战歌");
                        bundle.putString("app_user_name", instance.userInfo.getString("uname"));
                        bundle.putString("app_user_id", instance.userInfo.getString("uid"));
                        bundle.putString("app_ext_1", String.valueOf(ext));
                        bundle.putString("app_order_id", String.valueOf(ext));

                        Intent intent = new Intent(instance, ContainerActivity.class);
                        intent.putExtras(bundle);
                        // Added straight onto the intent after putExtras, so these land in the
                        // same extras bundle as the values above.
                        intent.putExtra("function_code", 1025);
                        intent.putExtra("login_bg_transparent", true);

                        Matrix.invokeActivity(instance, intent, new IDispatcherCallback() {

                            @Override
                            public void onFinished(String data) {
                                Log.d("sdk", "pay result:" + data);
                                // A null result, as when the user cancels, has nothing to parse.
                                if (data != null) {
                                    try {
                                        JSONObject json = new JSONObject(data);
                                        int code = json.getInt("error_code");

                                        switch (code) {
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Reached whether the result is null, parses or throws
                                // JSONException, so the native side gets the close signal in
                                // every case.
                                BFNative.onPayEmbedWebViewClosed();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Shows the SDK exit dialog on the UI thread; dispatchKeyEvent calls it on each Back release.
     * A "which" of 1 opens a further SDK screen whose reply is ignored. A "which" of 2 ends the
     * native director and finishes the activity.
     */
    public static void exitConfrim() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                bundle.putBoolean("screen_orientation", true);// 设置横屏
                bundle.putInt("function_code", 2050);
                Intent intent = new Intent(instance, ContainerActivity.class);
                intent.putExtras(bundle);

                Matrix.invokeActivity(instance, intent,
                        new IDispatcherCallback() {
                            @Override
                            public void onFinished(String data) {
                                // A null result leaves the game running, as any other
                                // "which" does.
                                if (data == null) {
                                    return;
                                }
                                try {
                                    JSONObject json = new JSONObject(data);
                                    int which = json.getInt("which");

                                    switch (which) {
                                        case 1: {
                                            Bundle bundle = new Bundle();

                                            bundle.putBoolean(
                                                    "screen_orientation", true);// 设置横屏
                                            bundle.putInt("function_code", 2049);
                                            Intent intent = new Intent(instance,
                                                    ContainerActivity.class);
                                            intent.putExtras(bundle);
                                            Matrix.invokeActivity(instance,
                                                    intent,
                                                    new IDispatcherCallback() {
                                                        @Override
                                                        public void onFinished(
                                                                String arg0) {
                                                        }
                                                    });
                                            break;
                                        }
                                        case 2: {
                                            BFNative.dirctorEnd();
                                            instance.finish();
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Repeats sdkLogin step for step, with the same bundle and the same reply handling. A
     * successful switch therefore overwrites auth_code and calls BFNative.startLogin again, and a
     * null reply closes the game.
     */
    public static void switchAccount() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();

                bundle.putBoolean("screen_orientation", true);
                // #div#登录界面透明显示，不显示背景图
                bundle.putBoolean("login_bg_transparent", true);
                bundle.putInt("function_code", 258);

                Intent intent = new Intent(instance, ContainerActivity.class);
                intent.putExtras(bundle);
                Matrix.invokeActivity(instance, intent,
                        new IDispatcherCallback() {

                            @Override
                            public void onFinished(String result) {
                                if (result == null) {
                                    BFNative.dirctorEnd();
                                    instance.finish();
                                    return;
                                }

                                try {
                                    JSONObject data = new JSONObject(result);
                                    int code = data.getInt("error_code");
                                    String dataString = data.optString("data");

                                    switch (code) {
                                        case 0:
                                            TokenInfo tokenInfo = TokenInfo
                                                    .parseJson(dataString);
                                            if (tokenInfo != null
                                                    && tokenInfo.isValid()) {
                                                SharedPreferences pref = instance
                                                        .getSharedPreferences(
                                                                "Cocos2dxPrefsFile",
                                                                MODE_PRIVATE);
                                                pref.edit()
                                                        .putString(
                                                                "auth_code",
                                                                tokenInfo
                                                                        .getAccessToken())
                                                        .commit();
                                                instance.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        BFNative.startLogin();
                                                    }
                                                });
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.d("sdk", "login result received");
                            }
                        });
            }
        });
    }
    
}
