/*
 * Callbacks for two kinds of SD card parameter text and for a set's result code.
 */
package hsl.p2pipcam.manager.listener;

public interface SdCardListener {

	public abstract void sdCardGetParamsResult(long userid, String params);

	public abstract void sdCardZyGetParamsResult(long userid, String params);

	public abstract void setsdCardParamsResult(long userid, long nType, int nResult);
}
