/*
 * Shows the settings menu for one device and opens a separate settings screen for each row tapped,
 * passing the device model's ID as "did". The device is looked up from the "did" saved in the
 * instance state, or from the launching intent if none was saved. The device type decides which
 * rows are shown: type 3 shows the smart alarm row, types 0, 9 and 3 show the language row, and
 * types 8 and 9 hide several rows, show the landscape and message rows, and start a repeating
 * status poll. The poll runs through settingsStatusHandler and stops once back() or onDestroy()
 * clears isExit.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {
	private DeviceManager deviceManager;
	private Device device;
	private String did;
	private FrameLayout wifiSettingBtn,ftpSettingBtn,userSettingBtn,alarmSettingBtn,mailSettingBtn,sdcardSettingBtn,timeSettingBtn,apSettingBtn,smartAlarmSettingBtn,ddnsSettingBtn,aliasSettingBtn;
	private FrameLayout languageSettingBtn;

	private FrameLayout setting_info,setting_led,setting_onvif,setting_landscape,setting_l_msg,setting_update;
	/**
	 * Controls the polling loop: while it is true, each handled message queues the next one. It is
	 * never set back to true, so once cleared the poll stays stopped for this instance.
	 */
	private boolean isExit = true;
	// Polls the door settings status every 25 seconds while the screen is open
	private Handler settingsStatusHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This check stops a message that was already queued from starting the loop again
			// after the screen is left.
			if(isExit){
				device.setDoorSettingsStatus();
				// Only one message with what 0 is pending at any time, so the single
				// removeMessages(0) in onDestroy() is enough to cancel it.
				settingsStatusHandler.sendEmptyMessageDelayed(0, 25000);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The saved value comes first so a recreated activity reopens the same device. The intent
		// extra is used only when the saved value is null or empty, as on a first launch.
		if(savedInstanceState!=null){
			did = savedInstanceState.getString("did");
		}
		if(TextUtils.isEmpty(did)){
			did = getIntent().getStringExtra("did");
		}
		device = deviceManager.getDevice(did);
		// Every later step uses device, so the screen closes before any views are set up when the
		// ID has no matching device.
		if(device==null){
			finish();
			return;
		}

		initSettingView(); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isExit is cleared as well as the pending message removed, so a message being handled
		// right now cannot queue another one.
		isExit = false;
		settingsStatusHandler.removeMessages(0);
	}

	@Override
	protected void back() {
		// Clearing isExit here stops the poll at once, without waiting for onDestroy().
		isExit = false;
		finish();
	}

	private void initSettingView() {
		initHeaderView();
		hideFunction();
		// device is never null at this point because onCreate returns early otherwise. The title
		// is the device name, a space, then the localized settings label.
		if(device!=null)
			setTitleText(device.getDeviceModel().getDevName()+" "+getResources().getString(R.string.setting));
		else
			setTitleText(getResources().getString(R.string.setting));

		setting_info = (FrameLayout) findViewById(R.id.setting_info);
		wifiSettingBtn = (FrameLayout) findViewById(R.id.setting_wifi);
		ftpSettingBtn = (FrameLayout) findViewById(R.id.setting_ftp);
		userSettingBtn = (FrameLayout) findViewById(R.id.setting_user);
		alarmSettingBtn = (FrameLayout) findViewById(R.id.setting_alerm);
		mailSettingBtn = (FrameLayout) findViewById(R.id.setting_mail);
		sdcardSettingBtn = (FrameLayout) findViewById(R.id.setting_sdcard);
		timeSettingBtn = (FrameLayout) findViewById(R.id.setting_time);
		apSettingBtn = (FrameLayout) findViewById(R.id.setting_ap);
		smartAlarmSettingBtn = (FrameLayout) findViewById(R.id.setting_smart_alarm);
		ddnsSettingBtn = (FrameLayout) findViewById(R.id.setting_ddns);
		aliasSettingBtn = (FrameLayout) findViewById(R.id.setting_camera_alias);
		setting_led = (FrameLayout) findViewById(R.id.setting_led);
		setting_onvif = (FrameLayout) findViewById(R.id.setting_onvif);
		languageSettingBtn = (FrameLayout) findViewById(R.id.setting_language);
		setting_landscape = (FrameLayout)findViewById(R.id.setting_landscape);
		setting_l_msg = (FrameLayout)findViewById(R.id.setting_l_msg);
		setting_update = (FrameLayout)findViewById(R.id.setting_update);

		// Rows are hidden or shown by device type. For example, type 9 shows the language row,
		// hides the smart alarm row, and later loses the FTP, mail, AP, DDNS, LED, ONVIF and time
		// rows.
		if(device.getDeviceModel().getDeviceType() == 3)
			smartAlarmSettingBtn.setVisibility(View.VISIBLE);
		else
			smartAlarmSettingBtn.setVisibility(View.GONE);
		if (device.getDeviceModel().getDeviceType() == 0||
				device.getDeviceModel().getDeviceType() == 9||
				device.getDeviceModel().getDeviceType() == 3
				) {
			languageSettingBtn.setVisibility(View.VISIBLE);
		}else{
			languageSettingBtn.setVisibility(View.GONE);
		}
		// These two rows start hidden for every type and are turned on only in the type 8/9 branch
		// below.
		setting_landscape.setVisibility(View.GONE);
		setting_l_msg.setVisibility(View.GONE);
		if (device.getDeviceModel().getDeviceType() == 9		
				|| device.getDeviceModel().getDeviceType() == 8 ) {
			ftpSettingBtn.setVisibility(View.GONE);
			mailSettingBtn.setVisibility(View.GONE);
			apSettingBtn.setVisibility(View.GONE);
			ddnsSettingBtn.setVisibility(View.GONE);
			setting_led.setVisibility(View.GONE);
			setting_onvif.setVisibility(View.GONE);
			timeSettingBtn.setVisibility(View.GONE);
			setting_landscape.setVisibility(View.VISIBLE);
			setting_l_msg.setVisibility(View.VISIBLE);
			// Starts the poll now. From then on the handler repeats it every 25000 ms until isExit
			// is cleared.
			settingsStatusHandler.sendEmptyMessage(0);
		}

		// Every row gets the listener, including hidden ones, so onClick must have a case for
		// every row ID.
		wifiSettingBtn.setOnClickListener(this);
		ftpSettingBtn.setOnClickListener(this);
		userSettingBtn.setOnClickListener(this);
		alarmSettingBtn.setOnClickListener(this);
		mailSettingBtn.setOnClickListener(this);
		sdcardSettingBtn.setOnClickListener(this);
		timeSettingBtn.setOnClickListener(this);
		apSettingBtn.setOnClickListener(this);
		smartAlarmSettingBtn.setOnClickListener(this);
		ddnsSettingBtn.setOnClickListener(this);
		aliasSettingBtn.setOnClickListener(this);
		languageSettingBtn.setOnClickListener(this);

		setting_info.setOnClickListener(this);
		setting_led.setOnClickListener(this);
		setting_onvif.setOnClickListener(this);
		setting_landscape.setOnClickListener(this);
		setting_l_msg.setOnClickListener(this);
		setting_update.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the ID so a recreated instance can find the same device in onCreate.
		outState.putString("did", did);
	}

	@Override
	public void onClick(View v) {
		// Each case starts the matching screen with the device model's ID as "did". Every target
		// screen is expected to read that key.
		switch (v.getId()) {
		case R.id.setting_wifi:
			Intent it_wifi = new Intent(this, SwitchWifiActivity.class);
			it_wifi.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_wifi);
			break;
		case R.id.setting_info:
			Intent it_info = new Intent(this, SettingDeviceInfoActivity.class);
			it_info.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_info);
			break;
		case R.id.setting_ftp:
			Intent it_ftp = new Intent(this, SettingFtpActivity.class);
			it_ftp.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_ftp);
			break;
		case R.id.setting_user:
			Intent it_user = new Intent(this, SettingUserActivity.class);
			it_user.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_user);
			break;
		case R.id.setting_alerm:
			// The alarm row opens a different screen depending on type: types 8 and 9 open the PIR
			// screen, all other types open the general alarm screen.
			if(device.getDeviceModel().getDeviceType() == 8 || 
			   device.getDeviceModel().getDeviceType() == 9){
				Intent it_doorbell_sens = new Intent(this, SettingDoorBellPIRActivity.class);
				it_doorbell_sens.putExtra("did", device.getDeviceModel().getDevID());
				startActivity(it_doorbell_sens);
			}else{
				Intent it_alarm = new Intent(this, SettingAlarmActivity.class);
				it_alarm.putExtra("did", device.getDeviceModel().getDevID());
				startActivity(it_alarm);
			}
			
			break;
		case R.id.setting_mail:
			Intent it_email = new Intent(this, SettingMailActivity.class);
			it_email.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_email);
			break;
		case R.id.setting_sdcard:
			Intent it_sdcard = new Intent(this, SettingSdcardActivity.class);
			it_sdcard.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_sdcard);
			break;
		case R.id.setting_time:
			Intent it = new Intent(this, SettingDateActivity.class);
			it.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it);
			break;
		case R.id.setting_ap:
			Intent it_ap = new Intent(this, SettingApActivity.class);
			it_ap.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_ap);
			break;
		case R.id.setting_smart_alarm:
			Intent it_smart_alarm = new Intent(this, SettingSmartAlarmActivity.class);
			it_smart_alarm.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_smart_alarm);
			break;
		case R.id.setting_ddns:
			Intent it_ddns = new Intent(this, SettingDDNSActivity.class);
			it_ddns.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_ddns);
			break;
		case R.id.setting_camera_alias:
			Intent it_alias = new Intent(this, SettingAliasActivity.class);
			it_alias.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_alias);
			break;
		case R.id.setting_language:
			Intent it_dorrbell_language = new Intent(this, DoorbellLanguageSettingActivity.class);
			it_dorrbell_language.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_dorrbell_language);
			break;
		case R.id.setting_led:
			Intent it_led = new Intent(this, SettingLedActivity.class);
			it_led.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_led);
			break;
		case R.id.setting_onvif:
			Intent it_onvif = new Intent(this, SettingOnvifActivity.class);
			it_onvif.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_onvif);
			break;

		case R.id.setting_landscape:
			Intent it_hs = new Intent(this,HorizontalSettingActivity.class);
			it_hs.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_hs);
			break;
		case R.id.setting_l_msg:
			Intent it_msg = new Intent(this,SettingLMessageActivity.class);
			it_msg.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_msg);
			break;
		case R.id.setting_update:
			Intent it_update = new Intent(this,UpdateActivity.class);
			it_update.putExtra("did", device.getDeviceModel().getDevID());
			startActivity(it_update);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key clears isExit and finishes the activity, then the default key handling
		// still runs and its result is returned.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back();
		}
		return super.onKeyDown(keyCode, event);
	}


}
