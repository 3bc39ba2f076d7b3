/*
 * Sends IAP log lines through RGPluginsLog.importantLog under the RGIAP tag.
 */
package com.veldatro.plugins.iap;

import com.veldatro.plugins.utilities.RGPluginsLog;

public class IAPUtil {
	public static void printLog(String log) {
		RGPluginsLog.importantLog("RGIAP", log);
	}
}
