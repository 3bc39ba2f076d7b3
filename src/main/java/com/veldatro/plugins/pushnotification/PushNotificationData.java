/*
 * Holds the fields of one push or local notification and converts itself to JSON with Gson.
 */
package com.veldatro.plugins.pushnotification;

import com.google.gson.Gson;

import java.io.Serializable;

/***************************************************************************************************************************************
 * Push notification data, serialized to JSON with Gson
 **************************************************************************************************************************************/

class PushNotificationData implements Serializable, KeyConstants {

	/**
	 * Fixed id for Java serialization; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 4059880969792320845L;

	protected String category, imageUrl, pushData, message, title, channelName;
	protected boolean isLocalNotification, isAppOpenedFromPushMsg, isPushMsgClicked;
	protected int pnid;
	
	public PushNotificationData() {
	}

	@Override
	public String toString() {
		// Gson writes the instance fields under their field names, leaves out static fields such
		// as serialVersionUID, and a new Gson is built on each call.
		return new Gson().toJson(this);
	}
}
