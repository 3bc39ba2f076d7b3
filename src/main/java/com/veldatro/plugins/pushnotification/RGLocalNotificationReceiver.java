/*
 * Fires when a scheduled local notification alarm goes off. If notifications are enabled and the
 * app is in the background, it parses the "message" extra and passes the payload to
 * RGPushNotification.showNotification. Any exception thrown inside is caught and printed.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*************************************************************************************
 * Receives scheduled local notification broadcasts and shows the notification.
 * 
 * Note:-
 * Nothing is shown if notifications are disabled or the app is in foreground.
 ************************************************************************************/
public class RGLocalNotificationReceiver extends BroadcastReceiver {

	private static boolean isReceiverSet = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			RGPushNotification.showLog("LocalNotificationReceiver_onReceive: " + intent.getAction());
			// The enabled setting is checked again when the alarm fires, since it may have changed
			// after the alarm was scheduled.
			if (!RGPushNotification.isNotificationEnabled(context)) {
				RGPushNotification.showLog("Push Notifications are disabled, so exiting");
				return;
			}
			
			// A notification whose alarm fires while the app is in the foreground is dropped and
			// not shown later.
			if(!RGPushNotification.isAppInBackground(context)) {
				RGPushNotification.showLog("App is In Foreground, So Ignored Notification");
				return;
			}
				
			String data = intent.getStringExtra("message");
			RGPushNotification.showLog("Reach here 0" + ((data == null)? "Null" : "Not Null"));
			// A missing extra passes null to parsePayload, and its result decides whether anything
			// is shown.
			RGPushNotificationPayload pushData = RGPushNotificationPayload.parsePayload(data);
			if(pushData != null)
				RGPushNotification.showNotification(context, pushData);
			else
				RGPushNotification.showLog("RGLocalNotificationReceiver->>Error in parsing Push Payload");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
