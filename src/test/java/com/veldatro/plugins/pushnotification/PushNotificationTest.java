/*
 * Tests push and local notifications under Robolectric: FCM, GCM and ADM delivery, ADM
 * registration, alarms for local and server-delayed notifications, the shift of night-time alarms,
 * the opened and dismissed receivers, and pictures from an asset or a URL. Notifications are read
 * from the shadow NotificationManager and alarms from the shadow AlarmManager. setUp marks the
 * app's process as cached, that is in the background, the state in which FCM messages are shown.
 * Payloads are JSON strings with "message" and optional "title", "pnid", "imageUrl" and
 * "displayTime".
 */
package com.veldatro.plugins.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;
import com.veldatro.plugins.TestSupport;
import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static final String PAYLOAD = "{\"message\":\"Hi\",\"title\":\"T\",\"pnid\":5}";
    private Application app;
    private ShadowNotificationManager tray;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        setAppInBackground(true);
    }

    private void setAppInBackground(boolean background) {
        // The shadow ActivityManager then reports a single running process for this package and
        // pid, with the chosen importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private Notification onlyNotification() {
        // Exactly one notification must be in the tray.
        assertEquals(1, tray.size());
        return tray.getAllNotifications().get(0);
    }

    private static int pictureColor(Notification notification) {
        // The top-left pixel of the big picture tells which image was attached, since each test
        // image is a single colour.
        return ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getPixel(0, 0);
    }

    @Test
    public void fcmMessageIsShownOnceAndOnlyInBackground() {
        FCMService service = Robolectric.setupService(FCMService.class);
        RemoteMessage message = new RemoteMessage.Builder("game@fcm").addData("message", PAYLOAD).build();
        service.onMessageReceived(message);
        // The same payload a second time adds no notification, so the tray still holds one.
        service.onMessageReceived(message);
        assertEquals("T", onlyNotification().extras.getString(Notification.EXTRA_TITLE));

        // In the foreground a new FCM message is not shown, so the count stays 1.
        setAppInBackground(false);
        service.onMessageReceived(new RemoteMessage.Builder("game@fcm").addData("message", "{\"message\":\"Other\"}").build());
        assertEquals(1, tray.size());
    }

    @Test
    public void gcmMessageIsShownOnce() {
        Intent received = new Intent().putExtra("from", "gcm").putExtra("message", PAYLOAD);
        // The service shows the message, and the direct showNotification with the same extras is a
        // repeat and is not shown again.
        Robolectric.buildService(RGGCMListenerService.class).create().get().onStartCommand(received, 0, 1);
        RGGCMListenerService.showNotification(app, received.getExtras());
        assertEquals("Hi", onlyNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void admMessageIsShownAndRegistrationIsSentOnce() throws Exception {
        ADMManager adm = Robolectric.setupService(ADMManager.class);
        // The payload comes from the "message" extra, as with FCM and GCM.
        adm.onMessage(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", PAYLOAD));
        assertEquals("T", onlyNotification().extras.getString(Notification.EXTRA_TITLE));

        TestSupport server = new TestSupport();
        // Registration ids go to this base URL with the game id.
        RGPushNotification.init(app, server.url("/push/"), "game-7");
        adm.onRegistered("abc");
        adm.onRegistered("def");
        TestSupport.awaitSize(server.requests, 1);
        server.stop();
        // The one request carries the app, the first id "abc" and the game id as query parameters.
        assertTrue(server.requests.get(0), server.requests.get(0).matches("GET /push/enterDetailsAmazon1\\.0\\.php\\?app=.*&reg=abc&.*&gid=game-7"));
        // The stored id stays "abc", so the second registration did not replace it.
        assertEquals("abc", Util.getSharedPref(app).getString("rg_reg_id", null));
    }

    @Test
    public void localNotificationAlarmFiresWithTheAssetImageUntilCancelled() throws Exception {
        long before = System.currentTimeMillis();
        // Delay of 60 seconds from now, with the picture taken from the asset rg_push_image.png.
        RGLocalNotification.scheduleLocalNotification(app, "{\"message\":\"Local\",\"pnid\":7}", 60000, "rg_push_image.png");
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is the scheduling time plus 60 seconds, moved out of night hours. Reading
        // the clock before and after scheduling bounds it.
        assertTrue(alarm.triggerAtTime >= RGPushNotification.getTimeToRescheduledNightNotification(app, before + 60000));
        assertTrue(alarm.triggerAtTime <= RGPushNotification.getTimeToRescheduledNightNotification(app, after + 60000));

        // Firing the alarm's saved intent through the receiver shows the notification with the
        // asset's picture.
        new RGLocalNotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("the orange asset", Color.rgb(255, 140, 0), pictureColor(onlyNotification()));

        // Cancelling by the pnid 7 from the payload removes the alarm.
        RGLocalNotification.cancelLocalNotification(app, 7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // With notifications disabled no alarm is scheduled, and malformed JSON schedules none
        // either.
        tray.setNotificationsEnabled(false);
        RGLocalNotification.scheduleLocalNotification(app, "{\"message\":\"Local\",\"pnid\":8}", 60000, "rg_push_image.png");
        RGLocalNotification.scheduleLocalNotification(app, "{bad", 60000, "rg_push_image.png");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverNotificationIsRescheduledAtItsDisplayTime() throws Exception {
        // displayTime is given as a string of epoch milliseconds. The alarm fires at exactly that
        // time, and the payload it carries no longer has displayTime.
        RGNotificationBuilder.rescheduleServerNotification(app, "{\"message\":\"Later\",\"displayTime\":\"1900000000000\"}", 9);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1900000000000L, alarm.triggerAtTime);
        JSONObject payload = new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
        assertEquals("Later", payload.getString("message"));
        assertFalse(payload.has("displayTime"));
    }

    @Test
    public void openingOrDismissingRemovesOnlyItsOwnStoredMessageAndOpeningBringsTheAppUp() {
        // Registers a launcher activity so that opening a notification has an activity to start.
        ComponentName game = new ComponentName(app, "com.veldatro.plugins.Game");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        String older = "{\"message\":\"Harvest one\",\"title\":\"Farm\"}";
        String newer = "{\"message\":\"Harvest two\",\"title\":\"Farm\"}";
        // The two payloads differ only in text, so both are shown and both are stored.
        RGPushNotification.showNotification(app, RGPushNotificationPayload.parsePayload(older));
        RGPushNotification.showNotification(app, RGPushNotificationPayload.parsePayload(newer));
        Notification olderShown = null, newerShown = null;
        for (Notification notification : tray.getAllNotifications()) {
            if ("Harvest one".equals(notification.extras.getString(Notification.EXTRA_TEXT))) olderShown = notification;
            else newerShown = notification;
        }
        // Opening the older notification through its content intent removes only its stored
        // message and starts the launcher activity.
        new NotificationOpenedReceiver().onReceive(app, shadowOf(olderShown.contentIntent).getSavedIntent());
        assertFalse(RGPushNotification.isNotificationAlreadyExist(app, older));
        assertTrue(RGPushNotification.isNotificationAlreadyExist(app, newer));
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());

        // Dismissing through the delete intent removes the newer message too.
        new NotificationCancelReceiver().onReceive(app, shadowOf(newerShown.deleteIntent).getSavedIntent());
        assertFalse(RGPushNotification.isNotificationAlreadyExist(app, newer));
    }

    @Test
    public void remotePayloadGetsThePictureOfItsImageUrl() throws Exception {
        TestSupport server = new TestSupport();
        // A 4 by 4 blue PNG. The picture is in place as soon as showNotification returns, and the
        // server is stopped only after that.
        server.answer("/picture.png", 200, TestSupport.png(4, 4, Color.BLUE));
        RGPushNotification.showNotification(app, RGPushNotificationPayload.parsePayload(
                "{\"message\":\"Pic\",\"imageUrl\":\"" + server.url("/picture.png") + "\"}"));
        server.stop();
        assertEquals(Color.BLUE, pictureColor(onlyNotification()));
    }

    @Test
    public void remotePayloadWhoseImageStallsIsShownWithoutAPicture() throws Exception {
        // A loopback socket with a backlog of 1 that never accepts or replies, so the image
        // request gets no answer.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread showing = new Thread(() -> RGPushNotification.showNotification(app, RGPushNotificationPayload.parsePayload(
                    "{\"message\":\"Pic\",\"imageUrl\":\"http://127.0.0.1:" + stalled.getLocalPort() + "/picture.png\"}")));
            showing.start();
            // showNotification must give up on the image within 15 seconds, and the notification
            // is then shown with no picture.
            showing.join(15000);
            assertFalse("still waiting for the image", showing.isAlive());
        }
        assertNull(onlyNotification().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void nightTimesMoveToTheNextMorning() {
        // Each row is hour, minute, expected day and expected hour for 10 January: 21:59 and times
        // from 8:00 keep their time, 22:00 and 23:30 move to 8:00 on the 11th, and 3:00 moves to
        // 8:00 the same day.
        int[][] hourMinuteToDayHour = {{21, 59, 10, 21}, {22, 0, 11, 8}, {23, 30, 11, 8}, {3, 0, 10, 8}, {8, 0, 10, 8}, {12, 0, 10, 12}};
        for (int[] row : hourMinuteToDayHour) {
            Calendar time = Calendar.getInstance();
            time.set(2026, Calendar.JANUARY, 10, row[0], row[1], 0);
            time.setTimeInMillis(RGPushNotification.getTimeToRescheduledNightNotification(app, time.getTimeInMillis()));
            assertEquals(row[0] + ":" + row[1], row[2], time.get(Calendar.DAY_OF_MONTH));
            assertEquals(row[0] + ":" + row[1], row[3], time.get(Calendar.HOUR_OF_DAY));
        }
        // A malformed payload parses to null, and a null message never counts as already stored.
        assertNull(RGPushNotificationPayload.parsePayload("{bad"));
        assertFalse(RGPushNotification.isNotificationAlreadyExist(app, null));
    }
}
