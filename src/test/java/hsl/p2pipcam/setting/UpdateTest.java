package hsl.p2pipcam.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.UpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/** Job 3: firmware upgrade from the settings menu. */
public class UpdateTest extends SettingTestBase {

	private static void press(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(label)) {
				v.performClick();// its android:onClick
			}
		}
		idleFor(0);
	}

	/** Opens the screen, waits for the device's version and picks a firmware file as the file picker would. */
	private UpdateActivity pick(String fileName) throws Exception {
		UpdateActivity u = open(menu(CAM, 0), R.id.setting_update, UpdateActivity.class);
		shows(u, R.id.device_firmwave, "48.2.64.108");
		press(u, "Choose firmware file");
		Intent request = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		File file = new File(app.getCacheDir(), fileName);
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		shadowOf(u).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(fileName, text(u, R.id.phone_firmwave));
		press(u, "Update");
		return u;
	}

	@Test
	public void matchingFileUpgrades() throws Exception {
		pick("48.2.70.1.bin");
		waitFor("upgraded", () -> "升级成功".equals(lastToast()));
	}

	@Test
	public void otherVersionIsRefused() throws Exception {
		pick("50.1.0.1.bin");
		assertEquals("版本不匹配", lastToast());
	}
}
