package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.activity.SettingDeviceInfoActivity;
import hsl.p2pipcam.activity.UpdateActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;

/** Firmware upgrade from the settings menu. */
public class UpdateTest extends SettingTestBase {

	/**
	 * findViewsWithText matches labels that only contain the text, ignoring case, so the equals
	 * check keeps exact labels only. For example, "Update" does not also click "Force update".
	 */
	private static void press(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(label)) {
				v.performClick();// its android:onClick
			}
		}
		// Idles after the clicks so their effects are in place for the caller's next assertion.
		idleFor(0);
	}

	/** Opens the screen, waits for the device's version and picks a firmware file as the file picker would. */
	private UpdateActivity pick(DeviceSettingActivity menu, String fileName, boolean link) throws Exception {
		UpdateActivity u = open(menu, R.id.setting_update, UpdateActivity.class);
		shows(u, R.id.device_firmwave, "48.2.64.108");
		press(u, "Choose firmware file");
		Intent request = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		File file = new File(app.getCacheDir(), fileName);
		Uri uri = Uri.fromFile(file);
		if (link) {// as most pickers answer: a content link, its name given by a query
			uri = Uri.parse("content://downloads/document/7");
			shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }));
			// The cursor answers any query on the link with the picked name in every column; that
			// name is what the screen then shows.
			shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
				public boolean moveToFirst() { return true; }
				public String getString(int column) { return fileName; }
				public void close() {}
			});
		} else {
			// A plain file URI needs the bytes on disk in the cache directory; the refusal test
			// deletes this file later.
			Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		}
		shadowOf(u).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		// Both paths must show the same name: the link through the cursor, the file through its
		// path.
		assertEquals(fileName, text(u, R.id.phone_firmwave));
		return u;
	}

	@Test
	public void matchingFileUpgrades() throws Exception {
		DeviceSettingActivity menu = menu(CAM, 0);
		press(pick(menu, "48.2.70.1.bin", true), "Update");
		waitFor("upgraded", () -> "升级成功".equals(lastToast()));
		// the device now reports the version of the file
		shows(open(menu, R.id.setting_update, UpdateActivity.class), R.id.device_firmwave, "48.2.70.1");
		shows(open(menu, R.id.setting_info, SettingDeviceInfoActivity.class), R.id.sys_version_item, "48.2.70.1");
	}

	@Test
	public void otherVersionIsRefusedAndForcingAMissingFileFails() throws Exception {
		UpdateActivity u = pick(menu(CAM, 0), "50.1.0.1.bin", false);
		press(u, "Update");
		assertEquals("版本不匹配", lastToast());
		// The file is deleted after picking, so Force update, pressed next, has nothing to read
		// and ends with the failure toast.
		new File(app.getCacheDir(), "50.1.0.1.bin").delete();
		press(u, "Force update");
		waitFor("failed", () -> "升级失败".equals(lastToast()));
	}
}
