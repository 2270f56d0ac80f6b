/*
 * Gives the settings tests one common path. menu stores the device, starts the service, brings the
 * device online and builds the settings menu for its id; open then clicks an entry and starts the
 * screen that entry asked for. The remaining helpers read or write single views and save, waiting
 * with waitFor wherever a device answer must arrive first.
 */
package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.manager.DeviceSDK;

import org.robolectric.Robolectric;

/** Settings screens: the device online, its menu open, a screen opened from it, saved, read back. */
abstract class SettingTestBase extends AppTestBase {

	/** The stored device online through the stand-in (a battery one woken) and its settings menu open. */
	protected DeviceSettingActivity menu(String did, int type) {
		// Each call stores the device and starts the service again, so a test that needs two
		// devices builds its menus by hand.
		store(did, type);
		startService();
		online(did, type);
		Intent it = new Intent(app, DeviceSettingActivity.class).putExtra("did", did);
		return Robolectric.buildActivity(DeviceSettingActivity.class, it).setup().get();
	}

	protected void online(String did, int type) {
		// Types 8 and 9 must first be seen in status 9, which the wait calls asleep, before the
		// wake broadcast goes out; other types only wait to be online.
		if (type == 8 || type == 9) {
			waitFor(did + " asleep", () -> device(did) != null && device(did).getStatus() == 9);
			// the device hears the wake-up; the app reconnects as its screens do
			DeviceSDK.WakeBroadcast("{\"device_id\":\"" + did + "\"}");
			device(did).reOpenDevice();
		}
		waitOnline(did);
	}

	/** Clicks a menu entry and shows the screen it starts. */
	protected <T extends Activity> T open(Activity menu, int entry, Class<T> type) {
		click(menu, entry);
		return next(menu, type);
	}

	/** Waits for the device's answer to show in the view. */
	protected static void shows(Activity a, int id, String value) {
		// Compares the whole text with equals, so text that merely contains the value keeps the
		// wait going.
		waitFor(value, () -> value.equals(text(a, id)));
	}

	/**
	 * setText runs the view's text watchers as typing would, which the FTP interval checks rely
	 * on.
	 */
	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/** Ticks a check box (one with no click listener of its own). */
	protected static void tick(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Header save; the device's answer shows the toast and closes the screen. */
	protected static void save(Activity a, int toast) {
		click(a, R.id.fun_item);
		// isFinishing turns true only once the screen closes after the device's answer, so the
		// toast is read after that answer.
		waitFor("saved", a::isFinishing);
		assertEquals(a.getString(toast), lastToast());
	}
}
