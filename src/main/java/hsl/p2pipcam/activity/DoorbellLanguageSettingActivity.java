/*
 * Reads and changes the language setting of one device, picked by the "did" intent extra. On open
 * it asks the device for its current value and shows a progress dialog. The reply comes back
 * through languageGetParamsResult and is posted to freshHandler, which marks the matching row.
 * Tapping a row only changes the local choice; function() sends it as JSON, and
 * setLanguageParamsResult reports the outcome through the same handler.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.DoorBellLanguageListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellLanguageSettingActivity extends BaseActivity implements
		View.OnClickListener, DoorBellLanguageListener {
	private DeviceManager deviceManager;
	private Device device;
	private FrameLayout jingyin_view,ch_view,en_view;
	private ImageView jingyin_item,ch_item,en_item;

	/**
	 * Holds 0, 1 or 2, matching the jingyin, ch and en rows. It is overwritten both by the
	 * device's reply and by each row tap.
	 */
	private int language = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_language_setting_screen);
		
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is registered before the device lookup, so onDestroy() must clear it even
		// when the screen finishes early.
		deviceManager.setDoorBellLanguageListener(this);
		
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if(device==null){
			finish();
			return;
		}
	    //0为静音，1为中文，2为英文
		if (device.getDeviceModel().getDeviceType()==8 || device.getDeviceModel().getDeviceType()==9) {
			// Types 8 and 9 hide the jingyin row, so only values 1 and 2 can be picked by tapping.
			jingyin_view.setVisibility(View.GONE);
		}
		device.getDoorBellLanguage();

		showProgressDialog(getResources().getString(
				R.string.having_get_alias_info));
		// Message 2 only hides the dialog, so the screen is not left blocked if the device never
		// replies.
		freshHandler.sendEmptyMessageDelayed(2, 5000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_doorbell_language_lable));
		setBackText(getResources().getString(R.string.back));
		
		
		ch_view = (FrameLayout)findViewById(R.id.ch_view);
		en_view = (FrameLayout)findViewById(R.id.en_view);
		jingyin_view = (FrameLayout)findViewById(R.id.jingyin_view);
		
		ch_item = (ImageView)findViewById(R.id.ch_item);
		en_item = (ImageView)findViewById(R.id.en_item);
		jingyin_item = (ImageView)findViewById(R.id.jingyin_item);
		
		ch_view.setOnClickListener(this);
		en_view.setOnClickListener(this);
		jingyin_view.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so device callbacks no longer reach this finished screen.
		deviceManager.setDoorBellLanguageListener(null);
	}
	
	@Override
	protected void function() {
		super.function();
		showProgressDialog(getResources().getString(R.string.setting_commit_lable));
		JSONObject obj = new JSONObject();
		try {
			// For example, choosing the ch row sends {"language":1}.
			obj.put("language", language);
			device.setDoorBellLanguage(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jingyin_view:
			language = 0;
			jingyin_item.setImageResource(R.drawable.select_ok);
			en_item.setImageBitmap(null);
			ch_item.setImageBitmap(null);
			break;
		case R.id.ch_view:
			language = 1;
			ch_item.setImageResource(R.drawable.select_ok);
			en_item.setImageBitmap(null);
			jingyin_item.setImageBitmap(null);
			break;
		case R.id.en_view:
			language = 2;
			en_item.setImageResource(R.drawable.select_ok);
			ch_item.setImageBitmap(null);
			jingyin_item.setImageBitmap(null);
			break;
		}
	}

	@Override
	public void languageGetParamsResult(final long userid,
			final String params) {
		// Callbacks are shared across devices, so replies for other devices are ignored by
		// comparing userid.
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(params);
				language = obj.getInt("language");
				// The value goes in both arg1 and arg2; the handler reads only arg1. The views are
				// changed in freshHandler rather than here.
				Message msg = freshHandler.obtainMessage(0, language, language);
				freshHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLanguageParamsResult(long userid, long commond_id,
			int succeed) {
		if (userid == device.getUserid()){
			// The handler treats succeed == 1 as success and any other value as failure.
			Message msg = freshHandler.obtainMessage(1, succeed, 1);
			freshHandler.sendMessage(msg);
		}
		
	}
	
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Message codes: 1 is the result of a set request, 0 is the current value read from
			// the device, and 2 is the 5-second timeout.
			if (msg.what == 1) {
				hideProgressDialog();
				if (msg.arg1 == 1) {
					showToast(getResources().getString(
							R.string.alias_setting_success));
					// The screen closes only on success; after a failure it stays open so the user
					// can try again.
					finish();
				} else {
					showToast(getResources().getString(
							R.string.alias_setting_failes));
				}
			} else if (msg.what == 0) {
				// A value outside 0 to 2 leaves the marks unchanged, but the dialog still closes.
				if (msg.arg1 == 0) {
					jingyin_item.setImageResource(R.drawable.select_ok);
					ch_item.setImageBitmap(null);
					en_item.setImageBitmap(null);
				}else if(msg.arg1 == 1){
					en_item.setImageBitmap(null);
					jingyin_item.setImageBitmap(null);
					ch_item.setImageResource(R.drawable.select_ok);
				}else if(msg.arg1 == 2){
					en_item.setImageResource(R.drawable.select_ok);
					ch_item.setImageBitmap(null);
					jingyin_item.setImageBitmap(null);
				}
				
				hideProgressDialog();
			} else if (msg.what == 2) {
				hideProgressDialog();
			}
		}
	};
}
