/*
 * Callbacks for AP settings: the fetched parameter text and a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface ApListener {

	public abstract void apGetParamsResult(long userid, String params);

	public abstract void setApParamsResult(long userid, long nType, int nResult);
}
