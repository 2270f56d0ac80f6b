/*
 * Shows an incoming alarm or doorbell screen for the device named by the "did" extra. The screen
 * includes the alarm message text, the device's last snapshot and three frame animations. It is
 * resolved by answer, reject, Back or a 30-second timeout. Answering picks the play screen from
 * the device type, 9 or 8. Rejecting a doorbell-tagged ring runs sendDoorBellControl on a worker
 * pool, which hangs up, may reopen the device, waits for status 100 to send a control command and
 * then closes the device. Each exit cancels notifications 1514 and 1515, and isFinish plus
 * removing message 3 keep the timeout from acting after a choice.
 */
package hsl.p2pipcam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.threadpool.ThreadPoolExecutor;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.MySliderRelativeLayout1;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellNotifytionActivity1 extends BaseActivity implements
		AlarmNotityListener, OnClickListener {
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
	private String time;
	private ImageView closeItem;
	private ImageView openItem;
	/**
	 * Kept from the intent so that onDestroy and the handler's answer path can use the id
	 * directly.
	 */
	private String did;
	private MySliderRelativeLayout1 slider_layout;
	private Date date;
	private int tag;
	private TextView title_item;
	private TextView msg_item;
	/**
	 * Alarm text from the "message" extra, shown in alarm_msg_item.
	 */
	private String msg;
	private ImageView leftItem;
	private ImageView rightItem;
	private AnimationDrawable leftAnimationDrawable;
	private AnimationDrawable rightAnimationDrawable;

	/**
	 * Set on every user exit as a guard beside removeMessages(3), so the timeout branch finishes
	 * only if no choice was made.
	 */
	public boolean isFinish = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen1);
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAlarmNotityListener(this);
		tag = getIntent().getIntExtra("tag", 0);
		msg=getIntent().getStringExtra("message");
		did=getIntent().getStringExtra("did");
		// An empty or missing did, or an id DeviceManager does not know, finishes at once with no
		// views or timeout set up; onDestroy still runs and removes did from the map.
		if(TextUtils.isEmpty(did)){
			finish();
		}
		else{
			device=deviceManager.getDevice(did);
			if(device!=null){
				time = getIntent().getStringExtra("time").toString();
				initDate();
				initView();
				// 30 * 1000 = 30000 ms until message 3 ends an unanswered ring.
				handler.sendEmptyMessageDelayed(3, 30 * 1000);
			}else{
				finish();
			}
		}
	}

	private void initDate() {
		try {
			// For example, a time part of 18:05:30 becomes "18:05"; on a parse failure time keeps
			// the raw string and date stays null.
			date = format.parse(time);
			time = timeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		title_item=(TextView) findViewById(R.id.title_item);
		title_item.setText(device.getDeviceModel().getDevName());
		msg_item=(TextView) findViewById(R.id.alarm_msg_item);
		msg_item.setText(msg);
		slider_layout = (MySliderRelativeLayout1) findViewById(R.id.door_slider_layout);
		slider_layout.setMainHandler(handler);
		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		if (device.getBitmap() != null) {
			// The snapshot is drawn as the view's background rather than its image, and clearing
			// the image bitmap keeps a foreground drawable from covering it.
			BitmapDrawable bd=new BitmapDrawable(getResources(),device.getBitmap());
			snap_image_item.setImageBitmap(null);
			snap_image_item.setBackgroundDrawable(bd);
		}
		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		// Three frame animations run for the life of the screen: the slider icon, then the left
		// and right items.
		startAnimation();
		
		leftItem=(ImageView) findViewById(R.id.left_item);
		rightItem=(ImageView) findViewById(R.id.right_item);
		startLeftAnimation();
		startRightAnimation();
		
		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	// 0: answer, 1: reject, 2: snapshot received, 3: ringing timed out
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				isFinish = true;
				handler.removeMessages(3);
				Intent intent =null;
				// Type 9 opens DoorbellPlayActivity2 and type 8 opens BatDevicePlayActivity; the
				// did extra is the one read in onCreate.
				if(device.getDeviceModel().getDeviceType()==9){
					intent = new Intent(DoorbellNotifytionActivity1.this,
							DoorbellPlayActivity2.class);
				}else if(device.getDeviceModel().getDeviceType()==8){
					intent = new Intent(DoorbellNotifytionActivity1.this,
							BatDevicePlayActivity.class);
				}
				intent.putExtra("did", did);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				notifyManager.cancel(1514);
				notifyManager.cancel(1515);
				
				finish();
			} else if (msg.what == 1) {
				DeviceManager.isDoorBellCalling = false;
				isFinish = true;
				handler.removeMessages(3);
				// For a doorbell-tagged ring the hang-up and control sequence runs on a pool
				// thread, so the screen can finish right away while that work continues.
				if (tag == DeviceManager.DOORBELL_TAG) {
					sendDoorBellControl();
				}
				notifyManager.cancel(1514);
				notifyManager.cancel(1515);
				finish();
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				// The image field only decides whether to refresh; the background is rebuilt from
				// device.getBitmap(), and the foreground image is cleared.
				if (image != null) {
					BitmapDrawable bd=new BitmapDrawable(getResources(),device.getBitmap());
					snap_image_item.setBackgroundDrawable(bd);
					snap_image_item.setImageBitmap(null);
				}
			} else if (msg.what == 3) {
				DeviceManager.isDoorBellCalling = false;
				if (!isFinish) {
					notifyManager.cancel(1514);
					notifyManager.cancel(1515);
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
		// Removes this id from the shared doorBellAlarmMap on every destroy, including the early
		// finish paths in onCreate.
		DeviceManager.doorBellAlarmMap.remove(did);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back acts as a reject: the same steps as the close button, with isDoorBellCalling
		// cleared last.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				sendDoorBellControl();
			}
			virbate();
			notifyManager.cancel(1514);
			notifyManager.cancel(1515);
			finish();
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
			DeviceManager.isDoorBellCalling = false;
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
			Intent intent = null;
			if(device.getDeviceModel().getDeviceType()==9){
				intent = new Intent(DoorbellNotifytionActivity1.this,
						DoorbellPlayActivity2.class);
			}else if(device.getDeviceModel().getDeviceType()==8){
				intent = new Intent(DoorbellNotifytionActivity1.this,
						BatDevicePlayActivity.class);
			}
			
			// Unlike the handler's answer path, this path takes the did extra from the device
			// model and calls virbate() before finishing.
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			notifyManager.cancel(1514);
			notifyManager.cancel(1515);
			virbate();
			finish();
			break;
		case R.id.close_doorbell_item:
			DeviceManager.isDoorBellCalling = false;
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				sendDoorBellControl();
			}
			virbate();
			notifyManager.cancel(1514);
			notifyManager.cancel(1515);
			finish();
			DeviceManager.isDoorBellCalling = false;
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
			break;
		}
	}
	
	/**
	 * Runs on the pool after the screen may already have finished, so it touches only the device
	 * and deviceManager fields, never views. The order is: hang up, optionally reopen, wait for
	 * status 100 and send the control, then close the device.
	 */
	private void sendDoorBellControl(){
		ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				deviceManager.sendHandUp(device.getDeviceModel().getDevID());
				// For status 11, 9 or 10 it pauses 500 ms and reopens the device before polling.
				if(device.getStatus()==11||device.getStatus()==9||device.getStatus()==10){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					device.reOpenDevice();
				}
				
				// wait up to 8 seconds for the device to come online
				int waitedSeconds=0;
				// Trace: the status is checked at most 8 times with 1000 ms sleeps between checks.
				// If it reads 100 on the third check, {"conntrol_type":1} is sent after about 2 s
				// and the loop breaks. If it never does, the loop ends after 8 failed checks
				// without sending anything.
				do{
					if(device.getStatus()==100){
						JSONObject obj=new JSONObject();
						try {
							obj.put("conntrol_type", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						device.setDoorBellControl(obj.toString());
						break;
					}else{
						waitedSeconds++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}while(waitedSeconds<8);
				System.out.println("-----------end send conntrol_type ---------");
				// A further 1000 ms pause comes before closeDevice, on both the sent and unsent
				// paths.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				device.closeDevice(device.getUserid());
			}
		});
		
	}

	private void startAnimation() {
		// Uses the ring_alarm_anim frames; the cast holds only if that resource is a frame
		// animation.
		ringItem.setImageResource(R.drawable.ring_alarm_anim);
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}
	
	private void startLeftAnimation(){
		leftItem.setImageResource(R.drawable.left_anim);
		leftAnimationDrawable=(AnimationDrawable) leftItem.getDrawable();
		leftAnimationDrawable.start();
	}
	
	private void startRightAnimation(){
		rightItem.setImageResource(R.drawable.right_anim);
		rightAnimationDrawable=(AnimationDrawable) rightItem.getDrawable();
		rightAnimationDrawable.start();
	}

	@Override
	public void callBack_SnapShot(Bitmap image) {
		this.image = image;
		handler.sendEmptyMessage(2);
	}

}
