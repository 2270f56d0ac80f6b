/*
 * Shows an incoming-doorbell screen for the device named by the "did" extra and resolves it in one
 * of three ways. Answering opens DoorbellPlayActivity1. Rejecting or pressing Back dismisses the
 * screen. A 30-second timeout closes it unanswered. The handler carries the answer and reject
 * paths as messages 0 and 1 beside the buttons, and it is also given to the slider layout. The
 * isFinish flag, together with removing pending message 3, keeps a late timeout from acting after
 * the user has chosen.
 */
package hsl.p2pipcam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.MySliderRelativeLayout;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DoorbellNotifytionActivity extends BaseActivity implements
		AlarmNotityListener, OnClickListener {
	/**
	 * Parses the full "time" extra; timeFormat then cuts it down to hours and minutes for display.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private Device device;
	private ImageView ringItem;
	private ImageView snap_image_item;
	private AnimationDrawable animationDrawable;
	private DeviceManager deviceManager;
	private NotificationManager notifyManager;
	private Bitmap image;
	private TextView nameItem;
	private String time;
	private TextView timeItem;
	private ImageView closeItem;
	private ImageView openItem;
	private MySliderRelativeLayout slider_layout;
	private Date date;
	/**
	 * Read from the "tag" extra with a default of 0; it is forwarded to the play screen on answer,
	 * and only when it equals DeviceManager.DOORBELL_TAG does a reject call setDoorBellBusy.
	 */
	private int tag;
	private TextView title_item;

	/**
	 * Set on every user exit (answer, reject, Back) as a guard beside removeMessages(3), so the
	 * timeout branch finishes the screen only if no choice was made.
	 */
	public boolean isFinish = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen);
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registers this activity with the shared DeviceManager so that snapshots arrive through
		// callBack_SnapShot.
		deviceManager.setAlarmNotityListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// An unknown device id ends the screen before any view or timeout is set up.
		if(device==null){
			finish();
			return;
		}
		time = getIntent().getStringExtra("time").toString();
		tag = getIntent().getIntExtra("tag", 0);
		initDate();
		initView();
		// Schedules the unanswered-ring timeout: message 3 after 30 * 1000 = 30000 ms.
		handler.sendEmptyMessageDelayed(3, 30 * 1000);
	}

	private void initDate() {
		try {
			// For example, a time part of 18:05:30 is shown as "18:05". If parsing fails, time
			// keeps the raw extra string and date stays null.
			date = format.parse(time);
			time = timeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		title_item=(TextView) findViewById(R.id.title_item);
		if(device!=null && device.getDeviceModel()!=null){
			title_item.setText(device.getDeviceModel().getDevName());
		}
		slider_layout = (MySliderRelativeLayout) findViewById(R.id.door_slider_layout);
		slider_layout.setMainHandler(handler);
		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		// Shows the device's last stored snapshot, if it has one, until callBack_SnapShot delivers
		// a newer one.
		if (device.getBitmap() != null) {
			snap_image_item.setImageBitmap(device.getBitmap());
		}
		nameItem = (TextView) findViewById(R.id.name_item);
		timeItem = (TextView) findViewById(R.id.time_item);
		nameItem.setText(device.getDeviceModel().getDevName());
		timeItem.setText(time);
		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		startAnimation();
		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	// 0: answer, 1: reject, 2: snapshot received, 3: ringing timed out
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Answer path: the same steps as tapping the open button, except that virbate() is not
			// called.
			if (msg.what == 0) {
				isFinish = true;
				handler.removeMessages(3);
				Intent intent = new Intent(DoorbellNotifytionActivity.this,
						DoorbellPlayActivity1.class);
				intent.putExtra("tag", tag);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				notifyManager.cancel(1514);

				finish();
			} else if (msg.what == 1) {
				DeviceManager.isDoorBellCalling = false;
				isFinish = true;
				handler.removeMessages(3);
				// Only a doorbell-tagged ring marks the device busy on reject; other tags just
				// close the screen.
				if (tag == DeviceManager.DOORBELL_TAG) {
					device.setDoorBellBusy();
				}
				notifyManager.cancel(1514);
				finish();
				// When DeviceManager reports the app running in the background, the task is also
				// sent behind other apps after finishing.
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				if (image != null) {
					snap_image_item.setImageBitmap(image);
				}
			} else if (msg.what == 3) {
				DeviceManager.isDoorBellCalling = false;
				// The calling flag is cleared even when the user already chose, but the screen is
				// finished only if no choice was made.
				if (!isFinish) {
					notifyManager.cancel(1514);
					finish();
					if (DeviceManager.isBackgroundRunning) {
						moveTaskToBack(true);
					}
				}
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this device's entry from the shared doorBellAlarmMap whenever the screen is
		// destroyed, whichever path closed it.
		if (device != null) {
			DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back acts as a reject: the same steps as the close button, with isDoorBellCalling
		// cleared after finish().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();
			}
			virbate();
			notifyManager.cancel(1514);
			finish();
			DeviceManager.isDoorBellCalling = false;
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_doorbell_item:
			isFinish = true;
			handler.removeMessages(3);
			Intent intent = new Intent(DoorbellNotifytionActivity.this,
					DoorbellPlayActivity1.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tag", tag);
			startActivity(intent);
			notifyManager.cancel(1514);
			virbate();
			finish();
			break;
		case R.id.close_doorbell_item:
			DeviceManager.isDoorBellCalling = false;
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();
			}
			virbate();
			notifyManager.cancel(1514);
			finish();
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
			break;
		}
	}

	/**
	 * Loads the ring_anim frames into the slider icon and starts them; the cast holds only if that
	 * resource is a frame animation.
	 */
	private void startAnimation() {
		ringItem.setImageResource(R.drawable.ring_anim);
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}

	@Override
	public void callBack_SnapShot(Bitmap image) {
		this.image = image;
		handler.sendEmptyMessage(2);
	}

}
