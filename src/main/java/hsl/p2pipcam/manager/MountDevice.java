/*
 * Stands for one camera channel on a WVR Device and holds no session of its own. It forwards
 * render, play and stop calls to WvrDeviceSDK, keyed by the owning device's userid plus the
 * channel. WvrDeviceManager creates, renames and destroys these objects when a mount list arrives.
 */
package hsl.p2pipcam.manager;

import hsl.p2pipcam.component.MyRender;

/**
 * 挂载在WVR某一通道上的摄像机，视频走WVR的会话
 */
public class MountDevice {
	private Device device;// 所属WVR
	private int channel;
	private String name;

	public MountDevice(Device device, int channel, String name) {
		this.device = device;
		this.channel = channel;
		this.name = name;
	}

	public int getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRender(MyRender render) {
		WvrDeviceSDK.setRender(device.getUserid(), channel, render);
	}

	public void startPlayStream() {
		WvrDeviceSDK.startPlayStream(device.getUserid(), channel);
	}

	public void stopPlayStream() {
		WvrDeviceSDK.stopPlayStream(device.getUserid(), channel);
	}

	// 停止视频并释放画面
	public void destoryWvrMountDevice() {
		stopPlayStream();
		WvrDeviceSDK.setRender(device.getUserid(), channel, null);
	}
}
