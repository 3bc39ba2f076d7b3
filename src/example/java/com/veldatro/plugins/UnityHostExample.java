/*
 * Calls each plugin entry point once inside a Robolectric Activity, the way Unity and the game do,
 * and prints what came back: the children of the content frame, the notifications in the shadow
 * tray, the scheduled alarms, the messages sent to UnityPlayer and the calls recorded by
 * GameNativeLibrary. run() first sets the activity and mainLooper fields, and every helper reads
 * them. The TestSupport server answers the internet pings, the push registration and the push
 * picture. Jobs that work on other threads are followed by settle, which lets them post to the
 * main thread and then drains it. Order matters: later steps clear lists that earlier steps
 * filled, and the notification steps act on what the earlier pushes posted.
 */
package com.veldatro.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.bgimageunity.UnityBGImageManager;
import com.veldatro.plugins.cpputils.CPPHelper;
import com.veldatro.plugins.iap.IAPManagerForUnity;
import com.veldatro.plugins.internetcheck.RGInternetConnectionUtil;
import com.veldatro.plugins.progressbar.RGProgressBar;
import com.veldatro.plugins.pushnotification.ADMManager;
import com.veldatro.plugins.pushnotification.FCMService;
import com.veldatro.plugins.pushnotification.RGGCMListenerService;
import com.veldatro.plugins.pushnotification.RGLocalNotification;
import com.veldatro.plugins.pushnotification.RGNotificationBuilder;
import com.veldatro.plugins.pushnotification.RGPushNotification;
import com.veldatro.plugins.utilities.Util;

