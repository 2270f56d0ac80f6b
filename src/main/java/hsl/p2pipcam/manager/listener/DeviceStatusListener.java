/*
 * Screen-side receiver of device state: status changes, the loaded Device list, snapshots, zone
 * arming, battery changes and new credentials. Of these, WvrDeviceManager only calls
 * receiveDeviceStatus, with dType 1, once DeviceManager already holds the new status.
 */
package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;
import java.util.List;

import hsl.p2pipcam.manager.Device;

public interface DeviceStatusListener {

	public abstract void receiveDeviceStatus(long userid, int status, int dType);

	public abstract void loadListData(List<Device> list);

	public abstract void receiveDeviceImage(long userid, Bitmap bmp, int dType);

	public abstract void receiveDeviceZoneArming(long userid, int zoneArming);

	public abstract void batStatusChange(long userid, int batcapacity, int batstatus);

	public abstract void updateDeviceUsernameAndPwd(long userid, String user, String pwd);
}
