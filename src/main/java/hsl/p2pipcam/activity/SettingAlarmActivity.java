/*
 * Edits a camera's alarm options with a read-modify-write cycle. onCreate registers this screen as
 * the manager's alarm listener and requests block 8216. alarmGetParamsResult parses the reply into
 * obj and posts to freshHandler, which fills the checkboxes and the sensitivity box. Saving in
 * function() writes the edited values into that same obj and sends the whole object under 8215, so
 * keys the screen does not show go back as they were read. The set outcome returns through
 * setAlarmParamsResult and reaches showSetResult through the same handler.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警设置：读 8216，保存时整包写回 8215
 */
public class SettingAlarmActivity extends BaseActivity implements AlarmListener {

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox motionItem, inputItem, mailItem, recordItem;
	private EditText sensitivityItem;
	/**
	 * Holds the last parameter object read from the device. It stays null until the first reply
	 * arrives, and function() will not save while it is null.
	 */
	private JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAlarmListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(8216);
		// Fallback that hides the progress dialog after 5 s if no reply came. It is not cancelled
		// when the reply does arrive, so it still fires later.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listener stops device callbacks from reaching this finished screen.
		deviceManager.setAlarmListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.alerm_setting));
		setBackText(getResources().getString(R.string.back));
		motionItem = (CheckBox) findViewById(R.id.alarm_cbox_motion);
		sensitivityItem = (EditText) findViewById(R.id.alarm_edit_sensitivity);
		inputItem = (CheckBox) findViewById(R.id.alarm_cbox_input);
		mailItem = (CheckBox) findViewById(R.id.alarm_cbox_mail);
		recordItem = (CheckBox) findViewById(R.id.alarm_cbox_record);
	}

	@Override
	protected void function() {
		if (obj == null)
			return;
		try {
			obj.put("motion_armed", motionItem.isChecked() ? 1 : 0);
			// A blank or non-numeric sensitivity makes parseInt throw NumberFormatException. The
			// broad catch turns that into the failure toast and nothing is sent, though the
			// motion_armed value already put stays in obj.
			obj.put("motion_sensitivity", Integer.parseInt(sensitivityItem.getText().toString().trim()));
			obj.put("input_armed", inputItem.isChecked() ? 1 : 0);
			obj.put("mail", mailItem.isChecked() ? 1 : 0);
			obj.put("record", recordItem.isChecked() ? 1 : 0);
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(8215, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void alarmGetParamsResult(long userid, String params) {
		// Callbacks can come for any device, so the user id comparison keeps only replies from the
		// device this screen opened. Widgets are updated through freshHandler rather than here.
		if (userid == device.getUserid()) {
			try {
				obj = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAlarmParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nResult, 0));
		}
	}

	/** 0 参数到了，1 读取超时，2 保存结果 (arg1: 1 成功) */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// optInt gives 0 for a missing key, so an absent flag shows unchecked. Any nonzero
				// value, such as 2, counts as checked.
				motionItem.setChecked(obj.optInt("motion_armed") != 0);
				sensitivityItem.setText("" + obj.optInt("motion_sensitivity"));
				inputItem.setChecked(obj.optInt("input_armed") != 0);
				mailItem.setChecked(obj.optInt("mail") != 0);
				recordItem.setChecked(obj.optInt("record") != 0);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			}
		}
	};
}
