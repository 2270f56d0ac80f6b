/*
 * Long-running Android service that owns the device manager and turns device alarm datagrams into
 * notifications. Datagrams reach recvListener from both the P2P library and a UDPSocketService
 * running on a pool thread. The listener posts them to recvHandler, so matching, deduplication
 * through existMap and notifyRecv all run on the service's main thread. onCreate must run first:
 * it loads the preferences, starts the UDP listener and device initialization in the background,
 * and registers the receiver that reconnects devices when the network returns. onStartCommand
 * toggles a foreground notification, and onDestroy tears everything down and ends the process.
 */
package hsl.p2pipcam.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.telberix.p2p.P2P;
import com.threadpool.ThreadPoolExecutor;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.store.DeviceDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeService extends Service {

	/**
	 * Alarm settings store opened in onCreate; notifyRecv reads its exit flag, so it must be set
	 * before any alert arrives.
	 */
	private SharedPreferences share;
	public static boolean isBackground = false;

	/**
	 * Wakes the screen: ACQUIRE_CAUSES_WAKEUP turns it on when the lock is acquired. The lock is
	 * then released at once, and ON_AFTER_RELEASE keeps the screen lit briefly afterwards rather
	 * than holding it.
	 */
	public void acquire() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "BridgeService");
		wakeLock.acquire();
		if (wakeLock.isHeld()) {
			wakeLock.release();
			Log.e("BridgeService", "------wake lock released");
		}

	}

	/**
	 * Builds and shows the alarm notification for one device unless the exit preference is true.
	 * warnType 41 to 44 select the call, PIR-alarm, low-battery and battery-removed texts; any
	 * other value leaves the message empty but still notifies. Sound, vibration, dialog and
	 * duration come from the AlarmBellSet preferences, which default to on, on, on and 30 seconds.
	 */
	public void notifyRecv(String did, int warnType) {
		
		boolean exit = share.getBoolean("exit", false);
		if(!exit){
		SharedPreferences share = getSharedPreferences("AlarmBellSet",
				Context.MODE_MULTI_PROCESS);
		String strDate = format.format(new Date());

		String message = "";
		if (warnType == 41) {
			message = getResources().getString(R.string.doorbell_call_lable);
		} else if (warnType == 42) {
			message = getResources().getString(R.string.doorbell_pir_alarm_lable);
		} else if (warnType == 43) {
			message = getResources().getString(R.string.doorbell_low_bat_lable);
		} else if (warnType == 44) {
			message = getResources().getString(R.string.doorbell_remove_bat_lable);
		}
		String title = getResources().getString(R.string.app_name);// 标题
		String titlePrompt = did + " " + message;
		Intent intent = new Intent();
		intent.setClass(this, DoorbellNotifytionActivity1.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("did", did);
		intent.putExtra("msg", message);
			// Only a call (41) carries the doorbell tag; every other alarm type passes 0 to the
			// activity.
			if (warnType == 41) {
				intent.putExtra("tag", DeviceManager.DOORBELL_TAG);
			} else {
				intent.putExtra("tag", 0);
			}
			intent.putExtra("time", strDate);
			intent.putExtra("message", message);
			Notification notify = new Notification(R.drawable.app, titlePrompt,
					System.currentTimeMillis());
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					R.drawable.app, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.notification_layout);
			notify.contentIntent = pendingIntent;
			notify.contentView = views;
			notify.contentView.setTextViewText(R.id.no_title, title);
			notify.contentView.setTextViewText(R.id.no_content, message);
			notify.contentView.setTextViewText(R.id.no_time, strDate);
			notify.contentView
					.setImageViewResource(R.id.no_img, R.drawable.app);
			notify.ledARGB = 0xff00ff00;
			notify.ledOnMS = 100; // 闪光时间
			notify.ledOffMS = 100;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;

			boolean sound_on_off = share.getBoolean("alarm_bell_on_off", true);
			boolean vibration_on_off = share.getBoolean(
					"alarm_vibration_on_off", true);
			boolean dialog_on_off = share.getBoolean("alarm_dialog_on_off", true);
			int len = share.getInt("alarm_bell_len", 30);

			if (sound_on_off) {
				notify.sound = Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.sms_received3);

			}
			if (vibration_on_off) {
				// Thirty one-second entries alternate off and on, giving about 30 seconds of
				// pulsed vibration.
				notify.vibrate = new long[] { 1000, 1000, 1000, 1000, 1000,
						1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
						1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
						1000, 1000, 1000, 1000, 1000, 1000, 1000 };
			}
			// Repeat sound/vibration until the notification is cancelled after len seconds
			if (sound_on_off || vibration_on_off) {
				notify.flags |= Notification.FLAG_INSISTENT;
				// With the default len of 30, this posts a cancel 30000 ms later.
				pauseHandler.sendEmptyMessageDelayed(0, len * 1000);
			}
			// The single fixed id 1514 means each new alarm replaces the previous one, and
			// pauseHandler cancels that same id.
			mCustomMgr.cancel(1514);
			mCustomMgr.notify(1514, notify);

			// When the dialog preference is on, the activity is also launched directly; the
			// notification is shown either way.
			if (dialog_on_off) {
				startActivity(intent);
			}

		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private DeviceManager deviceManager;
	private NotificationManager mCustomMgr;
	private NetWorkChangeReveiver netWorkChangeReveiver;
	private P2P p2p;
	/**
	 * Written on a pool thread in initDeviceManager and read in onDestroy, hence volatile; it
	 * stays null if destruction comes before that task runs.
	 */
	private volatile UDPSocketService udpSocketService;

	@Override
	public void onCreate() {
		super.onCreate();
		share = getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		System.out.println("-------启动后台服务-------");
		initDeviceManager();
		mCustomMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		netWorkChangeReveiver = new NetWorkChangeReveiver();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netWorkChangeReveiver, filter);
	}

	public void startForeGround() {
		startForeground(R.drawable.app,
				getNotification(getResources().getString(R.string.app_running)));
	}

	public void stopForeGround() {
		stopForeground(true);
	}

	/**
	 * Called on the UDP receive thread and registered with P2P. It only wraps the JSON and the
	 * sender address in a Bundle and forwards them to recvHandler, so all handling happens on the
	 * main thread.
	 */
	private UDPSocketService.RecvListener recvListener = new UDPSocketService.RecvListener() {
		
		@Override
		public void recvData(String data,String destHost) {
			Bundle obj = new Bundle();
			obj.putString("json", data);
			obj.putString("ip", destHost);
			Message msg = recvHandler.obtainMessage(0, obj);
			recvHandler.sendMessage(msg);
		}
	};

	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Last sendtimes value seen per device id, used to drop repeated copies of the same alarm.
	 */
	private Map<String, Integer> existMap = new HashMap<String, Integer>();

	/**
	 * Expects JSON with terminalNo, warnType and sendtimes; bad JSON or a missing key is caught
	 * and the packet ignored. Only the first device whose id matches is handled. A device with
	 * status 1 drops the packet without touching existMap.
	 */
	private Handler recvHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bObj = (Bundle) msg.obj;
			String data = bObj.getString("json");
			String ip = bObj.getString("ip");
			try {
				JSONObject obj = new JSONObject(data);
				final String did = obj.getString("terminalNo");
				int warnType = obj.getInt("warnType");
				int time = obj.getInt("sendtimes");
				for (final Device device : deviceManager.getDeviceList()) {
					if (device.getDeviceModel().getDevID().equals(did)) {
						if (device.getStatus() == 1) {
							return;
						}
						// For a known device, an alert fires only when sendtimes has grown: with 3
						// stored, a packet carrying 3 is silent and one carrying 4 alerts. The
						// first packet from a device always alerts.
						if (existMap.containsKey(did)) {
							int sendtime = existMap.get(did);
							if (sendtime < time) {
								// Stores the sender address for the device through DeviceDao; an
								// empty address, which UDPSocketService yields when the packet has
								// none, is skipped.
								if (!TextUtils.isEmpty(ip)) {
									System.out.println("----------recv device ip == "
											+ ip);
									DeviceDao.getInstance(
											getApplicationContext()).updateDeviceIp(
											did, ip);
								}
								// The reopen is handed to the pool so it does not hold the main
								// thread; status 100 skips the reopen but not the alert.
								if (device.getStatus() != 100) {
									ThreadPoolExecutor.getThreadPool().execute(
											new Runnable() {

												@Override
												public void run() {
													device.reOpenDevice();
												}
											});
								}
								acquire();
								notifyRecv(did, warnType);
							}
						} else {
							if (!TextUtils.isEmpty(ip)) {
								System.out.println("----------recv device ip == " + ip);
								DeviceDao.getInstance(getApplicationContext())
										.updateDeviceIp(did, ip);
							}
							if (device.getStatus() != 100) {
								ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

									@Override
									public void run() {
										device.reOpenDevice();
									}
								});
							}
							acquire();
							notifyRecv(did, warnType);
						}
						// Runs whether or not an alert fired, so the stored value always becomes
						// the latest packet's sendtimes.
						existMap.put(did.trim(), time);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("----Exception msg==" + e.getMessage());
			}
		}
	};

	/**
	 * Registers the listener with P2P first. It then creates the UDP socket and initializes the
	 * device manager on a pool thread, keeping socket binding and device start-up off the main
	 * thread.
	 */
	private void initDeviceManager() {
		p2p = P2P.getP2pInstance(getApplicationContext());
		p2p.setRecvListener(recvListener);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				udpSocketService = new UDPSocketService(recvListener,
						BridgeService.this);
				udpSocketService.startRevcDataThread();
				deviceManager.initialize();
			}
		});
	}

	@Override
	public void onDestroy() {
		System.out.println("-----退出服务----");
		// Stops the device sessions and the UDP loop before shutting down the shared pool, then
		// ends the whole process.
		deviceManager.destory();
		if (udpSocketService != null) {
			udpSocketService.ondestroy();
		}
		ThreadPoolExecutor.getThreadPool().shutdown();
		unregisterReceiver(netWorkChangeReveiver);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

	}

	/**
	 * tag 0 moves the service to the foreground with the running notification, tag 1 leaves the
	 * foreground, and an absent tag changes nothing. intent is null when the system restarts the
	 * service under START_STICKY, hence the check.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("-------onStartCommand启动后台服务-------");
		if (intent != null) {
			int tag = intent.getIntExtra("tag", -1);
			if (tag == 0) {
				startForeGround();
			} else if (tag == 1) {
				System.out.println("-----进入后台----");
				stopForeGround();
			}
		}
		return START_STICKY;
	}

	/**
	 * Ends the insistent alarm notification after the delay set in notifyRecv.
	 */
	private Handler pauseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mCustomMgr.cancel(1514);
		}
	};

	/**
	 * Builds the ongoing notification used by startForeGround; tapping it opens MainActivity as a
	 * launcher intent, and it shows the app name, the given message and the current time.
	 */
	private Notification getNotification(String message) {

		Date date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = f.format(date);

		String title = getResources().getString(R.string.app_name);// 标题
		String titlePrompt = title + " " + message;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(this, MainActivity.class);
		Notification notify = new Notification(R.drawable.app, titlePrompt,
				System.currentTimeMillis());
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				R.drawable.app, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		notify.contentIntent = pendingIntent;
		notify.contentView = views;
		notify.contentView.setTextViewText(R.id.no_title, title);
		notify.contentView.setTextViewText(R.id.no_content, message);
		notify.contentView.setTextViewText(R.id.no_time, strDate);
		notify.contentView.setImageViewResource(R.id.no_img, R.drawable.app);
		return notify;

	}

	/**
	 * Lets NetWorkChangeReveiver ignore its first broadcast.
	 */
	private boolean isFrist = true;

	public class NetWorkChangeReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registering for CONNECTIVITY_ACTION delivers the current sticky state at once;
			// skipping that first delivery means only later changes trigger a reconnect.
			if (isFrist) {
				isFrist = false;
			} else {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobileNet = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNet = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Reconnects only when Wi-Fi or mobile is connected, so a disconnect broadcast
				// does nothing. connectionDevice runs on the pool, off the receiver's thread.
				if ((wifiNet != null && wifiNet.isConnected())
						|| (mobileNet != null && mobileNet.isConnected())) {
					ThreadPoolExecutor.getThreadPool().execute(new Runnable() {

						@Override
						public void run() {
							deviceManager.connectionDevice();
						}
					});
				}
			}

		}
	}

}
