/*
 * WvrDeviceManager routes get code 10003 to smartAlarmCodeGetParamsResult and set code 10005 to
 * the set method; the scene callback gets nothing from it.
 */
package hsl.p2pipcam.manager.listener;

public interface SmartAlarmSetListener {

	public abstract void smartAlarmCodeGetParamsResult(long userid, String params);

	public abstract void getSceneAlarmCodeParamsResult(long userid, String params);

	public abstract void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult);
}
