/*
 * Builds Android notifications from push payloads, both local and server ones, and schedules
 * alarms that deliver a payload again later. The two public builders run prepareNotification,
 * which blocks in getLargeImage until an optional picture is loaded, then picks a channel-aware
 * builder and attaches tap and dismiss broadcasts. The image path works through two static fields
 * shared by every call: a download thread fills the bitmap and then raises the flag, while the
 * building thread polls the flag. Rescheduling is a separate path: rescheduleServerNotification
 * takes the display time out of the JSON and passes it to rescheduleLocalNotification, which sets
 * the alarm.
 */
package com.veldatro.plugins.pushnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class RGNotificationBuilder implements KeyConstants{

	/**
	 * Volatile because the download thread writes it while the building thread polls it. The
	 * thread sets largeImage before it sets this flag, so a reader that sees true also sees the
	 * finished bitmap.
	 */
	private static volatile boolean isImageDownloaded = false;
	/**
	 * Holds the result of the latest image load, local or downloaded. It is null when there is no
	 * image or when loading or decoding failed.
	 */
	private static Bitmap largeImage = null;



	/**
	 * Returns null when the payload is null or when prepareNotification gives no builder, for
	 * example when the message or the small icon is missing.
	 */
	public static Notification getLocalNotification(Context context, RGPushNotificationPayload payload){
		Notification notification = null;

		if(payload == null){
			RGPushNotification.showLog("getLocalNotification()->>payload is null");
		}else{
			NotificationCompat.Builder builder = prepareNotification(context, payload);
			if(builder != null){
				builder.setContentIntent(getPendingIntent(context, payload, NotificationOpenedReceiver.class));
				builder.setDeleteIntent(getDeleteIntent(context, payload, NotificationCancelReceiver.class));
				// The public version is built from the same builder after the intents are set, so
				// the lock screen shows the full content.
				builder.setPublicVersion(builder.build());
				notification = builder.build();
			}
		}
		return notification;
	}


	/**
	 * Follows the same steps as getLocalNotification, but logs the incoming payload and logs an
	 * error when no builder is produced.
	 */
	public static Notification getRemoteNotification(Context context, RGPushNotificationPayload payload){
		Notification notification = null;

		RGPushNotification.showLog("Message From Server: "+payload);
		if(payload == null){
			RGPushNotification.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
		}else{
			NotificationCompat.Builder builder = prepareNotification(context, payload);
			if(builder == null){
				RGPushNotification.showErrorLog("Builder is null, No Notification");
			}else{
				builder.setContentIntent(getPendingIntent(context, payload, NotificationOpenedReceiver.class));
				builder.setDeleteIntent(getDeleteIntent(context, payload, NotificationCancelReceiver.class));
				builder.setPublicVersion(builder.build());
				notification = builder.build();
			}
		}
		return notification;
	}

	/**
	 * Returns null unless the payload has a message and the app has a drawable named
	 * rg_push_small_icon.
	 */
	private static NotificationCompat.Builder prepareNotification(Context context, RGPushNotificationPayload payload){
		NotificationCompat.Builder builder = null;
		// This runs before the message check, so the call waits for any image download even when
		// the notification is then dropped.
		Bitmap largeIcon = getLargeImage(context, payload);
		// getIdentifier returns 0 when no such resource exists, which sends the code to the error
		// branch below.
		int smallIconId = context.getResources().getIdentifier("rg_push_small_icon", "drawable", context.getPackageName());
		if(payload.message == null) {
			RGPushNotification.showErrorLog("Push Message is Null, Unable to show notification");
		}else if(smallIconId <= 0){
			RGPushNotification.showErrorLog("Small Icon Bitmap not found");
		}else {
			builder = getBuilder(context, payload.channelName);
			builder.setAutoCancel(true)
					.setContentTitle(payload.title)
					.setContentText(payload.message)
					.setSubText(DeviceUtility.getApplicationName(context))
					.setDefaults(Notification.DEFAULT_ALL)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setTicker(payload.message)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_MESSAGE);

			// With an image, the expanded view shows the picture and the same bitmap is used as
			// the large icon. Without one, the expanded view shows the full message text.
			if(largeIcon != null) {
				builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon));
				builder.setLargeIcon(largeIcon);
			}else{
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.message));
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				RGPushNotification.showLog("Setting bg color for Lollipop in Notification: #607d8b");
				builder.setColor(Color.parseColor("#607d8b"));
			}

			// The payload is saved to preferences only on this branch, once the builder is fully
			// set up.
			builder.setSmallIcon(smallIconId);

			//Save the payload in preferences
			RGPushNotification.savePushPayloadInPref(context, payload.toJsonString());

		}
		return builder;
	}


	/**
	 * This method will return the Notification builder
	 * based on SDK version running on device
	 */
	private static NotificationCompat.Builder  getBuilder(Context context, String channelName){
		// From Android O on, a notification needs a channel, so one is created or registered first
		// and its id is passed to the builder.
		NotificationCompat.Builder builder = null;
		// Both Exception and Error are caught, so a failure while setting up the channel leaves
		// builder null instead of failing the notification.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelID = RGPushNotification.createAndRegisterNotificationChannel(context, channelName);
				builder = new NotificationCompat.Builder(context, channelID);
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error error){
			error.printStackTrace();
		}

		// This is the fallback for older SDKs and for a failed channel setup. It uses the
		// constructor that takes no channel.
		if(builder == null)
			builder = new NotificationCompat.Builder(context);

		return builder;
	}

	/**
	 * Returns false when the category is missing or empty. A "url" category needs a non-empty url,
	 * a "reward" category needs non-empty pushData, and any other category counts as valid.
	 */
	private static boolean isPushPayloadValid(JSONObject jsonObject) {
		boolean isValid = false;
		String value = "";
		String category = Util.getStringFromJson(jsonObject, "category");
		if(category != null && !category.isEmpty()){
			if(category.equalsIgnoreCase("url")) {
				value = Util.getStringFromJson(jsonObject, "url");
			}else if(category.equalsIgnoreCase("reward")){
				value = Util.getStringFromJson(jsonObject, "pushData");
			}else{
				value = "valid";//Set to valid to bypass this
			}

			if(value == null || value.isEmpty()){
				isValid = false;
				RGPushNotification.showLog("Category: "+category+", Value: "+value);
			}else{
				isValid = true;
			}
		}
		return isValid;
	}


	private static PendingIntent getPendingIntent(Context context, RGPushNotificationPayload payload, Class<?> clazz){
		Intent intent = new Intent(context.getApplicationContext(), clazz);
		intent.putExtra("message", payload.toJsonString());
		// Intents that differ only in extras match the same PendingIntent, so the request code comes
		// from the message, which keys the stored set: each notification keeps its own extras. The
		// content and delete intents stay apart because they target different classes.
		return PendingIntent.getBroadcast(context.getApplicationContext(), payload.message.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Uses the same request code as the content intent. The two PendingIntents still stay separate
	 * because their target classes differ.
	 */
	private static PendingIntent getDeleteIntent(Context context, RGPushNotificationPayload payload, Class<?> clazz){
		Intent intent = new Intent(context.getApplicationContext(), clazz);
		intent.putExtra("message", payload.toJsonString());
		// payload.message is not null here, because prepareNotification only returns a builder
		// when the message is present.
		return PendingIntent.getBroadcast(context.getApplicationContext(), payload.message.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static NotificationCompat.BigTextStyle getBigTextStyle(Context context, String message){
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		return bigTextStyle;
	}

	/**
	 * Local payloads read the bitmap on this thread. Remote payloads start a download, and this
	 * method then polls every 100 ms until the flag is raised.
	 */
	private static Bitmap getLargeImage(Context context, RGPushNotificationPayload payload){


		//Check if the image is there in payload, in local or server directory
		if(payload.isLocalNotification){
			// The flag is set before the read because the local read is synchronous, so the wait
			// loop below exits at once.
			isImageDownloaded = true;
			largeImage = getBitmapFromContext(context, payload.localImagePath);
		}else{
			getImageFromURL(payload.imageUrl);
		}

		//Waiting for image Download....
		while(!isImageDownloaded){
			try {
				// An interrupt is only logged, so the loop keeps waiting until the flag is true.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return largeImage;
	}

	/**
	 * Returns null when the file cannot be read or an exception is thrown; the caller then uses
	 * the text style.
	 */
	private static Bitmap getBitmapFromContext(Context context, String localFileName){
		Bitmap bitmap = null;
		try {
			bitmap = Util.readBitmapFromPrivateStorage(context, localFileName);
			if(bitmap == null){
				RGPushNotification.showLog("getBitmapFromContext()->>InputStream is null, unable to read Image From Context");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		RGPushNotification.showLog("getBitmapFromContext()->>Bitmap: "+(bitmap == null ? "Null" : "Not Null"));
		return bitmap;
	}

	public static void getImageFromURL(final String url){
		try{
			// A null or blank URL counts as a finished load with no image, so the caller does not
			// wait.
			if(url == null || url.trim().isEmpty()){
				isImageDownloaded = true;
				largeImage = null;
			}else {
				// The flag is cleared before the thread starts, so a caller polling right after
				// this call waits for this download.
				isImageDownloaded = false;

				new Thread(new Runnable() {
					@Override
					public void run() {
						InputStream in = null;
						try {
							// The timeouts end a stalled download, so the wait in getLargeImage ends too.
							URLConnection connection = new URL(url).openConnection();
							connection.setConnectTimeout(IMAGE_DOWNLOAD_TIMEOUT_MILLIS);
							connection.setReadTimeout(IMAGE_DOWNLOAD_TIMEOUT_MILLIS);
							in = connection.getInputStream();
							// decodeStream returns null for data it cannot decode, which gives the
							// same no-image result as a failure.
							largeImage = BitmapFactory.decodeStream(in);
						} catch (Exception e) {
							e.printStackTrace();
							largeImage = null;
						} finally {
							Util.closeStream(in);
							// This runs in finally, so the flag is raised on success and on
							// failure alike, and the waiting caller always stops polling.
							isImageDownloaded = true;
						}
					}
				}).start();
			}
		}catch(Exception e){
			e.printStackTrace();
			// Covers a failure to start the thread, so the waiting caller is not left polling
			// forever.
			isImageDownloaded = true;
		}
	}

	/**
	 * displayTime must be epoch milliseconds written as digits, because parseLong throws on
	 * anything else.
	 */
	public static void rescheduleServerNotification(Context context, String message, int notificationId){
		//Parse the payload
		JSONObject jsonObject = Util.getJsonObject(message);
		if(jsonObject == null){
			RGPushNotification.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
		}else{
			// Extract the Time at which the Notification needs to be shown
			String strDisplayTime = Util.getStringFromJson(jsonObject, "displayTime");
			// The field is removed so the rescheduled payload no longer carries its old display
			// time.
			jsonObject.remove("displayTime");
			long displayTimeInMillis = 0;
			// A missing or empty value leaves 0. That time is in the past, so AlarmManager fires
			// the alarm right away.
			if(strDisplayTime != null && !strDisplayTime.isEmpty())
				displayTimeInMillis = Long.parseLong(strDisplayTime);

			rescheduleLocalNotification(context, jsonObject.toString(), displayTimeInMillis, notificationId);
		}
	}

	/**
	 * notificationId is the request code, and FLAG_UPDATE_CURRENT replaces the extras for that id.
	 * Setting an alarm with the same PendingIntent replaces the earlier alarm, so rescheduling id
	 * 7 twice keeps only the later time.
	 */
	public static void rescheduleLocalNotification(Context context, String message, long displayTimeInMillis, int notificationId){
		// Get the AlarmManager
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Prepare the Intent
		Intent intent = new Intent(context.getApplicationContext(), RGLocalNotificationReceiver.class);
		intent.putExtra("message", message);

		// Set the Pending Intent
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when the alarm
		// fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, displayTimeInMillis, pendingIntent);

		RGPushNotification.showLog("Notification ReScheduled at time: " + displayTimeInMillis);
	}
}
