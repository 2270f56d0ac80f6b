/*
 * Shows and toggles a switch device's on/off state. onCreate registers the listener and reads the
 * state. The reply is parsed on the callback thread and handed to the handler, which stores it and
 * updates the label and the button. A click sends a copy with onoff flipped, and a successful set
 * triggers a fresh read, so the screen then shows the state the device reports rather than the one
 * that was sent.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.WvrDeviceManager;
import hsl.p2pipcam.manager.listener.SwitchListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开关（类型2）：显示开关状态，按钮打开或关闭
 */
public class SwitchActivity extends BaseActivity implements SwitchListener, OnClickListener {

	private TextView switch_state_item;
	private Button switch_onoff_btn;

	private DeviceManager deviceManager;
	private Device device;
	private JSONObject switchJson;// 设备返回的状态对象，改 onoff 后整个发回

	/**
	 * 0 收到状态；1 设置结果（arg1）
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				switchJson = (JSONObject) msg.obj;
				// Any onoff value other than 1 counts as off.
				boolean on = switchJson.optInt("onoff") == 1;
				switch_state_item.setText(getResources().getString(on ? R.string.switch_state_on : R.string.switch_state_off));
				switch_onoff_btn.setText(getResources().getString(on ? R.string.switch_turn_off : R.string.switch_turn_on));
				// Re-enabled on every received state, which ends the disabled period that a click
				// starts.
				switch_onoff_btn.setEnabled(true);
			} else if (msg.what == 1) {
				if (msg.arg1 == 1) {
					// The dialog stays up and the button stays disabled until this read's reply is
					// handled as code 0.
					device.getParams(WvrDeviceManager.GET_PARAM_SWITCH);// 读回设备的状态
				} else {
					hideProgressDialog();
					switch_onoff_btn.setEnabled(true);
					showToast(getResources().getString(R.string.switch_set_failed));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(device.getDeviceModel().getDevName());
		switch_state_item = (TextView) findViewById(R.id.switch_state_item);
		switch_onoff_btn = (Button) findViewById(R.id.switch_onoff_btn);
		switch_onoff_btn.setOnClickListener(this);
		// Registered before the read so that the reply is not missed.
		deviceManager.setSwitchListener(this);
		device.getParams(WvrDeviceManager.GET_PARAM_SWITCH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setSwitchListener(null);
	}

	@Override
	public void onClick(View v) {
		// Clicks made before the first state arrives do nothing.
		if (switchJson == null) {
			return;
		}
		try {
			// A copy is sent, so switchJson keeps the device's state until the device answers. For
			// example, onoff 1 sends 0, while 0 or any other value sends 1.
			JSONObject json = new JSONObject(switchJson.toString());
			json.put("onoff", switchJson.optInt("onoff") == 1 ? 0 : 1);
			// Disabled so that a second toggle cannot be sent while a set is pending.
			switch_onoff_btn.setEnabled(false);
			showProgressDialog(getResources().getString(R.string.switch_setting));
			device.setParams(WvrDeviceManager.SET_PARAM_SWITCH, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void switchGetParamsResult(long userid, String params) {
		// Replies for other devices are ignored.
		if (userid != device.getUserid()) {
			return;
		}
		try {
			// A reply that does not parse sends no message and leaves the screen unchanged.
			handler.obtainMessage(0, new JSONObject(params)).sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSwitchParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			handler.obtainMessage(1, nResult, 0).sendToTarget();
		}
	}
}
