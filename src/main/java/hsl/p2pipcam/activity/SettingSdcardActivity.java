/*
 * Manages the camera's SD card. On start it requests 8225 for card status and size, and 10039 for
 * recording options. Each reply lands in its own callback, sdObj with code 0 and obj with code 3,
 * and freshHandler renders it. The format button, after confirmation, sends a fixed format command
 * under 8226. Saving sends the edited 10039 object under 8228. Both set outcomes come back through
 * setsdCardParamsResult, with the code in arg2 so the handler can tell a finished format, which
 * triggers a fresh 8225 read, from an ordinary save.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.SdCardListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SD 卡：8225 容量/剩余 (MB)，格式化经 8226；10039 录像设置，保存时整包写回 8228
 */
public class SettingSdcardActivity extends BaseActivity implements SdCardListener {

	private DeviceManager deviceManager;
	private Device device;
	private TextView statusItem, totalItem, freeItem;
	private Button formatBtn;
	private CheckBox coverItem;
	private EditText recordTimeItem;
	/** 8225 */
	private JSONObject sdObj;
	/** 10039，整包写回 */
	private JSONObject obj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sdcard_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setSdCardListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(8225);
		device.getParams(10039);
		// Single 5 s timeout for both reads. It only hides the progress dialog.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setSdCardListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_sdcard_title));
		setBackText(getResources().getString(R.string.back));
		statusItem = (TextView) findViewById(R.id.sdcard_tv_status);
		totalItem = (TextView) findViewById(R.id.sdcard_tv_total);
		freeItem = (TextView) findViewById(R.id.sdcard_tv_free);
		formatBtn = (Button) findViewById(R.id.sdcard_format_btn);
		coverItem = (CheckBox) findViewById(R.id.sdcard_cbox_cover);
		recordTimeItem = (EditText) findViewById(R.id.sdcard_edit_record_time);
		formatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 格式化会清空录像，先确认
				new AlertDialog.Builder(SettingSdcardActivity.this)
						.setMessage(R.string.set_sdcard_format_ask)
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showProgressDialog(getResources().getString(R.string.set_sdcard_formatting));
								// The format body is a fixed literal, not built from any read
								// object.
								device.setParams(8226, "{\"format\":1}");
							}
						})
						.setNegativeButton(R.string.str_cancel, null)
						.show();
			}
		});
	}

	@Override
	protected void function() {
		// Saving needs the 10039 object. Having only the 8225 reply is not enough.
		if (obj == null)
			return;
		try {
			obj.put("record_cover", coverItem.isChecked() ? 1 : 0);
			// Blank or non-numeric record time throws NumberFormatException. The broad catch shows
			// the failure toast, and record_cover stays changed in obj without being sent.
			obj.put("record_time", Integer.parseInt(recordTimeItem.getText().toString().trim()));
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(8228, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void sdCardGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				sdObj = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sdCardZyGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				obj = new JSONObject(params);
				freshHandler.sendEmptyMessage(3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setsdCardParamsResult(long userid, long nType, int nResult) {
		// nType is narrowed to int for the message. The codes compared later, 8226 and 8228, fit
		// unchanged.
		if (userid == device.getUserid()) {
			// arg2 区分格式化 (8226) 和录像设置 (8228)
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nResult, (int) nType));
		}
	}

	/** 0 容量到了，1 读取超时，2 设置结果 (arg1 结果, arg2 码)，3 录像设置到了 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// sd_status 0, or a missing key, shows no card. Any other value shows inserted.
				if (sdObj.optInt("sd_status") == 0) {
					statusItem.setText(getResources().getString(R.string.set_sdcard_none));
				} else {
					statusItem.setText(getResources().getString(R.string.set_sdcard_inserted));
				}
				// Sizes are shown as reported, with " MB" appended. Missing keys show "0 MB".
				totalItem.setText(sdObj.optInt("sd_total") + " MB");
				freeItem.setText(sdObj.optInt("sd_free") + " MB");
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				// The toast-and-reread path applies only to a format that returned 1. A failed
				// format and every 8228 result go to showSetResult.
				if (msg.arg1 == 1 && msg.arg2 == 8226) {
					// 格式化完成，重读容量
					hideProgressDialog();
					showToast(getResources().getString(R.string.set_sdcard_format_success));
					// The new reply re-enters sdCardGetParamsResult and message 0, refreshing the
					// status and size labels.
					device.getParams(8225);
				} else {
					showSetResult(msg.arg1);
				}
			} else if (msg.what == 3) {
				// Recording options are filled without hiding the dialog. Missing keys show
				// unchecked and "0".
				coverItem.setChecked(obj.optInt("record_cover") != 0);
				recordTimeItem.setText("" + obj.optInt("record_time"));
			}
		}
	};
}
