/*
 * Uploads a firmware file from the phone to a camera and asks the camera to install it. On start
 * it registers for alias and firmware callbacks and requests the device's alias parameters; their
 * sys_ver is shown as the device firmware through mHandler message 0. The file the user picks
 * becomes filePath. sureUpdate sends it only when the part of the file name before the first dot
 * equals that part of the device version, while forceUpdate skips this check. The firmware
 * callbacks then either confirm the upgrade or report the outcome through messages 1 and 2.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AliasListener;
import hsl.p2pipcam.manager.listener.SystemFirmwareListener;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity implements AliasListener, SystemFirmwareListener {

	private String filePath;
	private TextView pathTextview;
	private TextView deviceText;
	private TextView phoneText;
	private DeviceManager deviceManager;
	private Device device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAliasListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		deviceManager.setSystemFirmwareListener(this);
		pathTextview = (TextView) findViewById(R.id.path_text);
		deviceText = (TextView) findViewById(R.id.device_firmwave);
		phoneText = (TextView) findViewById(R.id.phone_firmwave);
		initHeaderView();
		device.getAliasParam();
	}

	/**
	 * Sets up the header directly, with the function button hidden and the back button calling
	 * back().
	 */
	@Override
	protected void initHeaderView() {
		backItem = (TextView) findViewById(R.id.back_item);
		titleItem = (TextView) findViewById(R.id.title_item);
		functionItem = (TextView) findViewById(R.id.fun_item);
		backItem.setText(R.string.back);
		functionItem.setVisibility(View.GONE);
		backItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				back();
			}
		});
	}

	/** 查找固件 */
	public void findFirmwave(View view) {
		// Any openable file type can be chosen; the reply comes to onActivityResult with request
		// code 1001.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");// 任意类型，任意后缀
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 1001);
	}

	/** Activity的回调函数 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1001) {
				Uri uri = data.getData();
				// filePath is the path part of a returned file Uri; the file name is its last
				// segment, for example /a/b/48.1.2.bin gives 48.1.2.bin. A content Uri is no file:
				// its bytes are copied under its shown name into the cache folder, and filePath is
				// that copy.
				filePath = uri.getPath().toString();
				if ("content".equals(uri.getScheme())) {
					try {
						Cursor cursor = getContentResolver().query(uri,
								new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
						cursor.moveToFirst();
						// getName keeps only the last segment of the display name, so the copy
						// always lands directly in the cache folder.
						File copy = new File(getCacheDir(), new File(cursor.getString(0)).getName());
						cursor.close();
						InputStream in = getContentResolver().openInputStream(uri);
						OutputStream out = new FileOutputStream(copy);
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
						in.close();
						out.close();
						filePath = copy.getPath();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i("file_path", filePath);
				pathTextview.setText(filePath);
				String[] temp = filePath.split("/");
				String fileName = "";
				if (temp.length > 0) {
					fileName = temp[temp.length - 1];
				}
				phoneText.setText(fileName);
			}
		}
	}

	/** 确认升级 */
	public void sureUpdate(View view) {
		// Both the device version and a chosen path must be shown before anything is sent.
		if (deviceText.getText().length() > 0 && pathTextview.getText().length() > 0) {
			String[] temp = filePath.split("/");
			if (temp.length > 0) {
				String fileName = temp[temp.length - 1];
				// Example: the file 48.1.2.bin gives 48 and the device version 48.0.9 gives 48, so
				// they match; 49.1.bin would show the mismatch toast.
				String fileHeader=fileName.split("\\.")[0];
				String localHeader=deviceText.getText().toString().split("\\.")[0];
				if(fileHeader.equals(localHeader)){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("path", filePath);
						jsonObject.put("filename", fileName);
						jsonObject.put("file_type", 1);
						// Size and MD5 are read from the file at filePath, which for a content Uri
						// is the cache copy.
						jsonObject.put("file_size", new File(filePath).length());
						jsonObject.put("md5", FileHelper.getFileMD5(new File(filePath)));
						Log.i("json_info", jsonObject.toString());
						showProgressDialog("更新固件.....");
						// Message 1 or 2 from the firmware callbacks closes this progress dialog.
						device.setDeviceFirmware(jsonObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					showToast("版本不匹配");
				}
			}
			
		} else {
			showToast("系统固件不能为空");
		}
	}

	/** 强制升级 */
	public void forceUpdate(View view) {
		// Only a chosen path is required; the request is the same as in sureUpdate but without the
		// version comparison.
		if (pathTextview.length() > 0) {
			String[] temp = filePath.split("/");
			if (temp.length > 0) {
				String fileName = temp[temp.length - 1];
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("path", filePath);
					jsonObject.put("filename", fileName);
					jsonObject.put("file_type", 1);
					jsonObject.put("file_size", new File(filePath).length());
					jsonObject.put("md5", FileHelper.getFileMD5(new File(filePath)));
					Log.i("json_info", jsonObject.toString());
					showProgressDialog("更新固件.....");
					device.setDeviceFirmware(jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			showToast("系统固件不能为空");
		}
	}

	@Override
	public void aliasGetParamsResult(long userid, String params) {
		hideProgressDialog();
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(params);
				Log.i("local_system_version", obj.getString("sys_ver"));
				// The version string goes through mHandler so the TextView is updated on the main
				// thread.
				Message msg = mHandler.obtainMessage(0, obj.getString("sys_ver"));
				mHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAliasParamsResult(long userid, long nType, int nResult) {

	}

	@Override
	public void suretransmission(long UserID, long nType, int nResult) {
		Log.i("trans_info2", String.valueOf(nResult));
		// The handler treats arg1 equal to 3 as success and every other value as failure.
		Message message = mHandler.obtainMessage(1, nResult, 0);
		mHandler.sendMessage(message);
	}

	@Override
	public void transmissionSuccess(long UserID, long nType, int nResult) {
		Log.i("trans_info1", String.valueOf(nResult));
		// Result 9 is answered with a confirm request that starts the install, and the dialog
		// stays open until suretransmission reports. Any other result ends with the failure toast.
		if (nResult == 9) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("confirm", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			device.systemUpgrade(jsonObject.toString());
		}else {
			mHandler.sendEmptyMessage(2);
		}
	}
 
	/**
	 * Created with the activity, so its messages run on the main thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				deviceText.setText((String) msg.obj);
				break;
			case 1:
				hideProgressDialog();
				if (msg.arg1 == 3) {
					showToast("升级成功");
				}else {
					showToast("升级失败");
				}
				break;
			case 2:
				hideProgressDialog();
				showToast("升级失败");
				break;

			default:
				break;
			}
		};
	};

}
