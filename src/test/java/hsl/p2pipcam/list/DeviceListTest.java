/*
 * Tests for the main device list: status cells, taps and small drags, refresh by button and by
 * pull, the settings button, waking a sleeping device, status reports arriving during reloads, and
 * editing and deleting. cell and tap are static and shared with DeviceAddTest. They ask the
 * adapter for a fresh row view rather than reading laid-out children, so they work without a real
 * layout pass.
 */
package hsl.p2pipcam.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telberix.p2p.UdpBroadcastService;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.activity.DeviceSettingActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.fragment.DeviceFragment;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.store.DeviceDao;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class DeviceListTest extends AppTestBase {

	static String cell(ListView list, int pos, int id) {
		// A null convertView makes the adapter build a new row, so the text reflects the adapter's
		// data at the moment of the call.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	static void tap(ListView list, int pos) {
		// pos serves as both the position and the id of the click.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/** A finger on the list: down at y0, moved to y1, lifted. */
	private static void drag(ListView list, int y0, int y1) {
		// Each row is {action, y}; the finger lifts where it moved to.
		int[][] moves = { { MotionEvent.ACTION_DOWN, y0 }, { MotionEvent.ACTION_MOVE, y1 }, { MotionEvent.ACTION_UP, y1 } };
		for (int[] e : moves) {
			// x stays at 50; the down time and event time are both 0.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
		// Lets 200 ms of delayed main-looper work run, so anything the gesture scheduled happens
		// before the asserts.
		idleFor(200);
	}

	private boolean shows(ListView list, int pos, int status) {
		return cell(list, pos, R.id.device_status_item).equals(app.getString(status));
	}

	@Test
	public void listShowsStatusRefreshesAndOpensDevices() {
		store(CAM, 0);
		store(BELL, 9);
		MainActivity main = startApp();
		waitOnline(CAM);
		idleFor(1000);// the list is filled 1 s after the screen opens
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		assertEquals(CAM, cell(list, 0, R.id.device_name_item));
		assertEquals(true, shows(list, 0, R.string.list_status_online) && shows(list, 1, R.string.list_status_sleep));
		// A 3 px move must still count as a tap and open the play screen for row 0.
		drag(list, 40, 43);// a tap on the first row, the finger trembling a little
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(DevicePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(CAM, play.getStringExtra("did"));

		// Event 10 must turn row 0's status to offline.
		deviceManager.CallBack_Event(device(CAM).getUserid(), 10);
		assertEquals(true, shows(list, 0, R.string.list_status_offline));
		click(main, R.id.refresh_btn);
		waitFor("refreshed", () -> shows(list, 0, R.string.list_status_online));

		deviceManager.CallBack_Event(device(CAM).getUserid(), 10);
		// A 395 px downward drag from near the top pulls the list to refresh it.
		drag(list, 5, 400);
		waitFor("pulled", () -> shows(list, 0, R.string.list_status_online));

		list.getAdapter().getView(0, null, list).findViewById(R.id.device_setting_item).performClick();
		Intent set = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceSettingActivity.class.getName(), set.getComponent().getClassName());
		assertEquals(CAM, set.getStringExtra("did"));

		tap(list, 1);
		// Tapping a sleeping device first shows the connecting status.
		assertEquals(true, shows(list, 1, R.string.list_status_connecting));
		waitOnline(BELL);
		waitFor("battery", () -> cell(list, 1, R.id.device_bat_item).equals(app.getString(R.string.list_battery_lable) + "90%"));
		// the bell sleeps again: ends the screen's wake-up poll
		deviceManager.CallBack_Event(device(BELL).getUserid(), 9);
		// a wake-up to a mistyped IP ends quietly
		new UdpBroadcastService().sendBraodcast("192.168.1.300", BELL);

		// status reports from the SDK's thread while a long list reloads
		DeviceFragment f = (DeviceFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
		long cam = device(CAM).getUserid();
		// The thread stores its failure here, because JUnit does not see exceptions thrown on
		// other threads.
		Throwable[] failed = new Throwable[1];
		// For 2 s this thread sends status reports from outside the main thread, while the test
		// thread keeps reloading a 1000-row list.
		Thread sdk = new Thread(() -> {
			try {
				for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;)
					f.receiveDeviceStatus(cam, 10, 0);
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		sdk.start();
		// The reloads continue until the reporting thread ends, so the two kinds of call overlap
		// for the whole 2 s.
		while (sdk.isAlive())
			f.loadListData(Collections.nCopies(1000, device(CAM)));
		assertNull(failed[0]);
		// the closed list polls no more
		main.getSupportFragmentManager().beginTransaction().remove(f).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// Once the fragment is removed, no message with what 4 may stay queued on its handler.
		assertEquals(false, ((Handler) getField(f, "frushHandler")).hasMessages(4));
	}

	@Test
	public void editNameAndDeleteDevice() {
		store(CAM, 0);
		store(SMART, 3);
		MainActivity main = startApp();
		click(main, R.id.edit_btn);
		DeviceEditActivity edit = next(main, DeviceEditActivity.class);
		ListView rows = (ListView) edit.findViewById(R.id.edit_list_devices);
		tap(rows, 0);
		assertEquals(CAM, text(edit, R.id.edit_did_item));
		((EditText) edit.findViewById(R.id.edit_name_item)).setText("Porch");
		((EditText) edit.findViewById(R.id.edit_pwd_item)).setText("1234");
		// The user id is taken before the save; a changed id after the save shows the device
		// logged in again.
		long session = device(CAM).getUserid();
		click(edit, R.id.fun_item);
		waitFor("logged in again", () -> device(CAM).getUserid() != session);

		tap(rows, 1);
		click(edit, R.id.edit_delete_btn);
		// The confirm button of the delete dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows.getCount());
		assertEquals(1, DeviceDao.getInstance(app).queryDevices().size());
		DeviceModel kept = DeviceDao.getInstance(app).queryDevices().get(0);
		// The name and password are joined so one assertion checks both edits.
		assertEquals("Porch 1234", kept.getDevName() + " " + kept.getPassword());

		// The edit screen's result is delivered with null data; main must then reload, leaving one
		// row named "Porch".
		shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		assertEquals(1, list.getCount());
		assertEquals("Porch", cell(list, 0, R.id.device_name_item));
	}
}
