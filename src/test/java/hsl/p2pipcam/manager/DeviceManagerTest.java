/*
 * Tests for DeviceManager: saving, deleting and updating devices, and a parameter written and read
 * back. The results are observed through listener proxies that record each call as a string. Each
 * test waits until an expected string appears in heard.
 */
package hsl.p2pipcam.manager;

import static org.junit.Assert.*;

import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.FtpListener;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class DeviceManagerTest extends AppTestBase {
	/**
	 * Callbacks add to this list from other threads while the test thread polls it, hence a
	 * copy-on-write list.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	// a listener that notes each call as "method[args]"
	private <T> T listener(Class<T> c) {
		// Every method returns null, so this only fits listener methods declared void; a primitive
		// return type would fail on unboxing.
		return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, (p, m, a) -> {
			// Recorded as the method name plus the arguments in Arrays.toString form, for example
			// receiveDeviceStatus[<userid>, 100, 0].
			heard.add(m.getName() + Arrays.toString(a));
			return null;
		}));
	}

	private void hear(String call) {
		waitFor(call, () -> heard.contains(call));
	}

	private String status(String did, int status) {
		// The user id is read when the string is built, so the device must exist by then.
		return "receiveDeviceStatus[" + device(did).getUserid() + ", " + status + ", 0]";
	}

	@Test
	public void storedAndSavedDevicesComeOnline() {
		store(CAM, 0);
		startService();
		waitOnline(CAM);
		deviceManager.setDeviceStatusListener(listener(DeviceStatusListener.class));
		// Two devices are saved at runtime: QJ as type 21, and "VSTA000000ZZZZZ" as type 0. They
		// must report statuses 100 and 10 respectively.
		for (String did : new String[] { QJ, "VSTA000000ZZZZZ" }) {
			DeviceModel m = new DeviceModel();
			m.setDevID(did);
			m.setDevIP("127.0.0.1");
			m.setDeviceType(QJ.equals(did) ? 21 : 0);
			deviceManager.saveDevice(m);
		}
		hear(status(QJ, 100));
		hear(status("VSTA000000ZZZZZ", 10));
		assertEquals(100, device(QJ).getStatus());
		assertEquals(10, device("VSTA000000ZZZZZ").getStatus());
		assertEquals(3, DeviceDao.getInstance(app).queryDevices().size());
		// The saved devices follow the one stored first, so QJ is row 1.
		assertEquals(QJ, DeviceDao.getInstance(app).queryDevices().get(1).getDevID());
	}

	@Test
	public void deleteAndUpdate() {
		store(CAM, 0);
		store(SMART, 3);
		MessageModel msg = new MessageModel();
		msg.setDid(CAM);
		msg.setPath("/a.jpg");
		MessageDao.getInstance(app).saveMessage(msg);
		startService();
		waitOnline(CAM);
		waitOnline(SMART);
		long cam = device(CAM).getUserid();
		deviceManager.deleteDevice(device(CAM));
		assertNull(device(CAM));
		// After deletion, a parameter read on the old user id gives -1.
		assertEquals(-1, DeviceSDK.getDeviceParam(cam, 9985));
		// The deleted device's messages go with it.
		assertEquals(0, MessageDao.getInstance(app).getPictureCount(CAM));
		assertEquals(1, DeviceDao.getInstance(app).queryDevices().size());

		Device smart = device(SMART);
		long old = smart.getUserid();
		deviceManager.setDeviceStatusListener(listener(DeviceStatusListener.class));
		smart.getDeviceModel().setDevName("Hall");
		deviceManager.updateDevice(smart);
		assertEquals("Hall", DeviceDao.getInstance(app).queryDevices().get(0).getDevName());
		// An update logs the device in again under a new user id, and the listener then hears
		// status 100.
		assertNotEquals(old, smart.getUserid());
		hear(status(SMART, 100));
	}

	@Test
	public void setParamIsReadBack() {
		store(CAM, 0);
		startService();
		waitOnline(CAM);
		deviceManager.setFtpListener(listener(FtpListener.class));
		Device cam = device(CAM);
		cam.setDeviceFtpParam("{\"server\":\"127.0.0.1\"}");
		// The write result arrives with key 8198 and value 1.
		hear("setFtpParamsResult[" + cam.getUserid() + ", 8198, 1]");
		cam.getDeviceFtpParam();
		// The read-back string must hold the written server and also "ftpuser".
		waitFor("ftp read back", () -> heard.stream().anyMatch(s -> s.startsWith("FtpGetParamsResult")
				&& s.contains("\"server\":\"127.0.0.1\"") && s.contains("ftpuser")));
	}
}
