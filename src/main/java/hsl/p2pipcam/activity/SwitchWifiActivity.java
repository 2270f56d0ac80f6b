/*
 * Shows a camera's current Wi-Fi settings, lets the user scan for networks, pick one, enter the
 * channel and password, and send the choice back to the camera. The activity registers as the
 * device manager's WifiListener and requests the current parameters on start. The three listener
 * callbacks parse JSON replies only for the device whose userid matches, and pass them to
 * freshHandler as message 0 (current settings), 1 (scan list) or 2 (set result). All view updates
 * from those replies happen in that handler. wifiModel is the shared state: the parameter reply
 * fills it, the row the user picks replaces it, and function() reads it to build the request.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.adapter.WifiAdapter;
import hsl.p2pipcam.bean.WifiModel;
import hsl.p2pipcam.component.MyListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.WifiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置设备WIFI
 */
public class SwitchWifiActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, WifiListener {

	/**
	 * Tapping it starts a network scan, and the result refills wifiList through message 1.
	 */
	private RelativeLayout manageWifiBtn;
	/**
	 * Looked up from the "did" intent extra; every callback compares its userid with this device's
	 * to drop replies for other cameras.
	 */
	private Device device;
	private DeviceManager deviceManager;

	/** 显示wifi */
	private MyListView wifiListView;
	/** wifi名称 */
	private TextView wifiNameItem;
	/** 状态 */
	private TextView wifiStatusItem;
	/** 信号 */
	private TextView wifiSigalItem;
	/** 安全 */
	private TextView wifiSafeItem;
	/** 信道 */
	private EditText wifiChanalItem;
	/** 信号显示 */
	private LinearLayout sigalview;
	/** 密码显示 */
	private LinearLayout wifiPwdView;
	/** 密码 */
	private EditText wifiPwdItem;
	/** 显示密码按钮 */
	private CheckBox showItem;

	/**
	 * Built over wifiList itself, so the handler refreshes the rows by clearing and refilling that
	 * same list and then calling notifyDataSetChanged.
	 */
	private WifiAdapter wifiAdapter;
	/** 安全类型 */
	private final int NO = 0;
	/**
	 * These codes are compared with a model's authtype, which onItemClick copies from the scan
	 * entry's security value; each code maps to the label shown in wifiSafeItem.
	 */
	private final int WEP = 1;
	private final int WPA_PSK_AES = 2;
	private final int WPA_PSK_TKIP = 3;
	private final int WPA2_PSK_AES = 4;
	private final int WPA2_PSK_TKIP = 5;
	/**
	 * wifi
	 */
	private WifiModel wifiModel = new WifiModel();

