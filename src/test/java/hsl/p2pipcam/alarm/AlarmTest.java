/*
 * Drives the app's alarm handling through DeviceManager.CallBack_AlarmMessage and checks each
 * outcome. The outcomes are the notification with id 1514, the AlarmNotifytionActivity pop-up, the
 * row in the message table, the text shown in a player, and how the AlarmBellSet preferences shape
 * a doorbell ring's notification. Each test stores a device, starts the app or only the service,
 * waits until the device is online, then raises an alarm. Shared state and helpers (app,
 * deviceManager, store, startApp, next, waitFor, idleFor) come from AppTestBase.
 */
package hsl.p2pipcam.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.AlarmNotifytionActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.service.BridgeService;
import hsl.p2pipcam.store.MessageDao;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Alarms of the camera SDK (DeviceManager.CallBack_AlarmMessage) and the alarm settings. */
public class AlarmTest extends AppTestBase {

	/** The device raises an alarm, from its own thread as the native library does. */
	private void alarm(String did, int code) throws InterruptedException {
		// The userid is read on the test thread before the callback thread starts. Joining means
		// the callback has returned before the caller asserts, so its notification and started
		// activity are already visible.
		long u = device(did).getUserid();
		Thread t = new Thread(() -> deviceManager.CallBack_AlarmMessage(u, code));
		t.start();
		t.join();
	}

	/**
	 * Returns null both when nothing was posted and after the app cancels the notification;
	 * several assertions rely on that.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1514);
	}

	private String s(int id) {
		return app.getString(id);
	}

	@Test
	public void cameraAlarmStoresRowNotifiesAndShowsSnapshot() throws Exception {
		store(CAM, 0);
		MainActivity main = startApp();
		waitOnline(CAM);
		alarm(CAM, 32);
		String msg = s(R.string.alerm_motion_alarm);
		// For code 32 the ticker is the app name, a space, then the alarm message string.
		assertEquals(s(R.string.app_name) + " " + msg, notification().tickerText.toString());
		AlarmNotifytionActivity a = next(main, AlarmNotifytionActivity.class);
		assertEquals(msg, text(a, R.id.alarm_msg_item));
		assertEquals(CAM, text(a, R.id.alarm_name_item));
		ImageView snap = a.findViewById(R.id.alarm_snap_item);
		// This compares identity, not content: the pop-up must show the very Bitmap object the
		// Device holds. It polls because the image can arrive after the pop-up is built.
		waitFor("snapshot shown", () -> snap.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) snap.getDrawable()).getBitmap() == device(CAM).getBitmap());
		// The row must carry a path that points to an existing file. It is polled, since the file
		// may appear later than the pop-up.
		waitFor("path in row", () -> {
			try (Cursor c = MessageDao.getInstance(app).getReadableDatabase().rawQuery(
					"SELECT path FROM message WHERE did = ? AND msg = ?", new String[] { CAM, msg })) {
				return c.moveToFirst() && new File(c.getString(0)).isFile();
			}
		});
		// live view from the pop-up; closing it takes the notification away
		click(a, R.id.alarm_play_btn);
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// seen exactly once.
		Intent live = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePlayActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(CAM, live.getStringExtra("did"));
		assertTrue(a.isFinishing());
		assertNull(notification());

		// in the background only the notification
		BridgeService.isBackground = true;
		// With BridgeService.isBackground set, code 33 only changes the notification's ticker
		// text. No activity intent is queued.
		alarm(CAM, 33);
		assertTrue(notification().tickerText.toString().endsWith(s(R.string.alerm_gpio_alarm)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newerPopupGetsTheSnapshotAfterTheOlderCloses() throws Exception {
		store(SMART, 3);
		MainActivity main = startApp();
		waitOnline(SMART);
		alarm(SMART, 32);
		// The first pop-up is built from its own started intent, so it is alive when the second
		// alarm arrives.
		ActivityController<AlarmNotifytionActivity> old = Robolectric.buildActivity(
				AlarmNotifytionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		alarm(SMART, 33);
		AlarmNotifytionActivity a = next(main, AlarmNotifytionActivity.class);
		// NEW_TASK | CLEAR_TOP: the older pop-up is destroyed after the newer one is up
		old.pause().stop().destroy();
		// Advances the main looper 10 s so that delayed main-thread work runs before the newer
		// pop-up's image is checked.
		idleFor(10000);
		ImageView snap = a.findViewById(R.id.alarm_snap_item);
		waitFor("snapshot shown", () -> snap.getDrawable() != null);
	}

	@Test
	public void smartZoneAlarmWhilePlayingGoesToPlayer() throws Exception {
		store(SMART, 3);
		startApp();
		waitOnline(SMART);
		Activity play = Robolectric.buildActivity(DevicePlayActivity.class,
				new Intent(app, DevicePlayActivity.class).putExtra("did", SMART)).setup().get();
		// Code 74 with DevicePlayActivity open is expected to show in the player as the hall
		// label, the alarm label, the index label and "3". Neither a notification nor a pop-up may
		// result.
		alarm(SMART, 74);
		waitFor("alarm in player", () -> text(play, R.id.alarm_msg_item).equals(s(R.string.hall_lable)
				+ s(R.string.main_alarm) + s(R.string.index_lable) + "3"));
		assertNull(notification());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alarmSettingsDecideTheRingNotification() throws Exception {
		// the LAN ring path (BridgeService) reads the same AlarmBellSet settings on its own
		store(BATCAM, 8);
		// Only the service runs here; no MainActivity is started.
		startService();
		// Bell off, pop-up off, length 2. The ring notification therefore has no sound, starts no
		// activity and lasts 2 s: it is still there at 1900 ms and gone 100 ms later.
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("alarm_bell_on_off", false)
				.putBoolean("alarm_dialog_on_off", false).putInt("alarm_bell_len", 2).commit();
		DoorbellTest.push(BATCAM, 1);
		waitFor("ring notified", () -> notification() != null);
		Notification n = notification();
		// The vibration key is not written, so vibration stays on its default and vibrate is set.
		assertNull(n.sound);
		assertNotNull(n.vibrate);
		// rings on until cancelled, yet still goes away when tapped
		assertEquals(Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL,
				n.flags & (Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL));
		assertNull(shadowOf(app).getNextStartedActivity());
		idleFor(1900);
		assertNotNull(notification());
		idleFor(100);
		assertNull(notification());

		// The second ring turns the bell on and vibration off, so the sound becomes the
		// sms_received3 resource URI and vibrate is null. It pushes with sendtimes 2, because
		// DoorbellTest shows a repeated push is not shown again.
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("alarm_bell_on_off", true)
				.putBoolean("alarm_vibration_on_off", false).commit();
		DoorbellTest.push(BATCAM, 2);
		waitFor("second ring notified", () -> notification() != null);
		n = notification();
		assertTrue(n.sound.toString().endsWith("/" + R.raw.sms_received3));
		assertNull(n.vibrate);
	}
}
