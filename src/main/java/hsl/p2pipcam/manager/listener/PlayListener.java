/*
 * Callback contract through which a camera session delivers raw audio and video buffers, decoded
 * RGB frames, status changes, parameter query results and smart-alarm notices, each tagged with
 * its session id.
 */
package hsl.p2pipcam.manager.listener;

public interface PlayListener {

	public abstract void callBackAudioData(long sessionId, byte[] data,
			int size);

	public abstract void callBackVideoData(long sessionId, byte[] videobuffer,
			int type, int size);

	public abstract void receiveDeviceStatus(long sessionId, int status,
			int nType);

	public abstract void callBack_RGB(long sessionId, byte[] data, int nWidth,
			int nHeight, int bitcount);

	public abstract void cameraGetParamsResult(long sessionId, String params);

	public abstract void smartAlarmNotify(long sessionId, String message);

	public abstract void smartAlarmCodeGetParamsResult(long sessionId, String params);
}
