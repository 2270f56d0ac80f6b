/*
 * Tests for the playback screens of each device type. The picture, sound, talk, snapshots,
 * recordings, gestures and the renderer are each checked. A screen is opened in one of two ways:
 * tap follows the device list, while opens builds the screen directly with a did extra once the
 * service reports the device asleep. tap and wakes both wait until progressLayout is gone, which
 * marks the first frame. Snapshots and recordings are then checked through the files in the
 * FileHelper directories and the bitmaps the ImageViews show.
 */
package hsl.p2pipcam.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.BatDevicePlayActivity;
import hsl.p2pipcam.activity.Device360PlayActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DoorbellPlayActivity2;
import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

/** Live screens with the stand-in streaming its picture: grey rows (199 at the bottom), a moving red bar. */
public class LiveTest extends AppTestBase {

	/** The device's screen, opened by tapping it in the device list, after its first frame. */
	private <T extends Activity> T tap(String did, int type, Class<T> screen) {
		// The device is stored before the app starts so that it appears as row 0.
		store(did, type);
		MainActivity main = startApp();
		waitOnline(did);
		idleFor(1000);// the list is filled 1 s after the screen opens
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		// The same click as DeviceListTest.tap, on row 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		T play = next(main, screen);
		waitFor("first frame", () -> gone(play, R.id.progressLayout));
		return play;
	}

