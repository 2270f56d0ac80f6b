package hsl.p2pipcam.manager.listener;

public interface PlayListener {

	public abstract void callBackAudioData(long sessionId, byte[] data,
			int frameType);

	public abstract void callBackVideoData(long sessionId, byte[] videobuffer,
			int width, int height);

	public abstract void receiveDeviceStatus(long sessionId, int nType,
			int nStatus);

	public abstract void callBack_RGB(long sessionId, byte[] data, int nDataSize,
			int nWidth, int nHeight);

	public abstract void cameraGetParamsResult(long sessionId, String params);

	public abstract void smartAlarmNotify(long sessionId, String params);

	public abstract void smartAlarmCodeGetParamsResult(long sessionId, String params);
}
