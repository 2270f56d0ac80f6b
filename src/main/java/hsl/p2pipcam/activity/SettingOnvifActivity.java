/*
 * Shows and edits the camera's ONVIF service. Two reads go out on start: 9993 fills obj, which is
 * editable and written back whole under 9994, and 9995 fills rtspObj, which is shown only as the
 * RTSP port. Each reply has its own callback and handler code, 0 for ONVIF and 3 for RTSP, so they
 * can arrive in either order. Saving depends only on obj and is reported back through
 * setonvifParamsResult and message 2.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.OnvifListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ONVIF：读 9993 (enable, port)，保存时整包写回 9994；9995 RTSP 端口只显示
 */
public class SettingOnvifActivity extends BaseActivity implements OnvifListener {

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox enableItem;
	private EditText portItem;
	private TextView rtspPortItem;
	private JSONObject obj;
	/**
	 * Display-only RTSP data, never sent back.
	 */
	private JSONObject rtspObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_onvif_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setOnvifListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(9993);
		device.getParams(9995);
		// One timeout covers both reads. Like message 0 it hides the dialog, while message 3 never
		// touches it.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setOnvifListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_onvif_title));
		setBackText(getResources().getString(R.string.back));
		enableItem = (CheckBox) findViewById(R.id.onvif_cbox_enable);
		portItem = (EditText) findViewById(R.id.onvif_edit_port);
		rtspPortItem = (TextView) findViewById(R.id.onvif_tv_rtsp_port);
	}

	@Override
	protected void function() {
		// Saving is blocked until the 9993 reply arrives, whether or not the RTSP reply has come.
		if (obj == null)
			return;
		try {
			obj.put("enable", enableItem.isChecked() ? 1 : 0);
			// A non-numeric port throws NumberFormatException, which the broad catch reports as a
			// failed save.
			obj.put("port", Integer.parseInt(portItem.getText().toString().trim()));
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(9994, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void onvifGetParamsResult(long userid, String params) {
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
	public void rtspGetParamsResult(long userid, String params) {
		// Filtered by user id like the ONVIF reply, but it posts code 3 so only the RTSP label is
		// refreshed.
		if (userid == device.getUserid()) {
			try {
				rtspObj = new JSONObject(params);
				freshHandler.sendEmptyMessage(3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setonvifParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nResult, 0));
		}
	}

	/** 0 ONVIF 到了，1 读取超时，2 保存结果 (arg1: 1 成功)，3 RTSP 到了 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				enableItem.setChecked(obj.optInt("enable") != 0);
				portItem.setText("" + obj.optInt("port"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			} else if (msg.what == 3) {
				// A missing port shows as "0".
				rtspPortItem.setText("" + rtspObj.optInt("port"));
			}
		}
	};
}
