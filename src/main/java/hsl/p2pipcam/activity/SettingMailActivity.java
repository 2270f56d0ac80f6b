/*
 * Edits the camera's mail account and recipient list. Block 8201 is requested on start, and its
 * reply is parsed into obj and spread across the server, port, SSL, login, sender and four
 * receiver fields by freshHandler. function() reads every field back into the same object and
 * sends it whole under 8200, so unshown keys survive the round trip. The set outcome is delivered
 * through setMailParamsResult and shown via message 2.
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
import hsl.p2pipcam.manager.listener.MailListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮件设置：读 8201，保存时整包写回 8200
 */
public class SettingMailActivity extends BaseActivity implements MailListener {

	private DeviceManager deviceManager;
	private Device device;
	private EditText serverItem, portItem, userItem, pwdItem, senderItem;
	private EditText receiver1Item, receiver2Item, receiver3Item, receiver4Item;
	private CheckBox sslItem;
	private JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_mail_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setMailListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(8201);
		// Hides the progress dialog after 5 s whether or not the read answered.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setMailListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_mail_title));
		setBackText(getResources().getString(R.string.back));
		serverItem = (EditText) findViewById(R.id.mail_edit_server);
		portItem = (EditText) findViewById(R.id.mail_edit_port);
		sslItem = (CheckBox) findViewById(R.id.mail_cbox_ssl);
		userItem = (EditText) findViewById(R.id.mail_edit_user);
		pwdItem = (EditText) findViewById(R.id.mail_edit_pwd);
		senderItem = (EditText) findViewById(R.id.mail_edit_sender);
		receiver1Item = (EditText) findViewById(R.id.mail_edit_receiver1);
		receiver2Item = (EditText) findViewById(R.id.mail_edit_receiver2);
		receiver3Item = (EditText) findViewById(R.id.mail_edit_receiver3);
		receiver4Item = (EditText) findViewById(R.id.mail_edit_receiver4);
	}

	@Override
	protected void function() {
		// Saving before the first reply has filled obj does nothing.
		if (obj == null)
			return;
		try {
			obj.put("server", serverItem.getText().toString().trim());
			// A blank or non-numeric port makes parseInt throw. Keys put before this line, such as
			// server, stay changed in obj, but nothing is sent.
			obj.put("port", Integer.parseInt(portItem.getText().toString().trim()));
			obj.put("ssl", sslItem.isChecked() ? 1 : 0);
			obj.put("user", userItem.getText().toString().trim());
			// The password is put without trimming, so spaces typed at either end are kept.
			obj.put("pwd", pwdItem.getText().toString());
			obj.put("sender", senderItem.getText().toString().trim());
			// All four receiver keys are always written, so a cleared box is sent as an empty
			// string.
			obj.put("receiver1", receiver1Item.getText().toString().trim());
			obj.put("receiver2", receiver2Item.getText().toString().trim());
			obj.put("receiver3", receiver3Item.getText().toString().trim());
			obj.put("receiver4", receiver4Item.getText().toString().trim());
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(8200, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void mailGetParamsResult(long userid, String params) {
		// Only the reply for this screen's device is parsed, matched by user id.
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
	public void setMailParamsResult(long userid, long nType, int nResult) {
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
				serverItem.setText(obj.optString("server"));
				// A missing port reads as 0 and shows "0". Saving then sends 0 unless it is
				// edited.
				portItem.setText("" + obj.optInt("port"));
				sslItem.setChecked(obj.optInt("ssl") != 0);
				userItem.setText(obj.optString("user"));
				// The read password is placed in the box as is, so saving without touching it
				// sends the same value back.
				pwdItem.setText(obj.optString("pwd"));
				senderItem.setText(obj.optString("sender"));
				receiver1Item.setText(obj.optString("receiver1"));
				receiver2Item.setText(obj.optString("receiver2"));
				receiver3Item.setText(obj.optString("receiver3"));
				receiver4Item.setText(obj.optString("receiver4"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			}
		}
	};
}
