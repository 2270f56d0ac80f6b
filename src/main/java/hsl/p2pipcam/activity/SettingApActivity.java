/*
 * Edits the camera's access-point settings. Block 9987 is requested on start, and its reply is
 * parsed into obj and shown through freshHandler. function() copies the enable flag, SSID,
 * password and channel back into obj and sends the whole object under 9988, so keys not shown on
 * screen pass through untouched. Both the read reply and the set result arrive through ApListener
 * callbacks, filtered by the device's user id.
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
import hsl.p2pipcam.manager.listener.ApListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP 热点设置：读 9987，保存时整包写回 9988
 */
public class SettingApActivity extends BaseActivity implements ApListener {

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox enableItem;
	private EditText ssidItem, pwdItem, channelItem;
	private JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ap_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setApListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(9987);
		// After 5 s this hides the progress dialog even if the read never answered. It is not
		// cancelled on success.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setApListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_ap_title));
		setBackText(getResources().getString(R.string.back));
		enableItem = (CheckBox) findViewById(R.id.ap_cbox_enable);
		ssidItem = (EditText) findViewById(R.id.ap_edit_ssid);
		pwdItem = (EditText) findViewById(R.id.ap_edit_pwd);
		channelItem = (EditText) findViewById(R.id.ap_edit_channel);
	}

	@Override
	protected void function() {
		// Saving is ignored until the first read has filled obj.
		if (obj == null)
			return;
		try {
			obj.put("enable", enableItem.isChecked() ? 1 : 0);
			obj.put("ssid", ssidItem.getText().toString().trim());
			// Unlike the SSID, the password is not trimmed, so leading or trailing spaces stay
			// part of the value sent.
			obj.put("wpa_psk", pwdItem.getText().toString());
			// Blank or non-numeric channel text throws NumberFormatException. The catch below
			// reports it as a save failure before anything is sent.
			obj.put("channel", Integer.parseInt(channelItem.getText().toString().trim()));
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(9988, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void apGetParamsResult(long userid, String params) {
		// Replies from other devices share this callback, so the user id check drops them.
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
	public void setApParamsResult(long userid, long nType, int nResult) {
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
				enableItem.setChecked(obj.optInt("enable") != 0);
				ssidItem.setText(obj.optString("ssid"));
				pwdItem.setText(obj.optString("wpa_psk"));
				// optInt yields 0 when the key is absent, so the channel box then shows "0".
				channelItem.setText("" + obj.optInt("channel"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			}
		}
	};
}
