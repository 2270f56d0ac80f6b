/*
 * Runs the second half of Wi-Fi setup for a camera: it pushes the SSID and password received from
 * WifiConnectionActivity to the device, then lists devices that answer a local search. For types 2
 * and 3 the credentials go out as sound through VoicePlayer, and five seconds later through
 * ElianNative in an AsyncTask. Every other type uses SendTask, which repeats Neeze sends on a
 * worker thread. Meanwhile freshHandler counts down from 60 on screen, and handler runs
 * deviceManager.searchDevice every 4 s from the 20 s mark. Search answers arrive through
 * CallBack_SearchDevice and reach listData only through freshHandler messages; isExit, set on
 * leaving, stops both loops.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.broadcom.neeze.Neeze;
import com.mediatek.elian.ElianNative;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.adapter.SearchCameraAdapter;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class WifiBindActivity extends BaseActivity implements PullToRefreshListView.OnRefreshListener {

	/**
	 * Device kind from the launching intent (0 to 3 in the branches below); 2 and 3 select the
	 * sound and Elian path, and any other value selects the Neeze path.
	 */
	private int type;
	private ImageView type_item;
	private AnimationDrawable leftAnimationDrawable;
	private AnimationDrawable rightAnimationDrawable;
	private ImageView wifi_conn1_item;
	private ImageView wifi_conn2_item;
	private TextView num_item;
	private FrameLayout tosat_item;
	private PullToRefreshListView list_devices;
	private LinearLayout toast_view;
	private DeviceManager deviceManager;
	private SearchCameraAdapter searchCameraAdapter;
	private String wifi_name;
	private String wifi_pwd;
	/**
	 * Device IDs already listed, mapped to their MAC; only its keys are read, to drop repeated
	 * search answers.
	 */
	private Map<String, String> macMap = new HashMap<String, String>();
	/**
	 * Backing list of the adapter; it changes only inside freshHandler's message 3.
	 */
	private List<DeviceModel> listData = new ArrayList<DeviceModel>();
	/**
	 * Set when the screen is left; read by handler and by SendTask's background loops to stop
	 * them.
	 */
	private boolean isExit = false;
	private VoicePlayer player;
	private String key;
	/**
	 * Seconds left on the on-screen countdown; freshHandler lowers it by one per tick and shows
	 * the list at 0.
	 */
	private int num = 60;

	/**
	 * Receives the message queued 5 s after onCreate starts sound playback; it logs the Elian
	 * versions and starts the Elian send off the main thread.
	 */
	private Handler sendElianhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int libVersion = ElianNative.GetLibVersion();
			int protoVersion = ElianNative.GetProtoVersion();
			System.out.println("elian libVersion==" + libVersion
					+ " protoVersion==" + protoVersion);
			new SendElianTask().execute();
		};
	};

	private class SendElianTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			System.out.println("send Elian ssid==" + wifi_name);
			ElianNative.InitSmartConnection(null, 0, 1);
			ElianNative.StartSmartConnection(wifi_name, wifi_pwd, key);
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_bind_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.initSearchDevice(this);
		// Defaults to 0 when the extra is missing; it is read before initView because the icon
		// choice depends on it.
		type = getIntent().getIntExtra("type", 0);
		// Phone's IPv4 address as the int from WifiInfo, passed on by WifiConnectionActivity (0
		// when absent); SendTask hands it to Neeze.
		mLocalIp = getIntent().getIntExtra("mLocalIp", 0);
		System.out.println("------mLocalIp------" + mLocalIp);
		initView();
		wifi_name = getIntent().getStringExtra("wifi_name");
		wifi_pwd = getIntent().getStringExtra("wifi_pwd");
		key = getIntent().getStringExtra("key");
		if (type == 2 || type == 3) {
			autoSetAudioVolumn(); 
			player = new VoicePlayer();
			// 19 frequencies, from 4000 to 7600 in steps of 200.
			player.setFreqs(new int[] {4000,4200, 4400, 4600,4800, 5000,5200, 5400, 5600,5800,6000,6200,6400,6600,6800,7000,7200,7400,7600});
			player.setListener(new VoicePlayerListener() {

				@Override
				public void onPlayStart(VoicePlayer arg0) {
				}

				@Override
				public void onPlayEnd(VoicePlayer arg0) {
					// When playback ends, a search is queued on handler 5 s later, in addition to
					// the one initView queued at 20 s.
					handler.sendEmptyMessageDelayed(0, 5000);
				}
			});
			// Playback is started on a separate thread; only the SSID and password are encoded
			// into sound, not the key.
			new Thread() {
				public void run() {
					super.run();
					player.play(
							DataEncoder.encodeSSIDWiFi(wifi_name, wifi_pwd),
							1, 200);
				};
			}.start();
			sendElianhandler.sendEmptyMessageDelayed(0, 5000);
		} else {
			new SendTask().execute();
		}
	}

	/**
	 * Sets the music stream to half its maximum, truncated, so a maximum of 15 gives 7; flag 0
	 * shows no volume UI.
	 */
	public void autoSetAudioVolumn() {
		AudioManager mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max*0.5),
				0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (type == 2) {
			ElianNative.StopSmartConnection();
		}
		deviceManager.unInitSearchDevice();
		// isExit stops handler's loop and SendTask at their next check; the removeMessages calls
		// drop what is already queued, including the countdown.
		isExit = true;
		freshHandler.removeMessages(0);
		handler.removeMessages(0);
		// player is null for types other than 2 and 3; stop runs on a new thread rather than on
		// the UI thread.
		if (player != null) {
			new Thread() {
				public void run() {
					super.run();
					player.stop();
				};
			}.start();
		}
	}

	/**
	 * Both indicators load the same animation resource; getDrawable must return an
	 * AnimationDrawable or the cast throws.
	 */
	private void startLeftAnimation() {
		wifi_conn1_item.setImageResource(R.drawable.wifi_con_anim);
		leftAnimationDrawable = (AnimationDrawable) wifi_conn1_item
				.getDrawable();
		leftAnimationDrawable.start();
	}

	private void startRightAnimation() {
		wifi_conn2_item.setImageResource(R.drawable.wifi_con_anim);
		rightAnimationDrawable = (AnimationDrawable) wifi_conn2_item
				.getDrawable();
		rightAnimationDrawable.start();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.wifi_bind_title_lable));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		type_item = (ImageView) findViewById(R.id.type_item);
		// Picks the device icon; a type outside 0 to 3 keeps the layout's image.
		if (type == 0) {
			type_item.setImageResource(R.drawable.wifi_dev_con_icon);
		} else if (type == 1) {
			type_item.setImageResource(R.drawable.wifi_dev_bat_con_icon);
		} else if (type == 2) {
			type_item.setImageResource(R.drawable.wifi_dev_ipc_con_icon);
		} else if (type == 3) {
			type_item.setImageResource(R.drawable.wifi_dev_qj_con_icon);
		}
		tosat_item = (FrameLayout) findViewById(R.id.tosat_item);
		toast_view = (LinearLayout) findViewById(R.id.toast_view);
		wifi_conn1_item = (ImageView) findViewById(R.id.wifi_conn1_item);
		wifi_conn2_item = (ImageView) findViewById(R.id.wifi_conn2_item);
		startLeftAnimation();
		startRightAnimation();
		num_item = (TextView) findViewById(R.id.num_item);
		num_item.setText(num + "");
		// The first countdown tick comes at 1 s and the first search at 20 s. With 1.1 s between
		// later ticks, num reaches 0 at about 65.9 s, and the list is shown on the next tick,
		// about 67 s in.
		freshHandler.sendEmptyMessageDelayed(0, 1000);
		handler.sendEmptyMessageDelayed(0, 20000);
		list_devices = (PullToRefreshListView) findViewById(R.id.list_devices);
		searchCameraAdapter = new SearchCameraAdapter(this, listData);
		list_devices.setAdapter(searchCameraAdapter);
		list_devices.setonRefreshListener(this);
		list_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Opens DeviceAddActivity with the chosen DeviceModel, reusing an existing
				// instance and clearing the activities above it. It then finishes this screen and
				// every screen registered in voiceConnetActivits, such as WifiToastActivity and
				// WifiConnectionActivity, before emptying that list.
				DeviceModel cm = (DeviceModel) arg0.getItemAtPosition(arg2);
				Intent intent = new Intent(WifiBindActivity.this,
						DeviceAddActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("model", cm);
				startActivity(intent);
				finish();
				for (Activity activity : voiceConnetActivits) {
					activity.finish();
				}
				voiceConnetActivits.clear();
			}
		});
	}

	/**
	 * Search loop: each message runs one search and queues the next one 4 s later until isExit is
	 * set; it also reveals the list once listData holds a device.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (isExit) {
					handler.removeMessages(0);
				} else {
					System.out.println("----------------开始搜索设备--------------");
					deviceManager.searchDevice();
					handler.sendEmptyMessageDelayed(0, 4000);
					if (listData.size() > 0) {
						list_devices.setVisibility(View.VISIBLE);
						toast_view.setVisibility(View.GONE);
						tosat_item.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	};

	/**
	 * Header back action: returns to DeviceAddActivity as the item click does, setting isExit
	 * before finish so the loops stop at once.
	 */
	protected void back() {
		Intent intent = new Intent(this, DeviceAddActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		isExit = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back does the same as back(), and the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, DeviceAddActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			isExit = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh() {
		deviceManager.searchDevice();
		freshHandler.sendEmptyMessageDelayed(4, 6000);
	}

	/**
	 * Runs on the UI thread. Message codes: 0 is a countdown tick, 2 refreshes the list, 3 adds a
	 * found device, 4 ends pull-to-refresh.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// At 0 the countdown stops rescheduling, and the list is shown even if it is
				// empty.
				if (num == 0) {
					searchCameraAdapter.notifyDataSetChanged();
					list_devices.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					tosat_item.setVisibility(View.VISIBLE);
				} else {
					num--;
					num_item.setText(num + "");
					freshHandler.sendEmptyMessageDelayed(0, 1100);
				}
			} else if (msg.what == 2) {
				searchCameraAdapter.notifyDataSetChanged();
				if (listData.size() > 0) {
					list_devices.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					tosat_item.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 3) {
				// Posted by CallBack_SearchDevice with a found device. It is added and the
				// adapter refreshed here on the handler's thread.
				listData.add((DeviceModel) msg.obj);
				searchCameraAdapter.notifyDataSetChanged();
				if (listData.size() > 0) {
					list_devices.setVisibility(View.VISIBLE);
					toast_view.setVisibility(View.GONE);
					tosat_item.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 4) {
				list_devices.onRefreshComplete();
			}
		};
	};

	/**
	 * Parses one search answer. A missing key or wrong value type throws JSONException, which is
	 * printed, and the answer is dropped. An answer is kept only if its DeviceID is non-empty, is
	 * not yet in macMap, and SmartConnect is not 0.
	 */
	public void CallBack_SearchDevice(String DeviceInfo) {
		try {
			JSONObject obj = new JSONObject(DeviceInfo);
			String strMac = obj.getString("Mac");
			String strDeviceName = obj.getString("DeviceName");
			String strDeviceID = obj.getString("DeviceID");
			String strIP = obj.getString("IP");
			int port = obj.getInt("Port");
			// This local shadows the field, so the activity's type is left untouched.
			int type = obj.getInt("DeviceType");
			int smartconnect = obj.getInt("SmartConnect");

			System.out.println("DID=" + strDeviceID + "    smartconnection==="
					+ smartconnect);

			// macMap is written here, before the model reaches listData, so a repeat answer that
			// arrives before message 3 is handled is still dropped.
			if (!macMap.containsKey(strDeviceID)
					&& !TextUtils.isEmpty(strDeviceID) && smartconnect != 0) {
				macMap.put(strDeviceID, strMac);
				DeviceModel model = new DeviceModel();
				model.setDevID(strDeviceID);
				model.setDevName(strDeviceName);
				model.setDevIP(strIP);
				model.setPort(port);
				model.setDevMac(strMac);
				model.setDeviceType(type);
				// 列表只在界面线程上改动，否则列表布局时会因数据已变而崩溃
				freshHandler.obtainMessage(3, model).sendToTarget();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onListViewTouch() {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * SendTask reads and writes mLocalIp, count and sendCount on its worker thread.
	 */
	private int mLocalIp;
	private int count = 0;
	private int sendCount = 0;

	/**
	 * Neeze sender for types other than 2 and 3. It waits 3 s, then runs up to 4 rounds of 10
	 * sends 200 ms apart, each round followed by 6 s. A full run takes about 3 + 4 × (2 + 6) = 35
	 * s, or less if isExit is set.
	 */
	private class SendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while (!isExit) {
				// count is only incremented in this code, so the four-round limit covers the life
				// of the activity.
				if (count == 4) {
					break;
				}
				try {
					System.out.println("send BroadcastWifi count==" + count);
					while (!isExit) {

						// sendCount returns to 0 only when a round completes. If a round is left
						// early through isExit, it is not reset.
						if (sendCount == 10) {
							sendCount = 0;
							break;
						}
						int interval = 8;
						int result = -1;
						Neeze.SetPacketInterval(interval);
						// The return value is only logged and does not change the loop.
						result = Neeze.send(wifi_name, wifi_pwd, mLocalIp,
								"hsmartlink20161010");
						System.out.println("result========" + result);

						Thread.sleep(200);
						sendCount++;
					}
					// Pause between rounds. An interrupt inside a round skips the rest of it, but
					// count still goes up.
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			System.out.println("-------end BroadcastWifi----------");
		}
	}

	static {
		// Loads the voiceRecog native library when the class is first initialized; if the library
		// is missing, this fails with UnsatisfiedLinkError.
		System.loadLibrary("voiceRecog");
	}
}
