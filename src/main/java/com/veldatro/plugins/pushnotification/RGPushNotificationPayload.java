package com.veldatro.plugins.pushnotification;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/***************************************************************************************************************************************
 * Every notification's payload: the push data and, for a local notification, its image file
 **************************************************************************************************************************************/
public class RGPushNotificationPayload extends PushNotificationData {

	private static final long serialVersionUID = -2717614279391726522L;

	/**
	 * The name of the image file in the app's private storage.
	 */
	protected String localImagePath;

	/**
	 * The payload of the JSON, or null for null or bad JSON.
	 */
	public static RGPushNotificationPayload parsePayload(String json) {
		try {
			return new Gson().fromJson(json, RGPushNotificationPayload.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String toJsonString() {
		return toString();
	}
}
