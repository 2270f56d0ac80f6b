/*
 * Shows and toggles the camera's smart-alarm arming. On start it asks for the arming data and for
 * block 10015. The first arming reply is kept in obj and shown in the checkbox, and the scene
 * reply fills sceneObj, which is displayed as a named mode. Saving changes zone_arming in obj and
 * sends the whole object under 10005. The set callback passes on only results carrying that code
 * to freshHandler.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能报警：10003 布防状态 zone_arming (保存时整包写回 10005)，10015 安防模式 scene_mode (只显示)
 */
public class SettingSmartAlarmActivity extends BaseActivity implements SmartAlarmSetListener {

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox armingItem;
	private TextView sceneItem;
	/** 10003，只取第一次回复 (设备列表每 2 秒还在轮询 10003) */
	private JSONObject obj;
	/**
	 * Scene data from 10015, used only for the label.
	 */
	private JSONObject sceneObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_smart_alarm_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setSmartAlarmSetListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// The arming reply lands in smartAlarmCodeGetParamsResult, the only callback here that
		// fills obj.
		device.getSmartAlarmCamList();
		device.getParams(10015);
		// Hides the dialog after 5 s even if no arming reply arrived.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setSmartAlarmSetListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_smart_alarm_title));
		setBackText(getResources().getString(R.string.back));
		armingItem = (CheckBox) findViewById(R.id.smart_cbox_arming);
		sceneItem = (TextView) findViewById(R.id.smart_tv_scene);
	}

	@Override
	protected void function() {
		// Save does nothing until the first arming reply has been stored.
		if (obj == null)
			return;
		try {
			// Only zone_arming changes. Every other key of the first reply goes back as read.
			obj.put("zone_arming", armingItem.isChecked() ? 1 : 0);
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(10005, obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
		// The obj null test keeps only the first reply, so later replies cannot overwrite the
		// checkbox while the user is editing.
		if (userid == device.getUserid() && obj == null) {
			try {
				obj = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void getSceneAlarmCodeParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				sceneObj = new JSONObject(params);
				freshHandler.sendEmptyMessage(3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult) {
		// 9986 (别名) 也会落到这里，只认 10005
		if (userid == device.getUserid() && nType == 10005) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nResult, 0));
		}
	}

	/** 0 布防状态到了，1 读取超时，2 保存结果 (arg1: 1 成功)，3 安防模式到了 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				armingItem.setChecked(obj.optInt("zone_arming") != 0);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			} else if (msg.what == 3) {
				String[] modes = getResources().getStringArray(R.array.set_smart_scene_modes);
				// A missing scene_mode reads as 0 and selects the first name.
				int mode = sceneObj.optInt("scene_mode");
				// Out-of-range modes show the raw number. For example, with three names, mode 3
				// shows "3" and mode -1 shows "-1".
				sceneItem.setText(mode >= 0 && mode < modes.length ? modes[mode] : "" + mode);
			}
		}
	};
}
