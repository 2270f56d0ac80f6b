package hsl.p2pipcam.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.activity.DeviceEditActivity;
import hsl.p2pipcam.activity.DevicePlayActivity;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.store.DeviceDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceListTest extends AppTestBase {

	static String cell(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	static void tap(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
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

		deviceManager.CallBack_Event(device(CAM).getUserid(), 10);
		assertEquals(true, shows(list, 0, R.string.list_status_offline));
		click(main, R.id.refresh_btn);
		waitFor("refreshed", () -> shows(list, 0, R.string.list_status_online));

		deviceManager.CallBack_Event(device(CAM).getUserid(), 10);
		int[][] pull = { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] e : pull) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
		waitFor("pulled", () -> shows(list, 0, R.string.list_status_online));

		tap(list, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(DevicePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(CAM, play.getStringExtra("did"));

		tap(list, 1);
		assertEquals(true, shows(list, 1, R.string.list_status_connecting));
		waitOnline(BELL);
		// the bell sleeps again: ends the screen's wake-up poll
		deviceManager.CallBack_Event(device(BELL).getUserid(), 9);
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
		click(edit, R.id.fun_item);

		tap(rows, 1);
		click(edit, R.id.edit_delete_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, rows.getCount());
		assertEquals(1, DeviceDao.getInstance(app).queryDevices().size());
		assertEquals("Porch", DeviceDao.getInstance(app).queryDevices().get(0).getDevName());

		shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		ListView list = (ListView) main.findViewById(R.id.list_devices);
		assertEquals(1, list.getCount());
		assertEquals("Porch", cell(list, 0, R.id.device_name_item));
	}
}
