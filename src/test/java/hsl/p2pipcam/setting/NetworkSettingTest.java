/*
 * Checks the camera's Wi-Fi, FTP, mail, access-point, DDNS and ONVIF screens, each opened from the
 * camera menu through SettingTestBase. Each screen must first show the device's values; then its
 * header save must send the edited ones, read back with held under that screen's parameter number.
 * The Wi-Fi and FTP tests also walk the checks the screens make before saving: a missing password,
 * a blank channel, an interval over the limit, and numbers too long for an int.
 */
package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.*;

import org.junit.Test;

/** The network screens show what the device holds and save a change to it. */
public class NetworkSettingTest extends SettingTestBase {

	@Test
	public void wifiScanPickAndSave() throws Exception {
		SwitchWifiActivity s = open(menu(CAM, 0), R.id.setting_wifi, SwitchWifiActivity.class);
		shows(s, R.id.wifi_tv_name, "HomeNet");
		assertEquals("WPA2_PSK(AES)", text(s, R.id.wifi_tv_safe));// encrypt 4
		click(s, R.id.manager_wifi_btn);
		ListView list = s.findViewById(R.id.wifi_listview);
		// The scan must list two networks; HomeNet and Guest are picked from it below.
		waitFor("scan", () -> list.getCount() == 2);
		// a scan answer on a device thread leaves the shown list's data to the main thread
		Thread t = new Thread(() -> deviceManager.CallBack_GetParam(device(CAM).getUserid(), 8212,
				"[{\"ssid\":\"Cafe\",\"channel\":1,\"security\":0,\"dbm0\":\"9\",\"mac\":\"m\",\"mode\":0,\"dbm1\":\"9\"}]"));
		t.start();
		t.join();
		// After join the one-network answer has run, yet the adapter still counts the two rows of
		// the earlier scan. So the answer off the main thread did not touch the data the list
		// shows.
		assertEquals(2, list.getAdapter().getCount());
		// A second scan from the main thread must again give both networks, so the picks below
		// work on a full list.
		click(s, R.id.manager_wifi_btn);
		waitFor("scan", () -> list.getCount() == 2);
		shadowOf(list).clickFirstItemContainingText("HomeNet");
		// HomeNet saved with no password typed is refused with a toast, and the screen stays open
		// for the next pick.
		click(s, R.id.fun_item);
		assertEquals(s.getString(R.string.pwd_no_empty), lastToast());
		// the open network needs no password
		shadowOf(list).clickFirstItemContainingText("Guest");
		// Picking Guest fills the channel field with its channel, 11.
		assertEquals("11", text(s, R.id.wifi_chanal));
		// A blank channel is refused with its own toast before anything is saved.
		type(s, R.id.wifi_chanal, " ");
		click(s, R.id.fun_item);
		assertEquals(s.getString(R.string.wifi_channel_show), lastToast());
		type(s, R.id.wifi_chanal, "11");
		// With the channel typed back, the save goes through.
		save(s, R.string.wifi_set_success);
		// The values held under 8211 after the save are the picked SSID and an empty key.
		assertEquals("Guest", held(CAM, 8211).getString("ssid"));
		assertEquals("", held(CAM, 8211).getString("wpa_psk"));
	}

	@Test
	public void ftpRefusesLongIntervalAndSaves() throws Exception {
		SettingFtpActivity s = open(menu(CAM, 0), R.id.setting_ftp, SettingFtpActivity.class);
		// The screen first shows the server and the 60-second interval that the device holds.
		shows(s, R.id.ftp_edit_server, "ftp.example.com");
		assertEquals("60", text(s, R.id.ftp_edit_upload_interval_time));
		// Typing 4000 alone brings the too-long toast and clears the field, with no save pressed,
		// so the check runs as the text changes.
		type(s, R.id.ftp_edit_upload_interval_time, "4000");
		assertEquals(s.getString(R.string.alerm_uploadinterval_toolong1), lastToast());
		assertEquals("", text(s, R.id.ftp_edit_upload_interval_time));
		type(s, R.id.ftp_edit_upload_interval_time, "99999999999");// too long for an int: refused alike
		assertEquals("", text(s, R.id.ftp_edit_upload_interval_time));
		type(s, R.id.ftp_edit_port, "99999999999");// not taken
		type(s, R.id.ftp_edit_upload_interval_time, "120");
		type(s, R.id.ftp_edit_server, "ftp2.example.com");
		save(s, R.string.ftp_setting_success);
		assertEquals("ftp2.example.com", held(CAM, 8199).getString("server"));
		// 120 is within the limit that 4000 broke, so it is saved as typed.
		assertEquals(120, held(CAM, 8199).getInt("upload_interval"));
		// The port kept through the save is 21, as the over-long text typed into it was never
		// taken.
		assertEquals(21, held(CAM, 8199).getInt("port"));
	}

	@Test
	public void mail() throws Exception {
		SettingMailActivity s = open(menu(CAM, 0), R.id.setting_mail, SettingMailActivity.class);
		shows(s, R.id.mail_edit_server, "smtp.example.com");
		assertEquals("owner@example.com", text(s, R.id.mail_edit_receiver1));
		type(s, R.id.mail_edit_receiver2, "second@example.com");
		save(s, R.string.alias_setting_success);
		// Only receiver2 was edited; it is read back under 8201.
		assertEquals("second@example.com", held(CAM, 8201).getString("receiver2"));
	}

	@Test
	public void ap() throws Exception {
		SettingApActivity s = open(menu(CAM, 0), R.id.setting_ap, SettingApActivity.class);
		shows(s, R.id.ap_edit_ssid, "IPCAM_AP");
		// Enable starts unticked, so one tick is enough to save enable 1 under 9987.
		assertFalse(checked(s, R.id.ap_cbox_enable));
		tick(s, R.id.ap_cbox_enable);
		save(s, R.string.alias_setting_success);
		assertEquals(1, held(CAM, 9987).getInt("enable"));
	}

	@Test
	public void ddns() throws Exception {
		SettingDDNSActivity s = open(menu(CAM, 0), R.id.setting_ddns, SettingDDNSActivity.class);
		shows(s, R.id.ddns_edit_host, "mycam.example.com");
		// DDNS starts enabled; only the host is changed, and it is read back under 8197.
		assertTrue(checked(s, R.id.ddns_cbox_enable));
		type(s, R.id.ddns_edit_host, "cam2.example.com");
		save(s, R.string.alias_setting_success);
		assertEquals("cam2.example.com", held(CAM, 8197).getString("host"));
	}

	@Test
	public void onvifAndRtsp() throws Exception {
		SettingOnvifActivity s = open(menu(CAM, 0), R.id.setting_onvif, SettingOnvifActivity.class);
		shows(s, R.id.onvif_edit_port, "8080");
		// Both ports must show before editing; only the ONVIF port is changed, and it is saved
		// under 9993.
		shows(s, R.id.onvif_tv_rtsp_port, "554");
		type(s, R.id.onvif_edit_port, "8000");
		save(s, R.string.alias_setting_success);
		assertEquals(8000, held(CAM, 9993).getInt("port"));
	}
}
