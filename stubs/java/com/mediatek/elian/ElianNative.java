/*
 * Stand-in for MediaTek's Elian smart-connection library (native): the calls do nothing and
 * report success.
 */
package com.mediatek.elian;

public class ElianNative {

	public static int GetLibVersion() {
		return 1;
	}

	public static int GetProtoVersion() {
		return 1;
	}

	public static int InitSmartConnection(String target, int sendV1, int sendV4) {
		return 0;
	}

	public static int StartSmartConnection(String ssid, String pwd, String key) {
		return 0;
	}

	public static int StopSmartConnection() {
		return 0;
	}
}
