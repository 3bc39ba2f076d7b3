/*
 * Handles Amazon Device Messaging callbacks, with the nested receiver passing ADM intents to this
 * handler. onMessage holds a partial wake lock while it parses the "message" extra into a payload
 * and builds a remote notification. It then clears earlier notifications and posts the new one
 * under a freshly generated id. onRegistered sends the registration id to a server as a GET
 * request and saves it in shared preferences. A static flag limits that upload to once per
 * process.
 */
package com.veldatro.plugins.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.Util;

import java.util.Locale;

/*************************************************************************************
 * For ADM Service
 * Message Handler and Receiver
 ************************************************************************************/

public class ADMManager extends ADMMessageHandlerBase implements KeyConstants{

	/**
	 * Because this flag is static, it resets only when the process restarts. Later onRegistered
	 * calls in the same process skip both the upload and the save, even when they bring a
	 * different id.
	 */
	private static boolean isRegisteredToRelianceServer = false;
	/**
	 * One lock, created lazily on the first message, is shared by all calls.
	 */
	private static PowerManager.WakeLock wakeLock;
	
	public static class ADMBroadcastReceiver extends ADMMessageReceiver {
		public ADMBroadcastReceiver() {
			super(ADMManager.class);
		}
	}
	
	public ADMManager() {
		super("ADMManager");
	}

	@Override
	protected void onMessage(Intent intent) {
		try {
			RGPushNotification.showLog("onMessage called");
			// An intent with no action is handled the same as the ADM receive action.
			if (intent.getAction() == null || intent.getAction().equals("com.amazon.device.messaging.intent.RECEIVE")) {
				
				RGPushNotification.showLog("Message Received for ADM");
				Context context = getApplicationContext();
				initializeWakeLock(context);
				// The lock is acquired with no timeout; the finally block releases it on every
				// path, including the early return on a null notification and any exception.
				if (wakeLock != null)
					wakeLock.acquire();
				final Bundle extras = intent.getExtras();
				if (extras != null && (!extras.isEmpty())) {

					NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					RGPushNotification.showLog("Message Extras are not Empty");
					RGPushNotificationPayload payload = RGPushNotificationPayload.parsePayload(extras.getString("message"));
					Notification notification = RGNotificationBuilder.getRemoteNotification(getApplicationContext(), payload);
					
					if (notification == null) {
						RGPushNotification.showErrorLog("Notification is Null");
						return;
					}
					// Earlier notifications are cleared through RGPushNotification before this one
					// is posted.
					RGPushNotification.clearNotifications(context);
					notiManager.notify(RGPushNotification.generateNotificationId(context), notification);

				} else {
					RGPushNotification.showLog("Message Extras are Empty, No Push Message in Tray");
				}
			}

		} catch (Exception e) {
			// Any failure in parsing, building or posting ends here, and only its message is
			// logged.
			RGPushNotification.showErrorLog(e.getMessage());
		} finally {
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}

	@Override
	protected void onRegistered(String newRegId) {
		Util.showLog("Successfully Register: " + newRegId);
		if (!isRegisteredToRelianceServer) {
			sendRegIdToRelianceServer(getApplicationContext(), newRegId);
			Util.putStringInSharedPref(getApplicationContext(), "rg_reg_id", newRegId);
			isRegisteredToRelianceServer = true;
		}
	}

	@Override
	protected void onRegistrationError(String s) {
		RGPushNotification.showErrorLog("Error In Registration");
	}

	@Override
	protected void onUnregistered(String s) {
		RGPushNotification.showLog("Device Unregistered from ADM " + s);
	}

	private void initializeWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may stay off.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RG ADM Library");
		}
		RGPushNotification.showLog("Acquiring wakelock");
	}
	
	/**
	 * A null or empty id returns without a request. Otherwise the URL is the base from
	 * getPushNotificationURL followed by
	 * "enterDetailsAmazon1.0.php?app=<version>&dev=<model>&os=Android_v<sdk>&reg=<id>" and then
	 * the imi, manf, sdk, lan and gid values.
	 */
	protected static void sendRegIdToRelianceServer(Context context, String regId) {
		if(regId == null || regId.isEmpty())
			return;
		
		StringBuilder url = new StringBuilder();
		url.append(RGPushNotification.getPushNotificationURL(context));
		url.append("enterDetailsAmazon1.0.php");
		url.append("?");
		url.append("app=");
		url.append(DeviceUtility.getAppVersionName(context));
		url.append("&");
		url.append("dev=");
		url.append(Build.MODEL);
		url.append("&");
		url.append("os=");
		url.append("Android_v");
		url.append(Build.VERSION.SDK_INT);
		url.append("&");
		url.append("reg=");
		url.append(regId);
		url.append("&");
		url.append("imi=");
		url.append(DeviceUtility.getAndroidId(context));
		url.append("&");
		url.append("manf=");
		url.append(Build.MANUFACTURER);
		url.append("&");
		url.append("sdk=");
		url.append(Build.VERSION.SDK_INT);
		url.append("&");
		url.append("lan=");
		url.append(Locale.getDefault().getLanguage());
		url.append("&");
		url.append("gid=");
		url.append(RGPushNotification.getGameId(context));
		NetworkUtil.sendGetRequestToURL(url.toString(), context);
	}
}
