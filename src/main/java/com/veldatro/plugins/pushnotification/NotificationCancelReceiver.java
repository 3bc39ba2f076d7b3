/*
 * Runs when a notification is dismissed: it parses the "message" extra and removes that payload's
 * message text from stored preferences. A missing extra does nothing, and a parse failure is only
 * logged.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*************************************************************************************
 * Receives the broadcast for a dismissed notification and removes
 * its message from the stored preferences
 ************************************************************************************/
public class NotificationCancelReceiver extends BroadcastReceiver implements KeyConstants {

	@Override
	public void onReceive(Context context, Intent intent) {
		String payloadString = intent.getStringExtra("message");
		
		if(payloadString != null) {
			RGPushNotificationPayload payload = RGPushNotificationPayload.parsePayload(payloadString);
			// The entry to delete is found by the payload's message text, not by a notification
			// id.
			if(payload != null)
				RGPushNotification.deleteNotificationMessageFromPref(context, payload.message);
			else
				RGPushNotification.showLog("NotificationCancelReceiver->>Error in Parsing Payload data");
			System.out.println("Called delete Receiver");
		}
	}

}
