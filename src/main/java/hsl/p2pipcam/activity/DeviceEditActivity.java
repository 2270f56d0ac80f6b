/*
 * Lists the saved devices and lets the user pick one to edit its name and credentials or to delete
 * it. Selecting a row fills the form and shows the header save button. function() saves only the
 * parts that changed, and changed() then clears the selection, hides the form and button, reloads
 * the list and marks the result RESULT_OK for the caller.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.adapter.DeviceAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑设备：点选列表中的设备，改名称、用户名、密码（标题栏保存）或删除。有改动时返回 RESULT_OK
 */
public class DeviceEditActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private DeviceManager deviceManager;
	/**
	 * The adapter keeps this same list instance, so loadList refills it in place instead of
	 * replacing it.
	 */
	private List<Device> listData = new ArrayList<Device>();
	private DeviceAdapter deviceAdapter;
	private View formView;
	private TextView didItem;
	private EditText nameItem;
	private EditText userItem;
	private EditText pwdItem;
	/** 正在编辑的设备 */
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_edit_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		initHeaderView();
		setTitleText(getStringText(R.string.list_edit_title));
		setBackText(getStringText(R.string.back));
		hideFunction();
		formView = findViewById(R.id.edit_form_view);
		didItem = (TextView) findViewById(R.id.edit_did_item);
		nameItem = (EditText) findViewById(R.id.edit_name_item);
		userItem = (EditText) findViewById(R.id.edit_user_item);
		pwdItem = (EditText) findViewById(R.id.edit_pwd_item);
		ListView listView = (ListView) findViewById(R.id.edit_list_devices);
		deviceAdapter = new DeviceAdapter(this, listData);
		listView.setAdapter(deviceAdapter);
		listView.setOnItemClickListener(this);
		findViewById(R.id.edit_delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DeviceEditActivity.this)
						.setMessage(getStringText(R.string.list_delete_confirm) + device.getDeviceModel().getDevName())
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The deletion is applied first, and changed() then reloads the
								// list without the deleted device.
								deviceManager.deleteDevice(device);
								changed();
							}
						}).setNegativeButton(R.string.str_cancel, null).show();
			}
		});
		loadList();
	}

	private void loadList() {
		listData.clear();
		listData.addAll(deviceManager.getDeviceList());
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sets the device that both the save and delete actions work on.
		device = (Device) parent.getItemAtPosition(position);
		DeviceModel model = device.getDeviceModel();
		didItem.setText(model.getDevID());
		nameItem.setText(model.getDevName());
		userItem.setText(model.getUsername());
		pwdItem.setText(model.getPassword());
		formView.setVisibility(View.VISIBLE);
		functionItem.setVisibility(View.VISIBLE);
	}

	/** 保存 */
	@Override
	protected void function() {
		// With no device selected, the save button does nothing.
		if (device == null) {
			return;
		}
		DeviceModel model = device.getDeviceModel();
		String name = nameItem.getText().toString().trim();
		String user = userItem.getText().toString().trim();
		String pwd = pwdItem.getText().toString();
		// An empty name reverts to the device ID, matching how names are defaulted when a device
		// is added.
		if (TextUtils.isEmpty(name)) {
			name = model.getDevID();
		}
		// Example: with the same credentials and name "Door" kept as "Door", the method returns
		// without setting a result. If only the name changes, updateDevice runs. If the password
		// changes, the credential update runs, and the name is also saved when it changed.
		boolean nameChanged = !name.equals(model.getDevName());
		// 用户名或密码变了才重新登录
		if (!TextUtils.equals(user, model.getUsername()) || !TextUtils.equals(pwd, model.getPassword())) {
			deviceManager.updateDeviceUserNameAndPasswd(device, user, pwd);
		} else if (!nameChanged) {
			return;
		}
		if (nameChanged) {
			model.setDevName(name);
			deviceManager.updateDevice(device);
		}
		changed();
	}

	/**
	 * The result stays RESULT_OK even if later edits are unchanged, so the caller knows to
	 * refresh.
	 */
	private void changed() {
		setResult(RESULT_OK);
		device = null;
		formView.setVisibility(View.GONE);
		hideFunction();
		loadList();
	}
}