	/**
	 * wifi列表
	 */
	private List<WifiModel> wifiList = new ArrayList<WifiModel>();
	/**
	 * 是否点击wifi
	 */
	private boolean isSelectedWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi_screen);

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWifiListener(this);

		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.wifi_getparams));
		// The request goes out before initViews. The reply touches views only through
		// freshHandler, whose messages run on the main thread after onCreate returns.
		device.getWifiParam();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setWifiListener(null);
	}

	@Override
	protected void function() {
		// Settings are sent only after a network was picked from the scan list and the channel is
		// non-empty; a network with security also needs a password, which is trimmed first.
		if (!isSelectedWifi) {
			showToast(getResources().getString(R.string.wifi_setting_no_change));
		} else {
			String chanal = wifiChanalItem.getText().toString().trim();
			if (TextUtils.isEmpty(chanal)) {
				showToast(getResources().getString(R.string.wifi_channel_show));
			} else {
				String passwd = wifiPwdItem.getText().toString().trim();
				if (wifiModel.getAuthtype() != NO && TextUtils.isEmpty(passwd)) {
					showToast(getResources().getString(R.string.pwd_no_empty));
				} else {
					// For an open network (authtype NO), an empty password passes the check above
					// and is stored as the empty string.
					wifiModel.setWpa_psk(passwd);
					JSONObject obj;
					try {
						// The channel text is parsed here. A value such as "abc" throws
						// NumberFormatException, which the catch below turns into the set-failed
						// toast, and nothing is sent.
						wifiModel.setChannel(Integer.parseInt(wifiChanalItem
								.getText().toString().trim()));
						obj = new JSONObject();
						obj.put("ssid", wifiModel.getSsid());
						obj.put("channel", wifiModel.getChannel());
						obj.put("mode", wifiModel.getMode());
						obj.put("enable", 1);
						obj.put("wpa_psk", wifiModel.getWpa_psk());
						// encrypt takes the scan entry's security code, the same value onItemClick
						// copied into authtype; enable is always sent as 1.
						obj.put("encrypt", wifiModel.getSecurity());
						// The reply arrives later in setWifiParamsResult.
						device.setDeviceWifiParam(obj.toString());
					} catch (Exception e) {
						showToast(getResources().getString(R.string.wifi_set_failed));
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_wifi));
		setBackText(getResources().getString(R.string.back));

		wifiNameItem = (TextView) findViewById(R.id.wifi_tv_name);
		wifiStatusItem = (TextView) findViewById(R.id.wifi_tv_status);
		sigalview = (LinearLayout) findViewById(R.id.wifi_sigalview);
		wifiSigalItem = (TextView) findViewById(R.id.wifi_tv_sigal);
		wifiSafeItem = (TextView) findViewById(R.id.wifi_tv_safe);
		wifiChanalItem = (EditText) findViewById(R.id.wifi_chanal);
		manageWifiBtn = (RelativeLayout) findViewById(R.id.manager_wifi_btn);
		wifiPwdView = (LinearLayout) findViewById(R.id.wifi_pwd_view);
		wifiPwdItem = (EditText) findViewById(R.id.wifi_edit_pwd);
		showItem = (CheckBox) findViewById(R.id.wifi_cbox_show_pwd);

		manageWifiBtn.setOnClickListener(this);
		showItem.setOnClickListener(this);

		wifiListView = (MyListView) findViewById(R.id.wifi_listview);
		wifiAdapter = new WifiAdapter(this, wifiList);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Picking a row is the only thing that lets function() send a request.
		isSelectedWifi = true;
		WifiModel model = (WifiModel) parent.getItemAtPosition(position);
		// Copying security into authtype makes the switch below and the password check in
		// function() follow the scanned security type.
		model.setAuthtype(model.getSecurity());
		// From here on, function() sends this row's ssid, mode and security, with the channel and
		// password taken from the input fields.
		wifiModel = model;
		wifiChanalItem.setText(model.getChannel() + "");
		if (!TextUtils.isEmpty(model.getSsid())) {
			wifiNameItem.setText(model.getSsid());
			wifiStatusItem.setText(getResources()
					.getString(R.string.connected));
		} else {
			wifiNameItem.setText(getResources().getString(R.string.wifi_no_safe));// 无安全
			wifiStatusItem.setText(getResources().getString(
					R.string.wifi_not_connected));
		}
		switch (model.getAuthtype()) {
		case NO:
			wifiPwdView.setVisibility(View.GONE);
			wifiSafeItem.setText(getResources().getString(
					R.string.wifi_no_safe));
			break;
		case WEP:
			wifiSafeItem.setText("WEP");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA_PSK_AES:
			wifiSafeItem.setText("WPA_PSK(AES)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA_PSK_TKIP:
			wifiSafeItem.setText("WPA_PSK(TKIP)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA2_PSK_AES:
			wifiSafeItem.setText("WPA2_PSK(AES)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		case WPA2_PSK_TKIP:
			wifiSafeItem.setText("WPA2_PSK(TKIP)");
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		// A code outside 0..5 still asks for a password but leaves wifiSafeItem showing its
		// previous text.
		default:
			wifiPwdView.setVisibility(View.VISIBLE);
			break;
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.manager_wifi_btn) {
			showProgressDialog(getResources().getString(R.string.wifi_scanning));
			// The reply comes back in WifiScanResult, and message 1 closes the progress dialog.
			device.getWifiList();
		} else if (id == R.id.wifi_cbox_show_pwd) {
			// Switches between plain and masked display of the password; the entered text itself
			// is unchanged.
			if (showItem.isChecked()) {
				wifiPwdItem.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());// 设置密码可见
			} else {
				wifiPwdItem.setTransformationMethod(PasswordTransformationMethod
						.getInstance());// 设置密码不可见
			}
		}
	}

	@Override
	public void WifiGetParamsResult(long userid, String wifiParams) {
		// Replies for other devices are ignored.
		if (userid == device.getUserid()) {
			try {
				JSONObject object = new JSONObject(wifiParams);
				wifiModel.setChannel(object.getInt("channel"));
				wifiModel.setEnable(object.getInt("enable"));
				wifiModel.setEncryp(object.getInt("encrypt"));
				wifiModel.setSsid(object.get("ssid").toString());
				wifiModel.setMode(object.getInt("mode"));
				wifiModel.setWpa_psk(object.getString("wpa_psk"));
				// If parsing throws, no message is sent, so this path does not hide the progress
				// dialog opened in onCreate.
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void WifiScanResult(long userid, String wifiScanResult) {
		if (userid == device.getUserid()) {
			// Entries are collected here, off the main thread; handler message 1 puts them in
			// place of the last scan's.
			List<WifiModel> list = new ArrayList<WifiModel>();
			try {
				JSONArray jsonArray = new JSONArray(wifiScanResult);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					WifiModel bean = new WifiModel();
					bean.setSsid(jsonObject.getString("ssid"));
					bean.setChannel(jsonObject.getInt("channel"));
					bean.setSecurity(jsonObject.getInt("security"));
					bean.setDbm0(jsonObject.getString("dbm0"));
					bean.setMac(jsonObject.getString("mac"));
					bean.setMode(jsonObject.getInt("mode"));
					bean.setDbm1(jsonObject.getString("dbm1"));
					list.add(bean);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Even an empty list is sent, which empties the shown list and hides the progress
			// dialog.
			freshHandler.sendMessage(freshHandler.obtainMessage(1, list));
		}
	}

	@Override
	public void setWifiParamsResult(long UserID, long nType, int nResult) {
		if (device.getUserid() == UserID) {
			// nResult travels in arg1. The handler reads only arg1, treating 1 as success and 0 as
			// failure.
			Message msg = freshHandler.obtainMessage(2, nResult, 1);
			freshHandler.sendMessage(msg);
		}
	}

	/**
	 * Created with the activity, so its messages run on the main thread; the callbacks' results
	 * reach the views only here.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {// 获取详细
				hideProgressDialog();
				wifiChanalItem.setText(wifiModel.getChannel() + "");
				if (!TextUtils.isEmpty(wifiModel.getSsid())) {
					wifiNameItem.setText(wifiModel.getSsid());
					wifiStatusItem.setText(getResources().getString(
							R.string.connected));
				} else {
					wifiNameItem.setText(getResources().getString(
							R.string.wifi_no_safe));
					wifiStatusItem.setText(getResources().getString(
							R.string.wifi_not_connected));
				}
				// With no default case, an authtype outside 0..5 leaves the security label
				// unchanged.
				switch (wifiModel.getAuthtype()) {
				case NO:
					wifiSafeItem.setText(getResources().getString(
							R.string.wifi_no_safe));
					break;
				case WEP:
					wifiSafeItem.setText("WEP");
					break;
				case WPA_PSK_AES:
					wifiSafeItem.setText("WPA_PSK(AES)");
					break;
				case WPA_PSK_TKIP:
					wifiSafeItem.setText("WPA_PSK(TKIP)");
					break;
				case WPA2_PSK_AES:
					wifiSafeItem.setText("WPA2_PSK(AES)");
					break;
				case WPA2_PSK_TKIP:
					wifiSafeItem.setText("WPA2_PSK(TKIP)");
					break;
				}
			} else if (msg.what == 1) {// 更新WIFI列表
				hideProgressDialog();
				wifiList.clear();
				// The contents are replaced rather than the list object, because the adapter holds
				// this same list.
				wifiList.addAll((List<WifiModel>) msg.obj);
				wifiAdapter.notifyDataSetChanged();
				wifiListView.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				// Success closes the screen; any result other than 1 or 0 gives no toast.
				if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.wifi_set_success));
					finish();
				} else if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.wifi_set_failed));
				}
			}
		};
	};

}
