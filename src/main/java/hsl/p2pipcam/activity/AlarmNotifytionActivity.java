/*
 * Shows an alarm popup for one device and keeps its snapshot current through the DeviceManager
 * alarm listener. onCreate looks up the device and registers the listener. Snapshot callbacks
 * arrive off the UI thread, store the bitmap and post to a Handler that draws it. The play button
 * opens the play screen that matches the device type. Every close path goes through finish(),
 * which cancels the alarm notification. onDestroy unregisters the listener only if this is still
 * the newest popup.
 */
package hsl.p2pipcam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;

/**
 * 报警弹窗：设备名、时间、报警内容和报警抓图。关闭时取消通知 1514，按钮进入该设备的实时视频。
 * 入参 did、time、message；WVR（类型 1）另有 channel、type。
 */
public class AlarmNotifytionActivity extends BaseActivity implements
		AlarmNotityListener, OnClickListener {
	private DeviceManager deviceManager;
	private NotificationManager notifyManager;
	private Device device;
	private String did;
	private int channel;
	private ImageView snapItem;
	private Bitmap image;
	// 最新的弹窗：CLEAR_TOP 重开时旧窗口在新窗口之后才销毁，不能清掉新窗口的监听
	private static AlarmNotifytionActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the device check below, because the early finish() there uses
		// notifyManager in the overridden finish().
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		did = getIntent().getStringExtra("did");
		// Defaults to -1 when the intent carries no channel extra; only the type 1 branch in
		// onClick passes it on.
		channel = getIntent().getIntExtra("channel", -1);
		device = deviceManager.getDevice(did);
		// An unknown did closes the popup before any layout is set, and the notification is still
		// cancelled through finish().
		if (device == null) {
			finish();
			return;
		}
		setContentView(R.layout.alarm_notifytion_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.alarm_notify_title));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		((TextView) findViewById(R.id.alarm_name_item)).setText(device.getDeviceModel().getDevName());
		((TextView) findViewById(R.id.alarm_time_item)).setText(getIntent().getStringExtra("time"));
		((TextView) findViewById(R.id.alarm_msg_item)).setText(getIntent().getStringExtra("message"));
		snapItem = (ImageView) findViewById(R.id.alarm_snap_item);
		// 抓图可能先于本界面到达，先显示设备最新图片
		if (device.getBitmap() != null) {
			snapItem.setImageBitmap(device.getBitmap());
		}
		findViewById(R.id.alarm_play_btn).setOnClickListener(this);
		// current is set before the listener is registered, so a replaced popup's onDestroy sees
		// it is no longer current and leaves the new listener in place.
		current = this;
		deviceManager.setAlarmNotityListener(this);
	}

	// 报警抓图到达（非 UI 线程）
	private Handler handler = new Handler() {
		// Reads the shared image field at handling time, so several quick snapshots end up showing
		// only the latest one.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (image != null) {
				snapItem.setImageBitmap(image);
			}
		};
	};

	@Override
	public void callBack_SnapShot(Bitmap image) {
		// Runs on the callback thread. It only stores the bitmap, and drawing happens when the
		// Handler message reaches the UI thread.
		this.image = image;
		handler.sendEmptyMessage(0);
	}

	// 查看实时视频
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		int type = device.getDeviceModel().getDeviceType();
		// Type 1 goes to WvrDevicePlayActivity1 with the channel, 8 to BatDevicePlayActivity, 21
		// to Device360PlayActivity, and every other type to DevicePlayActivity.
		if (type == 1) {
			intent.setClass(this, WvrDevicePlayActivity1.class);
			intent.putExtra("channel", channel);
		} else if (type == 8) {
			intent.setClass(this, BatDevicePlayActivity.class);
		} else if (type == 21) {
			intent.setClass(this, Device360PlayActivity.class);
		} else {
			intent.setClass(this, DevicePlayActivity.class);
		}
		intent.putExtra("did", did);
		startActivity(intent);
		// Closing after the launch also cancels the notification through the finish() override.
		finish();
	}

	@Override
	public void finish() {
		// 关闭即取消报警通知
		notifyManager.cancel(1514);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending redraw so the handler does not touch the view after destruction.
		handler.removeMessages(0);
		// With CLEAR_TOP the old popup is destroyed after the new one is created; this check keeps
		// the old one from clearing the new listener.
		if (current == this) {
			current = null;
			deviceManager.setAlarmNotityListener(null);
		}
	}
}