import gamenative.GameNativeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The host's part, played as Unity and the game play it: it starts each job once and prints what
 * came back. It is not a test and asserts nothing. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Set at the start of run(); views, tray, alarms and settle read these fields, so none of them
     * works before that.
     */
    private Activity activity;
    private ShadowLooper mainLooper;

    private static void print(String job, Object result) {
        System.out.println("== " + job + ": " + result);
    }

    /**
     * MESSAGES is never cleared here, so if a job sent Unity nothing, this shows an older reply
     * instead of "nothing".
     */
    private static String lastUnityMessage() {
        return UnityPlayer.MESSAGES.isEmpty() ? "nothing" : UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
    }

    /**
     * Each child of the content frame is listed by its class name, plus the intrinsic size of its
     * background drawable when it has one, so a shown background image or spinner is visible in
     * the output.
     */
    private List<String> views() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<String> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            views.add(view.getClass().getSimpleName() + (view.getBackground() == null ? "" : " with background "
                    + view.getBackground().getIntrinsicWidth() + "x" + view.getBackground().getIntrinsicHeight()));
        }
        return views;
    }

    /**
     * Each notification is read from its extras as "title / text", and is marked when its extras
     * hold a big picture, so the FCM push with imageUrl can be told apart from the others.
     */
    private List<String> tray() {
        ShadowNotificationManager tray = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        List<String> notifications = new ArrayList<>();
        for (Notification notification : tray.getAllNotifications()) {
            notifications.add(notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + (notification.extras.get(Notification.EXTRA_PICTURE) == null ? "" : " (with picture)"));
        }
        return notifications;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * One entry per scheduled alarm: its trigger time as a Date, and the "message" extra of the
     * intent saved in its PendingIntent, which is the payload the notification plugin scheduled.
     */
    private List<String> alarmTimesAndPayloads() {
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            alarms.add(new Date(alarm.triggerAtTime) + " " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
        }
        return alarms;
    }

    /**
     * The sleep gives background threads time to post their results to the main thread, and idle
     * then runs what they posted; settle(0) only drains the looper.
     */
    private void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        mainLooper.idle();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so it has a window and a
        // content frame for the plugin views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mainLooper = shadowOf(Looper.getMainLooper());
        Util.context = activity;
        GameNativeLibrary.load();
        TestSupport server = new TestSupport();
        // The internet check below pings this path, which answers 204 with an empty body.
        server.answer("/generate_204", 204, new byte[0]);

        UnityBGImageManager.initializeBackgroundImage(activity, TestSupport.png(300, 100, Color.RED, Color.GREEN, Color.BLUE));
        UnityBGImageManager.showBackgroudImage(activity);
        print("background image shown", views());
        UnityBGImageManager.hideBackgroudImage(activity);
        // idleFor moves the main looper clock 100 ms ahead, so anything the hide posted with a
        // delay has run before the views are read.
        mainLooper.idleFor(Duration.ofMillis(100));
        print("background image hidden", views() + ", initialized: " + UnityBGImageManager.isImageAlreadyInitialized());

        // monstertruck uses the circle, the loading text, the position and the padding;
        // shadowstrike2 below gets null text and position and 0 padding, which that spinner does
        // not read.
        RGProgressBar.showProgressBar(activity, "monstertruck", TestSupport.png(256, 256, Color.RED), TestSupport.png(256, 256, Color.BLUE), "BottomRight", 20);
        print("spinner monstertruck shown", views());
        RGProgressBar.hideProgressBar(activity);
        RGProgressBar.showProgressBar(activity, "shadowstrike2", TestSupport.png(256, 256, Color.RED), null, null, 0);
        print("spinner shadowstrike2 shown", views());
        RGProgressBar.hideProgressBar(activity);
        print("spinners hidden", views());

        // The JSON keys are RGInternetCheckConfig's field names; the one second interval becomes
        // the wait between checks once monitoring starts, and replies go to Unity object Net,
        // method OnInternetStatus.
        RGInternetConnectionUtil.initializeInternetMonitoring(activity,
                "{\"shouldAvoidGoogleCheck\":true,\"monitoringIntervalInSec\":1,\"inhouseFirstUrlToPing\":\"" + server.url("/generate_204") + "\"}",
                "Net", "OnInternetStatus");
        settle(500);
        // The retry replies to OnRetry instead, so both callbacks can be told apart in the
        // MESSAGES printed below.
        RGInternetConnectionUtil.retryForInternetConnection(activity, "Net", "OnRetry");
        settle(500);
        print("internet check", "Unity got " + UnityPlayer.MESSAGES + ", available: " + RGInternetConnectionUtil.isInternetAvailable()
                + ", strength: " + RGInternetConnectionUtil.getReachabilityStrength() + ", server got " + server.requests);

        CPPHelper.startCheckerThread();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network becomes the active one, and CONNECTIVITY_ACTION is
        // broadcast while the checker thread runs, so whatever reaches native code for that change
        // is in GameNativeLibrary.CALLS.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mainLooper.idle();
        CPPHelper.stopCheckerThread();
        print("network state to native", GameNativeLibrary.CALLS);

        // Cleared so that the count below holds only the monitor's pings: the loop checks at once
        // and then again after its 1 s sleep, so two checks fit into the 1.5 s wait if each one is
        // quick.
        server.requests.clear();
        RGInternetConnectionUtil.startMonitoringInternetConnection(activity);
        settle(1500);
        print("internet monitoring", "in progress: " + RGInternetConnectionUtil.isInternetMonitoringInProgress() + ", checks: " + server.requests.size());
        // Stopping clears the monitor thread's flag before it interrupts the sleep, so "in
        // progress" already reads false on the next line.
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        print("internet monitoring stopped", "in progress: " + RGInternetConnectionUtil.isInternetMonitoringInProgress());

        // Cleared so that only the advertiser id job's native calls are printed.
        GameNativeLibrary.CALLS.clear();
        CPPHelper.initilizeAdvertiserId();
        settle(1000);
        print("advertiser id to native", GameNativeLibrary.CALLS + " (Play services are absent here)");

        // The JSON maps each product id to its sku type, inapp or subs; settle(0) runs whatever
        // the billing job posted to the main thread before the reply is read.
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\",\"vip\":\"subs\"}");
        settle(0);
        print("SKU details", lastUnityMessage());
        IAPManagerForUnity.purchaseItem(activity, "coins", "INAPP");
        settle(0);
        print("purchase", lastUnityMessage());
        IAPManagerForUnity.consumeProduct(activity, "coins", "purchase-token");
        settle(0);
        print("consume", lastUnityMessage());
        // The answer comes back as a message to Unity, not as a return value, so it is read from
        // MESSAGES.
        IAPManagerForUnity.isItemAlreadyPurchased("coins", "INAPP");
        print("owned item", lastUnityMessage());
        // Quoted so that an empty result still shows in the output.
        print("owned items", "\"" + IAPManagerForUnity.getAlreadyPurchasedItems(activity, "INAPP") + "\"");

        // The game's own process is listed with cached importance, that is in the background, and
        // GameActivity is registered as its launcher activity; both are set before the pushes
        // below are handled.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
        ComponentName launcher = new ComponentName(activity, "com.veldatro.plugins.GameActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // The FCM push below names this path as its imageUrl, which answers with a 4x4 blue PNG.
        server.answer("/picture.png", 200, TestSupport.png(4, 4, Color.BLUE));
        RGPushNotification.init(activity, server.url("/push/"), "game-7");

        // The "message" data field carries JSON with the text, the title and the picture url; the
        // tray line shows whether the picture was attached.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage.Builder("game@fcm")
                .addData("message", "{\"message\":\"FCM hello\",\"title\":\"Game\",\"imageUrl\":\"" + server.url("/picture.png") + "\"}").build());
        print("FCM push, tray", tray());
        Bundle gcm = new Bundle();
        gcm.putString("message", "{\"message\":\"GCM hello\",\"title\":\"Game\"}");
        RGGCMListenerService.showNotification(activity, gcm);
        print("GCM push, tray", tray());

        // Two ADM intents go straight to the receiver: a registration with an id, then a message.
        // The loop then takes each service the receiver started and runs it through create and
        // onStartCommand, with flags 0 and start id 1, as the platform would.
        new ADMManager.ADMBroadcastReceiver().onReceive(activity, new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "adm-reg-1"));
        new ADMManager.ADMBroadcastReceiver().onReceive(activity, new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", "{\"message\":\"ADM hello\",\"title\":\"Game\"}"));
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService(ADMManager.class, started).create().startCommand(0, 1);
        }
        settle(1000);
        // The last request the server got and the rg_reg_id preference show where the ADM
        // registration id ended up.
        print("ADM push and registration", "tray " + tray() + ", push server got " + server.requests.get(server.requests.size() - 1)
                + ", rg_reg_id " + Util.getSharedPref(activity).getString("rg_reg_id", null));

        // The payload is scheduled 60000 ms ahead with the image name; pnid 3 is the id the cancel
        // below uses.
        RGLocalNotification.scheduleLocalNotification(activity, "{\"message\":\"Come back\",\"title\":\"Game\",\"pnid\":3}", 60000, "rg_push_image.png");
        print("local notification alarm", alarmTimesAndPayloads());
        // Sending the alarm's PendingIntent does what AlarmManager would do at the trigger time,
        // and idle delivers the resulting broadcast.
        alarms().get(0).operation.send();
        mainLooper.idle();
        print("local notification fired, tray", tray());
        // Scheduled again with the same pnid and then cancelled by that id; the printed alarm list
        // shows what is left.
        RGLocalNotification.scheduleLocalNotification(activity, "{\"message\":\"Come back\",\"title\":\"Game\",\"pnid\":3}", 60000, "rg_push_image.png");
        RGLocalNotification.cancelLocalNotification(activity, 3);
        print("local notification cancelled, alarms", alarmTimesAndPayloads());

        RGNotificationBuilder.rescheduleServerNotification(activity, "{\"message\":\"Server hello\",\"displayTime\":\"1900000000000\"}", 4);
        print("server notification rescheduled", alarmTimesAndPayloads());

        // The newest posted notification is taken. Its delete intent is fired before its content
        // intent, and the check below tells whether the message is still stored afterwards.
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification last = posted.get(posted.size() - 1);
        last.deleteIntent.send();
        last.contentIntent.send();
        mainLooper.idle();
        print("notification dismissed and opened", "message still stored: "
                + RGPushNotification.isNotificationAlreadyExist(activity, "{\"message\":\"" + last.extras.getString(Notification.EXTRA_TEXT) + "\"}")
                + ", started " + shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }
}
