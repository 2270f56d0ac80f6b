/*
 * Reads and edits a device's FTP upload settings. onCreate requests them and schedules message 2
 * for four seconds later. FtpGetParamsResult parses the reply into the shared ftpModel, sets
 * isGetSuc and posts message 0, which copies the model into the fields. Each field's MyTextWitch
 * writes edits back into ftpModel as they are typed. function() serialises the model, including
 * dir and mode, which have no field here, and sends it; the outcome returns through
 * setFtpParamsResult as message 1.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import hsl.lugwayhome.R;
import hsl.p2pipcam.bean.FtpModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.FtpListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFtpActivity extends BaseActivity implements FtpListener{

	private EditText serverItem;
	private EditText portItem;
	private EditText userItem;
	private EditText passwdItem;
	private EditText timeItem;
	
	/**
	 * ftpModel is the only source for what function() sends. Both the device reply and the text
	 * watchers write into it.
	 */
	private FtpModel ftpModel = new FtpModel();
	
	private DeviceManager deviceManager;
	private Device device;
	
	
	/**
	 * Set once a reply for this device has parsed. Message 2 checks it to decide whether to report
	 * a failed read.
	 */
	private boolean isGetSuc = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ftp_screen);
		initView();
		showProgressDialog(getResources().getString(R.string.ftp_getparams));
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setFtpListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.getDeviceFtpParam();
		// Message 2 acts as a timeout check. If no reply has parsed by four seconds, the dialog
		// closes with a failure toast; otherwise it does nothing.
		freshHandler.sendEmptyMessageDelayed(2, 4*1000);
		
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setFtpListener(null);
	}



	@Override
	protected void function() {
		JSONObject obj = new JSONObject();
		// The catch below covers only a failed put while building the JSON. A refusal by the
		// device is reported later through message 1.
		try {
			obj.put("server", ftpModel.getServer());
			obj.put("upload_interval", ftpModel.getUpload_interval());
			obj.put("user", ftpModel.getUser());
			obj.put("pwd", ftpModel.getPasswd());
			obj.put("port", ftpModel.getPort());
			obj.put("dir", ftpModel.getDir());
			obj.put("mode", ftpModel.getMode());
			device.setDeviceFtpParam(obj.toString());
		} catch (JSONException e) {
			showToast(getResources().getString(R.string.ftp_setting_failed));
			e.printStackTrace();
		}
		
	}

	private void initView(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_ftp));
		setBackText(getResources().getString(R.string.back));
		serverItem = (EditText)findViewById(R.id.ftp_edit_server);
		portItem = (EditText)findViewById(R.id.ftp_edit_port);
		userItem = (EditText)findViewById(R.id.ftp_edit_user);
		passwdItem = (EditText)findViewById(R.id.ftp_edit_pwd);
		timeItem = (EditText)findViewById(R.id.ftp_edit_upload_interval_time);
		
		serverItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_server));
		portItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_port));
		userItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_user));
		passwdItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_pwd));
		timeItem.addTextChangedListener(new MyTextWitch(R.id.ftp_edit_upload_interval_time));
		
		
	}
	
	@Override
	public void FtpGetParamsResult(long userid, String ftpParam) {
		if(userid == device.getUserid()){
			try {
				JSONObject obj = new JSONObject(ftpParam);
				ftpModel.setServer(obj.getString("server"));
				ftpModel.setUpload_interval(obj.getInt("upload_interval"));
				ftpModel.setUser(obj.getString("user"));
				ftpModel.setPasswd(obj.getString("pwd"));
				// A port of 0 from the device is kept as 21.
				if(obj.getInt("port") == 0){
					ftpModel.setPort(21);
				}else{
					ftpModel.setPort(obj.getInt("port"));
				}
				ftpModel.setDir(obj.getString("dir"));
				ftpModel.setMode(obj.getInt("mode"));
				// Set only after every key has parsed. A missing key leaves ftpModel partly
				// updated, sends no message 0, and lets message 2 report the failed read.
				isGetSuc = true;
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}
	

	@Override
	public void setFtpParamsResult(long UserID, long nType, int nResult) {
		if(UserID == device.getUserid()){
			// arg1 carries nResult, and arg2 is 1 and is not read. In the handler, 0 means failure
			// and any other value means success and closes the screen.
			Message msg = freshHandler.obtainMessage(1, nResult, 1);
            freshHandler.sendMessage(msg);
		}
		
	}
	
	
	private Handler freshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				// Each setText here also fires that field's MyTextWitch, which writes the shown
				// text back into ftpModel. For example, an upload_interval above 3600 from the
				// device would be cleared and toasted at once.
				serverItem.setText(ftpModel.getServer());
				portItem.setText(""+ftpModel.getPort());
				userItem.setText(ftpModel.getUser());
				passwdItem.setText(ftpModel.getPasswd());
				timeItem.setText(""+ftpModel.getUpload_interval());
			}else if(msg.what == 1){
				if(msg.arg1 == 0){
					showToast(getResources().getString(R.string.ftp_setting_failed));
				}else{
					showToast(getResources().getString(R.string.ftp_setting_success));
					finish();
				}
			}else if(msg.what == 2){
				if(!isGetSuc){
					hideProgressDialog();
					showToast(getResources().getString(R.string.wifi_getparams_failed));
				}
			}
		};
	};
	
	
	private class MyTextWitch implements TextWatcher{
		
		/**
		 * Resource id of the EditText this watcher serves; afterTextChanged switches on it to pick
		 * the model field.
		 */
		private int id;
		

		public MyTextWitch(int id) {
			super();
			this.id = id;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String result = s.toString();
			switch (id) {
			case R.id.ftp_edit_server:
				ftpModel.setServer(result);
				break;
			case R.id.ftp_edit_port:
				// An empty port field falls back to 21; a number too long for an int is not taken.
				if(!TextUtils.isEmpty(result)){
					try{
						ftpModel.setPort(Integer.parseInt(result));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}else{
					ftpModel.setPort(21);
				}
				break;
			case R.id.ftp_edit_user:
				ftpModel.setUser(result);
				break;
			case R.id.ftp_edit_pwd:
				ftpModel.setPasswd(result);
				break;
			case R.id.ftp_edit_upload_interval_time:
				String uploadInterval = s.toString();
				if(!TextUtils.isEmpty(uploadInterval)){
					int interval = Integer.MAX_VALUE;// a number too long for an int is too long an interval
					try{
						interval = Integer.parseInt(uploadInterval);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					// Example: 3600 is kept, while 3601 or an unparseable entry such as "-" clears
					// the field and shows a toast. That clearing fires this watcher again with
					// empty text, which sets the interval to 0.
					if(interval <= 3600){ //input time < 1 hour
						ftpModel.setUpload_interval(interval);
					}else{
						timeItem.setText("");
						showToast(getResources().getString(R.string.alerm_uploadinterval_toolong1));
					}
				}else{
					// An empty field stores 0. This branch also runs right after the field is
					// cleared above.
					ftpModel.setUpload_interval(0);
				}
				
				break;

			default:
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
