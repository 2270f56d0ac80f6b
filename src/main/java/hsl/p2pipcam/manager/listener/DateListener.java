/*
 * WvrDeviceManager calls the get method for code 8214 and the set method for code 8213.
 */
package hsl.p2pipcam.manager.listener;

public interface DateListener {

	public abstract void dateGetParamsResult(long userid, String params);

	public abstract void setDateParamsResult(long userid, long nType, int nResult);
}
