/*
 * Base for Robolectric tests of the whole app. Before each test it points the app at the device
 * file and local hosts, mounts external storage, and clears the singletons and static flags that
 * an earlier test in the same JVM left behind. After each test it shuts down the UDP service, then
 * the device manager or P2P, then the SDK. Helpers start the app or its service, store devices,
 * read device params, and poll the main looper until a condition holds.
 */
package hsl.p2pipcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telberix.p2p.P2P;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.service.BridgeService;
import hsl.p2pipcam.service.UDPSocketService;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared set-up: the app's stored devices, the stand-ins of stubs/ (the device file
 * stubs/devices.json, the push server hosts on this machine), and the service as
 * MainActivity starts it. Statics of the app live on between tests in one JVM: they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Device IDs that tests pass to store, device and waitOnline.
	 */
	public static final String CAM = "VSTA000001AAAAA";
	public static final String SMART = "VSTA000003CCCCC";
	public static final String BATCAM = "VSTA000008DDDDD";
	public static final String BELL = "VSTA000009EEEEE";
	public static final String QJ = "VSTA000021FFFFF";
	public static final String WVR = "VSTA000001WWWWW";
	public static final String SWITCH = "VSTA000002SSSSS";

	protected Application app;
	protected DeviceManager deviceManager;
	protected ServiceController<BridgeService> service;

	@Before
	public void setUpApp() throws Exception {
		System.setProperty("devices.file", "stubs/devices.json");
		System.setProperty("p2p.hosts", "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Mounted storage makes FileHelper.isSDCardMounted true and lets getDir create its
		// folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the host plays no sound: every raw sound opens as a half-second clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The singletons are cleared by reflection, so the next getInstance builds them on this
		// test's application instead of reusing one bound to an earlier test.
		setStatic(DeviceManager.class, "instance", null);
		setStatic(DeviceDao.class, "instance", null);
		setStatic(MessageDao.class, "instance", null);
		P2P.p2pInstance = null;
		DeviceManager.doorBellAlarmMap.clear();
		BridgeService.isBackground = false;
		DeviceManager.isBackgroundRunning = false;
		// commit rather than apply writes the flag synchronously, so it is in place before any
		// screen reads it.
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("first_start", false).commit();
	}

	@After
	public void tearDownApp() throws Exception {
		if (service != null) {
			// The UDP service is read by reflection from the running BridgeService and stopped
			// before the device manager goes down.
			UDPSocketService udp = (UDPSocketService) getField(service.get(), "udpSocketService");
			if (udp != null) {
				udp.ondestroy();
			}
		}
		if (deviceManager != null) {
			deviceManager.destory();
		} else if (P2P.p2pInstance != null) {
			P2P.p2pInstance.onDestory();
		}
		DeviceSDK.unInitialize();// answers still on their way reach nothing of this test
	}

	/** Stores a device of the device file, as an earlier run of the app would have. */
	protected DeviceModel store(String did, int type) {
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName(did);
		model.setDevIP("127.0.0.1");
		model.setDeviceType(type);
		model.setUsername("admin");
		model.setPassword("");
		// Saved through the app's own DeviceDao, so startup loads it like any other stored device.
		DeviceDao.getInstance(app).saveDevice(model);
		return model;
	}

	/** Opens the main screen and runs the service that it starts, as the system would. */
	protected MainActivity startApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric does not start services by itself: the intent MainActivity sent is taken,
		// and the service is created and started by hand.
		Intent started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(BridgeService.class, started).create().startCommand(0, 1);
		deviceManager = DeviceManager.getDeviceManager(app);
		// The service's udpSocketService field being set is taken as the sign that loading
		// finished.
		waitFor("devices loaded", () -> getField(service.get(), "udpSocketService") != null);
		return main;
	}

	/** Starts the service alone (no screen), as MainActivity does. */
	protected void startService() {
		Intent intent = new Intent(app, BridgeService.class);
		// The tag extra 0 mirrors the intent that MainActivity sends.
		intent.putExtra("tag", 0);
		service = Robolectric.buildService(BridgeService.class, intent).create().startCommand(0, 1);
		deviceManager = DeviceManager.getDeviceManager(app);
		waitFor("devices loaded", () -> getField(service.get(), "udpSocketService") != null);
	}

	protected Device device(String did) {
		return deviceManager.getDevice(did);
	}

	protected void waitOnline(String did) {
		waitFor(did + " online", () -> device(did) != null && device(did).getStatus() == 100);
	}

	/** What the device holds under a get-code, read by a get of its own. */
	protected JSONObject held(String did, int code) throws Exception {
		String[] got = new String[1];
		// The SDK's callback is swapped for an object with just CallBack_GetParam, which keeps the
		// text for the requested code; the one-element array lets the inner class write it.
		// DeviceManager is put back as the callback once the text arrives.
		DeviceSDK.setCallback(new Object() {
			void CallBack_GetParam(long u, long c, String p) {
				if (c == code)
					got[0] = p;
			}
		});
		DeviceSDK.getDeviceParam(device(did).getUserid(), code);
		waitFor("get " + code, () -> got[0] != null);
		DeviceSDK.setCallback(deviceManager);
		return new JSONObject(got[0]);
	}

	/** Lets the stand-ins (real threads) answer and the main looper run, until cond holds. */
	public static void waitFor(String what, BooleanSupplier cond) {
		// Polls every 20 ms for up to 30000 ms, about 1500 rounds, idling the main looper each
		// round so posted work runs. The condition is checked before the deadline, so one that
		// turns true on the last round still passes.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper's clock forward (timers of the screens). */
	public static void idleFor(long ms) {
		// Advances the looper's virtual clock and runs tasks scheduled within that span, without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The recorder was stopped: the media scanner was told of the one recording. */
	protected boolean recordingClosed() {
		// Takes the first file of the video folder, so it expects exactly one recording; with
		// none, indexing the empty array throws.
		File video = FileHelper.getDir("video").listFiles()[0];
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> video.equals(new File(i.getData().getPath()))
				&& Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()));
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick returns false when the view has no click listener, which fails the test;
		// the looper is then idled so the click's posted work runs.
		assertTrue("view not clickable", v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The screen that the given one started, built and shown. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The next started activity must exist and name exactly this class; it is then built with
		// that intent and taken through create, start and resume.
		assertTrue("no start of " + type.getSimpleName(), intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static Object getField(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared on the object's own runtime class, not
			// inherited ones; a missing field becomes a RuntimeException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// Works only on static fields, since the target object passed to set is null.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
