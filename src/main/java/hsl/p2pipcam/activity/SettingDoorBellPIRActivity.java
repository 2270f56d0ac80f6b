/*
 * Edits a doorbell's PIR alarm settings. onCreate requests the doorbell status, and
 * getParamsResult keeps the reply as the JSONObject obj and posts message 0 so freshHandler shows
 * its values. The click listeners then write the user's choices into that same obj, and function()
 * adds the battery field and sends obj back to the device. The outcome of the set arrives in
 * setParamsResult as message 2, which shows a toast and closes the screen on success. While no
 * status has parsed, obj is null, so edits only change the views and nothing is sent.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DoorbellStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingDoorBellPIRActivity extends BaseActivity implements DoorbellStatusListener{
	
	private DeviceManager deviceManager;
	private Device device;
	private LinearLayout sensitivity_view;
	private EditText bat_num_val_item;

	private CheckBox onoff_item;
	private CheckBox onoff_broenable_item;
	private FrameLayout time1_view, time2_view, time3_view;
	private ImageView time1_item, time2_item, time3_item;
	/**
	 * Last parsed status. It is read by the handler, edited by the click listeners and sent whole
	 * by function().
	 */
	private JSONObject obj;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_doorbell_pir_screen);
		initView();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDoorbellStatusListener(this);
		device = deviceManager.getDevice(did);
		// Asked only after the listener is registered and device is looked up, because
		// getParamsResult compares against device's userid.
		device.getDoorBellStatus();
		
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Message 1 after eight seconds only hides the dialog; it does not report a failure.
		freshHandler.sendEmptyMessageDelayed(1, 8000);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setDoorbellStatusListener(null);
	}
	
	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.alerm_setting));
		setBackText(getResources().getString(R.string.back));
		
		sensitivity_view = (LinearLayout)findViewById(R.id.sensitivity_view);
		bat_num_val_item = (EditText)findViewById(R.id.bat_num_val_item);
		
		onoff_item = (CheckBox)findViewById(R.id.onoff_item);
		onoff_broenable_item = (CheckBox)findViewById(R.id.onoff_broenable_item);
		
		time1_view = (FrameLayout)findViewById(R.id.time1_view);
		time2_view = (FrameLayout)findViewById(R.id.time2_view);
		time3_view = (FrameLayout)findViewById(R.id.time3_view);
		
		time1_item = (ImageView)findViewById(R.id.time1_item);
		time2_item = (ImageView)findViewById(R.id.time2_item);
		time3_item = (ImageView)findViewById(R.id.time3_item);
		
		// The three time views act as one choice: the tapped one gets the check mark and the
		// others are cleared. time1, time2 and time3 write pir_alarm_count 2, 1 and 0, the reverse
		// of their order.
		time1_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				time1_item.setImageResource(R.drawable.select_ok);
				time2_item.setImageBitmap(null);
				time3_item.setImageBitmap(null);
				if(obj!=null){
					try {
						obj.put("pir_alarm_count", 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		time2_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				time1_item.setImageBitmap(null);
				time2_item.setImageResource(R.drawable.select_ok);
				time3_item.setImageBitmap(null);
				if(obj!=null){
					try {
						obj.put("pir_alarm_count", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		time3_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				time1_item.setImageBitmap(null);
				time2_item.setImageBitmap(null);
				time3_item.setImageResource(R.drawable.select_ok);
				if(obj!=null){
					try {
						obj.put("pir_alarm_count", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		onoff_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(obj!=null){
					// By the time onClick runs the CheckBox has already toggled, so isChecked is
					// the new state.
					if (onoff_item.isChecked()){
						try {
							obj.put("pir_enable", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						try {
							obj.put("pir_enable", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		onoff_broenable_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(obj!=null){
					if (onoff_broenable_item.isChecked()){
						try {
							obj.put("broenable", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						try {
							obj.put("broenable", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		});
	}
	
	/**
	 * Sends nothing until a status has arrived. A blank battery field leaves the received
	 * bat_low_alert as it was, and so does a number too long for an int.
	 */
	@Override
	protected void function() {
		if(obj!=null){
			String bat_alarm = bat_num_val_item.getText().toString();
			if(!TextUtils.isEmpty(bat_alarm)){
				try {
					int val = Integer.parseInt(bat_alarm); 
					obj.put("bat_low_alert", val);
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// The whole received object goes back with its edits, so any key this screen never
			// touches is returned to the device unchanged.
			device.setDoorBellStatus(obj.toString());
		}
	}
	
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (0 == msg.what) {
				hideProgressDialog();
				try {
					// obj is non-null here because message 0 is posted only after a successful
					// parse. All four values are read before any view changes, so a missing key
					// leaves every view as it was.
					int pir_enable = obj.getInt("pir_enable");
					int pir_alarm_count = obj.getInt("pir_alarm_count");
					int broenable = obj.getInt("broenable");
					int bat_low_alert = obj.getInt("bat_low_alert");
					bat_num_val_item.setText(""+bat_low_alert);
					// Any nonzero pir_enable shows as on, for example 2 checks the box as 1 would.
					if(pir_enable == 0){
						onoff_item.setChecked(false);
					}else{
						onoff_item.setChecked(true);
					}
					if(broenable == 0){
						onoff_broenable_item.setChecked(false);
					}else{
						onoff_broenable_item.setChecked(true);
					}
					
					if(pir_alarm_count == 2){
						time1_item.setImageResource(R.drawable.select_ok);
						time2_item.setImageBitmap(null);
						time3_item.setImageBitmap(null);
					}else if(pir_alarm_count == 1){
						time1_item.setImageBitmap(null);
						time2_item.setImageResource(R.drawable.select_ok);
						time3_item.setImageBitmap(null);
					}else if(pir_alarm_count == 0){
						time1_item.setImageBitmap(null);
						time2_item.setImageBitmap(null);
						time3_item.setImageResource(R.drawable.select_ok);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }else if(1==msg.what){
            	// Timeout path: it only closes the dialog, and a reply that arrives later still
            	// fills the views.
            	try {
                	hideProgressDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else if(2 == msg.what){
            	// arg1 holds nResult from setParamsResult. A value other than 0 or 1 shows no
            	// toast and keeps the screen open.
            	if(msg.arg1 == 0){
            		showToast(getResources().getString(R.string.alias_setting_failes));
            	}else if(msg.arg1 == 1){
            		showToast(getResources().getString(R.string.alias_setting_success));
            		finish();
            	}
            }
		}
	};
	

	@Override
	public void getParamsResult(long userid, String params) {
		System.out.println("---------params  == "+params+"---------");
		// Replies for other devices are dropped.
		if (userid == device.getUserid()) {
			try {
				// If parsing fails, obj keeps its previous value, which is null on the first
				// reply, and message 0 is not sent.
				obj = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setParamsResult(long userid, long nType, int nResult) {
		System.out.println("--------nType = "+Integer.toHexString((int)nType)+" nResult=="+nResult);
		if (userid == device.getUserid()){
			// arg1 carries nResult for message 2; arg2 is 0 and is not read.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}
	
	
	

}
