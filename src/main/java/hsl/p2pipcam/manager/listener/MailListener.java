/*
 * WvrDeviceManager sends code 8201 results to the get method and code 8200 results to the set
 * method.
 */
package hsl.p2pipcam.manager.listener;

public interface MailListener {

	public abstract void mailGetParamsResult(long userid, String params);

	public abstract void setMailParamsResult(long userid, long nType, int nResult);
}
