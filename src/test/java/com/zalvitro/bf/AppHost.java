package com.zalvitro.bf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: Robolectric is its host here, in place of a phone. Run as the README says,
 * mvn -q test -Dtest=AppHost [-Dpush.seconds=N]. It launches BFActivity (create, start, resume)
 * with the real classes and the stand-ins and prints what start-up did. With push.seconds it then
 * sends the game to the background and runs the BFService that onPause started for that long,
 * printing each notification it posts. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        BFActivityTest.setDeviceId(System.getProperty("device.id", "864000000000001"));
        ActivityController<BFActivity> game = Robolectric.buildActivity(BFActivity.class).setup();
        System.out.println("started " + game.get().getLocalClassName() + ", keep screen on: "
                + ((game.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", devicetoken: " + BFActivityTest.prefs().getString("devicetoken", null));

        long seconds = Long.getLong("push.seconds", 0);
        if (seconds > 0) {
            // The game's native side stores the player's id once logged in.
            BFActivityTest.prefs().edit().putInt("p_id", Integer.getInteger("p.id", 1)).commit();
            BFServiceTest.runInBackground();
            ServiceController<BFService> service = BFServiceTest.pauseGame(game);
            Notification shown = null;
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                Notification posted = shadowOf(BFServiceTest.notifications()).getNotification(BFConfig.NOTIFCATION_ID);
                if (posted != null && posted != shown) {
                    System.out.println("notification: " + posted.tickerText);
                    shown = posted;
                }
            }
            service.destroy();
        }
    }
}
