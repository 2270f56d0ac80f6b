/*
 * Callbacks for a smart alarm message on a channel and for a rebuilt mount list.
 */
package hsl.p2pipcam.manager.listener;

public interface WvrDevicePlayListener {

	public abstract void smartAlarmNotify(long userid, String message, int channel, int nType);

	// WVR的挂载列表（通道）已更新
	public abstract void mountDeviceChange(long userid);
}
