/*
 * WvrDeviceManager calls receiveDeviceStatus with dType 1 right after the DeviceStatusListener
 * gets the same event.
 */
package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

public interface DeviceMessageListener {

	public abstract void notifyChangeData();

	public abstract void receiveDeviceImage(long userid, Bitmap bmp, int dType);

	public abstract void receiveDeviceStatus(long userid, int status, int dType);
}
