package hsl.p2pipcam.app;
import hsl.p2pipcam.AppTestBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.*;
import hsl.p2pipcam.component.ScrollScreen;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.service.BridgeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppScratchTest extends AppTestBase {

	void swipe(ScrollScreen s) {
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int i = 1; i <= 5; i++) {
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - 56 * i, 100, 0));
		}
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 100, 0));
		idleFor(1000);
	}

	@Test
	public void tutorialFirstStart() {
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("first_start", true).commit();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(first.isFinishing());
		FunctionIntroduceActivity tut = next(first, FunctionIntroduceActivity.class);
		idleFor(100);
		ScrollScreen s = (ScrollScreen) tut.findViewById(R.id.scroll_screen);
		System.out.println("scroll width " + s.getWidth() + " children " + s.getChildCount());
		for (int i = 0; i < 3; i++) { swipe(s); assertFalse(tut.isFinishing()); }
		swipe(s);
		assertTrue(tut.isFinishing());
		MainActivity main = next(tut, MainActivity.class);
		assertFalse(main.isFinishing());
		assertNotNull(main.findViewById(R.id.list_devices));
	}

	@Test
	public void startsAndExit() {
		store(CAM, 0);
		MainActivity main = startApp();
		assertFalse(BridgeService.isBackground);
		click(main, R.id.main_system_set);
		next(main, SystemSetActivity.class);
		click(main, R.id.main_introduce);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(0, i.getIntExtra("from", -1));
		click(main, R.id.main_feedback);
		MailFeedbackActivity mf = next(main, MailFeedbackActivity.class);
		assertEquals("Feedback", text(mf, R.id.title_item));
		// push off → exit
		app.getSharedPreferences("AlarmBellSet", 0).edit().putBoolean("background_push", false).commit();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(app.getSharedPreferences("AlarmBellSet", 0).getBoolean("exit", false));
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(BridgeService.class.getName(), stopped.getComponent().getClassName());
		waitOnline(CAM);
		deviceManager.CallBack_AlarmMessage(device(CAM).getUserid(), 1);
		idleFor(100);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("notifications after exit: " + shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void background() {
		store(CAM, 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		service = Robolectric.buildService(BridgeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		deviceManager = DeviceManager.getDeviceManager(app);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		c.pause().stop();
		assertTrue(BridgeService.isBackground);
		assertTrue(DeviceManager.isBackgroundRunning);
		Intent last = null, n;
		while ((n = shadowOf(app).getNextStartedService()) != null) last = n;
		assertEquals(1, last.getIntExtra("tag", -1));
		waitOnline(CAM);
		deviceManager.CallBack_AlarmMessage(device(CAM).getUserid(), 1);
		idleFor(100);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("notifications in background: " + shadowOf(nm).getAllNotifications().size()
			+ " popup " + shadowOf(app).getNextStartedActivity());
		c.start().resume();
		assertFalse(BridgeService.isBackground);
	}
}
