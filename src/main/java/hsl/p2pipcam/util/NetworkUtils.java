/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi or mobile.
 * All three checks go through one lookup, which treats a missing service, no active network and a
 * not-yet-connected network alike as offline.
 */
package hsl.p2pipcam.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtils {

	private static NetworkInfo active(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Returning null for a known but unconnected network lets every caller test connection
		// with a single null check.
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isConnected(Context context) {
		return active(context) != null;
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = active(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = active(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
