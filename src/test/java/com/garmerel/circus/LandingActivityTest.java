/*
 * Robolectric tests of the launch screen and push handling. A first start registers for push,
 * sends the token to the local test server and records a notificationToken flag in the "setting"
 * preferences before opening the event picker; an existing flag skips GCM registration; with no
 * server the flag stays unset; and an incoming push intent reaches PushNotificationService and
 * becomes a notification.
 */
package com.garmerel.circus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.garmerel.circus.activity.main.EventSelectActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
    private StandInServer server;

    @After
    public void stopServer() {
        // Only some tests start a server, so it may be null here.
        if (server != null) server.stop();
    }

    private SharedPreferences settings() {
        // The preferences file where LandingActivity keeps the notificationToken flag that these
        // tests read and set.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartSendsPushTokenThenOpensEventPicker() throws Exception {
        server = TestSupport.startServer();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        // Registration and the server call finish asynchronously, so the test polls with waitFor,
        // which also drains the main looper.
        TestSupport.waitFor(() -> settings().contains("notificationToken"));
        // With no signed-in user the token is filed on the server under NO_USER, and the app
        // reports its os as android.
        assertEquals("android", server.pushTokens.get("NO_USER").get("os"));

        // The picker is only started once two seconds of posted main-looper tasks have run, so the
        // looper's clock is advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.nextStarted(activity, EventSelectActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithTokenFlagRegistersNothing() throws Exception {
        // commit writes synchronously, so the flag is in place before the activity is built.
        settings().edit().putString("notificationToken", "1").commit();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        // The pause gives a background registration time to run; had one started, it would have
        // saved registration_id in the gcm preferences, which the assertion rules out.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getSharedPreferences("gcm", Context.MODE_PRIVATE).contains("registration_id"));
    }

    @Test
    public void tokenFlagStaysUnsetWithoutServer() throws Exception {
        // No server is started here, so sending the push token fails.
        Robolectric.buildActivity(LandingActivity.class).setup();

        // The failure is logged asynchronously under LandingActivity's tag, so the test waits for
        // that log line.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("LandingActivity").stream()
                .anyMatch(log -> log.msg.startsWith("fail to setPushToken")));
        assertFalse(settings().contains("notificationToken"));
    }

    @Test
    public void pushMessageShowsNotificationWithItsContent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(push, 0);
        // Confirms the manifest routes the GCM receive action to PushNotificationService before
        // driving the service directly.
        assertEquals(PushNotificationService.class.getName(), services.get(0).serviceInfo.name);

        push.putExtra("from", "sender").putExtra("content", "作品评选结果已公布");
        // startCommand delivers the intent as onStartCommand would, with flags 0 and start id 1.
        Robolectric.buildService(PushNotificationService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The push's content extra must appear unchanged as the notification's text.
        assertEquals("作品评选结果已公布", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
