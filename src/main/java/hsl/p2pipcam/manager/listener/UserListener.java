/*
 * WvrDeviceManager routes get codes 8193 and 8195 and set codes 8192 and 8194 here; for 8195,
 * DeviceManager stores the user first.
 */
package hsl.p2pipcam.manager.listener;

public interface UserListener {

	public abstract void networkGetParamsResult(long userid, String params);

	public abstract void userGetParamsResult(long userid, String params);

	public abstract void networkSetParamsResult(long userid, long nType, int nResult);

	public abstract void userSetParamsResult(long userid, long nType, int nResult);
}
