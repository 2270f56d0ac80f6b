/*
 * Exercises the WVR recorder and the switch from the main device list. open waits for a row to
 * show Online and taps it, wvrOnline stores the WVR and waits for its two mounted cameras, and the
 * tests then drive the play screen, the notifications and the switch screen. Device reports are
 * fed straight into the WvrDeviceManager read from deviceManager's field, so the app handles them
 * as if they came from the device. showsChannel reads the rendered YUV frame to tell which
 * channel's picture is on screen.
 */
package hsl.p2pipcam.wvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.SwitchActivity;
import hsl.p2pipcam.activity.WvrDevicePlayActivity1;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.WvrDeviceManager;
import hsl.p2pipcam.manager.WvrDeviceSDK;

import org.junit.Test;

public class WvrTest extends AppTestBase {

	/** Waits until the list (filled on the screen's timer) shows did online, then taps its row. */
	private void open(MainActivity main, String did) {
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		// A one-element array lets the lambda record the row it found, since a lambda can only
		// capture effectively final locals.
		int[] pos = { -1 };
		waitFor(did + " listed online", () -> {
			// Idles 100 ms on each try so the screen's timer can refill the list between checks.
			idleFor(100);
			for (int i = 0; i < list.getCount(); i++) {
				// A fresh row view is built for each item, because the status text is read from
				// the adapter's view rather than from the Device.
				View row = list.getAdapter().getView(i, null, list);
				if (((Device) list.getItemAtPosition(i)).getDeviceModel().getDevID().equals(did)
						&& "Online".equals(text(row, R.id.device_status_item))) {
					pos[0] = i;
					return true;
				}
			}
			return false;
		});
		// Clicks by position with no view, so the app's item listener must work from the position
		// alone.
		list.performItemClick(null, pos[0], 0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The WVR online with both cameras known. */
	private MainActivity wvrOnline() {
		store(WVR, 1);
		MainActivity main = startApp();
		waitOnline(WVR);
		// Both mounted cameras must be known before the list is opened; the tests read them as
		// Porch and Garage.
		waitFor("mounts", () -> device(WVR).getWvrMountDeviceMap().size() == 2);
		return main;
	}

	/** Its screen, opened from the list. */
	private WvrDevicePlayActivity1 wvrScreen(MainActivity main) {
		open(main, WVR);
		return next(main, WvrDevicePlayActivity1.class);
	}

	private WvrDeviceManager sdk() {
		// Read through getField by the field's name, so renaming that field breaks these tests.
		return (WvrDeviceManager) getField(deviceManager, "wvrDeviceManager");
	}

	private static String buttons(WvrDevicePlayActivity1 play) {
		ViewGroup channels = (ViewGroup) play.findViewById(R.id.channel_view);
		String s = "";
		for (int i = 0; i < channels.getChildCount(); i++) {
			// Every label is followed by ';', so two channels give "Porch;Garage;".
			s += ((TextView) channels.getChildAt(i)).getText() + ";";
		}
		return s;
	}

	/** The latest frame of the screen is the stand-in's picture of channel (its bar's U value). */
	private static boolean showsChannel(WvrDevicePlayActivity1 play, int channel) {
		// myRender and its yuv buffer are read by field name; yuv may still be null before any
		// frame, which the loop checks.
		byte[] yuv = (byte[]) getField(getField(play, "myRender"), "yuv");
		// For a 640x360 frame the Y plane takes the first 640*360 bytes and the U plane the next
		// quarter of that, ending at 640*360*5/4; only the U bytes are scanned.
		for (int i = 640 * 360; yuv != null && i < 640 * 360 * 5 / 4; i++) {
			if (yuv[i] != (byte) 128) {
				// The first U byte off the neutral 128 decides: channel 0 must give 40, and
				// channel 1 gives 40 + 60 = 100.
				return yuv[i] == (byte) (40 + channel * 60);
			}
		}
		// Also reached when no frame exists yet or every U byte is 128.
		return false;
	}

	@Test
	public void wvrOnlinePlaysChosenChannel() {
		WvrDevicePlayActivity1 play = wvrScreen(wvrOnline());
		// Mount key 1 is Garage and matches the second button, so clicking child 1 picks Garage.
		assertEquals("Garage", device(WVR).getWvrMountDeviceMap().get(1).getName());
		assertEquals("Porch;Garage;", buttons(play));
		((ViewGroup) play.findViewById(R.id.channel_view)).getChildAt(1).performClick();
		waitFor("Garage playing", () -> showsChannel(play, 1));
		// The progress layout is gone once the chosen channel's frame has come.
		assertEquals(View.GONE, play.findViewById(R.id.progressLayout).getVisibility());
		assertEquals("Garage", text(play, R.id.channel_name_item));
	}

	/** A new mount list (the device's report) replaces the buttons; a camera gone stops playing. */
	@Test
	public void mountListChangeWhilePlaying() {
		WvrDevicePlayActivity1 play = wvrScreen(wvrOnline());
		waitFor("Porch playing", () -> showsChannel(play, 0));
		// The new report lists only channel 1, named Shed, so the playing channel 0 is gone and
		// the screen moves on to Shed.
		sdk().CallBack_WvrGetParam(device(WVR).getUserid(), 8474, "[{\"channel\":1,\"name\":\"Shed\"}]");
		waitFor("Shed playing", () -> showsChannel(play, 1));
		assertEquals("Shed;", buttons(play));
		assertEquals("Shed", text(play, R.id.channel_name_item));
	}

	@Test
	public void channelAlarmNamesCamera() {
		MainActivity main = wvrOnline();
		long u = device(WVR).getUserid();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Code 32 gives a notification whose text starts with the camera name.
		sdk().CallBack_WvrAlarm(u, 32, 1);
		assertTrue(notified(nm).startsWith("Garage"));
		// 64-95: no camera name
		sdk().CallBack_WvrAlarm(u, 68, 1);
		assertEquals("Channel alarm", notified(nm));
		// Cleared so the null check at the end concerns only the alarm raised while the play
		// screen is open.
		nm.cancelAll();
		WvrDevicePlayActivity1 play = wvrScreen(main);
		sdk().CallBack_WvrAlarm(u, 32, 1);
		idleFor(0);
		// With the play screen open, the same alarm shows in its alarm line as name then message,
		// and no notification 1514 is posted.
		assertEquals("Garage" + "Motion detection alarm", text(play, R.id.alarm_msg_item));
		assertEquals(View.VISIBLE, play.findViewById(R.id.alarm_msg_item).getVisibility());
		assertNull(shadowOf(nm).getNotification(1514));
	}

	private String notified(NotificationManager nm) {
		// Inflates the notification's custom content view to read its no_content text.
		return text(shadowOf(nm).getNotification(1514).contentView.apply(app, null), R.id.no_content);
	}

	@Test
	public void switchOnAndOff() {
		store(SWITCH, 2);
		MainActivity main = startApp();
		open(main, SWITCH);
		SwitchActivity s = next(main, SwitchActivity.class);
		// The switch starts Off once its state has arrived.
		waitFor("off", () -> "Off".equals(text(s, R.id.switch_state_item)));
		click(s, R.id.switch_onoff_btn);
		waitFor("on", () -> "On".equals(text(s, R.id.switch_state_item)));
		// The button label follows the state.
		assertEquals("Turn off", text(s, R.id.switch_onoff_btn));
		click(s, R.id.switch_onoff_btn);
		waitFor("off again", () -> "Off".equals(text(s, R.id.switch_state_item)));
		// the device turned on by hand reports it
		long u = device(SWITCH).getUserid();
		// A report under 8481 with onoff 1 moves the state to On with no button pressed.
		sdk().CallBack_WvrGetParam(u, 8481, "{\"onoff\":1}");
		waitFor("on by hand", () -> "On".equals(text(s, R.id.switch_state_item)));
		// a refused switching (the device gone) leaves the state and lets the user retry
		WvrDeviceSDK.closeDevice(u);
		click(s, R.id.switch_onoff_btn);
		// The button stays disabled from the click until an answer comes.
		assertFalse(s.findViewById(R.id.switch_onoff_btn).isEnabled());
		// This answer to 8480, with result 0, is treated as the refusal: the failure toast shows,
		// the state stays On and the button is enabled again.
		sdk().CallBack_WvrSetParam(u, 8480, 0);
		waitFor("failure", () -> "Switching failed".equals(lastToast()));
		assertEquals("On", text(s, R.id.switch_state_item));
		assertTrue(s.findViewById(R.id.switch_onoff_btn).isEnabled());
	}
}
