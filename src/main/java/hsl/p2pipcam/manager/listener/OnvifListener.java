/*
 * Callbacks for ONVIF and RTSP parameter text, plus the result code of an ONVIF set.
 */
package hsl.p2pipcam.manager.listener;

public interface OnvifListener {

	public abstract void onvifGetParamsResult(long userid, String params);

	public abstract void rtspGetParamsResult(long userid, String params);

	public abstract void setonvifParamsResult(long userid, long nType, int nResult);
}
