/*
 * Callbacks for DDNS settings: the fetched parameter text and a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface DdnsListener {

	public abstract void ddnsGetParamsResult(long userid, String params);

	public abstract void setDdnsParamsResult(long userid, long nType, int nResult);
}
