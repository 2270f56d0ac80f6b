/*
 * Stand-in for Broadcom's Neeze smart-config library (native): the calls do nothing and report
 * success.
 */
package com.broadcom.neeze;

public class Neeze {

	public static void SetPacketInterval(int interval) {
	}

	public static int send(String ssid, String pwd, int localIp, String key) {
		return 0;
	}
}
