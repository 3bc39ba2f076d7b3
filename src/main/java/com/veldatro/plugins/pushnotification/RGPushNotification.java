package com.veldatro.plugins.pushnotification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*************************************************************************************
 * Shows push and local notifications, and keeps the messages of those in the tray
 * so that one message is never shown twice
 ************************************************************************************/
public class RGPushNotification implements KeyConstants {

	private static final String TAG = "RGPushNotification";

	/**
	 * Unity gives the push server's base URL and the game's id once. They are kept in preferences,
	 * so that the ADM service finds them in its own process.
	 */
	public static void init(Context context, String pushNotificationURL, String gameId) {
		Util.putStringInSharedPref(context, PREF_KEY_PUSH_NOTIFICATION_URL, pushNotificationURL);
		Util.putStringInSharedPref(context, PREF_KEY_GAME_ID, gameId);
	}

	public static String getPushNotificationURL(Context context) {
		return Util.getSharedPref(context).getString(PREF_KEY_PUSH_NOTIFICATION_URL, null);
	}

	public static String getGameId(Context context) {
		return Util.getSharedPref(context).getString(PREF_KEY_GAME_ID, null);
	}

	public static void showLog(String log) {
		RGPluginsLog.d(TAG + "->>" + log);
	}

	public static void showErrorLog(String log) {
		Log.e(TAG, String.valueOf(log));
	}

	/**
	 * True unless the app's process is in the foreground.
	 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if(processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if(context.getPackageName().equals(process.processName)) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static void savePushPayloadInPref(Context context, String payloadJson) {
		RGPushNotificationPayload payload = RGPushNotificationPayload.parsePayload(payloadJson);
		if(payload != null && payload.message != null) {
			Set<String> messages = getNotificationMessages(context);
			messages.add(payload.message);
			saveNotificationMessages(context, messages);
		}
	}

	/**
	 * True when a notification with the payload's message is in the tray. A null or bad payload
	 * does not exist.
	 */
	public static boolean isNotificationAlreadyExist(Context context, String payloadJson) {
		RGPushNotificationPayload payload = RGPushNotificationPayload.parsePayload(payloadJson);
		return payload != null && getNotificationMessages(context).contains(payload.message);
	}

	public static void deleteNotificationMessageFromPref(Context context, String message) {
		Set<String> messages = getNotificationMessages(context);
		messages.remove(message);
		saveNotificationMessages(context, messages);
	}

	private static Set<String> getNotificationMessages(Context context) {
		return new HashSet<String>(Util.getSharedPref(context).getStringSet(PREF_KEY_NOTIFICATION_MESSAGES, Collections.<String>emptySet()));
	}

	private static void saveNotificationMessages(Context context, Set<String> messages) {
		Util.getSharedPref(context).edit().putStringSet(PREF_KEY_NOTIFICATION_MESSAGES, messages).apply();
	}

	/**
	 * Builds the payload's notification, local or remote, and posts it.
	 */
	public static void showNotification(Context context, RGPushNotificationPayload payload) {
		Notification notification = payload.isLocalNotification
				? RGNotificationBuilder.getLocalNotification(context, payload)
				: RGNotificationBuilder.getRemoteNotification(context, payload);
		if(notification != null) {
			getNotificationManager(context).notify(generateNotificationId(context), notification);
		}
	}

	/**
	 * Removes this app's notifications from the tray.
	 */
	public static void clearNotifications(Context context) {
		getNotificationManager(context).cancelAll();
	}

	/**
	 * A new id for each posted notification, counted in preferences across processes.
	 */
	public static synchronized int generateNotificationId(Context context) {
		SharedPreferences preferences = Util.getSharedPref(context);
		int notificationId = preferences.getInt(PREF_KEY_LAST_NOTIFICATION_ID, 0) + 1;
		preferences.edit().putInt(PREF_KEY_LAST_NOTIFICATION_ID, notificationId).apply();
		return notificationId;
	}

	/**
	 * Registers the channel, under DEFAULT_CHANNEL_NAME when no name is given, and returns its id.
	 */
	public static String createAndRegisterNotificationChannel(Context context, String channelName) {
		String name = (channelName == null || channelName.isEmpty()) ? DEFAULT_CHANNEL_NAME : channelName;
		NotificationChannel channel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_HIGH);
		getNotificationManager(context).createNotificationChannel(channel);
		return channel.getId();
	}

	/**
	 * A time in the night, from NIGHT_START_HOUR until MORNING_HOUR, moves to the next MORNING_HOUR.
	 * Other times stay.
	 */
	public static long getTimeToRescheduledNightNotification(Context context, long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if(hour >= MORNING_HOUR && hour < NIGHT_START_HOUR) {
			return timeInMillis;
		}
		if(hour >= NIGHT_START_HOUR) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, MORNING_HOUR);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		showLog("Night time " + timeInMillis + " moved to " + calendar.getTimeInMillis());
		return calendar.getTimeInMillis();
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
