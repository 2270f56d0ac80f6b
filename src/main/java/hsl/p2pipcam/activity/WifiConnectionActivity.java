/*
 * Collects the Wi-Fi name, password and an optional key, then starts WifiBindActivity with them
 * and with the device type passed in from WifiToastActivity. On creation it fills the name with
 * the phone's current SSID and the password with the one saved for that SSID in the "wlan"
 * preferences, and confirming saves the pair back. The key can be typed or filled from
 * CaptureActivity's scan result. The screen registers itself in voiceConnetActivits so that a
 * later device pick can close it.
 */
package hsl.p2pipcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import hsl.lugwayhome.R;
import hsl.p2pipcam.zxing.CaptureActivity;

public class WifiConnectionActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	private EditText wifi_pwd;
	private EditText wifi_name;
	private CheckBox password_check;
	private EditText wifi_key_item;
	private Button scan_item;
	private Button config_btn;
	private int type;
	private String key = "";

	private WifiManager mWifiManager;
	private String mConnectedSsid;
	/**
	 * Preference file that maps an SSID to its last used password.
	 */
	private SharedPreferences sPre;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_connection_screen);
		sPre = getSharedPreferences("wlan", MODE_MULTI_PROCESS);
		edit = sPre.edit();
		type = getIntent().getIntExtra("type", 0);
		initViews();
		initNetWorkParam();
		voiceConnetActivits.add(this);
	}

	/**
	 * Phone's IPv4 address from WifiInfo as an int; it stays 0 when Wi-Fi is off or the SSID is
	 * empty.
	 */
	private int mLocalIp;

	private void initNetWorkParam() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// When Wi-Fi is off, both fields stay blank and mLocalIp stays 0.
		if (mWifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			mConnectedSsid = wifiInfo.getSSID();
			int iLen = mConnectedSsid.length();
			if (iLen == 0)
				return;
			// getSSID returns the name in double quotes when it is valid UTF-8; for example, a
			// quoted MyWifi has length 8, and substring(1, 7) gives MyWifi.
			if (mConnectedSsid.startsWith("\"")
					&& mConnectedSsid.endsWith("\"")) {
				mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
			}
			mLocalIp = wifiInfo.getIpAddress();
			wifi_name.setText(mConnectedSsid);
			// Gives an empty string when no password was saved for this SSID.
			String passwd = sPre.getString(mConnectedSsid, "");
			wifi_pwd.setText(passwd);
			System.out.println("------mLocalIp------" + mLocalIp);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the scan started by scan_item; a cancelled scan leaves the key
		// unchanged.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			key = scanResult;
			wifi_key_item.setText(scanResult);
		}
	}

	private void initViews() {
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.wifi_add));
		setBackText(getResources().getString(R.string.back));
		wifi_name = (EditText) findViewById(R.id.wifi_name_item);
		wifi_pwd = (EditText) findViewById(R.id.wifi_pwd_item);
		password_check = (CheckBox) findViewById(R.id.password_enable);
		password_check.setOnCheckedChangeListener(this);
		wifi_key_item = (EditText) findViewById(R.id.wifi_key_item);
		scan_item = (Button) findViewById(R.id.scan_item);
		scan_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WifiConnectionActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		config_btn = (Button) findViewById(R.id.config_btn);
		config_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WifiConnectionActivity.this,
						WifiBindActivity.class);
				intent.putExtra("wifi_name", wifi_name.getText().toString());
				intent.putExtra("wifi_pwd", wifi_pwd.getText().toString());
				intent.putExtra("type", type);
				intent.putExtra("mLocalIp", mLocalIp);
				// An empty key field is replaced by a fixed default, so WifiBindActivity always
				// receives a non-empty key.
				String k = wifi_key_item.getText().toString();
				if (TextUtils.isEmpty(k)) {
					k = "0123456789012345";
				}
				key = k;
				intent.putExtra("key", key);
				// The saved pair uses trimmed text while the extras carry the text as typed;
				// commit writes synchronously, before WifiBindActivity starts.
				edit.putString(wifi_name.getText().toString().trim(), wifi_pwd
						.getText().toString().trim());
				edit.commit();
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.password_enable:
			// Checked shows the password as plain text; unchecked masks it.
			if (isChecked) {
				wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				wifi_pwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			break;

		default:
			break;
		}
	}

}
