/*
 * Feeds push messages and a new device token into MyFirebaseMessagingService. It checks the
 * notifications posted, where their tap intents lead, and that the token reaches the test server's
 * device list. It also primes AppRate's stored install date and launch count, then checks that
 * launching MainActivity shows the rate dialog.
 */
package com.valrano.videosengracados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAndRateTest extends ServerTest {

    /**
     * Each test runs with a fresh notification manager, so exactly one notification means this
     * message posted one.
     */
    private static Notification receive(RemoteMessage message) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    @Test
    public void messagePostsNotificationThatOpensTheApp() {
        // Without an app key the message goes to MyNotification.Simple, whose tap should open
        // MainActivity.
        Notification notification = receive(new RemoteMessage.Builder("app@gcm.example")
                .addData("title", "Vídeo novo").addData("message", "Veja o gato").build());

        assertEquals("Vídeo novo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Veja o gato", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void messageNamingAnAppOpensItsStorePage() {
        Notification notification = receive(new RemoteMessage.Builder("app@gcm.example")
                .addData("title", "Jogo").addData("message", "Baixe").addData("app", "com.example.jogo").build());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The store page is the market URI built from the app value.
        assertEquals(Uri.parse("market://details?id=com.example.jogo"), open.getData());
    }

    @Test
    public void eachOfTwoMessagesOpensTheApp() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm.example").addData("title", "Um").addData("message", "1").build());
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm.example").addData("title", "Dois").addData("message", "2").build());

        // Each notification's own intent is fired, so both, not just the latest, must still open
        // MainActivity.
        for (Notification notification : shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notification.contentIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void newTokenRegistersTheDevice() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("device-token-1");

        // Polls until the server's dispositivos map holds "2" under this token.
        waitFor(() -> "2".equals(server.dispositivos.get("device-token-1")));
    }

    @Test
    public void rateDialogShowsOnceLaunchesAndDaysAreMet() throws Exception {
        // AppRate keeps one instance per process; a test's process starts without it.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The file name and keys are the ones AppRate reads: an install four days old and four
        // launches. The test expects these to meet the thresholds Utils.verifyAppRate sets.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        preferences.edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
                .putInt("android_rate_launch_times", 4)
                .commit();

        // onCreate runs Utils.verifyAppRate, which is where the dialog comes from.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
