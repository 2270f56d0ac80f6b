/*
 * Rings doorbells through three paths and checks which screen each answer opens. The paths are a
 * UDP JSON datagram to port 50101 on localhost, an alarm relayed by a local PushServer on port
 * 20000, and CallBack_AlarmMessage with code 41. Ring screens arrive as started intents; open()
 * waits for the next one, checks its class and builds that activity around it, so tests must open
 * screens in the order the app starts them. The static DeviceManager.isDoorBellCalling is cleared
 * before every test so a call flag left by an earlier test does not carry over.
 */
package hsl.p2pipcam.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telberix.p2p.P2P;
import com.telberix.p2p.PushServer;
import com.telberix.p2p.ResponseLisenter;
import com.telberix.p2p.UdpScoketService;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.BatDevicePlayActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.activity.DoorbellPlayActivity1;
import hsl.p2pipcam.activity.DoorbellPlayActivity2;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.util.FileHelper;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Doorbell rings: LAN UDP pushes, the push server, SDK alarms; the ring screens' sliders. */
public class DoorbellTest extends AppTestBase {

	@Before
	public void noCall() {
		DeviceManager.isDoorBellCalling = false;
	}

	/**
	 * ring("X", 2) gives {"terminalNo":"X","warnType":41,"sendtimes":2}. The tests vary n, because
	 * a repeat with the same id and the same n is ignored.
	 */
	private static String ring(String did, int n) {
		return "{\"terminalNo\":\"" + did + "\",\"warnType\":41,\"sendtimes\":" + n + "}";
	}

