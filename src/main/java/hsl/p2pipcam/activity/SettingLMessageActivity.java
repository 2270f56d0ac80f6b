/*
 * Shows and edits a doorbell's message-recording settings, which are an on/off switch and a choice
 * among three time rows. onCreate registers the activity as the DeviceManager's doorbell status
 * listener and asks the device for its status. The reply arrives in getParamsResult as JSON, is
 * kept in obj, and freshHandler then copies messagerecord and messagerecord_times onto the views.
 * Clicks edit obj in place, and function() sends the whole object back with setDoorBellStatus. The
 * outcome of that send returns through setParamsResult and freshHandler, and the listener is
 * cleared in onDestroy.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DoorbellStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingLMessageActivity extends BaseActivity implements
		DoorbellStatusListener {
	private DeviceManager deviceManager;
	private Device device;
	private FrameLayout time1_view, time2_view, time3_view;
	private ImageView time1_item, time2_item, time3_item;
	private CheckBox onoff_item;
	/**
	 * Last status reported by the device; it stays null until getParamsResult parses a reply, and
	 * the click handlers only write to it once it is set.
	 */
	private JSONObject obj;
	/**
	 * Handles three message kinds: 0 after a status was parsed, 1 from the timeout posted in
	 * onCreate, and 2 carrying the set result in arg1.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				try {
					int messagerecord = obj.getInt("messagerecord");
					int messagerecord_times = obj.getInt("messagerecord_times");
					// Any nonzero messagerecord counts as on.
					if(messagerecord == 0){
						onoff_item.setChecked(false);
					}else{
						onoff_item.setChecked(true);
					}
					// Values 0, 1 and 2 tick the first, second or third row and clear the other
					// two; any other value leaves the icons as they were.
					if(messagerecord_times == 0){
						time1_item.setImageResource(R.drawable.select_ok);
						time2_item.setImageBitmap(null);
						time3_item.setImageBitmap(null);
					}else if(messagerecord_times == 1){
						time1_item.setImageBitmap(null);
						time2_item.setImageResource(R.drawable.select_ok);
						time3_item.setImageBitmap(null);
					}else if(messagerecord_times == 2){
						time1_item.setImageBitmap(null);
						time2_item.setImageBitmap(null);
						time3_item.setImageResource(R.drawable.select_ok);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(msg.what == 1){
				hideProgressDialog();
			}else if(msg.what == 2){
				// arg1 carries nResult from setParamsResult: 0 shows a failure toast, 1 shows
				// success and closes the screen, and other values do nothing.
				if(msg.arg1 == 0){
					showToast(getResources().getString(R.string.alias_setting_failes));
				}else if(msg.arg1 == 1){
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_l_message_screen);
		initView();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDoorbellStatusListener(this);
		device = deviceManager.getDevice(did);
		device.getDoorBellStatus();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// hide the progress dialog if the device does not answer in time
		freshHandler.sendEmptyMessageDelayed(1, 10000);
	}

	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setDoorbellStatusListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.l_msg_lable));
		setBackText(getResources().getString(R.string.back));
		onoff_item = (CheckBox) findViewById(R.id.onoff_item);
		time1_view = (FrameLayout) findViewById(R.id.time1_view);
		time2_view = (FrameLayout) findViewById(R.id.time2_view);
		time3_view = (FrameLayout) findViewById(R.id.time3_view);
		time1_item = (ImageView) findViewById(R.id.time1_item);
		time2_item = (ImageView) findViewById(R.id.time2_item);
		time3_item = (ImageView) findViewById(R.id.time3_item);
		time1_view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				time1_item.setImageResource(R.drawable.select_ok);
				time2_item.setImageBitmap(null);
				time3_item.setImageBitmap(null);
				if(obj != null){
					try {
						// The tick moves even while obj is null, but the choice is only recorded
						// once a status has arrived.
						obj.put("messagerecord_times", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		time2_view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				time1_item.setImageBitmap(null);
				time2_item.setImageResource(R.drawable.select_ok);
				time3_item.setImageBitmap(null);
				if(obj != null){
					try {
						obj.put("messagerecord_times", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		time3_view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				time1_item.setImageBitmap(null);
				time2_item.setImageBitmap(null);
				time3_item.setImageResource(R.drawable.select_ok);
				if(obj != null){
					try {
						obj.put("messagerecord_times", 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		onoff_item.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(obj != null){
					// The checkbox state after the click maps to messagerecord 1 when checked and
					// 0 when unchecked.
					if(onoff_item.isChecked()){
						try {
							obj.put("messagerecord", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							obj.put("messagerecord", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Sends the edited settings as a JSON string; before any status has been received there is
	 * nothing to send, so the call does nothing.
	 */
	protected void function() {
		if (obj != null) {
			device.setDoorBellStatus(obj.toString());
		}
	}

	public void getParamsResult(long userid, String params) {
		System.out.println("---------params  == " + params + "---------");
		// Results are ignored unless they are for this activity's device, matched by user id.
		if(userid == device.getUserid()){
			try {
				// A reply that is not valid JSON throws before the assignment, so obj keeps its
				// old value and only the timeout hides the dialog.
				obj = new JSONObject(params);
				// Widget updates are posted to freshHandler so they run on the thread whose looper
				// the handler was built on, not inside this callback.
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setParamsResult(long userid, long nType, int nResult) {
		if(userid == device.getUserid()){
			// Posts what 2 with nResult as arg1; nType is not used.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}
}
