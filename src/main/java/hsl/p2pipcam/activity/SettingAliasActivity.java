/*
 * Lets the user rename a camera. getAliasParam asks the device for its info object,
 * aliasGetParamsResult parses it into obj, and freshHandler copies the alias field into the edit
 * box. Saving replaces only the alias key in that object and sends the whole object under 9986, so
 * the other info fields go back as read. The outcome comes back through setAliasParamsResult and
 * is shown by showSetResult.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AliasListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备别名：读 9985 (与设备信息同一对象) 的 alias，保存时整包写回 9986
 */
public class SettingAliasActivity extends BaseActivity implements AliasListener {

	private DeviceManager deviceManager;
	private Device device;
	private EditText aliasItem;
	private JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alias_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAliasListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getAliasParam();
		// Timeout message: after 5 s it hides the progress dialog whether or not the info arrived.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setAliasListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_alias_title));
		setBackText(getResources().getString(R.string.back));
		aliasItem = (EditText) findViewById(R.id.alias_edit_name);
	}

	@Override
	protected void function() {
		// Without a read object there is nothing to write back into, so pressing save before the
		// reply arrives does nothing.
		if (obj == null)
			return;
		try {
			// Surrounding spaces are trimmed. An empty alias is still put and sent.
			obj.put("alias", aliasItem.getText().toString().trim());
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(9986, obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void aliasGetParamsResult(long userid, String params) {
		// Only replies whose user id matches this device are parsed. Replies for other cameras are
		// ignored.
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
	public void setAliasParamsResult(long userid, long nType, int nResult) {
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
				// optString yields an empty string when the key is absent, so the box is then left
				// blank.
				aliasItem.setText(obj.optString("alias"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			}
		}
	};
}
