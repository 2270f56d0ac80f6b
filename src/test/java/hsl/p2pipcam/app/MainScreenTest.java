/*
 * Exercises the main screen and the screens it opens, and checks the app's behaviour as a user
 * leaves it. Most tests store one device, start the app through AppTestBase and wait until the
 * device is online. Alarms are raised synchronously on the test thread and observed through the
 * notification with id 1514 and the queue of started activities. Settings persist in preferences
 * across reopened screens, so later alarms reflect earlier clicks. startMain() builds the activity
 * and the service itself, so tests can drive the activity's lifecycle.
 */
package hsl.p2pipcam.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.telberix.p2p.P2P;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.*;
import hsl.p2pipcam.component.ScrollScreen;
import hsl.p2pipcam.fragment.DeviceFragment;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.service.BridgeService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The main screen and the app screens it opens; the app as a user leaves it. */
public class MainScreenTest extends AppTestBase {

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1514);
	}

	private void alarm() {
		// Unlike AlarmTest, this calls the callback on the test thread, so its effects are visible
		// as soon as it returns.
		deviceManager.CallBack_AlarmMessage(device(CAM).getUserid(), 32);
	}

	/**
	 * Pops the next started intent and returns its class name, or null when nothing was started
	 * since the last call.
	 */
	private String started() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private int image(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// Returns 0 when there is no drawable or the BitmapDrawable has no bitmap, and otherwise
		// the resource id the drawable was made from. So 0 means "not marked" in the
		// sound-selection checks.
		return d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null ? 0
				: shadowOf(d).getCreatedFromResId();
	}

	private SystemSetActivity settings(Activity main) {
		// Clicks the settings button and builds SystemSetActivity from the intent that click
		// started.
		click(main, R.id.main_system_set);
		return next(main, SystemSetActivity.class);
	}

	@Test
	public void startShowsDeviceListAndRunsService() {
		store(CAM, 0);
		MainActivity main = startApp();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DeviceFragment);
		waitOnline(CAM);
		idleFor(1000);
		ListView list = main.findViewById(R.id.list_devices);
		assertEquals(1, list.getCount());
		assertEquals(CAM, ((Device) list.getItemAtPosition(0)).getDeviceModel().getDevID());
		assertNotNull(P2P.p2pInstance);
		Object udp = getField(service.get(), "udpSocketService");
		// The service's UDP socket listens on 50101, the port that the doorbell pushes are sent
		// to.
		assertEquals(50101, ((DatagramSocket) getField(udp, "mServerSocket")).getLocalPort());
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		click(main, R.id.add_devices);
		assertEquals(DeviceAddActivity.class.getName(), started());
		click(main, R.id.edit_btn);
		assertEquals(DeviceEditActivity.class.getName(), started());
		// the camera drops off; refresh reopens it
		deviceManager.CallBack_Event(device(CAM).getUserid(), 10);
		assertEquals(10, device(CAM).getStatus());
		click(main, R.id.refresh_btn);
		waitOnline(CAM);
	}

	@Test
	public void settingsDecideTheNextAlarm() {
		store(CAM, 0);
		MainActivity main = startApp();
		waitOnline(CAM);
		SystemSetActivity set = settings(main);
		assertTrue(checked(set, R.id.set_onoff_sound) && checked(set, R.id.set_onoff_vibration));
		click(set, R.id.set_onoff_sound);
		click(set, R.id.set_onoff_vibration);
		click(set, R.id.set_onoff_dialog);
		EditText len = set.findViewById(R.id.set_play_time_et);
		assertEquals("30", len.getText().toString());
		// Three edits in a row: "5" is saved, the eleven-digit value is not, and the empty text is
		// not either. The reopened screen therefore shows "5".
		len.setText("5");
		len.setText("99999999999");// too long for a length: not saved
		len.setText("");
		click(set, R.id.back_item);
		set = settings(main);
		assertFalse(checked(set, R.id.set_onoff_sound) || checked(set, R.id.set_onoff_vibration)
				|| checked(set, R.id.set_onoff_dialog));
		assertEquals("5", text(set, R.id.set_play_time_et));
		// silent: no pop-up, and the notification stays
		alarm();
		assertNull(notification().sound);
		assertNull(notification().vibrate);
		assertNull(started());
		idleFor(31000);
		assertNotNull(notification());

		// With everything back on, the notification rings the default sms_received3, vibrates and
		// opens the pop-up. It lasts the saved length of 5 s: present at 4900 ms, gone 100 ms
		// later.
		click(set, R.id.set_onoff_sound);
		click(set, R.id.set_onoff_vibration);
		click(set, R.id.set_onoff_dialog);
		alarm();
		assertTrue(notification().sound.toString().endsWith("/" + R.raw.sms_received3));
		assertNotNull(notification().vibrate);
		assertEquals(AlarmNotifytionActivity.class.getName(), started());
		idleFor(4900);
		assertNotNull(notification());
		idleFor(100);
		assertNull(notification());
	}

	@Test
	public void pickedSoundIsMarkedPlayedAndRung() {
		store(CAM, 0);
		MainActivity main = startApp();
		waitOnline(CAM);
		SystemSetActivity set = settings(main);
		click(set, R.id.system_set_layout);
		ActivityController<BellSettingActivity> c = Robolectric.buildActivity(BellSettingActivity.class,
				shadowOf(set).getNextStartedActivity()).setup();
		BellSettingActivity bell = c.get();
		// The chosen row shows select_ok; row one is marked by default and row three is not.
		assertEquals(R.drawable.select_ok, image(bell, R.id.one_image));
		assertEquals(0, image(bell, R.id.three_image));
		click(bell, R.id.three_item);
		// The player is read from the activity's mediaPlayer field by reflection.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) getField(bell, "mediaPlayer"));
		assertEquals(R.raw.alarm, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(0, image(bell, R.id.one_image));
		// a second tap and leaving the screen each release the player before
		click(bell, R.id.three_item);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		player = shadowOf((MediaPlayer) getField(bell, "mediaPlayer"));
		click(bell, R.id.back_item);
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		click(set, R.id.system_set_layout);
		bell = next(set, BellSettingActivity.class);
		assertEquals(R.drawable.select_ok, image(bell, R.id.three_image));
		assertEquals(0, image(bell, R.id.one_image));
		alarm();
		// The next alarm's notification uses the sound picked above.
		assertTrue(notification().sound.toString().endsWith("/" + R.raw.alarm));
	}

	/** A finger stroke of dx pixels (< 0 towards the next page) taking ms. */
	private void swipe(Activity tut, int dx, int ms) {
		ScrollScreen s = tut.findViewById(R.id.scroll_screen);
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
		for (int i = 1; i <= 5; i++) {
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * ms / 5, MotionEvent.ACTION_MOVE, 160 + dx * i / 5, 100, 0));
		}
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + ms + 10, MotionEvent.ACTION_UP, 160 + dx, 100, 0));
		idleFor(1000);
	}

	/**
	 * Requires exactly four pages whose images come, in order, from the given drawable resources.
	 */
	private void assertPages(Activity tut, int... images) {
		ScrollScreen s = tut.findViewById(R.id.scroll_screen);
		assertEquals(4, s.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(images[i], shadowOf(((ImageView) s.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tutorialByLocaleClosesPastTheLastPage() {
		// With first_start true, MainActivity opens the tutorial and finishes itself.
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("first_start", true).commit();
		Locale locale = Locale.getDefault();
		// The locale is switched only while the first tutorial is built, so it shows the non-"en"
		// images. After the default is restored, the tutorial opened on demand shows the "en" set.
		Locale.setDefault(Locale.CHINA);
		Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		FunctionIntroduceActivity tut = next(first, FunctionIntroduceActivity.class);
		Locale.setDefault(locale);
		assertTrue(first.isFinishing());
		assertPages(tut, R.drawable.new_func1, R.drawable.new_func2, R.drawable.new_func3, R.drawable.new_func4);
		// Four fast flings: the fourth goes past the last page, which closes the tutorial and
		// starts MainActivity.
		for (int i = 0; i < 4; i++) {
			assertFalse(tut.isFinishing());
			swipe(tut, -280, 50);
		}
		assertTrue(tut.isFinishing());
		MainActivity main = next(tut, MainActivity.class);
		assertNotNull(main.findViewById(R.id.list_devices));

		// on demand; a slow stroke ends on the nearer page; back below the last page disarms the close
		click(main, R.id.main_introduce);
		tut = next(main, FunctionIntroduceActivity.class);
		assertPages(tut, R.drawable.new_func1en, R.drawable.new_func2en, R.drawable.new_func3en, R.drawable.new_func4en);
		// Six strokes: a fling, slow strokes of 200 and 100 px taking 2 s each, a fling forward, a
		// fling back of +280, and a fling forward. After them the screen must still be open, and
		// only the next fling closes it.
		for (int[] m : new int[][] { { -280, 50 }, { -200, 2000 }, { -100, 2000 }, { -280, 50 }, { 280, 50 }, { -280, 50 } }) {
			swipe(tut, m[0], m[1]);
		}
		assertFalse(tut.isFinishing());
		swipe(tut, -280, 50);
		assertTrue(tut.isFinishing());
		// Closing a tutorial that was opened on demand starts nothing, unlike the first-start
		// tutorial.
		assertNull(started());
	}

	@Test
	public void feedbackOpensWithItsHeader() {
		// No device is stored; only the feedback screen's header and its back button are checked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.main_feedback);
		MailFeedbackActivity mail = next(main, MailFeedbackActivity.class);
		assertEquals("Feedback", text(mail, R.id.title_item));
		assertEquals("Back", text(mail, R.id.back_item));
		assertEquals(View.GONE, mail.findViewById(R.id.fun_item).getVisibility());
		click(mail, R.id.back_item);
		assertTrue(mail.isFinishing());
	}

	@Test
	public void backKeepsAlarmsWithPushOnAndExitsWithItOff() {
		store(CAM, 0);
		ActivityController<MainActivity> c = startMain();
		MainActivity main = c.get();
		waitOnline(CAM);
		// Back moves the task to the back instead of finishing. Stopping the activity sets both
		// background flags and starts the service with tag 1. An alarm then gives only a
		// notification, with no pop-up.
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		c.pause().stop();
		assertTrue(BridgeService.isBackground && DeviceManager.isBackgroundRunning);
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("tag", -1));
		alarm();
		assertNotNull(notification());
		assertNull(started());

		// Resuming clears BridgeService.isBackground and starts the service again with tag 0.
		c.start().resume();
		assertFalse(BridgeService.isBackground);
		assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("tag", -1));
		SystemSetActivity set = settings(main);
		// This toggle and then back make the next back press finish the app and stop
		// BridgeService, after which alarms post nothing. The cancel first removes the earlier
		// notification, so the null check sees only new ones.
		click(set, R.id.set_push_sound);
		click(set, R.id.back_item);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1514);
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		alarm();
		assertNull(notification());

		// the next start takes alarms again
		Robolectric.buildActivity(MainActivity.class).setup();
		// A new MainActivity alone, without the service built here, makes alarms post
		// notifications again.
		alarm();
		assertNotNull(notification());
	}

	private ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The service is built from the intent MainActivity started. deviceManager is fetched
		// again so the helpers use the instance for this start.
		service = Robolectric.buildService(BridgeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		deviceManager = DeviceManager.getDeviceManager(app);
		return c;
	}

	/** The doorbell rings by its LAN push; the ring screen that the app starts. */
	private Activity ring(int n) throws Exception {
		// Sends the same payload as DoorbellTest's ring, sent the same way, then builds the ring
		// screen from the next started intent.
		byte[] b = ("{\"terminalNo\":\"" + BELL + "\",\"warnType\":41,\"sendtimes\":" + n + "}").getBytes();
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 50101));
		}
		Intent[] i = new Intent[1];
		waitFor("ring", () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(DoorbellNotifytionActivity1.class, i[0]).setup().get();
	}

	@Test
	public void ringInTheBackgroundGoesBackThereUnlessAnswered() throws Exception {
		store(BELL, 9);
		ActivityController<MainActivity> c = startMain();
		waitFor("bell loaded", () -> device(BELL) != null);
		// Back and then stop put the app in the background before the bell rings. Closing the ring
		// moves its task back; answering opens the player and leaves isBackground false.
		c.get().onBackPressed();
		c.pause().stop();
		Activity ring = ring(1);
		click(ring, R.id.close_doorbell_item);
		assertTrue(shadowOf(ring).isTaskMovedToBack());
		click(ring(2), R.id.open_doorbell_item);
		Robolectric.buildActivity(DoorbellPlayActivity2.class, shadowOf(app).getNextStartedActivity()).setup();
		assertFalse(BridgeService.isBackground);
	}
}
