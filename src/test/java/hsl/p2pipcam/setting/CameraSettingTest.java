/*
 * Tests for each camera settings screen opened from the device's menu. Each checks that the values
 * the device reports are shown and that an edit is saved. The saved value is then read back with
 * held, under the device's numeric key. open, menu, shows, type, save, checked and tick come from
 * SettingTestBase.
 */
package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.*;
import hsl.p2pipcam.store.DeviceDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera's own screens show what the device holds and save a change to it. */
public class CameraSettingTest extends SettingTestBase {

	@Test
	public void userLoginChangeIsStored() throws Exception {
		SettingUserActivity s = open(menu(CAM, 0), R.id.setting_user, SettingUserActivity.class);
		shows(s, R.id.user_edit_user3, "admin");
		shows(s, R.id.user_edit_port, "80");
		type(s, R.id.user_edit_pwd3, "secret");
		// save is given the string expected on success.
		save(s, R.string.alias_setting_success);
		// The test waits for CAM to be online again before it checks both the device's value and
		// the stored password.
		waitOnline(CAM);
		assertEquals("secret", held(CAM, 8195).getString("pwd3"));
		assertEquals("secret", DeviceDao.getInstance(app).queryDevices().get(0).getPassword());
	}

	@Test
	public void alarm() throws Exception {
		SettingAlarmActivity s = open(menu(CAM, 0), R.id.setting_alerm, SettingAlarmActivity.class);
		shows(s, R.id.alarm_edit_sensitivity, "5");
		assertTrue(checked(s, R.id.alarm_cbox_motion) && !checked(s, R.id.alarm_cbox_input));
		type(s, R.id.alarm_edit_sensitivity, "8");
		save(s, R.string.alias_setting_success);
		assertEquals(8, held(CAM, 8216).getInt("motion_sensitivity"));
	}

	@Test
	public void sdcardFormatAndRecordTime() throws Exception {
		SettingSdcardActivity s = open(menu(CAM, 0), R.id.setting_sdcard, SettingSdcardActivity.class);
		shows(s, R.id.sdcard_tv_total, "7580 MB");
		// Free space is 5120 MB before the format and must equal the 7580 MB total after it.
		assertEquals("5120 MB", text(s, R.id.sdcard_tv_free));
		shows(s, R.id.sdcard_edit_record_time, "15");
		click(s, R.id.sdcard_format_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("formatted", () -> s.getString(R.string.set_sdcard_format_success).equals(lastToast()));
		shows(s, R.id.sdcard_tv_free, "7580 MB");
		type(s, R.id.sdcard_edit_record_time, "30");
		save(s, R.string.alias_setting_success);
		assertEquals(30, held(CAM, 10039).getInt("record_time"));
	}

	@Test
	public void dateKeepsDeviceClock() throws Exception {
		SettingDateActivity s = open(menu(CAM, 0), R.id.setting_time, SettingDateActivity.class);
		shows(s, R.id.date_edit_ntp_svr, "pool.ntp.org");
		assertEquals("8", text(s, R.id.date_edit_tz));
		assertEquals("2023-11-15 06:13:20", text(s, R.id.date_tv_now));
		type(s, R.id.date_edit_ntp_svr, "time.example.com");
		save(s, R.string.alias_setting_success);
		assertEquals("time.example.com", held(CAM, 8214).getString("ntp_svr"));
		// The save must keep the device's own clock value, 1700000000, unchanged.
		assertEquals(1700000000, held(CAM, 8214).getLong("now"));
	}

	@Test
	public void alias() throws Exception {
		SettingAliasActivity s = open(menu(CAM, 0), R.id.setting_camera_alias, SettingAliasActivity.class);
		shows(s, R.id.alias_edit_name, "Living room");
		type(s, R.id.alias_edit_name, "Kitchen");
		save(s, R.string.alias_setting_success);
		assertEquals("Kitchen", held(CAM, 9985).getString("alias"));
	}

	@Test
	public void ledTapWrites() throws Exception {
		SettingLedActivity s = open(menu(CAM, 0), R.id.setting_led, SettingLedActivity.class);
		// The switch is enabled only after the device's value arrives. A tap then writes 0 at
		// once, without a save.
		waitFor("led", () -> s.findViewById(R.id.led_item).isEnabled());
		assertTrue(checked(s, R.id.led_item));
		click(s, R.id.led_item);
		assertEquals(0, held(CAM, 8209).getInt("led_mode"));
	}

	@Test
	public void deviceInfo() {
		SettingDeviceInfoActivity s = open(menu(CAM, 0), R.id.setting_info, SettingDeviceInfoActivity.class);
		shows(s, R.id.sys_version_item, "48.2.64.108");
		assertEquals("Living room", text(s, R.id.dev_name_item));
		assertEquals(CAM, text(s, R.id.dev_id_item));
		assertEquals("00:11:22:33:44:a1", text(s, R.id.dev_wifi_mac_item));
		assertEquals("1.0.3", text(s, R.id.dev_mcu_ver_item));
		assertEquals(s.getString(R.string.connected), text(s, R.id.dev_wifi_status_item));
	}

	@Test
	public void smartAlarmArming() throws Exception {
		SettingSmartAlarmActivity s = open(menu(SMART, 3), R.id.setting_smart_alarm, SettingSmartAlarmActivity.class);
		shows(s, R.id.smart_tv_scene, "Away");
		// Waits until the checkbox shows the device's armed state; tick then clears it, and the
		// save writes 0.
		waitFor("armed", () -> checked(s, R.id.smart_cbox_arming));
		tick(s, R.id.smart_cbox_arming);
		save(s, R.string.alias_setting_success);
		assertEquals(0, held(SMART, 10003).getInt("zone_arming"));
	}
}
