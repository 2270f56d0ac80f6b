/*
 * Shows a device's read-only info screen. onCreate asks the device for its alias parameters and
 * shows a progress dialog. The reply reaches aliasGetParamsResult, which forwards the JSON string
 * to freshHandler as message 0, so the views are filled on the main thread that created the
 * handler. A delayed message 1 hides the dialog after five seconds whatever happened. The listener
 * is set on the shared DeviceManager in onCreate and cleared in onDestroy.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AliasListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingDeviceInfoActivity extends BaseActivity implements AliasListener{
	
	private DeviceManager deviceManager;
	private Device device;

	private TextView sys_version_item;
	private TextView dev_name_item;
	private TextView dev_id_item;
	private TextView dev_mac_item;
	private TextView dev_wifi_mac_item;
	private TextView dev_wifi_status_item;
	private TextView dev_mcu_ver_item;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_device_info_screen);
		initActivity();

		String did = getIntent().getStringExtra("did");
		
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is set before the request below goes out, so a reply has somewhere to
		// arrive.
		deviceManager.setAliasListener(this);
		device = deviceManager.getDevice(did);
		
		//fresh info
		device.getAliasParam();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Fallback only: message 1 just hides the dialog. If the reply came first, the dialog is
		// hidden a second time.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}
	
	private void initActivity(){
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.wvr_device_info_lable));
		setBackText(getResources().getString(R.string.back));
			
		
		sys_version_item = (TextView)findViewById(R.id.sys_version_item);
		dev_name_item = (TextView)findViewById(R.id.dev_name_item);
		dev_id_item = (TextView)findViewById(R.id.dev_id_item);
		dev_mac_item = (TextView)findViewById(R.id.dev_mac_item);
		dev_wifi_mac_item = (TextView)findViewById(R.id.dev_wifi_mac_item);
		dev_wifi_status_item = (TextView)findViewById(R.id.dev_wifi_status_item);
		dev_mcu_ver_item = (TextView)findViewById(R.id.dev_mcu_ver_item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener set in onCreate, so the manager no longer holds this finished
		// screen.
		deviceManager.setAliasListener(null);
	}
	
	@Override
	public void aliasGetParamsResult(long userid, String params) {
		// Replies for any other userid are ignored.
		if(userid == device.getUserid()){
			Message msg = freshHandler.obtainMessage(0, params);
			freshHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void setAliasParamsResult(long userid, long nType, int nResult) {
	}
	
	
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// msg.obj carries the raw JSON string. A missing key throws at its getter: the views
			// set before it keep their new text and the later ones stay as they were. The dialog
			// is already hidden by then.
			if (0 == msg.what) {
				hideProgressDialog();
				String param = (String)msg.obj;
				try {
					JSONObject obj = new JSONObject(param);
					sys_version_item.setText(obj.getString("sys_ver"));
					dev_name_item.setText(obj.getString("alias"));
					dev_id_item.setText(obj.getString("deviceid"));
					dev_mac_item.setText(obj.getString("mac"));
					dev_wifi_mac_item.setText(obj.getString("wifimac"));
					dev_mcu_ver_item.setText(obj.getString("mcuversion"));
					// Only a wifi_status of exactly 1 shows connected; 0, 2 or any other value
					// shows not connected.
					if(obj.getInt("wifi_status") == 1){
						dev_wifi_status_item.setText(getResources().getString(R.string.connected));
					}else{
						dev_wifi_status_item.setText(getResources().getString(R.string.wifi_not_connected));
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }else if(1==msg.what){
            	hideProgressDialog();
            }else if(2 == msg.what){
            	if(msg.arg1 == 0){
            		showToast(getResources().getString(R.string.alias_setting_failes));
            	}else if(msg.arg1 == 1){
            		showToast(getResources().getString(R.string.alias_setting_success));
            		finish();
            	}
            }
		}
	};
	
}
