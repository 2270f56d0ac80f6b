/*
 * Two callbacks that each carry a request code and its result code.
 */
package hsl.p2pipcam.manager.listener;

public interface SystemFirmwareListener {

	public abstract void transmissionSuccess(long userid, long nType, int nResult);

	public abstract void suretransmission(long userid, long nType, int nResult);
}
