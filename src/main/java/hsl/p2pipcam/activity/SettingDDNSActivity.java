/*
 * Edits the camera's DDNS account. Block 8197 is requested on start, parsed into obj by
 * ddnsGetParamsResult, and rendered into the enable checkbox and four text boxes by freshHandler.
 * function() puts the edited values back into that same object and sends it whole under 8196, so
 * any extra keys from the read are returned unchanged. The set outcome arrives through
 * setDdnsParamsResult and reaches showSetResult via message 2.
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
import hsl.p2pipcam.manager.listener.DdnsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DDNS 设置：读 8197，保存时整包写回 8196
 */
public class SettingDDNSActivity extends BaseActivity implements DdnsListener {

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox enableItem;
	private EditText serverItem, userItem, pwdItem, hostItem;
	private JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ddns_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDdnsListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(8197);
		// Five-second timeout that only hides the progress dialog. It still fires after a
		// successful read.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setDdnsListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_ddns_title));
		setBackText(getResources().getString(R.string.back));
		enableItem = (CheckBox) findViewById(R.id.ddns_cbox_enable);
		serverItem = (EditText) findViewById(R.id.ddns_edit_server);
		userItem = (EditText) findViewById(R.id.ddns_edit_user);
		pwdItem = (EditText) findViewById(R.id.ddns_edit_pwd);
		hostItem = (EditText) findViewById(R.id.ddns_edit_host);
	}

	@Override
	protected void function() {
		// No read yet means no object to write back into, so save is a no-op.
		if (obj == null)
			return;
		try {
			obj.put("enable", enableItem.isChecked() ? 1 : 0);
			obj.put("server", serverItem.getText().toString().trim());
			obj.put("user", userItem.getText().toString().trim());
			// The password goes out exactly as typed, without trimming, while server, user and
			// host are trimmed.
			obj.put("pwd", pwdItem.getText().toString());
			obj.put("host", hostItem.getText().toString().trim());
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(8196, obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void ddnsGetParamsResult(long userid, String params) {
		// The user id comparison keeps replies meant for this device only.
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
	public void setDdnsParamsResult(long userid, long nType, int nResult) {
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
				// Any nonzero enable value shows as checked, and a missing key reads as 0, which
				// shows unchecked.
				enableItem.setChecked(obj.optInt("enable") != 0);
				serverItem.setText(obj.optString("server"));
				userItem.setText(obj.optString("user"));
				// optString returns an empty string for a missing key, so absent fields show
				// blank.
				pwdItem.setText(obj.optString("pwd"));
				hostItem.setText(obj.optString("host"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			}
		}
	};
}
