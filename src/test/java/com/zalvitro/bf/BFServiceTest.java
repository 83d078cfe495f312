package com.zalvitro.bf;

import static com.zalvitro.bf.BFActivityTest.logged;
import static com.zalvitro.bf.BFActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zalvitro.bf.qh.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BFServiceTest {

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The game in the background, as onPause leaves it; the service polls only then. */
    static void runInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ActivityManager aMgr = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(aMgr).setProcesses(Arrays.asList(process));
    }

    /** Pauses a launched BFActivity and starts the service that its onPause asked for. */
    static ServiceController<BFService> pauseGame(ActivityController<BFActivity> game) {
        game.pause();
        Intent started = shadowOf(game.get()).getNextStartedService();
        assertEquals(BFService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(BFService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void pausedGamePollsPushServerAndPostsNewMessages() throws Exception {
        File messages = File.createTempFile("push", ".txt");
        Files.write(messages.toPath(), "seen\nnew gift\nevent starts\n".getBytes(StandardCharsets.UTF_8));
        String port = BFConfig.SERVER_IP.substring(BFConfig.SERVER_IP.indexOf(':') + 1);
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/PushServer.java", port, messages.getPath()).redirectErrorStream(true).start();
        ServiceController<BFService> service = null;
        try {
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            prefs().edit().putInt("p_id", 5).putInt("since_id", 1).commit();
            BFActivityTest.setDeviceId("dev-1");
            runInBackground();

            service = pauseGame(Robolectric.buildActivity(BFActivity.class).setup());
            service.startCommand(0, 2);
            long end = System.currentTimeMillis() + 20000;
            while (prefs().getInt("since_id", 0) != 3 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(3, prefs().getInt("since_id", 0));
            long loops = Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(
                    thread.getStackTrace()).anyMatch(frame -> frame.getClassName().endsWith("NotifcationLoop")))
                    .count();
            assertEquals("polling loops after a second start", 1, loops);
            assertTrue(logged("BF_NOTIFCATION", "new gift"));
            assertFalse(logged("BF_NOTIFCATION", "seen"));
            Notification posted = shadowOf(notifications()).getNotification(BFConfig.NOTIFCATION_ID);
            assertEquals("event starts", posted.tickerText);
            assertEquals(R.drawable.icon, posted.icon);
            assertEquals(BFActivity.class.getName(),
                    shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            if (service != null) {
                service.destroy();
            }
            server.destroy();
        }
    }

    @Test
    public void serviceStopsWithoutPlayerTokenOrWithPushTurnedOff() {
        runInBackground();
        for (String missing : new String[] {"p_id", "devicetoken", "push"}) {
            prefs().edit().clear().putInt("p_id", 5).putString("devicetoken", "dev-1").commit();
            if (missing.equals("push")) {
                prefs().edit().putBoolean("CCUSERDEFAULT_IS_TURN_OFF_PUSH_MESSAGE", false).commit();
            } else {
                prefs().edit().remove(missing).commit();
            }
            BFService service = Robolectric.buildService(BFService.class).create().startCommand(0, 1).get();
            assertTrue(missing, shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void postNotifyIgnoresAnswersOtherThan200() throws Exception {
        prefs().edit().putInt("since_id", 4).commit();
        BFService service = Robolectric.buildService(BFService.class).create().get();
        service.postNotify("{\"code\":500,\"max_id\":9,\"list\":[{\"content\":\"x\"}]}");

        assertEquals(4, prefs().getInt("since_id", 0));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
