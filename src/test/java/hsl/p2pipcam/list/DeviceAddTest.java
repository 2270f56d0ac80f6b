/*
 * Robolectric tests that drive the add-device screen from the main list and check what DeviceDao
 * stored and how the list then shows the device. The screen is filled in several ways: a typed ID,
 * a picked type, a LAN search, a QR scan, and the Wi-Fi provisioning chain. The helpers chain
 * screens the way the framework would: openAdd starts the app and follows the add button, and next
 * fetches the activity that was started. result hands a finished screen's result code and intent
 * back to the screen that launched it. The field main must be set, by openAdd or by the test
 * itself, before save or assertListed runs.
 */
package hsl.p2pipcam.list;

import static hsl.p2pipcam.list.DeviceListTest.cell;
import static hsl.p2pipcam.list.DeviceListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.DeviceAddActivity;
import hsl.p2pipcam.activity.DeviceTypeSelectActivity;
import hsl.p2pipcam.activity.WifiBindActivity;
import hsl.p2pipcam.activity.WifiConnectionActivity;
import hsl.p2pipcam.activity.WifiToastActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceAddTest extends AppTestBase {

	/**
	 * The list screen. save delivers the add screen's result to it, and assertListed reads its
	 * list.
	 */
	private MainActivity main;

	private DeviceAddActivity openAdd() {
		main = startApp();
		click(main, R.id.add_devices);
		return next(main, DeviceAddActivity.class);
	}

	/** The screen `from` finished: its result goes back to `to`. */
	private static void result(Activity from, Activity to) {
		// Fails the test unless the screen called finish, so a result is only delivered from a
		// screen that closed itself.
		assertTrue(from.isFinishing());
		// Robolectric matches the given intent against the one `to` started, which recovers the
		// request code for onActivityResult.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private void pickType(DeviceAddActivity add, int pos) {
		click(add, R.id.add_type_view);
		DeviceTypeSelectActivity sel = next(add, DeviceTypeSelectActivity.class);
		// The row position in the type list decides the type; for example, row 3 becomes stored
		// device type 3 in addByHandWithPickedType.
		tap((ListView) sel.findViewById(R.id.list_device_type), pos);
		result(sel, add);
	}

	private void save(DeviceAddActivity add) {
		// The add screen must finish after a save, because result asserts isFinishing before main
		// receives the result.
		click(add, R.id.fun_item);
		result(add, main);
	}

	/** Shows the camera of the opened CaptureActivity (preview 640x480) a blank frame, then a QR code. */
	private void scan(Activity from, String text) throws Exception {
		CaptureActivity cap = next(from, CaptureActivity.class);
		// An NV21 frame at 640x480 has a 307200-byte Y plane plus 153600 bytes of interleaved
		// chroma, 460800 bytes in all.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// An all-zero frame holds no code, so the capture screen must stay open.
		cap.onPreviewFrame(nv21, null);
		assertFalse(cap.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// A white background; the 300x300 code is then drawn into the luminance rows as black or
		// white bytes.
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// The code is centred: 170 = (640 - 300) / 2 and 90 = (480 - 300) / 2. Its pixel
				// (0, 0) lands at index 90 * 640 + 170 = 57770.
				nv21[(y + 90) * 640 + x + 170] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		cap.onPreviewFrame(nv21, null);
		// A decoded frame must finish the capture screen, and its result goes back to the screen
		// that opened it.
		result(cap, from);
	}

	private DeviceModel stored() {
		// Row 0 of the stored devices: the tests that call this store nothing beforehand, so it is
		// the device just saved.
		return DeviceDao.getInstance(app).queryDevices().get(0);
	}

	private void assertListed(String did, String name) {
		// Waits until the device is online so that row 0's status cell can show the online text.
		waitOnline(did);
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		assertEquals(name, cell(list, 0, R.id.device_name_item));
		assertEquals(app.getString(R.string.list_status_online), cell(list, 0, R.id.device_status_item));
	}

	@Test
	public void addByHandWithPickedType() {
		DeviceAddActivity add = openAdd();
		// Saving with an empty ID only shows a toast, and the screen stays open.
		click(add, R.id.fun_item);
		assertEquals(app.getString(R.string.list_did_empty), lastToast());
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.add_did_item)).setText(SMART);
		((EditText) add.findViewById(R.id.add_name_item)).setText("Hall");
		pickType(add, 3);
		assertEquals(app.getString(R.string.type_smart_camera_str), text(add, R.id.add_type_item));
		save(add);
		assertEquals(3, stored().getDeviceType());
		assertListed(SMART, "Hall");
	}

	@Test
	public void addDeviceFoundByLanSearch() {
		DeviceAddActivity add = openAdd();
		click(add, R.id.add_search_btn);
		ListView found = (ListView) add.findViewById(R.id.add_search_list);
		// The search fills the list asynchronously, so the test polls until all 7 answers are
		// listed. Row 4 carries the QJ id, type 21 and its MAC.
		waitFor("search answers", () -> found.getCount() == 7);
		tap(found, 4);
		assertEquals(QJ, text(add, R.id.add_did_item));
		assertEquals(app.getString(R.string.type_qj_cam_str), text(add, R.id.add_type_item));
		save(add);
		assertEquals("00:11:22:33:44:21", stored().getDevMac());
		assertEquals(21, stored().getDeviceType());
		assertListed(QJ, "Panorama");
	}

	@Test
	public void wifiProvisioningHandsFoundDeviceToAdd() throws Exception {
		// A connection with SSID "Home" is installed so the connection screen can prefill the
		// network name.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		main = startApp();
		click(main, R.id.add_devices);
		// The add screen is built through a controller, so a later intent can be delivered to this
		// same instance with newIntent.
		ActivityController<DeviceAddActivity> addControl = Robolectric.buildActivity(DeviceAddActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		DeviceAddActivity add = addControl.get();
		click(add, R.id.add_wifi_btn);
		WifiToastActivity toast = next(add, WifiToastActivity.class);
		click(toast, R.id.next_btn);
		WifiConnectionActivity conn = next(toast, WifiConnectionActivity.class);
		assertEquals("Home", text(conn, R.id.wifi_name_item));
		((EditText) conn.findViewById(R.id.wifi_pwd_item)).setText("secret");
		click(conn, R.id.scan_item);
		scan(conn, "KEY0123456789ABC");
		click(conn, R.id.config_btn);
		WifiBindActivity bind = next(conn, WifiBindActivity.class);
		assertEquals("KEY0123456789ABC", bind.getIntent().getStringExtra("key"));
		assertEquals(2, bind.getIntent().getIntExtra("type", -1));// IP camera
		click(toast, R.id.next_btn);// the password of this SSID is remembered
		assertEquals("secret", text(next(toast, WifiConnectionActivity.class), R.id.wifi_pwd_item));

		idleFor(20000);// the bind screen's first search
		ListView found = (ListView) bind.findViewById(R.id.list_devices);
		waitFor("device found", () -> found.getCount() == 7 && found.getVisibility() == View.VISIBLE);
		tap(found, 4);
		Intent back = shadowOf(bind).getNextStartedActivity();
		// The bind screen returns to the existing add screen with SINGLE_TOP and CLEAR_TOP.
		// newIntent delivers that intent, and every screen above add must then be finishing while
		// add stays.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		addControl.newIntent(back);
		assertEquals(QJ, text(add, R.id.add_did_item));
		assertTrue(bind.isFinishing() && conn.isFinishing() && toast.isFinishing());
		assertFalse(add.isFinishing());
	}

	@Test
	public void typeRowsMapToDeviceAndProvisioningTypes() {
		DeviceAddActivity add = openAdd();
		int[] kinds = { 2, 2, 2, 2, 0, 1, 3 };// 0 doorbell, 1 battery camera, 2 IP camera, 3 360°
		// For each of the 7 rows, the Wi-Fi button's started intent must carry the provisioning
		// type from kinds.
		for (int pos = 0; pos < 7; pos++) {
			pickType(add, pos);
			click(add, R.id.add_wifi_btn);
			assertEquals(kinds[pos], shadowOf(add).getNextStartedActivity().getIntExtra("type", -1));
		}
		// Row 4 gives provisioning type 0 but is stored as device type 9.
		pickType(add, 4);
		((EditText) add.findViewById(R.id.add_did_item)).setText(BELL);
		save(add);
		assertEquals(9, stored().getDeviceType());
	}

	@Test
	public void qrScanFillsDeviceId() throws Exception {
		DeviceAddActivity add = openAdd();
		click(add, R.id.add_scan_btn);
		// The QR text is the device ID itself, which must land in the ID field.
		scan(add, CAM);
		assertEquals(CAM, text(add, R.id.add_did_item));
	}
}
