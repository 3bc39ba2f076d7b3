/*
 * Receives GCM messages and shows them through the same steps as the Firebase service. It skips
 * the message when the app is in the foreground or the bundle is null, skips payloads already in
 * the tray, and otherwise parses "message" and shows it. The lifecycle overrides only log and
 * defer to the superclass. showNotification is static and takes any context and bundle.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class RGGCMListenerService extends GcmListenerService implements KeyConstants{

	public RGGCMListenerService() {
		RGPushNotification.showLog("GCMJobIntentService Created");
	}
	
	@Override
	public void onRebind(Intent intent) {
		RGPushNotification.showLog("GCMJobIntentService()->>Rebind Service");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		RGPushNotification.showLog("GCMJobIntentService()->>Unbind Service");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// The application context is passed on rather than the service itself.
		showNotification(getApplicationContext(), data);
	}
		
	public static void showNotification(Context context, Bundle data) {
		if(!RGPushNotification.isAppInBackground(context)) {
			RGPushNotification.showLog("App is In Foreground, So Ignored Notification");
			return;
		}
		
		if(data == null) {
			RGPushNotification.showLog("FCMService.onMessageReceived()->>RemoteMessage is null, so returning");
			return;
		}
		
		RGPushNotification.showLog("FCMService.onMessageReceived()->>Now process push data");
	
		String payloadString = data.getString("message");
		// A null payload string reaches the duplicate check before the null or empty check below.
		if(RGPushNotification.isNotificationAlreadyExist(context, payloadString)) {
			RGPushNotification.showLog("Push Notifications is Already Exists in Notification Tray, so exiting");
			return;
		}
		
		if(payloadString != null && !payloadString.isEmpty()) {
			RGPushNotificationPayload payload = RGPushNotificationPayload.parsePayload(payloadString);
			if(payload != null) {
				RGPushNotification.showNotification(context, payload);
			} else {
				RGPushNotification.showLog("FCMService.onMessageReceived()->>Payload is null");
			}
		} else {
			RGPushNotification.showLog("FCMService.onMessageReceived()->>PayloadString is null");
		}	
	}
}
