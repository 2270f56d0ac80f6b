/*
 * Callbacks for alarm settings: the fetched parameter text and a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface AlarmListener {

	public abstract void alarmGetParamsResult(long userid, String params);

	public abstract void setAlarmParamsResult(long userid, long nType, int nResult);
}
