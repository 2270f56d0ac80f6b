/*
 * Callback contract for doorbell parameter reads and parameter write results.
 */
package hsl.p2pipcam.manager.listener;

public interface DoorbellStatusListener {

	public abstract void getParamsResult(long sessionId, String prarms);

	public abstract void setParamsResult(long userid, long nType,
			int nResult);

}
