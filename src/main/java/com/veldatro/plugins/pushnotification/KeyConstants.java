package com.veldatro.plugins.pushnotification;

/**
 * The push package's shared constants.
 */
interface KeyConstants {
	/** The messages of the notifications now in the tray. */
	String PREF_KEY_NOTIFICATION_MESSAGES = "rg_notification_messages";
	String PREF_KEY_LAST_NOTIFICATION_ID = "rg_last_notification_id";
	String PREF_KEY_PUSH_NOTIFICATION_URL = "rg_push_notification_url";
	String PREF_KEY_GAME_ID = "rg_game_id";
	String DEFAULT_CHANNEL_NAME = "General";
	/** A notification due from this hour until MORNING_HOUR is moved to MORNING_HOUR. */
	int NIGHT_START_HOUR = 22;
	int MORNING_HOUR = 8;
	/** Connect and read timeout, in milliseconds, of a notification's image download. */
	int IMAGE_DOWNLOAD_TIMEOUT_MILLIS = 5000;
}
