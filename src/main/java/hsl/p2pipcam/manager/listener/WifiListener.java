/*
 * WvrDeviceManager sends code 8211 to WifiGetParamsResult, 8212 to WifiScanResult and 8210 to
 * setWifiParamsResult.
 */
package hsl.p2pipcam.manager.listener;

public interface WifiListener {

	public abstract void WifiGetParamsResult(long userid, String params);

	public abstract void WifiScanResult(long userid, String params);

	public abstract void setWifiParamsResult(long userid, long nType, int nResult);
}
