/*
 * Launches the whole app once inside Robolectric with native graphics, then saves what the screen
 * shows. It seeds the device database and the AlarmBellSet preferences first, then starts
 * MainActivity and the BridgeService that MainActivity asked to start. It runs real threads and
 * the main looper side by side for a while, renders the window to target/start.png and prints
 * every visible text. The devices.file and p2p.hosts properties may be given with -D; otherwise
 * defaults are set before anything reads them.
 */
package hsl.p2pipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.service.BridgeService;
import hsl.p2pipcam.store.DeviceDao;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric) with the stand-ins of stubs/: `mvn -B test -Dtest=Start`.
 * Not a test (no Test suffix), so `mvn -B test` leaves it out. Saves target/start.png and prints
 * the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// A default applies only when the property is absent, so a value given on the command line
		// always wins.
		if (System.getProperty("devices.file") == null) {
			System.setProperty("devices.file", "stubs/devices.json");
		}
		if (System.getProperty("p2p.hosts") == null) {
			System.setProperty("p2p.hosts", "127.0.0.1");
		}
		Application app = RuntimeEnvironment.getApplication();
		// The phone's stored data: the devices of the device file, added on an earlier run, and
		// the tutorial seen then.
		JSONArray devices = new JSONObject(new String(Files.readAllBytes(
				new File(System.getProperty("devices.file")).toPath()), "UTF-8")).getJSONArray("devices");
		// Each entry must have an "id", because getString throws when it is missing. The other
		// fields fall back through optString and optInt to an empty string, to 0, or to "admin"
		// for the user.
		for (int i = 0; i < devices.length(); i++) {
			JSONObject d = devices.getJSONObject(i);
			DeviceModel model = new DeviceModel();
			model.setDevID(d.getString("id"));
			model.setDevName(d.optString("name"));
			model.setDevIP(d.optString("ip"));
			model.setPort(d.optInt("port"));
			model.setDevMac(d.optString("mac"));
			model.setDeviceType(d.optInt("type"));
			model.setUsername(d.optString("user", "admin"));
			model.setPassword(d.optString("pwd"));
			DeviceDao.getInstance(app).saveDevice(model);
		}
		// With first_start false, MainActivity stays on the main screen instead of opening the
		// tutorial; MainScreenTest exercises the other path.
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("first_start", false).commit();

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The system's part: run the service that MainActivity started.
		Robolectric.buildService(BridgeService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// Let the stand-ins answer (real threads) and the screen's timers run (host clock).
		for (int i = 0; i < 40; i++) {
			// The sleep gives real background threads wall time, while idleFor moves the
			// Robolectric clock so posted timers fire. Forty rounds give about 4 s of wall time
			// and 8 s of main-looper time.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}

		View decor = main.getWindow().getDecorView();
		// setup() has already laid out the decor view, so its width and height size the bitmap. A
		// zero size would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// Creates target/ on a fresh checkout; without it the FileOutputStream would fail.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
		printTexts(decor);
	}

	/**
	 * Walks the tree depth first and prints non-empty TextView texts in child order. Buttons and
	 * EditTexts are TextViews, so their labels print too. A view that is not VISIBLE hides its
	 * whole subtree, because the return comes before its children are visited.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