	/** The doorbell's push on the LAN. */
	static void push(String did, int n) throws Exception {
		byte[] b = ring(did, n).getBytes();
		// Sends one datagram from a fresh socket and closes it. Nothing is awaited here, so
		// callers wait through started() or notified().
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 50101));
		}
	}

	private Intent started(Class<?> c) {
		// Uses a one-element array because the lambda can only capture effectively final locals;
		// it keeps the intent popped inside waitFor. If a different activity started first, the
		// class assertion fails.
		Intent[] i = new Intent[1];
		waitFor(c.getSimpleName(), () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	private <T extends Activity> ActivityController<T> open(Class<T> c) {
		return Robolectric.buildActivity(c, started(c)).setup();
	}

	private boolean notified() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1514) != null;
	}

	/** Drags the slider's handle to the given part of its width and lets go. */
	private static void slide(Activity a, float to) {
		View s = a.findViewById(R.id.door_slider_layout), h = a.findViewById(R.id.door_slider_icon);
		// The stroke starts at the handle's horizontal centre and the slider's vertical middle.
		// The value to is a fraction of the slider width: 0 drags to the left edge, 1 to the right
		// edge.
		float x = (h.getLeft() + h.getRight()) / 2f, y = s.getHeight() / 2f;
		// All three events share one timestamp, so the drag has no duration.
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to * s.getWidth(), y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to * s.getWidth(), y, 0));
		waitFor("slid", () -> true);
	}

	@Test
	public void lanRingShowsOnceAndAnswersByType() throws Exception {
		store(BELL, 9);
		store(BATCAM, 8);
		startApp();
		push(BELL, 1);
		ActivityController<DoorbellNotifytionActivity1> c = open(DoorbellNotifytionActivity1.class);
		assertEquals(app.getString(R.string.doorbell_call_lable), text(c.get(), R.id.alarm_msg_item));
		assertTrue(notified());
		// Sliding to the left edge rejects the ring: the screen finishes and the notification is
		// removed.
		slide(c.get(), 0);
		assertTrue(c.get().isFinishing());
		assertFalse(notified());
		c.pause().stop().destroy();
		// the same push again is not shown: the next start is the battery camera's
		push(BELL, 1);
		push(BATCAM, 1);
		c = open(DoorbellNotifytionActivity1.class);
		assertEquals(BATCAM, c.get().getIntent().getStringExtra("did"));
		slide(c.get(), 1);
		started(BatDevicePlayActivity.class);
		c.pause().stop().destroy();
		push(BELL, 2);
		c = open(DoorbellNotifytionActivity1.class);
		assertEquals(BELL, c.get().getIntent().getStringExtra("did"));
		slide(c.get(), 1);
		assertEquals(BELL, started(DoorbellPlayActivity2.class).getStringExtra("did"));
	}

	@Test
	public void pushServerRingAndResponses() throws Exception {
		// The server is stopped in finally, even when an assertion fails, so its port is free for
		// later tests.
		PushServer server = new PushServer("127.0.0.1", 20000);
		server.start();
		try {
			store(BELL, 9);
			startApp();
			waitFor("bell registered", () -> server.isRegistered(BELL));
			// what the app's push connection receives
			Set<String> got = ConcurrentHashMap.newKeySet();
			// Wraps the app's ResponseLisenter in a dynamic proxy that records each invoked method
			// name and then forwards the same arguments to the original. The proxy is installed on
			// every UdpScoketService of P2P.p2pInstance. The set is concurrent because these
			// callbacks come from socket threads.
			ResponseLisenter l = (ResponseLisenter) getField(P2P.p2pInstance, "responseLisenter");
			Object rec = Proxy.newProxyInstance(l.getClass().getClassLoader(),
					new Class<?>[] { ResponseLisenter.class }, (p, m, a) -> {
						got.add(m.getName());
						return m.invoke(l, a);
					});
			for (Object s : (List<?>) getField(P2P.p2pInstance, "scoketServices")) {
				((UdpScoketService) s).setResponseLisenter((ResponseLisenter) rec);
			}
			// The test expects server.alarm to report 1 for the single registered bell.
			assertEquals(1, server.alarm(ring(BELL, 1)));
			ActivityController<DoorbellNotifytionActivity1> c = open(DoorbellNotifytionActivity1.class);
			assertEquals(BELL, c.get().getIntent().getStringExtra("did"));
			slide(c.get(), 1);
			// answering wakes the sleeping bell
			ActivityController<DoorbellPlayActivity2> play = open(DoorbellPlayActivity2.class);
			waitFor("wake-up answered", () -> got.contains("wakeupResponse"));
			// Advances the main looper one second so a heartbeat timer can fire before the
			// heartbeat reply is awaited.
			idleFor(1000);
			waitFor("heartbeat answered", () -> got.contains("heartResponse"));
			play.pause().stop().destroy();
			// the next ring, rejected: the hang-up through the server, the busy control to the bell
			assertEquals(1, server.alarm(ring(BELL, 2)));
			c = open(DoorbellNotifytionActivity1.class);
			slide(c.get(), 0);
			waitFor("hang-up answered", () -> got.contains("hangupResponse"));
			// After the rejection, DeviceSDK must report 0 for the door-control parameter of the
			// bell's userid, and the parameter held for the bell must have conntrol_type 1.
			long u = device(BELL).getUserid();
			waitFor("control at the bell", () -> DeviceSDK.getDeviceParam(u, Device.SET_PARAM_DOOR_CONTROL) == 0);
			assertEquals(1, held(BELL, Device.SET_PARAM_DOOR_CONTROL).getInt("conntrol_type"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void sdkRingShownAgainAfterTheFirstEnded() throws Exception {
		store(BELL, 9);
		startApp();
		// Waits only for a positive userid, not for the online state used elsewhere.
		waitFor("bell created", () -> device(BELL) != null && device(BELL).getUserid() > 0);
		long u = device(BELL).getUserid();
		for (int i = 0; i < 2; i++) {
			// The callback runs on its own thread without a join, and open() polls for the ring
			// screen. Closing and destroying each screen lets the second round show a fresh screen
			// with the same message.
			new Thread(() -> deviceManager.CallBack_AlarmMessage(u, 41)).start();
			ActivityController<DoorbellNotifytionActivity1> c = open(DoorbellNotifytionActivity1.class);
			assertEquals(app.getString(R.string.doorbell_alarm), text(c.get(), R.id.alarm_msg_item));
			click(c.get(), R.id.close_doorbell_item);
			c.pause().stop().destroy();
		}
	}

	@Test
	public void mainsDoorbellRingOpensOlderScreen() throws Exception {
		store(CAM, 0);
		startApp();
		waitOnline(CAM);
		long u = device(CAM).getUserid();
		// Code 41 on the main camera (stored as type 0) opens DoorbellNotifytionActivity, not
		// DoorbellNotifytionActivity1.
		new Thread(() -> deviceManager.CallBack_AlarmMessage(u, 41)).start();
		ActivityController<DoorbellNotifytionActivity> c = open(DoorbellNotifytionActivity.class);
		// let go short of the answer side: nothing happens
		slide(c.get(), 0.6f);
		assertFalse(c.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		slide(c.get(), 1);
		assertTrue(c.get().isFinishing());
		// a recording still running when the answered call's screen closes is finished
		ActivityController<DoorbellPlayActivity1> play = open(DoorbellPlayActivity1.class);
		waitFor("first frame", () -> play.get().findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		click(play.get(), R.id.doorbell_recorder_btn);
		// Waits until exactly one file exists in the video directory and it has bytes, which shows
		// the recording has really started.
		waitFor("recording", () -> FileHelper.getDir("video").listFiles().length == 1
				&& FileHelper.getDir("video").listFiles()[0].length() > 0);
		play.pause().stop().destroy();
		// Destroying the play screen while it records must leave the recording closed, as
		// recordingClosed() checks.
		assertTrue(recordingClosed());
	}
}
