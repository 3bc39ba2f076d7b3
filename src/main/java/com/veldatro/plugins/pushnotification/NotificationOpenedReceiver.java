package com.veldatro.plugins.pushnotification;

import android.content.Context;
import android.content.Intent;

/*************************************************************************************
 * Receives the broadcast of an opened notification: removes its message from the
 * stored preferences, as for a dismissed one, and brings the app up
 ************************************************************************************/
public class NotificationOpenedReceiver extends NotificationCancelReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} else {
			RGPushNotification.showLog("NotificationOpenedReceiver->>No launch activity");
		}
	}

}
