/*
 * Checks the device settings menu for each device type: which entries are visible and which
 * activity each one starts. opens clicks an entry and compares the class name of the next started
 * intent, so each click must start exactly one activity before the next is read. The last test
 * reaches the menu the way a user would, from the device row of the main list.
 */
package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings menu shows the entries of the device's type and each opens its screen. */
public class SettingMenuTest extends SettingTestBase {

	private static void opens(Activity menu, int entry, Class<?> screen) {
		click(menu, entry);
		// getNextStartedActivity takes the intent off Robolectric's queue, so each entry's check
		// reads only the start its own click made.
		Intent it = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), it.getComponent().getClassName());
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void cameraMenuOpensEveryScreen() {
		DeviceSettingActivity menu = menu(CAM, 0);
		assertTrue(text(menu, R.id.title_item).startsWith(CAM));
		// A camera menu hides the orientation and voice-message entries that the battery menus
		// below open.
		assertTrue(!shown(menu, R.id.setting_smart_alarm) && !shown(menu, R.id.setting_landscape)
				&& !shown(menu, R.id.setting_l_msg));
		// Pairs of entry id and the activity class its click must start. The language entry is
		// expected visible on the camera menu too.
		Object[][] entries = { { R.id.setting_info, SettingDeviceInfoActivity.class },
				{ R.id.setting_wifi, SwitchWifiActivity.class }, { R.id.setting_ftp, SettingFtpActivity.class },
				{ R.id.setting_user, SettingUserActivity.class }, { R.id.setting_alerm, SettingAlarmActivity.class },
				{ R.id.setting_mail, SettingMailActivity.class }, { R.id.setting_sdcard, SettingSdcardActivity.class },
				{ R.id.setting_time, SettingDateActivity.class }, { R.id.setting_ap, SettingApActivity.class },
				{ R.id.setting_ddns, SettingDDNSActivity.class }, { R.id.setting_camera_alias, SettingAliasActivity.class },
				{ R.id.setting_led, SettingLedActivity.class }, { R.id.setting_onvif, SettingOnvifActivity.class },
				{ R.id.setting_language, DoorbellLanguageSettingActivity.class },
				{ R.id.setting_update, UpdateActivity.class } };
		for (Object[] e : entries) {
			assertTrue(shown(menu, (Integer) e[0]));
			opens(menu, (Integer) e[0], (Class<?>) e[1]);
		}
	}

	@Test
	public void batteryMenusShowTheirEntries() {
		// Both devices are stored before startService; online then wakes each in turn.
		store(BATCAM, 8);
		store(BELL, 9);
		startService();
		for (String did : new String[] { BATCAM, BELL }) {
			// The menus are built here rather than through menu(), which would store the device
			// and start the service again on every pass.
			int type = did.equals(BELL) ? 9 : 8;
			online(did, type);
			Activity menu = Robolectric.buildActivity(DeviceSettingActivity.class,
					new Intent(app, DeviceSettingActivity.class).putExtra("did", did)).setup().get();
			for (int id : new int[] { R.id.setting_ftp, R.id.setting_mail, R.id.setting_ap, R.id.setting_ddns,
					R.id.setting_led, R.id.setting_onvif, R.id.setting_time, R.id.setting_smart_alarm }) {
				assertTrue(!shown(menu, id));
			}
			// Only the bell's menu shows the language entry.
			assertEquals(type == 9, shown(menu, R.id.setting_language));
			opens(menu, R.id.setting_landscape, HorizontalSettingActivity.class);
			opens(menu, R.id.setting_l_msg, SettingLMessageActivity.class);
			// Both battery types open the PIR screen from the alarm entry, where the camera opens
			// SettingAlarmActivity.
			opens(menu, R.id.setting_alerm, SettingDoorBellPIRActivity.class);
		}
	}

	@Test
	public void listRowOpensTheMenu() {
		store(CAM, 0);
		Activity main = startApp();
		waitOnline(CAM);
		idleFor(1000);// the list fills a second after it opens
		waitFor("row", () -> main.findViewById(R.id.device_setting_item) != null);
		click(main, R.id.device_setting_item);
		// next gives the started menu itself, so the alias entry is checked on the menu reached
		// from the row.
		DeviceSettingActivity menu = next(main, DeviceSettingActivity.class);
		opens(menu, R.id.setting_camera_alias, SettingAliasActivity.class);
	}
}
