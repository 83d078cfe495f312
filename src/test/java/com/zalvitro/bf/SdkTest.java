package com.zalvitro.bf;

import static com.zalvitro.bf.BFActivityTest.launch;
import static com.zalvitro.bf.BFActivityTest.logged;
import static com.zalvitro.bf.BFActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    static final String LOGGED_IN = "{\"error_code\":0,\"data\":{\"access_token\":\"tok-1\"}}";

    static Intent nextScreen(BFActivity activity, int functionCode) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(functionCode, started.getIntExtra("function_code", 0));
        return started;
    }

    static void loginStoresTokenAndStartsNativeLogin(Runnable login) {
        BFActivity activity = launch();
        Matrix.setAnswer(258, LOGGED_IN);
        login.run();

        nextScreen(activity, 258);
        assertEquals("tok-1", prefs().getString("auth_code", null));
        assertTrue(logged("BFNative", "startLogin"));
    }

    @Test
    public void sdkLoginStoresTokenAndStartsNativeLogin() {
        loginStoresTokenAndStartsNativeLogin(BFActivity::sdkLogin);
    }

    @Test
    public void switchAccountStoresTokenAndStartsNativeLogin() {
        loginStoresTokenAndStartsNativeLogin(BFActivity::switchAccount);
    }

    @Test
    public void loginAnswersWithoutValidTokenChangeNothingAndNullEndsTheGame() {
        for (Runnable login : new Runnable[] {BFActivity::sdkLogin, BFActivity::switchAccount}) {
            BFActivity activity = launch();
            for (String answer : new String[] {"{\"error_code\":0,\"data\":{\"access_token\":\"\"}}",
                    "{\"error_code\":0,\"data\":\"\"}", "{\"error_code\":-1}"}) {
                Matrix.setAnswer(258, answer);
                login.run();
            }
            assertFalse(prefs().contains("auth_code"));
            assertFalse(logged("BFNative", "startLogin"));
            assertFalse(activity.isFinishing());

            Matrix.setAnswer(258, null);
            login.run();
            assertTrue(logged("BFNative", "dirctorEnd"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void sdkPayOpensPayScreenWithUserInfoAndTellsNativeSide() {
        BFActivity activity = launch();
        BFActivity.setUserInfo("{\"access_token\":\"tok-2\",\"uid\":\"9001\",\"uname\":\"hero\"}");
        BFActivity.sdkPay("gold_60", "60 Gold", 600, 42);

        Intent pay = nextScreen(activity, 1025);
        assertEquals("tok-2", pay.getStringExtra("access_token"));
        assertEquals("9001", pay.getStringExtra("qihoo_user_id"));
        assertEquals("600", pay.getStringExtra("amount"));
        assertEquals("gold_60", pay.getStringExtra("product_id"));
        assertEquals("60 Gold", pay.getStringExtra("product_name"));
        assertEquals("hero", pay.getStringExtra("app_user_name"));
        assertEquals("42", pay.getStringExtra("app_order_id"));
        assertTrue(logged("BFNative", "onPayEmbedWebViewClosed"));

        ShadowLog.clear();
        Matrix.setAnswer(1025, null);
        BFActivity.sdkPay("gold_60", "60 Gold", 600, 43);
        nextScreen(activity, 1025);
        assertTrue(logged("BFNative", "onPayEmbedWebViewClosed"));
    }

    @Test
    public void sdkPayWithoutCompleteUserInfoOpensNoScreen() {
        BFActivity activity = launch();
        BFActivity.sdkPay("gold_60", "60 Gold", 600, 42);
        BFActivity.setUserInfo("{\"access_token\":\"tok-2\",\"uid\":\"9001\"}");
        BFActivity.sdkPay("gold_60", "60 Gold", 600, 42);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(logged("BFNative", "onPayEmbedWebViewClosed"));
    }

    static void pressBack(BFActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyOpensExitPromptAndBackingOutKeepsGameRunning() {
        BFActivity activity = launch();
        pressBack(activity);

        nextScreen(activity, 2050);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitPromptAnswersOpenSecondScreenKeepGameOrEndIt() {
        BFActivity activity = launch();
        Matrix.setAnswer(2050, "{\"which\":1}");
        pressBack(activity);
        nextScreen(activity, 2049);
        nextScreen(activity, 2050);
        assertFalse(activity.isFinishing());

        Matrix.setAnswer(2050, null);
        BFActivity.exitConfrim();
        nextScreen(activity, 2050);
        assertFalse(activity.isFinishing());

        Matrix.setAnswer(2050, "{\"which\":2}");
        BFActivity.exitConfrim();
        assertTrue(logged("BFNative", "dirctorEnd"));
        assertTrue(activity.isFinishing());
    }
}
