/*
 * Shows and sets the camera's clock. Block 8214 supplies the device time in epoch seconds, a
 * whole-hour timezone and NTP settings, which freshHandler renders through formatTime. The sync
 * button captures the phone's current time and offset into syncNow and isSync. On save, function()
 * writes tz and the NTP fields into the read object and includes now only after a sync, sending
 * the result under 8213. Read and set replies arrive through DateListener callbacks filtered by
 * the device's user id.
 */
package hsl.p2pipcam.activity;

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
import hsl.p2pipcam.manager.listener.DateListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间设置：读 8214 (now 秒, tz 小时, ntp_enable, ntp_svr)，保存时写回 8213
 */
public class SettingDateActivity extends BaseActivity implements DateListener {

	private DeviceManager deviceManager;
	private Device device;
	private TextView nowItem;
	private EditText tzItem, ntpSvrItem;
	private CheckBox ntpItem;
	private Button syncBtn;
	private JSONObject obj;
	/** 按过“与手机同步” */
	private boolean isSync = false;
	/**
	 * Phone time in epoch seconds from the last sync press. It is sent as now only while isSync is
	 * true.
	 */
	private long syncNow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_date_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDateListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		device.getParams(8214);
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setDateListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.set_date_title));
		setBackText(getResources().getString(R.string.back));
		nowItem = (TextView) findViewById(R.id.date_tv_now);
		tzItem = (EditText) findViewById(R.id.date_edit_tz);
		ntpItem = (CheckBox) findViewById(R.id.date_cbox_ntp);
		ntpSvrItem = (EditText) findViewById(R.id.date_edit_ntp_svr);
		syncBtn = (Button) findViewById(R.id.date_sync_btn);
		syncBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取手机的时间和时区，保存时写入
				isSync = true;
				syncNow = System.currentTimeMillis() / 1000;
				// The offset at that instant, in milliseconds, is divided by 3600000 with integer
				// truncation. For example, 28800000 ms becomes 8, and 19800000 ms becomes 5.
				int tz = TimeZone.getDefault().getOffset(syncNow * 1000) / 3600000;
				tzItem.setText("" + tz);
				nowItem.setText(formatTime(syncNow, tz));
			}
		});
	}

	/** 设备时间按 tz 显示 */
	private String formatTime(long now, int tz) {
		// The zone is fixed to GMT so the already shifted epoch value prints unchanged. For
		// example, now 0 with tz 8 gives (0 + 28800) * 1000 ms, printed as 1970-01-01 08:00:00.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The 3600L literal keeps the shift in long arithmetic before the multiply by 1000.
		return format.format(new Date((now + tz * 3600L) * 1000));
	}

	@Override
	protected void function() {
		if (obj == null)
			return;
		try {
			// A blank or non-numeric tz throws NumberFormatException. The broad catch shows the
			// failure toast and nothing is sent.
			obj.put("tz", Integer.parseInt(tzItem.getText().toString().trim()));
			obj.put("ntp_enable", ntpItem.isChecked() ? 1 : 0);
			obj.put("ntp_svr", ntpSvrItem.getText().toString().trim());
			// 没同步就不写 now，免得把设备时钟拨回读取的时刻
			if (isSync) {
				obj.put("now", syncNow);
			} else {
				obj.remove("now");
			}
			showProgressDialog(getResources().getString(R.string.setting_commit_lable));
			device.setParams(8213, obj.toString());
		} catch (Exception e) {
			showToast(getResources().getString(R.string.alias_setting_failes));
			e.printStackTrace();
		}
	}

	@Override
	public void dateGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				obj = new JSONObject(params);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setDateParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nResult, 0));
		}
	}

	/** 0 参数到了，1 读取超时，2 保存结果 (arg1: 1 成功) */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// When now is missing, optLong gives 0, so the label shows the epoch start shifted
				// by tz.
				nowItem.setText(formatTime(obj.optLong("now"), obj.optInt("tz")));
				tzItem.setText("" + obj.optInt("tz"));
				ntpItem.setChecked(obj.optInt("ntp_enable") != 0);
				ntpSvrItem.setText(obj.optString("ntp_svr"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				showSetResult(msg.arg1);
			}
		}
	};
}
