/*
 * Schedules and cancels local notifications with AlarmManager. Scheduling parses the JSON data and
 * copies an asset image into private storage under a name derived from its MD5. It then adjusts
 * the time through night rescheduling and sets an RTC_WAKEUP alarm whose broadcast carries the
 * payload JSON to RGLocalNotificationReceiver. The payload's pnid is the PendingIntent request
 * code, so scheduling again with the same id replaces the alarm and cancelling with that id
 * removes it.
 */
package com.veldatro.plugins.pushnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RGLocalNotification implements KeyConstants{
	
	
	/*******************************************************************************************************************************
	 * Builds a local notification for the given payload.
	 * 
	 * @param context
	 * @param payload
	 ********************************************************************************************************************************/
	protected static Notification getNotification(Context context, RGPushNotificationPayload payload) {
		return RGNotificationBuilder.getLocalNotification(context, payload);
	}
	

	public static void cancelLocalNotification(Context context, int notId) {
		RGPushNotification.showLog("Cancelling Local Notification, Id:" + notId);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(context.getApplicationContext(), RGLocalNotificationReceiver.class);
		// PendingIntent matching ignores extras, so the request code notId and the receiver class
		// alone identify the alarm to cancel; these extras only fill the required keys.
		intentToFire.putExtra("message", "");
		intentToFire.putExtra("category", "rg_local_notification");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notId, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
		// When there is no AlarmManager, nothing is cancelled, but the success line is still
		// logged.
		if(alarmManager != null) {
			alarmManager.cancel(pendingIntent);
		}
		RGPushNotification.showLog("Cancelled Local Notification");
	}
	
	public static void scheduleLocalNotification(Context context, String data, long timeInMillis, String assetImagePath) {
		RGPushNotificationPayload pushData= RGPushNotificationPayload.parsePayload(data);
		if(pushData == null) {
			RGPushNotification.showLog("scheduleLocalNotification()->>Data could not be parsed, nothing is scheduled");
			return;
		}
		// Copied into private storage, where the builder reads the local image.
		pushData.localImagePath = saveImageInLocalStorage(context, assetImagePath);
		scheduleLocalNotification(context, pushData, timeInMillis);
	}

	public static void scheduleLocalNotification(Context context, RGPushNotificationPayload payload, long timeInMillis) {
		
		RGPushNotification.showLog("showLocalNotification, Time for Local Notification: " + timeInMillis);
		// The argument is a delay from now that is turned into an absolute time before the night
		// adjustment; for example, a delay of 3600000 at time T becomes T+3600000, which
		// getTimeToRescheduledNightNotification may then move.
		timeInMillis = RGPushNotification.getTimeToRescheduledNightNotification(context, System.currentTimeMillis()+timeInMillis);
		
		// When notifications are disabled, nothing is scheduled, even though the time has already
		// been computed.
		if (!RGPushNotification.isNotificationEnabled(context)) {
			RGPushNotification.showLog("NotificationState is Disabled, So ignoring Push Notification Scheduling");
			return;
		}
		
		
		RGPushNotification.showLog("Data: " + payload.toString() + ", timeInMillis:  " + timeInMillis + ", Id: " + payload.pnid);

		// The flag is set before serializing so that the payload the receiver parses carries it.
		payload.isLocalNotification = true;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent(context, RGLocalNotificationReceiver.class);
		intentToFire.putExtra("message", payload.toJsonString());
		intentToFire.putExtra("category", "rg_local_notification");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, payload.pnid,	intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
		// set() with RTC_WAKEUP wakes the device at an absolute wall-clock time; from API 19 on,
		// the system may deliver it later than requested.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
		RGPushNotification.showLog("Local Notification Scheduled");
	}
	
	private static String saveImageInLocalStorage(Context context, String assetUrlOfImage) {
		String fileName = null;
		FileOutputStream outStream = null;
		try {
			byte []byteArray = getBytesFromFile(context, assetUrlOfImage);
			if(byteArray == null || byteArray.length == 0) {
				RGPushNotification.showLog("saveImageInLocalStorage()->>byteArray is Null");
				return null;
			}
			
			// The same image bytes give the same file name, so scheduling the same image again
			// overwrites one file instead of adding another.
			String md5 = Util.getMD5(byteArray);
			if(md5 == null || md5.isEmpty()) {
				RGPushNotification.showLog("saveImageInLocalStorage()->>MD5 is Null");
				return null;
			}
			String nameOfFile = "RG_Push_" +  md5;
			// MODE_PRIVATE replaces any existing file with this name.
			outStream = context.openFileOutput(nameOfFile, Context.MODE_PRIVATE);
			if(outStream != null) {
				outStream.write(byteArray);
				outStream.flush();
				fileName = nameOfFile;
			} else {
				RGPushNotification.showLog("Unable to save image in context, outStream is null");
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path; fileName is set only after the write and flush
			// succeed, so a null return means the save failed.
			Util.closeStream(outStream);
		}
		return fileName;
	}
	
	private static byte[] getBytesFromFile(Context context, String assetUrlOfImage) {
		InputStream inputStream = null;
		byte []byteArray = null;
		try {
			inputStream = context.getAssets().open(assetUrlOfImage);
			// The array is sized from available() and filled by a single read; an IOException
			// leaves byteArray null.
			byteArray = new byte[inputStream.available()];
			inputStream.read(byteArray);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.closeStream(inputStream);
		}
		return byteArray;
	}
}
