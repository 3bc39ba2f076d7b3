/*
 * Shows Firebase push messages as notifications, but only while the app is in the background. It
 * reads the "message" data entry, skips the message if the same payload is already in the tray,
 * parses it and passes it to RGPushNotification.showNotification; every other outcome is only
 * logged.
 */
package com.veldatro.plugins.pushnotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**************************************************************************************************************
 *  For FCM Service
 *  Receives FCM push messages and shows them as notifications while the app is in background
 =============================================================================================================*/
public class FCMService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// The foreground check comes first, so messages that arrive while the app is visible are
		// dropped without being read.
		if(!RGPushNotification.isAppInBackground(this)) {
			RGPushNotification.showLog("App is In Foreground, So Ignored Notification");
			return;
		}
		
		if(remoteMessage == null) {
			RGPushNotification.showLog("FCMService.onMessageReceived()->>RemoteMessage is null, so returning");
			return;
		}
		
		RGPushNotification.showLog("FCMService.onMessageReceived()->>Now process push data");
	
		
		Map<String, String> map = remoteMessage.getData();
		String payloadString = null;
		if(map != null) {
			payloadString = map.get("message");
		
			// The duplicate check runs before the null or empty check, so a missing "message"
			// entry still reaches isNotificationAlreadyExist as null.
			if(RGPushNotification.isNotificationAlreadyExist(this, payloadString)) {
				RGPushNotification.showLog("Push Notifications is Already Exists in Notification Tray, so exiting");
				return;
			}
			
			// An empty string is treated the same as a missing one.
			if(payloadString != null && !payloadString.isEmpty()) {
				RGPushNotificationPayload payload = RGPushNotificationPayload.parsePayload(payloadString);
				if(payload != null) {
					RGPushNotification.showNotification(this, payload);
				} else {
					RGPushNotification.showLog("FCMService.onMessageReceived()->>Payload Is Null");
				}
			} else {
				RGPushNotification.showLog("FCMService.onMessageReceived()->>Payload String is null");
			}
		} else {
			RGPushNotification.showLog("FCMService.onMessageReceived()->>Remote message map is null");
		}
	}

}
