/*
 * Get code 8481 reaches switchGetParamsResult, and set code 8480 reaches setSwitchParamsResult.
 */
package hsl.p2pipcam.manager.listener;

/**
 * 开关状态（WvrDeviceManager）
 */
public interface SwitchListener {

	public abstract void switchGetParamsResult(long userid, String params);

	public abstract void setSwitchParamsResult(long userid, long nType, int nResult);
}
