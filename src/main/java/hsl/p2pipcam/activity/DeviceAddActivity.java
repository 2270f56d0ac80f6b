/*
 * Collects a device's ID, name, user, password and type and saves it through DeviceManager. The
 * fields can also be prefilled from a QR scan result, a LAN search result, or a model returned by
 * the Wi-Fi setup flow. Search callbacks arrive on an SDK thread and are passed through a Handler,
 * so searchData and its adapter are only touched on the UI thread. typePos indexes both TYPES and
 * TYPE_NAMES. A model chosen from search or Wi-Fi setup is kept, and saving updates that same
 * object, so fields the form does not show survive.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.MyListView;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备：手填 ID/名称/用户/密码/类型，或扫二维码、局域网搜索、Wi-Fi 配网（WifiToastActivity 起，
 * WifiBindActivity 带着找到的设备 model 回到这里）。保存后返回 RESULT_OK
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int REQ_SCAN = 1;
	private static final int REQ_TYPE = 2;
	/** DeviceTypeSelectActivity 的行号 0-6 对应的设备类型 */
	private static final int[] TYPES = { 0, 1, 2, 3, 9, 8, 21 };
	/**
	 * Parallel to TYPES, with the same order and length; typePos must stay within both arrays.
	 */
	private static final int[] TYPE_NAMES = { R.string.type_camera_str, R.string.type_wvr_str,
			R.string.type_switch_str, R.string.type_smart_camera_str, R.string.type_doorbell_str,
			R.string.type_bat_cam_str, R.string.type_qj_cam_str };

	private EditText didItem;
	private EditText nameItem;
	private EditText userItem;
	private EditText pwdItem;
	private TextView typeItem;
	private MyListView searchList;
	private int typePos = 0;
	/** 搜索或配网带来的设备（保留 IP、端口、MAC） */
	private DeviceModel model;
	private DeviceManager deviceManager;
	private List<DeviceModel> searchData = new ArrayList<DeviceModel>();
	private SearchCameraAdapter searchAdapter;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 搜索结果按 ID 去重
			DeviceModel m = (DeviceModel) msg.obj;
			// Linear scan by device ID, so a device answering several searches is listed once and
			// the first entry is kept.
			for (DeviceModel d : searchData) {
				if (d.getDevID().equals(m.getDevID())) {
					return;
				}
			}
			searchData.add(m);
			searchAdapter.notifyDataSetChanged();
			searchList.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_add_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		initHeaderView();
		setTitleText(getStringText(R.string.list_add_title));
		setBackText(getStringText(R.string.back));
		didItem = (EditText) findViewById(R.id.add_did_item);
		nameItem = (EditText) findViewById(R.id.add_name_item);
		userItem = (EditText) findViewById(R.id.add_user_item);
		pwdItem = (EditText) findViewById(R.id.add_pwd_item);
		typeItem = (TextView) findViewById(R.id.add_type_item);
		searchList = (MyListView) findViewById(R.id.add_search_list);
		searchAdapter = new SearchCameraAdapter(this, searchData);
		searchList.setAdapter(searchAdapter);
		searchList.setOnItemClickListener(this);
		findViewById(R.id.add_type_view).setOnClickListener(this);
		findViewById(R.id.add_scan_btn).setOnClickListener(this);
		findViewById(R.id.add_search_btn).setOnClickListener(this);
		findViewById(R.id.add_wifi_btn).setOnClickListener(this);
		// Registered again before each search in onClick, and released in onDestroy.
		deviceManager.initSearchDevice(this);
		showType();
		showModel((DeviceModel) getIntent().getSerializableExtra("model"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// WifiBindActivity 以 SINGLE_TOP|CLEAR_TOP 回来，选中的设备在 model 里
		showModel((DeviceModel) intent.getSerializableExtra("model"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.unInitSearchDevice();
		handler.removeMessages(0);
	}

	private void showType() {
		typeItem.setText(TYPE_NAMES[typePos]);
	}

	private void showModel(DeviceModel m) {
		// A null model, such as an intent without a model extra, leaves the form untouched.
		if (m == null) {
			return;
		}
		model = m;
		didItem.setText(m.getDevID());
		nameItem.setText(m.getDevName());
		// If the model's type is not in TYPES, typePos and the shown type stay as they were; for
		// example, type 5 keeps the previous selection.
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == m.getDeviceType()) {
				typePos = i;
				showType();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add_type_view) {
			Intent intent = new Intent(this, DeviceTypeSelectActivity.class);
			intent.putExtra("select_pos", typePos);
			startActivityForResult(intent, REQ_TYPE);
		} else if (id == R.id.add_scan_btn) {
			startActivityForResult(new Intent(this, CaptureActivity.class), REQ_SCAN);
		} else if (id == R.id.add_search_btn) {
			// 配网界面会接管并释放搜索回调，所以每次搜索前重新登记
			deviceManager.initSearchDevice(this);
			deviceManager.searchDevice();
		} else if (id == R.id.add_wifi_btn) {
			// 配网类型：0 门铃，1 电池摄像机，2 网络摄像机，3 全景摄像机
			int type = TYPES[typePos];
			Intent intent = new Intent(this, WifiToastActivity.class);
			// Example: typePos 4 gives TYPES[4]=9 and sends 0; typePos 5 gives 8 and sends 1;
			// typePos 6 gives 21 and sends 3; types 0, 1, 2 and 3 all send 2.
			intent.putExtra("type", type == 9 ? 0 : type == 8 ? 1 : type == 21 ? 3 : 2);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or scanner changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQ_TYPE) {
			// The extra key is read as spelled here; if it is missing, the position falls back to
			// 0, the first type.
			typePos = data.getIntExtra("postion", 0);
			showType();
		} else if (requestCode == REQ_SCAN) {
			didItem.setText(data.getStringExtra("result"));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showModel((DeviceModel) parent.getItemAtPosition(position));
	}

	/** 搜索回调（DeviceSDK 在它的线程上调用） */
	public void CallBack_SearchDevice(String DeviceInfo) {
		try {
			// getString throws JSONException when DeviceID is absent, and the catch below skips
			// that entry. Missing optional fields become an empty string or 0.
			JSONObject obj = new JSONObject(DeviceInfo);
			String did = obj.getString("DeviceID");
			if (TextUtils.isEmpty(did)) {
				return;
			}
			DeviceModel m = new DeviceModel();
			m.setDevID(did);
			m.setDevName(obj.optString("DeviceName"));
			m.setDevIP(obj.optString("IP"));
			m.setPort(obj.optInt("Port"));
			m.setDevMac(obj.optString("Mac"));
			m.setDeviceType(obj.optInt("DeviceType"));
			// Passed to the UI thread because the Handler is the only place that changes
			// searchData.
			handler.obtainMessage(0, m).sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 保存 */
	@Override
	protected void function() {
		// Only the ID is required. An empty name falls back to the ID, and the password is stored
		// untrimmed while the user name is trimmed.
		String did = didItem.getText().toString().trim();
		if (TextUtils.isEmpty(did)) {
			showToast(getStringText(R.string.list_did_empty));
			return;
		}
		// Reusing the selected model keeps the IP, port and MAC that came from search or Wi-Fi
		// setup.
		DeviceModel m = model != null ? model : new DeviceModel();
		String name = nameItem.getText().toString().trim();
		m.setDevID(did);
		m.setDevName(TextUtils.isEmpty(name) ? did : name);
		m.setUsername(userItem.getText().toString().trim());
		m.setPassword(pwdItem.getText().toString());
		m.setDeviceType(TYPES[typePos]);
		deviceManager.saveDevice(m);
		setResult(RESULT_OK);
		finish();
	}
}