	/** A sleeping device's screen, opened as a ringing bell opens it. */
	private <T extends Activity> ActivityController<T> opens(String did, int type, Class<T> screen) {
		store(did, type);
		// Only the service is started; no list screen is opened.
		startService();
		// device(did) is null until the service has loaded the device, so it is checked before the
		// status.
		waitFor(did + " asleep", () -> device(did) != null && device(did).getStatus() == 9);
		// setup runs create, start and resume, so the screen is live when it is returned.
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("did", did)).setup();
	}

	/** The same screen once it plays: the first frame came. */
	private <T extends Activity> T wakes(String did, int type, Class<T> screen) {
		T play = opens(did, type, screen).get();
		waitFor("first frame", () -> gone(play, R.id.progressLayout));
		return play;
	}

	private static boolean gone(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.GONE;
	}

	private static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The bottom row is the device's grey (the red bar covers one of the two columns at most). */
	private static void showsGrey(Bitmap b) {
		// h is the last row. p is its leftmost pixel and q its middle pixel.
		int h = b.getHeight() - 1, p = b.getPixel(0, h), q = b.getPixel(b.getWidth() / 2, h);
		// Only red and green are compared, each against 199, with a summed distance below 9. For
		// example, (199, 199, any) gives 0 and passes, while a strongly red pixel fails; one
		// passing column is enough.
		assertTrue(Math.abs(Color.red(p) - 199) + Math.abs(Color.green(p) - 199) < 9
				|| Math.abs(Color.red(q) - 199) + Math.abs(Color.green(q) - 199) < 9);
	}

	private static File[] files(String sub) {
		return FileHelper.getDir(sub).listFiles();
	}

	private static void touch(View v, int action) {
		// A single pointer at (1, 1) with the given action.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	/** Two fingers at x and x + gap on a line; action is masked, the pointer index of 1 added. */
	private static void fingers(View v, int action, float x, float gap) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			// Pointer 0 sits at x and pointer 1 at x + gap, both on y = 100.
			c[i].x = x + i * gap;
			c[i].y = 100;
		}
		// The shift sets the action's pointer index to 1, so POINTER_DOWN and POINTER_UP refer to
		// the second finger. Two pointers go in with precision 1, 1.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void cameraPlaysSoundAndTalks() {
		DevicePlayActivity play = tap(CAM, 0, DevicePlayActivity.class);
		int[] heard = new int[1];
		// Sums the length of all PCM data written to any AudioTrack, so any played sound makes it
		// nonzero.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> heard[0] += pcm.length);
		click(play, R.id.audio_item);
		waitFor("the device's sound", () -> heard[0] > 0);

		long u = device(CAM).getUserid();
		touch(play.findViewById(R.id.speak_item), MotionEvent.ACTION_DOWN);
		// sendTalkData returns 2 while the device accepts talk data; after the talk ends it
		// returns -1.
		waitFor("the device listens", () -> DeviceSDK.sendTalkData(u, new byte[2], 2) == 2);
		touch(play.findViewById(R.id.speak_item), MotionEvent.ACTION_UP);
		// pressed again at once: the first talk thread stops, one goes on
		touch(play.findViewById(R.id.speak_item), MotionEvent.ACTION_DOWN);
		// Counts live threads named "talk"; exactly one must remain after the quick second press.
		waitFor("one talk thread", () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("talk")).count() == 1);
		touch(play.findViewById(R.id.speak_item), MotionEvent.ACTION_UP);
		waitFor("talk ended", () -> DeviceSDK.sendTalkData(u, new byte[2], 2) == -1);
	}

	@Test
	public void snapshotAtNewResolutionOpensInPictureView() {
		DevicePlayActivity play = tap(CAM, 0, DevicePlayActivity.class);
		click(play, R.id.quality);
		// Picks the third resolution button in the quality popup.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_resolution_3).performClick();
		// performClick is true when a listener ran. The snapshot is retaken on each poll until its
		// width is 320, since frames at the old size may still arrive.
		waitFor("a 320x180 snapshot", () -> play.findViewById(R.id.photo_item).performClick()
				&& !gone(play, R.id.snap_image_item) && shown(play, R.id.snap_image_item).getWidth() == 320);
		showsGrey(shown(play, R.id.snap_image_item));

		click(play, R.id.snap_image_item);
		PictureViewActivity view = next(play, PictureViewActivity.class);
		// The viewed picture must be a file in the picture directory, and its bitmap must be 180
		// high.
		assertEquals(FileHelper.getDir("picture"), new File(view.getIntent().getStringExtra("filePath")).getParentFile());
		assertEquals(180, shown(view, R.id.picture).getHeight());
	}

	@Test
	public void recordingStopsAfterTenSecondsWithItsFrames() {
		DevicePlayActivity play = tap(CAM, 0, DevicePlayActivity.class);
		click(play, R.id.record_item);
		waitFor("recording", () -> files("video").length == 1 && files("video")[0].length() > 0);
		File video = files("video")[0];
		click(play, R.id.record_item);
		// The second press comes too soon to stop the recording: a toast shows, and the file must
		// keep growing.
		assertEquals(app.getString(R.string.play_videoing_show), lastToast());
		long early = video.length();
		waitFor("still recording", () -> video.length() > early);

		// After 10 s of recording, the press now stops it.
		idleFor(10000);
		click(play, R.id.record_item);
		long size = video.length();
		click(play, R.id.photo_item);// a frame after the stop
		waitFor("snapshot", () -> !gone(play, R.id.snap_image_item));
		// A frame taken after the stop must not reach the file.
		assertEquals(size, video.length());
		// The file holds whole frames only: each is 640 * 360 * 3 / 2 = 345600 bytes.
		assertEquals(0, size % (640 * 360 * 3 / 2));
	}

	@Test
	public void batteryCameraWakesPlaysAndSnaps() {
		BatDevicePlayActivity play = wakes(BATCAM, 8, BatDevicePlayActivity.class);
		click(play, R.id.photo_item);
		waitFor("picture saved", () -> files("picture").length == 1);
	}

	@Test
	public void batteryCameraRecordsWhileWakingAndStaysUntilStopped() {
		BatDevicePlayActivity play = opens(BATCAM, 8, BatDevicePlayActivity.class).get();
		// The screen's worker thread is read by reflection; TIMED_WAITING is taken as the device
		// being woken.
		Thread worker = (Thread) getField(play, "optThread");
		waitFor("the device woken", () -> worker.getState() == Thread.State.TIMED_WAITING);
		long pressed = System.currentTimeMillis();
		click(play, R.id.record_item);
		// Pressing record must return within 1 s, without waiting for the worker.
		assertTrue(System.currentTimeMillis() - pressed < 1000);
		waitFor("recording", () -> files("video").length == 1 && files("video")[0].length() > 0);

		// Back while recording shows a toast and does not close the screen.
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.ptz_takevideo_show), lastToast());
		assertFalse(play.isFinishing());
	}

	@Test
	public void doorbellWakesPlaysLocksAndSnaps() throws Exception {
		DoorbellPlayActivity2 play = wakes(BELL, 9, DoorbellPlayActivity2.class);
		click(play, R.id.db_unlock_item);
		// The device must hold door-lock command 1 after the unlock tap.
		assertEquals(1, held(BELL, Device.SET_PARAM_DOOR_LOCK).getInt("cmd"));

		click(play, R.id.db_nofull_picture_item);
		waitFor("picture saved", () -> files("picture").length == 1);
	}

	@Test
	public void doorbellFullScreenGesturesSoundAndRecording() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor is registered before the screen is built, so the screen can find it
		// when it is created.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		ActivityController<DoorbellPlayActivity2> c = opens(BELL, 9, DoorbellPlayActivity2.class);
		DoorbellPlayActivity2 play = c.get();
		waitFor("first frame", () -> gone(play, R.id.progressLayout));
		click(play, R.id.full_item);
		View video = play.findViewById(R.id.glsurfaceview);
		// A 2 px move still counts as a tap.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 302, 200, 0));
		assertTrue("a tap hides the bar", gone(play, R.id.buttom_view));
		// spread from 100 to 200 px, the second finger lifted first
		fingers(video, MotionEvent.ACTION_POINTER_DOWN, 100, 100);
		fingers(video, MotionEvent.ACTION_MOVE, 100, 100);
		fingers(video, MotionEvent.ACTION_MOVE, 50, 200);
		fingers(video, MotionEvent.ACTION_POINTER_UP, 50, 200);
		Field scale = MyRender.class.getDeclaredField("scale");
		scale.setAccessible(true);
		// The renderer's private scale field, read by reflection, must be exactly 1.5 after the
		// spread.
		assertEquals(1.5f, scale.getFloat(getField(play, "myRender")), 0);

		// covered: the earpiece in call mode, until the screen is left
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[1]).build());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		// Pausing must return audio to normal mode. Resuming lets the recording part run on a live
		// screen.
		c.pause();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		c.resume();

		click(play, R.id.record_f_item);
		waitFor("recording", () -> files("video").length == 1 && files("video")[0].length() > 0);
		// The full teardown must close the open recording.
		c.pause().stop().destroy();
		assertTrue(recordingClosed());
	}

	@Test
	public void panoramaShowsTheRgbFrames() {
		Device360PlayActivity play = tap(QJ, 21, Device360PlayActivity.class);
		// Panorama frames reach the ImageView as 640-wide bitmaps.
		assertEquals(640, shown(play, R.id.qj_image_item).getWidth());
		showsGrey(shown(play, R.id.qj_image_item));
	}

	@Test
	public void smartAlarmShowsWhilePlaying() {
		DevicePlayActivity play = tap(SMART, 3, DevicePlayActivity.class);
		// Alarm code 64 must show the same text that notifyMessage gives for this device, and the
		// text is hidden again after 5 s.
		deviceManager.CallBack_AlarmMessage(device(SMART).getUserid(), 64);
		waitFor("alarm text", () -> !gone(play, R.id.alarm_msg_item));
		assertEquals(deviceManager.notifyMessage(64, device(SMART)), text(play, R.id.alarm_msg_item));
		idleFor(5000);
		assertTrue(gone(play, R.id.alarm_msg_item));
	}

	@Test
	public void renderReportsSizesAndOnePicture() {
		// The listener's calls are kept in order, so the assert checks both which calls came and
		// their sequence.
		List<String> calls = new ArrayList<String>();
		GLSurfaceView view = new GLSurfaceView(app);
		MyRender render = new MyRender(view);
		view.setRenderer(render);
		render.setListener(new MyRender.RenderListener() {
			public void initComplete(int size, int w, int h) {
				calls.add("size " + w);
			}

			public void takePicture(byte[] yuv, int w, int h) {
				calls.add("picture " + yuv[0]);
			}
		});
		// The height is always 2, so each buffer is width * 2 * 3 / 2 bytes: 6 for width 2 and 12
		// for width 4.
		int[][] frames = { { 1, 2 }, { 2, 2 }, { 3, 2 }, { 4, 2 }, { 5, 4 } };// value, width
		for (int[] f : frames) {
			byte[] yuv = new byte[f[1] * 2 * 3 / 2];
			Arrays.fill(yuv, (byte) f[0]);
			render.writeSample(yuv, f[1], 2);
			// The picture flag is set after frame 2, so frame 3 is the one handed to takePicture,
			// and only once. initComplete fires for the first width 2 and again when the width
			// changes to 4.
			if (f[0] == 2) {
				render.setTakePicture(true);
			}
		}
		assertEquals(Arrays.asList("size 2", "picture 3", "size 4"), calls);
	}
}
