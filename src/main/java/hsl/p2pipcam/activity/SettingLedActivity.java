/*
 * Shows and toggles a device's LED mode through one checkbox. onCreate makes the activity the
 * DeviceManager's alias listener and requests the parameters. aliasGetParamsResult parses the
 * reply into obj, and the handler then enables the checkbox and sets it from led_mode. Each click
 * writes led_mode into obj and sends the whole object straight back with setParams, with no
 * separate save step.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AliasListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingLedActivity extends BaseActivity implements
		AliasListener{
	private DeviceManager deviceManager;
	private Device device;
	private CheckBox led_item;
	private JSONObject obj;
	/**
	 * what 0 follows a parsed reply; any other what, such as the 5 second timeout from onCreate,
	 * only hides the progress dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				if(obj != null){
					led_item.setEnabled(true);
					try {
						int led_mode = obj.getInt("led_mode");
						// Any nonzero led_mode shows as checked.
						if(led_mode == 0){
							led_item.setChecked(false);
						}else{
							led_item.setChecked(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				hideProgressDialog();
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_led_screen);
        initView();
        String did = getIntent().getStringExtra("did");
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        deviceManager.setAliasListener(null);
        deviceManager.setAliasListener(this);
        device = deviceManager.getDevice(did);
        // request the LED parameters from the device
        device.getParams(8209);
        showProgressDialog(getResources().getString(R.string.having_get_alias_info));
        handler.sendEmptyMessageDelayed(1, 5000);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setAliasListener(null);
	}
	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.led_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		led_item = (CheckBox) findViewById(R.id.led_item);
		// The checkbox stays disabled until the handler has parameters to show.
		led_item.setEnabled(false);
		led_item.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(obj != null){
					if(led_item.isChecked()){
						try {
							obj.put("led_mode", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							obj.put("led_mode", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// write the LED parameters back to the device
					device.setParams(8208, obj.toString());
				}else{
					// Without parameters the click is undone, since there is nothing to write
					// back.
					led_item.setChecked(false);
				}
			}
		});
	}

	public void aliasGetParamsResult(long userid, String params) {
		// Replies for other devices, told apart by user id, are ignored; a reply that is not valid
		// JSON leaves obj as it was.
		if(userid == device.getUserid()){
			try {
				System.out.println("obj ==" + params);
				obj = new JSONObject(params);
				handler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setAliasParamsResult(long userid, long nType, int nResult) {
	}

}
