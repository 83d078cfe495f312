package com.zalvitro.bf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zalvitro.bf.qh.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BFActivityTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    /** True when a message that a stand-in or the native library logged under tag contains text. */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void setDeviceId(String id) {
        TelephonyManager tm = RuntimeEnvironment.getApplication()
                .getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId(id);
    }

    @Test
    public void launchStoresDeviceTokenAndShutdownReachesTheSdk() {
        setDeviceId("864000000000001");
        NotificationManager nMgr = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        nMgr.notify(BFConfig.NOTIFCATION_ID, new Notification());

        ActivityController<BFActivity> controller = Robolectric.buildActivity(BFActivity.class).setup();
        BFActivity activity = controller.get();

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, shadowOf(nMgr).size());
        assertEquals("864000000000001", prefs().getString("devicetoken", null));
        assertTrue(logged("Matrix", "init"));
        assertTrue(logged("MobclickAgent", "onError"));

        controller.pause().stop().destroy();
        assertTrue(logged("Matrix", "destroy"));
    }

    @Test
    public void launchWithoutDeviceIdRemovesStoredToken() {
        prefs().edit().putString("devicetoken", "old").commit();
        Robolectric.buildActivity(BFActivity.class).setup();
        assertFalse(prefs().contains("devicetoken"));
    }

    static BFActivity launch() {
        return Robolectric.buildActivity(BFActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView openPanel(BFActivity activity, String url) {
        BFActivity.openNewsWeb(url);
        idle();
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void embeddedWebPanelKeepsBridgeOnSameOriginAndClosesByButton() {
        BFActivity activity = launch();
        WebView webView = openPanel(activity, "https://pay.example/start?x=1");

        assertEquals("https://pay.example/start?x=1", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("BF"));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://pay.example/next");
        assertNull(shadowOf(webView).getJavascriptInterface("BF"));
        assertEquals("http://pay.example/next", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://PAY.example/done");
        assertNotNull(shadowOf(webView).getJavascriptInterface("BF"));

        activity.findViewById(R.id.btn_close).performClick();
        assertNull(activity.findViewById(R.id.web_view));
        assertTrue(logged("BFNative", "onPayEmbedWebViewClosed"));
    }

    @Test
    public void secondPanelReplacesFirstAndPageClosesItThroughBridge() {
        BFActivity activity = launch();
        openPanel(activity, "https://news.example/first");
        WebView webView = openPanel(activity, "https://pay.example/start");
        assertEquals("https://pay.example/start", shadowOf(webView).getLastLoadedUrl());

        ((BFActivity.JSOnClick) shadowOf(webView).getJavascriptInterface("BF")).onBackToGame(1);
        idle();

        assertNull(activity.findViewById(R.id.web_view));
        assertTrue(logged("BFNative", "onPayEmbedWebViewClosed"));
    }

    @Test
    public void openWebStartsBrowser() {
        BFActivity activity = launch();
        BFActivity.openWeb("https://news.example/a");
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://news.example/a", started.getDataString());
    }

    @Test
    public void deviceInfoAnswersDeviceAndManifestValues() {
        setDeviceId("864000000000002");
        launch();
        assertEquals("864000000000002", BFActivity.getDeviceID());
        assertEquals(Build.MODEL, BFActivity.getDeviceModel());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), BFActivity.getDeviceSdk());
        assertEquals(Build.VERSION.RELEASE, BFActivity.getDeviceOsVersion());
        assertEquals("1.0", BFActivity.getPackageVersion());
    }

    @Test
    public void deleteAllFileDeletesTreesAndFilesAndIgnoresMissingPaths() throws Exception {
        File root = Files.createTempDirectory("bf-tree").toFile();
        File nested = new File(root, "a/b");
        assertTrue(nested.mkdirs());
        Files.write(new File(nested, "c.txt").toPath(), new byte[] {1});
        File plain = File.createTempFile("bf-file", ".txt");

        BFActivity.deleteAllFile(root.getPath());
        BFActivity.deleteAllFile(plain.getPath());
        BFActivity.deleteAllFile(new File(root, "missing").getPath());

        assertFalse(root.exists());
        assertFalse(plain.exists());
    }

    @Test
    public void analyticsReportsLoginEventAndSession() {
        ActivityController<BFActivity> controller = Robolectric.buildActivity(BFActivity.class).setup();
        BFActivity.umengLoginEvent(7);
        controller.pause();

        assertTrue(logged("MobclickAgent", "onEvent login 7"));
        assertTrue(logged("MobclickAgent", "onResume"));
        assertTrue(logged("MobclickAgent", "onPause"));
    }
}
