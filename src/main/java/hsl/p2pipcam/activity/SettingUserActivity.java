/*
 * Edits the device's three user/password pairs and its port. onCreate registers as the user
 * listener and asks the device for the user object and the network object. Each reply is parsed on
 * the callback thread and handed to freshHandler, which fills the fields on the UI thread.
 * function() writes the fields back into those same objects and sends them, and the set results
 * come back through the same handler. loginUser and loginPwd are set only when code 0 is handled,
 * and a successful save is compared against them.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.UserListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户设置：读 8195 (user1..pwd3) 和 8193 (网络, port)，保存时整包写回 8194，端口改了再写 8192。
 * user3/pwd3 是登录用户 (DeviceManager.setDeviceSystemUser)，改了就经 updateDeviceUserNameAndPasswd 记下。
 */
public class SettingUserActivity extends BaseActivity implements UserListener {

	private DeviceManager deviceManager;
	private Device device;
	private EditText user1Item, pwd1Item, user2Item, pwd2Item, user3Item, pwd3Item;
	private EditText portItem;
	/** 设备发来的用户对象，整包写回 */
	private JSONObject obj;
	/** 网络对象 (8193) */
	private JSONObject netObj;
	/** 读到的登录用户，保存成功后比较 */
	private String loginUser, loginPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_user_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the two reads so that their replies are not missed.
		deviceManager.setUserListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// The two reads run in parallel and may answer in either order, so the user fields and the
		// port field are filled by separate handler codes.
		device.getUserParam();
		device.getParams(8193);
		// After 5 s, code 1 hides the dialog even if no reply came; a late reply still fills the
		// fields.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that callbacks arriving after the screen closes no longer reach it.
		deviceManager.setUserListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_user_title));
		setBackText(getResources().getString(R.string.back));
		user1Item = (EditText) findViewById(R.id.user_edit_user1);
		pwd1Item = (EditText) findViewById(R.id.user_edit_pwd1);
		user2Item = (EditText) findViewById(R.id.user_edit_user2);
		pwd2Item = (EditText) findViewById(R.id.user_edit_pwd2);
		user3Item = (EditText) findViewById(R.id.user_edit_user3);
		pwd3Item = (EditText) findViewById(R.id.user_edit_pwd3);
		portItem = (EditText) findViewById(R.id.user_edit_port);
	}

	@Override
	protected void function() {
		// 没读到用户对象前不写
		if (obj == null)
			return;
		// Editing obj in place keeps any other keys the device sent.
		try {
			obj.put("user1", user1Item.getText().toString());
			obj.put("pwd1", pwd1Item.getText().toString());
			obj.put("user2", user2Item.getText().toString());
			obj.put("pwd2", pwd2Item.getText().toString());
			obj.put("user3", user3Item.getText().toString());
			obj.put("pwd3", pwd3Item.getText().toString());
			// The port is handled only once the network object has arrived; otherwise only the
			// user object is sent.
			if (netObj != null) {
				// A blank or non-numeric port throws here. The catch then shows the failure toast
				// and nothing is sent, although obj already holds the edited values.
				int port = Integer.parseInt(portItem.getText().toString().trim());
				// The network set is sent only on a change: read 81 and typed 81 skips it, while
				// typed 8081 updates netObj and sends it.
				if (port != netObj.optInt("port")) {
					netObj.put("port", port);
					// This is sent before the user object, and its result comes back as code 4,
					// apart from the user result (code 2).
					device.setParams(8192, netObj.toString());
				}
			}
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(8194, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void networkGetParamsResult(long userid, String params) {
		// Callbacks for other devices are dropped by comparing the device's user id.
		if (userid == device.getUserid()) {
			try {
				// If the reply does not parse, it is dropped and the port field stays as it was.
				netObj = new JSONObject(params);
				freshHandler.sendEmptyMessage(3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void userGetParamsResult(long userid, String params) {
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
	public void networkSetParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			// arg1 carries nResult, which the handler reads as success only when it is 1.
			freshHandler.sendMessage(freshHandler.obtainMessage(4, nResult, 0));
		}
	}

	@Override
	public void userSetParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nResult, 0));
		}
	}

	/**
	 * 0 用户对象到了，1 读取超时，2 用户保存结果 (arg1)，3 网络对象到了，4 网络保存结果 (只报失败)
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// The login pair is recorded as read, before the user can edit it.
				loginUser = obj.optString("user3");
				loginPwd = obj.optString("pwd3");
				user1Item.setText(obj.optString("user1"));
				pwd1Item.setText(obj.optString("pwd1"));
				user2Item.setText(obj.optString("user2"));
				pwd2Item.setText(obj.optString("pwd2"));
				user3Item.setText(loginUser);
				pwd3Item.setText(loginPwd);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				if (msg.arg1 == 1) {
					// These are the values just sent, as function() stored them in obj.
					String user = obj.optString("user3");
					String pwd = obj.optString("pwd3");
					// 登录用户变了：存进设备记录并重连
					if (!user.equals(loginUser) || !pwd.equals(loginPwd)) {
						// loginUser and loginPwd keep their load-time values, so every later
						// successful save with a different pair calls this again.
						deviceManager.updateDeviceUserNameAndPasswd(device, user, pwd);
					}
				}
				showSetResult(msg.arg1);
			} else if (msg.what == 3) {
				// optInt gives 0 when the object has no port key.
				portItem.setText("" + netObj.optInt("port"));
			} else if (msg.what == 4) {
				// Only a failure is reported; a successful port change shows nothing of its own.
				if (msg.arg1 != 1) {
					showToast(getResources().getString(R.string.alias_setting_failes));
				}
			}
		}
	};
}
