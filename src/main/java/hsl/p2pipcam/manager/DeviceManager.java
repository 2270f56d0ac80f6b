/*
 * Keeps the app's list of cameras and related devices in memory, built from the device database,
 * and relays between the device SDKs, the p2p layer and the registered UI listeners. initialize()
 * loads the stored rows into Device objects, starts both SDKs with this manager and its
 * WvrDeviceManager as their callback objects, then opens each device; types 9 and 8 are also
 * registered with p2p. The CallBack_ methods take results, events, frames and alarms keyed by a
 * per-device user id, update the matching Device and forward to the listener for that kind of
 * data, skipping any listener that is null. Alarms are saved as message rows, announced through
 * one replaceable notification or a play-screen callback, and for types other than 1 followed by a
 * snapshot whose file path is written back to that row through sanpMap. One instance is shared
 * through getDeviceManager, and destory() tears it all down.
 */
package hsl.p2pipcam.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.telberix.p2p.P2P;
import com.telberix.p2p.UdpBroadcastService;
import com.threadpool.ThreadPoolExecutor;

import hsl.lugwayhome.R;
import hsl.p2pipcam.activity.AlarmNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.manager.listener.AlarmListener;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;
import hsl.p2pipcam.manager.listener.AliasListener;
import hsl.p2pipcam.manager.listener.ApListener;
import hsl.p2pipcam.manager.listener.DateListener;
import hsl.p2pipcam.manager.listener.DdnsListener;
import hsl.p2pipcam.manager.listener.DeviceMessageListener;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.DoorBellLanguageListener;
import hsl.p2pipcam.manager.listener.DoorbellStatusListener;
import hsl.p2pipcam.manager.listener.FtpListener;
import hsl.p2pipcam.manager.listener.MailListener;
import hsl.p2pipcam.manager.listener.MessageListListener;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.manager.listener.OnvifListener;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.manager.listener.QJPlayListener;
import hsl.p2pipcam.manager.listener.RecorderListener;
import hsl.p2pipcam.manager.listener.SdCardListener;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;
import hsl.p2pipcam.manager.listener.SwitchListener;
import hsl.p2pipcam.manager.listener.SystemFirmwareListener;
import hsl.p2pipcam.manager.listener.UserListener;
import hsl.p2pipcam.manager.listener.WifiListener;
import hsl.p2pipcam.manager.listener.WvrDevicePlayListener;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;
import hsl.p2pipcam.manager.listener.WvrMessageListener;
import hsl.p2pipcam.service.BridgeService;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.store.MessageDao;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理
 */
public class DeviceManager {
	/**
	 * Shared instance, created lazily by getDeviceManager(Context); the no-argument getter returns
	 * it as is, so it is null until the first call with a context.
	 */
	private static DeviceManager instance;
	// p2p封装的实例
	private P2P p2p;
	// 通知信息管理
	private NotificationManager mCustomMgr;
	// 设备操作相关数据库
	private DeviceDao deviceDao;
	// 设备报警消息相关操作数据库
	private MessageDao messageDao;
	// 远程设备管理类
	private WvrDeviceManager wvrDeviceManager;
	// 设备列表
	private List<Device> deviceList = new ArrayList<Device>();
	// 保存本地设备管理的上下文
	private Context context;
	// 通知时间格式
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// 抓拍图片文件名时间格式
	SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	// 最新一条消息通知时间
	private long lastNofifyTime = 0;

	public static boolean isBackgroundRunning = false;

	/**
	 * Preferences file "AlarmBellSet", opened in multi-process mode; CallBack_AlarmMessage reads
	 * its "exit" flag here, and showNotification reads the bell, vibration and dialog settings
	 * from the same file.
	 */
	private SharedPreferences share;
	private AlarmListener alarmListener;
	private AlarmNotityListener alarmNotityListener;

	/**
	 * One flag for all devices, set just before a snapshot is requested for an alarm and cleared
	 * by the first decodable snapshot that arrives for a device with a pending entry in sanpMap.
	 */
	private boolean isSnapShot = false;

	/**
	 * Sent as the "tag" extra when a notification opens a doorbell screen for alarm type 41;
	 * type-9 alarms of other types send 0 instead.
	 */
	public static final int DOORBELL_TAG = 1;

	/**
	 * Gates type-9 notifications. showNotification sets it and then skips every later type-9
	 * notification while it stays true; nothing in this class sets it back to false.
	 */
	public static boolean isDoorBellCalling = false;
	/**
	 * Device id mapped to true once a type-9 alarm has produced a notification; alarmMessage drops
	 * further type-9 alarms for an id that maps to true, before any message row is saved.
	 */
	public static Map<String, Boolean> doorBellAlarmMap = new HashMap<String, Boolean>();
	/**
	 * User id mapped to the message row id that is waiting for a snapshot; saveSnapShot looks the
	 * row up here and removes the entry after writing the picture path.
	 */
	private Map<Long, Integer> sanpMap = new HashMap<Long, Integer>();
	private DeviceStatusListener deviceStatusListener;
	private PlayListener playListener;

	private MessageListListener messageListListener;
	private DeviceMessageListener deviceMessageListener;

	private RecorderListener recorderListener;

	private MessageListener messageListener;

	private ApListener apListener;

	private DdnsListener ddnsListener;

	private AliasListener aliasListener;

	private DateListener dateListener;

	private SmartAlarmSetListener smartAlarmSetListener;

	private WifiListener wifiListener;

	private WvrDevicePlayListener wvrDevicePlayListener;

	private UserListener userListener;

	private MailListener mailListener;

	private SdCardListener sdCardListener;

	/**
	 * Lock that serializes alarmMessage, so the device lookup, message insert, notification and
	 * snapshot request for one alarm do not interleave with another alarm's.
	 */
	private Object object = new Object();

	private FtpListener ftpListener;

	private SystemFirmwareListener systemFirmwareListener;

	private DoorBellLanguageListener doorBellLanguageListener;
	private QJPlayListener qjPlayListener;

	private DoorbellStatusListener doorbellStatusListener;

	private OnvifListener onvifListener;

	public void setDoorbellStatusListener(
			DoorbellStatusListener doorbellStatusListener) {
		this.doorbellStatusListener = doorbellStatusListener;
	}

	/**
	 * Many setters also pass the same listener to wvrDeviceManager, so results from either SDK
	 * reach one UI listener; wvrDeviceManager is always created in the constructor, so these calls
	 * have a target.
	 */
	public void setDeviceStatusListener(
			DeviceStatusListener deviceStatusListener) {
		this.deviceStatusListener = deviceStatusListener;
		wvrDeviceManager.setDeviceStatusListener(deviceStatusListener);
	}

	public void setWifiListener(WifiListener wifiListener) {
		this.wifiListener = wifiListener;
		wvrDeviceManager.setWifiListener(wifiListener);
	}

	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
		wvrDeviceManager.setUserListener(userListener);
	}

	public void setMailListener(MailListener mailListener) {
		this.mailListener = mailListener;
		wvrDeviceManager.setMailListener(mailListener);

	}

	public void setSdCardListener(SdCardListener sdCardListener) {
		this.sdCardListener = sdCardListener;
	}

	public void setDateListener(DateListener dateListener) {
		this.dateListener = dateListener;
		wvrDeviceManager.setDateListener(dateListener);
	}

	public void setAlarmListener(AlarmListener alarmListener) {
		this.alarmListener = alarmListener;
	}

	public void setPlayListener(PlayListener playListener) {
		this.playListener = playListener;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setMessageListListener(MessageListListener messageListListener) {
		this.messageListListener = messageListListener;
	}

	public void setDeviceMessageListener(
			DeviceMessageListener deviceMessageListener) {
		this.deviceMessageListener = deviceMessageListener;
		wvrDeviceManager.setDeviceMessageListener(deviceMessageListener);
	}

	public void setFtpListener(FtpListener ftpListener) {
		this.ftpListener = ftpListener;

	}

	public void setAlarmNotityListener(AlarmNotityListener alarmNotityListener) {
		this.alarmNotityListener = alarmNotityListener;
	}

	public void setRecorderListener(RecorderListener recorderListener) {
		this.recorderListener = recorderListener;
		wvrDeviceManager.setRecorderListener(recorderListener);
	}

	/**
	 * 远程设备开关 listener
	 * 
	 * @param switchListener
	 */
	public void setSwitchListener(SwitchListener switchListener) {
		// There is no local field for this listener; only the remote manager keeps it, as with the
		// two WVR setters below.
		wvrDeviceManager.setSwitchListener(switchListener);
	}

	public void setApListener(ApListener apListener) {
		this.apListener = apListener;
	}

	public void setDdnsListener(DdnsListener ddnsListener) {
		this.ddnsListener = ddnsListener;
	}

	public void setAliasListener(AliasListener aliasListener) {
		this.aliasListener = aliasListener;
	}

	public void setSmartAlarmSetListener(
			SmartAlarmSetListener smartAlarmSetListener) {
		this.smartAlarmSetListener = smartAlarmSetListener;
		wvrDeviceManager.setSmartAlarmSetListener(smartAlarmSetListener);
	}

	public void setWvrDevicePlayListener(
			WvrDevicePlayListener wvrDevicePlayListener) {
		this.wvrDevicePlayListener = wvrDevicePlayListener;
		wvrDeviceManager.setWvrDevicePlayListener(wvrDevicePlayListener);
	}

	public void setWvrDeviceSettingListener(
			WvrDeviceSettingListener deviceSettingListener) {
		wvrDeviceManager.setDeviceSettingListener(deviceSettingListener);
	}

	public void setWvrMessageListener(WvrMessageListener wvrMessageListener) {
		wvrDeviceManager.setWvrMessageListener(wvrMessageListener);
	}

	/**
	 * 获取设备管理实例，不存在时创建
	 * 
	 * @param context
	 * @return
	 */
	public static DeviceManager getDeviceManager(Context context) {
		// The context is used only on the first call; later calls return the existing instance and
		// ignore their argument.
		if (instance == null) {
			instance = new DeviceManager(context);
		}
		return instance;
	}

	/**
	 * 获取已创建的设备管理实例
	 * 
	 * @return
	 */
	public static DeviceManager getDeviceManager() {
		return instance;
	}

	/**
	 * All collaborators are obtained here, so every member that touches p2p, the databases,
	 * notifications or the remote manager needs an instance built through this constructor first.
	 */
	public DeviceManager(Context context) {
		this.context = context;
		p2p = P2P.getP2pInstance(context);
		deviceDao = DeviceDao.getInstance(context);
		messageDao = MessageDao.getInstance(context);
		mCustomMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The remote manager gets a back-reference to this manager, and initialize() later
		// registers it as the WVR SDK callback.
		wvrDeviceManager = new WvrDeviceManager(DeviceManager.this, context);
		// Same preferences file that showNotification opens again locally, so changes made by
		// another process are read on each alarm.
		share = context.getSharedPreferences("AlarmBellSet",
				Context.MODE_MULTI_PROCESS);
		// Used only by sendWakeUp to send the UDP wake packet; the field itself is declared just
		// below.
		udpBroadcastService = new UdpBroadcastService();
	}

	private UdpBroadcastService udpBroadcastService;

	/**
	 * 初始化设备管理
	 */
	public void initialize() {
		// Rebuilds deviceList from the database each time, so calling initialize() again drops any
		// Device objects held before and creates new ones.
		List<DeviceModel> list = deviceDao.queryDevices();
		// 清空原有数据，重新加载
		deviceList.clear();

		if (list.size() > 0) {
			for (DeviceModel deviceModel : list) {
				// 根据数据库保存的信息，创建设备相关对象
				Device device = new Device();
				device.setDeviceModel(deviceModel);
				// Types 9 and 8 start with status 9 before any connection is made; other types
				// keep the Device's default status until an event arrives.
				if (device.getDeviceModel().getDeviceType() == 9
						|| device.getDeviceModel().getDeviceType() == 8) {
					device.setStatus(9);
				}
				deviceList.add(device);
			}
		}
		// 初始化智能模块相关操作
		DeviceSDK.initialize("");
		// Both SDKs are initialized and given their callback objects before any device is created
		// in the loop below.
		DeviceSDK.setCallback(this);
		DeviceSDK.networkDetect();

		// 初始化远程设备相关操作
		WvrDeviceSDK.initializeWvr("");
		WvrDeviceSDK.setWvrCallback(wvrDeviceManager);
		WvrDeviceSDK.NetworkDetect();

		// For every device createDevice() runs; types 9 and 8 are also added to p2p first and then
		// given status 9 a second time.
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDeviceType() == 9
					|| device.getDeviceModel().getDeviceType() == 8) {
				p2p.sendAddDevice(device.getDeviceModel().getDevID());
				device.setStatus(9);
			}
			device.createDevice();
			if (device.getDeviceModel().getDeviceType() == 9
					|| device.getDeviceModel().getDeviceType() == 8) {
				// Reports status 9 through CallBack_Event, the same path as a real device event,
				// so setDeviceStatus and every registered status listener see these devices as
				// status 9 straight after loading.
				CallBack_Event(device.getUserid(), 9L);
			}

		}
	}

	/**
	 * 判断手机网络是否可用
	 * 
	 * @return
	 */
	public boolean isMobileConnected() {
		return NetworkUtils.isMobileConnected(context);
	}

	public void sendAddDevice(String did) {
		p2p.sendAddDevice(did);
	}

	/**
	 * 唤醒设备
	 * 
	 * @param did
	 * @param ip
	 */
	public void sendWakeUp(final String did, final String ip) {
		// Nothing is sent when the phone has no network; otherwise up to three wake paths are
		// used, two of them on pool threads and the p2p one on the calling thread.
		if (NetworkUtils.isConnected(context)) {

			// The UDP wake packet to a known address is sent only when an ip is given, on a pool
			// thread so the caller does not block on the socket.
			if (!TextUtils.isEmpty(ip)) {
				ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						udpBroadcastService.sendBraodcast(ip, did);
					}
				});
			}

			// On Wi-Fi a LAN wake broadcast is also sent, carrying a JSON object with one
			// "device_id" field set to the did.
			if (NetworkUtils.isWifiConnected(context)) {
				ThreadPoolExecutor.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						// If the put fails, the exception is printed and the broadcast still goes
						// out with an empty JSON object.
						JSONObject o = new JSONObject();
						try {
							o.put("device_id", did);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						DeviceSDK.WakeBroadcast(o.toString());
					}
				});
			}
			// The p2p wake is sent whenever the network check passed, whether or not the two
			// broadcasts above were started.
			p2p.sendWakeUp(did);
		}
	}

	/**
	 * 挂断设备
	 * 
	 * @param did
	 */
	public void sendHandUp(String did) {
		p2p.sendHandUpDevice(did);
	}

	/**
	 * 初始化设备搜索
	 * 
	 * @param obj
	 */
	public void initSearchDevice(Object obj) {
		// Call this before searchDevice(); the given object becomes the SDK's search callback, and
		// unInitSearchDevice() releases the search when it is done.
		DeviceSDK.initSearchDevice();
		DeviceSDK.setSearchCallback(obj);
	}

	/**
	 * 搜索附近设备
	 */
	public void searchDevice() {
		DeviceSDK.searchDevice();
	}

	/**
	 * 释放设备搜索
	 */
	public void unInitSearchDevice() {
		DeviceSDK.unInitSearchDevice();
	}

	/**
	 * 查询安防设备防区列表布防状态
	 */
	public void refreshSmartDeviceStatus() {
		for (Device device : deviceList) {
			// Only type-3 devices whose status is 100 are queried; all others are left as they
			// are.
			if (device.getStatus() == 100
					&& device.getDeviceModel().getDeviceType() == 3) {
				device.getSmartAlarmCamList();
			}
		}
	}

	/**
	 * 刷新设备列表状态
	 */
	public void refreshDeviceList() {
		// Types 9 and 8 are refreshed by adding them to p2p again; every other type reopens its
		// own connection.
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDeviceType() == 9
					|| device.getDeviceModel().getDeviceType() == 8) {
				p2p.sendAddDevice(device.getDeviceModel().getDevID());
			} else {
				device.reOpenDevice();
			}
		}
	}

	/**
	 * 连接设备
	 */
	public void connectionDevice() {
		// Types 9 and 8 are only re-added to p2p; every other device is connected in list order on
		// the calling thread.
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDeviceType() == 9
					|| device.getDeviceModel().getDeviceType() == 8) {
				p2p.sendAddDevice(device.getDeviceModel().getDevID());
				continue;
			}
			try {
				device.connectionDevice();
				// Waits 50 ms after each connection, so the call blocks for at least 50 ms per
				// device that is not type 9 or 8, for example 500 ms for ten such devices. An
				// interrupt is printed and the loop goes on to the next device.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除设备
	 * 
	 * @param device
	 */
	public void deleteDevice(Device device) {
		// Every type is torn down here, 1 with its mounted channels as in destory(), 9 and 8 after
		// leaving p2p. The database row and stored messages are removed for every type, and the
		// list is re-sent to listeners.
		if (device.getDeviceModel().getDeviceType() != 9
				&& device.getDeviceModel().getDeviceType() != 8) {
			device.destoryDevice();
			if (device.getDeviceModel().getDeviceType() == 1) {
				for (MountDevice mountDevice : device.getWvrMountDeviceMap().values()) {
					mountDevice.destoryWvrMountDevice();
				}
			}
		} else if (device.getDeviceModel().getDeviceType() == 9
				|| device.getDeviceModel().getDeviceType() == 8) {
			p2p.sendDelDevice(device.getDeviceModel().getDevID());
			device.destoryDevice();
		}
		deviceList.remove(device);
		deviceDao.deleteDevice(device.getDeviceModel().getDevID());
		messageDao.deleteDeviceMessage(device.getDeviceModel().getDevID());
		if (deviceStatusListener != null) {
			deviceStatusListener.loadListData(deviceList);
		}
		if (deviceMessageListener != null) {
			deviceMessageListener.notifyChangeData();
		}

	}

	/**
	 * 修改设备
	 * 
	 * @param device
	 */
	public void updateDevice(Device device) {
		// The edited model is stored first, then the device is rebuilt from it, and types 9 and 8
		// are added to p2p again so the rebuilt device is registered there.
		deviceDao.updateDevice(device.getDeviceModel());
		device.reCreateDevice();
		if (device.getDeviceModel().getDeviceType() == 9
				|| device.getDeviceModel().getDeviceType() == 8) {
			p2p.sendAddDevice(device.getDeviceModel().getDevID());
		}

	}

	/**
	 * 摧毁设备
	 */
	public void destory() {
		// Each device is closed first; type 1 also closes its mounted channels, and types 9 and 8
		// are removed from p2p.
		for (Device device : deviceList) {
			device.destoryDevice();
			if (device.getDeviceModel().getDeviceType() == 1) {
				Map<Integer, MountDevice> map = device.getWvrMountDeviceMap();
				for (Map.Entry<Integer, MountDevice> entry : map.entrySet()) {
					MountDevice mountDevice = entry.getValue();
					mountDevice.destoryWvrMountDevice();
				}
			} else if (device.getDeviceModel().getDeviceType() == 9
					|| device.getDeviceModel().getDeviceType() == 8) {
				p2p.sendDelDevice(device.getDeviceModel().getDevID());
			}
		}

		// The SDKs are shut down only after every device has been closed, then the list is emptied
		// and p2p is destroyed; initialize() can rebuild the list from the database afterwards.
		DeviceSDK.unInitialize();
		WvrDeviceSDK.unInitLibWvr();
		deviceList.clear();
		p2p.onDestory();
	}

	/**
	 * 设置设备状态
	 * 
	 * @param userid
	 * @param status
	 */
	public void setDeviceStatus(long userid, int status) {
		// Only the first device with this user id is updated, because the loop returns after it.
		for (Device device : deviceList) {
			if (device.getUserid() != userid) {
				continue;
			}
			device.setStatus(status);
			// Status 100 triggers follow-up requests: type 3 asks for its alarm list, type 1 for
			// its mounted channels, types 9 and 8 for their alias and a fresh p2p add.
			if (status == 100) {
				if (device.getDeviceModel().getDeviceType() == 3) {
					device.getSmartAlarmCamList();
				} else if (device.getDeviceModel().getDeviceType() == 1) {
					device.getWvrDeviceParam(WvrDeviceManager.GET_PARAM_WVR_MOUNT);
				} else if (device.getDeviceModel().getDeviceType() == 9
						|| device.getDeviceModel().getDeviceType() == 8) {
					device.getAliasParam();
					p2p.sendAddDevice(device.getDeviceModel().getDevID());
				}
				// Every device that reaches status 100 also has its user parameters requested,
				// whatever its type.
				device.getUserParam();
			}
			return;
		}
	}

	/**
	 * Stores the mode reported by CallBack_P2PMode on the first device with this user id; an
	 * unknown id is ignored.
	 */
	private void setP2pMode(long userid, int type) {
		for (Device device : deviceList) {
			if (device.getUserid() == userid) {
				device.setP2pmode(type);
				return;
			}
		}
	}

	/**
	 * 设置设备图片
	 * 
	 * @param userid
	 * @param bitmap
	 */
	public void setDeviceBitmap(long userid, Bitmap bitmap) {
		for (Device device : deviceList) {
			if (device.getUserid() == userid) {
				device.setBitmap(bitmap);
				return;
			}
		}
	}

	/**
	 * 获取设备实例
	 * 
	 * @param did
	 * @return
	 */
	public Device getDevice(String did) {
		// Matches the stored device id exactly and returns the first match, or null when none
		// matches, including when did is null.
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDevID().equals(did)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * 获取设备实例
	 * 
	 * @param userid
	 * @param deviceType
	 * @return
	 */
	public Device getDevice(long userid, int deviceType) {
		// Returns only a type-1 device with this user id; alarmMessage calls it when the alarm
		// reports device type 1.
		for (Device device : deviceList) {
			if (device.getDeviceModel().getDeviceType() == 1
					&& device.getUserid() == userid) {
				return device;
			}
		}
		return null;
	}

	public Device getDevice(long userid) {
		for (Device device : deviceList) {
			// The counterpart of the overload above: it skips type-1 devices, so a type-1 device
			// and another device with the same user id resolve to different objects.
			if (device.getUserid() == userid
					&& device.getDeviceModel().getDeviceType() != 1) {
				return device;
			}
		}
		return null;
	}

	/**
	 * 保存设备
	 * 
	 * @param deviceModel
	 */
	public void saveDevice(DeviceModel deviceModel) {
		// The row is stored and the device created before it joins the list, so listeners are
		// handed a list that already contains it.
		deviceDao.saveDevice(deviceModel);
		Device device = new Device();
		device.setDeviceModel(deviceModel);

		device.createDevice();

		deviceList.add(device);
		if (deviceStatusListener != null) {
			deviceStatusListener.loadListData(deviceList);
		}

		if (deviceMessageListener != null) {
			deviceMessageListener.notifyChangeData();
		}
		// Types 9 and 8 get status 9 and are added to p2p after the listeners have been told of
		// the new list.
		if (device.getDeviceModel().getDeviceType() == 9
				|| device.getDeviceModel().getDeviceType() == 8) {
			device.setStatus(9);
			p2p.sendAddDevice(deviceModel.getDevID());
		}
		
	}

	/**
	 * 设置系统用户
	 * 
	 * @param userid
	 * @param result
	 */
	public void setDeviceSystemUser(long userid, String result) {
		try {
			// All six keys must be present; a missing key throws JSONException, which is printed,
			// and no device is changed.
			JSONObject json = new JSONObject(result);
			String user1 = json.getString("user1");
			String pwd1 = json.getString("pwd1");
			String user2 = json.getString("user2");
			String pwd2 = json.getString("pwd2");
			String user3 = json.getString("user3");
			String pwd3 = json.getString("pwd3");

			for (Device device : deviceList) {
				if (device.getUserid() != userid) {
					continue;
				}
				// Only the third user and password pair is stored on the device, and only on the
				// first device with this user id.
				device.setSystemUser(user3);
				device.setSystemPasswd(pwd3);
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setDeviceProtectionStatus(long userid, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// zone_arming is stored only on a type-3 device with this user id, then passed to the
			// status listener; other devices with the id are skipped.
			int zone_arming = jsonObj.getInt("zone_arming");
			for (Device device : deviceList) {
				if (device.getDeviceModel().getDeviceType() == 3
						&& device.getUserid() == userid) {
					device.setZoneArming(zone_arming);
					if (deviceStatusListener != null) {
						deviceStatusListener.receiveDeviceZoneArming(userid,
								zone_arming);
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setBatStatus(long userid, String param) {
		System.out.println("------------bat status param==" + param);
		try {
			JSONObject jsonObj = new JSONObject(param);
			// Both battery fields must be present or nothing is stored. The first device with this
			// user id keeps the two values and the whole parsed object.
			int batcapacity = jsonObj.getInt("batcapacity");
			int batstatus = jsonObj.getInt("batstatus");
			for (Device device : deviceList) {
				if (device.getUserid() != userid) {
					continue;
				}
				device.setBatcapacity(batcapacity);
				device.setBatstatus(batstatus);
				device.setStatusJson(jsonObj);
				if (deviceStatusListener != null) {
					deviceStatusListener.batStatusChange(userid, batcapacity,
							batstatus);
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setSystemFirmwareListener(
			SystemFirmwareListener systemFirmwareListener) {
		this.systemFirmwareListener = systemFirmwareListener;
	}

	/**
	 * Undecodable data (null bitmap) is ignored. When this device's alarm snapshot is pending, the
	 * picture is saved against its row; otherwise it only updates the device preview and listeners.
	 */
	public void CallBack_SnapShot(final long UserID, final byte[] buff,
			final int len) {
		final Bitmap bmp = BitmapFactory.decodeByteArray(buff, 0, len);
		if (bmp != null) {
			// A decodable picture is treated as the alarm snapshot only while a request is pending
			// and this user id has a waiting message row; the flag is cleared before the lock is
			// taken.
			if (isSnapShot && sanpMap.containsKey(UserID)) {
				isSnapShot = false;
				synchronized (sanpMap) {
					// The row may have been taken by another picture of this device since the check
					// above; then this one is dropped completely. It is not saved and not shown.
					if (!sanpMap.containsKey(UserID)) {
						return;
					}
					setDeviceBitmap(UserID, bmp);
					saveSnapShot(bmp, UserID);

					if (deviceStatusListener != null) {
						deviceStatusListener.receiveDeviceImage(UserID, bmp, 0);
					}
					if (deviceMessageListener != null) {
						deviceMessageListener.receiveDeviceImage(UserID, bmp, 0);
					}

					if (alarmNotityListener != null) {
						alarmNotityListener.callBack_SnapShot(bmp);
					}
				}
			} else {
				// Any other snapshot is only shown: it becomes the device preview and goes to both
				// listeners, and nothing is stored.
				setDeviceBitmap(UserID, bmp);

				if (deviceStatusListener != null) {
					deviceStatusListener.receiveDeviceImage(UserID, bmp, 0);
				}
				if (deviceMessageListener != null) {
					deviceMessageListener.receiveDeviceImage(UserID, bmp, 0);
				}
			}

		}
	}

	// 到时后取消报警通知
	private Handler pauseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cancels notification 1514 when the delay set in showNotification runs out. It
			// cancels whatever alarm currently holds that id.
			mCustomMgr.cancel(1514);
		}
	};

	// 延时抓拍报警图片
	private Handler snapShotHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 holds the message row id from alarmMessage. The entry is stored before the
			// snapshot request, so CallBack_SnapShot can find the row when the picture arrives.
			int id = msg.arg1;
			Device device = (Device) msg.obj;
			sanpMap.put(device.getUserid(), id);
			isSnapShot = true;
			device.getsnapShot();
		}
	};

	/**
	 * 保存图片
	 * 
	 * @param bmp
	 * @param userid
	 */
	private void saveSnapShot(Bitmap bmp, long userid) {
		// The file name needs the row id stored in sanpMap and a device found by getDevice(long),
		// which skips type 1; without that device nothing is saved and the entry stays.
		if (bmp == null || sanpMap == null) {
			return;
		}
		int id = sanpMap.get(userid);
		Device device = getDevice(userid);
		if (device == null) {
			return;
		}
		// The number in the name is this device's stored picture count plus one, so a device with
		// 4 saved pictures gets a name ending in "_snap_5.jpg".
		int count = messageDao.getPictureCount(device.getDeviceModel()
				.getDevID()) + 1;
		String time = fileTimeFormat.format(new Date());

		// The name joins the local time in the form yyyyMMdd_HHmmss, the device id and the count,
		// so pictures of one device sort by time.
		String fileName = time + "_"
				+ device.getDeviceModel().getDevID() + "_snap_" + count
				+ ".jpg";

		String path = FileHelper.savePicture(bmp, fileName);  // 保存的照片,

		// Links the saved file to the alarm's message row, which was stored with an empty path in
		// alarmMessage.
		messageDao.setPicturePaht(id, path);

		// The entry is removed once the path is written, so a later snapshot of the same device is
		// not attached to this row.
		sanpMap.remove(userid);

		// Asks the media scanner to index the new file so other apps can see it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		context.sendBroadcast(intent);
	}

	/**
	 * 更新设备密码，设备列表ui
	 * 
	 * @param device
	 * @param user
	 * @param pwd
	 */
	public void updateDeviceUserNameAndPasswd(Device device, String user,
			String pwd) {
		// The password is changed on the device object first, then the status listener is given
		// the user id, user and password so it can refresh the list row.
		device.updateCamPasswd(context, user, pwd);
		if (deviceStatusListener != null) {
			deviceStatusListener.updateDeviceUsernameAndPwd(
					device.getUserid(), user, pwd);
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made by this manager show through to the
	 * caller.
	 */
	public List<Device> getDeviceList() {
		return deviceList;
	}

	public void setDoorBellLanguageListener(
			DoorBellLanguageListener doorBellLanguageListener) {
		this.doorBellLanguageListener = doorBellLanguageListener;
	}

	public void setOnvifListener(OnvifListener onvifListener) {
		this.onvifListener = onvifListener;
	}

	public void setQjPlayListener(QJPlayListener qjPlayListener) {
		this.qjPlayListener = qjPlayListener;
	}

	public void CallBack_GetParam(long UserID, long nType, String param) {
		// nType is cut down to an int and matched against the known result codes; any other code
		// is ignored.
		switch (new Long(nType).intValue()) {
		case 8193:
			// 获取网络属性(TCP端口号等)
			if (userListener != null) {
				userListener.networkGetParamsResult(UserID, param);
			}
			break;
		// The system user and password are stored on the device before the user listener gets the
		// raw result.
		case 8195:
			// 设置设备的用户名和密码。
			setDeviceSystemUser(UserID, param);
			// 获取用户名和密码。
			if (userListener != null)
				userListener.userGetParamsResult(UserID, param);
			break;
		case 8197:
			if (ddnsListener != null) {
				ddnsListener.ddnsGetParamsResult(UserID, param);
			}
			break;
		case 8199:
			if (ftpListener != null) {
				ftpListener.FtpGetParamsResult(UserID, param);
			}
			break;
		case 8201:
			if (mailListener != null) {
				mailListener.mailGetParamsResult(UserID, param);
			}
			break;
		case 8209:
			if (aliasListener != null) {
				aliasListener.aliasGetParamsResult(UserID, param);
			}
			break;
		case 8211:
			if (wifiListener != null) {
				wifiListener.WifiGetParamsResult(UserID, param);
			}
			break;
		case 8212:
			if (wifiListener != null) {
				wifiListener.WifiScanResult(UserID, param);
			}
			break;
		case 8214:
			if (dateListener != null) {
				dateListener.dateGetParamsResult(UserID, param);
			}
			break;
		case 8216:
			if (alarmListener != null) {
				alarmListener.alarmGetParamsResult(UserID, param);
			}
			break;
		case 8225:
			// 获取SD卡内存大小
			if (sdCardListener != null) {
				sdCardListener.sdCardGetParamsResult(UserID, param);
			}
			break;
		case 8229:
			// 获取视频属性
			if (playListener != null) {
				playListener.cameraGetParamsResult(UserID, param);
			}
			break;
		// This result goes to the alias listener and is also parsed as battery data by
		// setBatStatus.
		case 9985:
			if (aliasListener != null) {
				aliasListener.aliasGetParamsResult(UserID, param);
			}
			setBatStatus(UserID, param);
			break;
		case 9987:
			if (apListener != null) {
				apListener.apGetParamsResult(UserID, param);
			}
			break;
		case 9993:
			if (onvifListener != null) {
				onvifListener.onvifGetParamsResult(UserID, param);
			}
			break;
		case 9995:
			if (onvifListener != null) {
				onvifListener.rtspGetParamsResult(UserID, param);
			}
			break;
		// One result feeds two listeners and then updates the stored zone arming state of a type-3
		// device.
		case 10003:
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.smartAlarmCodeGetParamsResult(UserID,
						param);
			}
			if (playListener != null) {
				playListener.smartAlarmCodeGetParamsResult(UserID, param);
			}
			// 获取报警布防状态
			setDeviceProtectionStatus(UserID, param);
			break;
		case 10012:
			if (doorBellLanguageListener != null) {
				doorBellLanguageListener.languageGetParamsResult(UserID, param);
			}
			break;
		case 10015:
			// 获取安防配置模式
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.getSceneAlarmCodeParamsResult(UserID,
						param);
			}
			break;
		case 10039:
			if (sdCardListener != null) {
				sdCardListener.sdCardZyGetParamsResult(UserID, param);
			}
			break;
		case 10057:
			if (doorbellStatusListener != null) {
				doorbellStatusListener.getParamsResult(UserID, param);
			}
			break;
		default:
			break;
		}
	}

	public void CallBack_SetParam(long UserID, long nType, int nResult) {
		// Set results carry only the code and a status; like the get path, an unknown code is
		// ignored.
		switch (new Long(nType).intValue()) {
		case 8192:
			// 网络设置返回
			if (userListener != null) {
				userListener.networkSetParamsResult(UserID, nType, nResult);
			}
			break;
		case 8194:
			if (userListener != null) {
				userListener.userSetParamsResult(UserID, nType, nResult);
			}
			break;
		case 8196:
			if (ddnsListener != null) {
				ddnsListener.setDdnsParamsResult(UserID, nType, nResult);
			}
			break;
		// Codes 8197 and 8210 both report to setWifiParamsResult; 8197 is also a get code in
		// CallBack_GetParam, where it goes to the DDNS listener.
		case 8197:
			// wifi设置返回
			if (wifiListener != null) {
				wifiListener.setWifiParamsResult(UserID, nType, nResult);
			}
			break;
		case 8198:
			if (ftpListener != null) {
				ftpListener.setFtpParamsResult(UserID, nType, nResult);
			}
			break;
		case 8200:
			if (mailListener != null) {
				mailListener.setMailParamsResult(UserID, nType, nResult);
			}
			break;
		case 8210:
			if (wifiListener != null) {
				wifiListener.setWifiParamsResult(UserID, nType, nResult);
			}
			break;
		case 8213:
			if (dateListener != null) {
				dateListener.setDateParamsResult(UserID, nType, nResult);
			}
			break;
		case 8215:
			if (alarmListener != null) {
				alarmListener.setAlarmParamsResult(UserID, nType, nResult);
			}
			break;
		case 8226:
			if (sdCardListener != null) {
				sdCardListener.setsdCardParamsResult(UserID, nType, nResult);
			}
			break;
		case 8228:
			if (sdCardListener != null) {
				sdCardListener.setsdCardParamsResult(UserID, nType, nResult);
			}
			break;
		// Alias set results go to the alias listener and then, by falling through, to the smart
		// alarm listener as well, just like code 10005.
		case 9986:
			if (aliasListener != null) {
				aliasListener.setAliasParamsResult(UserID, nType, nResult);
			}
			// falls through
		case 10005:
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.setSmartAlarmCodeParamsResult(UserID,
						nType, nResult);
			}
			break;
		case 9988:
			if (apListener != null) {
				apListener.setApParamsResult(UserID, nType, nResult);
			}
			break;
		case 9994:
			if (onvifListener != null) {
				onvifListener.setonvifParamsResult(UserID, nType, nResult);
			}
			break;
		case 10007:
			if (systemFirmwareListener != null) {
				systemFirmwareListener.transmissionSuccess(UserID, nType,
						nResult);
			}
			break;
		case 10009:
			if (systemFirmwareListener != null) {
				systemFirmwareListener.suretransmission(UserID, nType, nResult);
			}
			break;
		case 10011:
			if (doorBellLanguageListener != null) {
				doorBellLanguageListener.setLanguageParamsResult(UserID, nType,
						nResult);
			}
			break;
		// A constant from Device; Java requires it to be a compile-time constant that differs from
		// every other case label here. The result is only logged.
		case Device.SET_PARAM_DOOR_CONTROL:
			System.out.println("SET_PARAM_BAT_DOOR_CONTROL nType ==" + nType
					+ "   nResult=" + nResult);
			break;

		case 10056:
			System.out.println("SET_PARAM_BAT_DOOR_STATUS nType ==" + nType
					+ "   nResult=" + nResult);
			if (doorbellStatusListener != null) {
				doorbellStatusListener.setParamsResult(UserID, nType, nResult);
			}
			break;

		default:
			break;
		}
	}

	public void CallBack_Event(long UserID, long nType) {
		// The event code itself is used as the new status, so the device is updated before any
		// listener is told.
		int status = new Long(nType).intValue();
		System.out.println("------------------recv status ==" + status
				+ "  UserID==" + UserID);
		// Updates the first device with this user id and may start the status-100 follow-up
		// requests before the listeners run.
		setDeviceStatus(UserID, status);

		if (deviceStatusListener != null) {
			deviceStatusListener.receiveDeviceStatus(UserID, status, 0);
		}
		if (deviceMessageListener != null) {
			deviceMessageListener.receiveDeviceStatus(UserID, status, 0);
		}
		if (playListener != null) {
			playListener.receiveDeviceStatus(UserID, status, (int) nType);
		}
		if (messageListener != null) {
			messageListener.deviceStatus(UserID, status);
		}
	}

	public void VideoData(long UserID, byte[] VideoBuf, int h264Data, int nLen,
			int Width, int Height, int time) {
		// Video data arriving here is only logged; decoded frames reach the UI through
		// CallBack_VideoData and CallBack_RGB.
		System.out.println("h264Data == " + h264Data);
	}

	public void CallBack_TfPicture(long UserID, byte[] buff, int len) {
		System.out.println("---CallBack_TfPicture len ==" + len);

	}

	public void callBackAudioData(long nUserID, byte[] pcm, int size) {
		// The same PCM buffer goes to both the play and the recorder listener, so both see each
		// audio block.
		if (playListener != null) {
			playListener.callBackAudioData(nUserID, pcm, size);
		}
		if (recorderListener != null) {
			recorderListener.callBackAudioData(nUserID, pcm, size);
		}

	}

	public void CallBack_RecordFileList(long UserID, int filecount,
			String fname, String strDate, int size) {
		System.out.println("deviceManager filecount ==" + filecount + " fname="
				+ fname + " strDate =" + strDate);
		if (messageListener != null) {
			messageListener.recordFileList(UserID, filecount, fname, strDate,
					size);
		}
	}

	public void CallBack_P2PMode(long user, int P2PMode) {
		System.out.println("--------P2PMode ==" + P2PMode);
		setP2pMode(user, P2PMode);
	}

	public void CallBack_RecordPlayPos(long userid, int pos) {
		if (recorderListener != null) {
			recorderListener.callBack_RecordPlayPos(userid, pos);
		}
	}

	public void CallBack_VideoData(long nUserID, byte[] data, int type, int size) {
		if (playListener != null) {
			playListener.callBackVideoData(nUserID, data, type, size);
		}
	}

	public void CallBack_RecordPicture(long UserID, byte[] buff, int len) {
	}

	public void CallBack_RecordFileListV2(long UserID, String param) {
	}

	/**
	 * The RGB frame goes to both the QJ play listener and the play listener when they are set;
	 * only the second also gets the bit count.
	 */
	void CallBack_RGB(long UserID, byte[] rgb, int w, int h, int bitcount) {
		if (qjPlayListener != null) {
			qjPlayListener.play(UserID, rgb, w, h);
		}
		if (playListener != null) {
			playListener.callBack_RGB(UserID, rgb, w, h, bitcount);
		}
	}

	// 报警信息
	public void CallBack_AlarmMessage(long UserID, int nType) {
		// While the "exit" preference is true, every alarm is dropped, including the 0xff code.
		boolean exit = share.getBoolean("exit", false);
		if (!exit) {
			System.out.println("nType==" + nType);
			// Code 0xff (255) does not create a message: every device with this user id is closed,
			// set to status 201 and reported to both status listeners.
			if (nType == 0xff) {
				for (Device device : deviceList) {
					if (device.getUserid() == UserID) {
						device.closeDevice(UserID);
						device.setStatus(201);
						if (deviceStatusListener != null) {
							deviceStatusListener.receiveDeviceStatus(UserID,
									201, 0);
						}
						if (deviceMessageListener != null) {
							deviceMessageListener.receiveDeviceStatus(UserID,
									201, 0);
						}
					}
				}
			} else {
				// Other codes go to alarmMessage without a channel and with device type -1, so the
				// lookup uses getDevice(long), which skips type-1 devices.
				alarmMessage(UserID, nType, -1, -1);
			}
		}
	}

	public void alarmMessage(long UserID, int nType, int channel, int deviceType) {
		synchronized (object) {
			Device device = null;
			// A device type of 1 selects the type-1 lookup; any other value, including the -1 from
			// CallBack_AlarmMessage, selects the other overload.
			if (deviceType == 1) {
				device = getDevice(UserID, deviceType);
			} else {
				device = getDevice(UserID);
			}

			if (device == null) {
				return;
			}

			// An alarm for a device in status 1 is dropped before any message is saved.
			if (device.getStatus() == 1) {
				return;
			}

			// notifyMessage always returns a resource string, so the empty check only guards
			// against an empty resource.
			String message = notifyMessage(nType, device);
			if (TextUtils.isEmpty(message)) {
				message = "";
			}

			// A type-9 alarm is dropped while the device is playing or while doorBellAlarmMap
			// marks it as already notified; either check returns before the row is saved.
			if (device.getDeviceModel().getDeviceType() == 9) {
				if (device.isPlaying()) {
					return;
				}
				if (doorBellAlarmMap
						.containsKey(device.getDeviceModel().getDevID())) {
					if (doorBellAlarmMap.get(device.getDeviceModel().getDevID())) {
						return;
					}
				}
			}

			MessageModel messageModel = new MessageModel();
			messageModel.setAlarmType(nType);
			messageModel.setDid(device.getDeviceModel().getDevID());
			messageModel.setMessage(message);
			messageModel.setTime(System.currentTimeMillis());
			messageModel.setPath("");
			messageModel.setDeviceName(device.getDeviceModel().getDevName());
			messageModel.setMsgType(3);

			// The row is stored before any snapshot is taken, and its id is what later links the
			// picture to this alarm through sanpMap.
			int _id = messageDao.saveMessage(messageModel);

			if (device.getDeviceModel().getDeviceType() == 3) {

				// Codes 64 to 95 are the remote and zone alarms of notifyMessage. For a type-3
				// device that is playing they go to the play listener instead of a notification;
				// all other codes are notified.
				if (nType > 63 && nType < 96 && device.isPlaying()) {
					if (playListener != null) {
						playListener.smartAlarmNotify(UserID, message);
					}

				} else {
					showNotification(message, device, nType, -1);
				}

				// Type 3 waits 10 seconds (10 × 1000 ms) before asking for the snapshot;
				// snapShotHandler then records the row id and sends the request.
				Message msgHandler = snapShotHandler.obtainMessage(0, _id, _id,
						device);
				snapShotHandler.sendMessageDelayed(msgHandler, 10 * 1000);

			} else if (device.getDeviceModel().getDeviceType() == 1) {
				if (nType > 63 && nType < 96) {
					if (device.isPlaying()) {
						if (wvrDevicePlayListener != null) {
							wvrDevicePlayListener.smartAlarmNotify(UserID,
									message, channel, nType);
						}
					} else {
						showNotification(message, device, nType, channel);
					}

				} else {
					// For codes outside 64 to 95 the channel's mounted device name, when there is
					// one, is put in front of the message.
					MountDevice md = device.getWvrMountDeviceMap().get(channel);
					if (md != null) {
						message = md.getName() + message;

					}
					if (device.isPlaying()) {
						if (wvrDevicePlayListener != null) {
							wvrDevicePlayListener.smartAlarmNotify(UserID,
									message, channel, nType);
						}

					} else {
						showNotification(message, device, nType, channel);
					}
				}
			} else {
				// Devices other than types 3 and 1 record the row id and request the snapshot at
				// once, then show the notification without waiting for the picture.
				sanpMap.put(UserID, _id);
				isSnapShot = true;
				device.getsnapShot();
				showNotification(message, device, nType, -1);
			}

		}
	}

	public String notifyMessage(int type, Device device) {
		String message;
		// Codes up to 41 each have one fixed text, 64 to 67 join remote-control labels, 96 reuses
		// the GPIO text, and anything unknown falls back to the channel alarm text.
		switch (type) {

		case 32:
			message = context.getResources().getString(
					R.string.alerm_motion_alarm);
			break;
		case 33:
			message = context.getResources()
					.getString(R.string.alerm_gpio_alarm);
			break;
		case 36:
			message = context.getResources().getString(
					R.string.alerm_audio_alarm);
			break;
		case 37:
			message = context.getResources().getString(R.string.alerm_ir_alarm);
			break;
		case 38:
			message = context.getResources()
					.getString(R.string.alerm_door_alarm);
			break;
		case 39:
			message = context.getResources().getString(
					R.string.alerm_smoke_alarm);
			break;
		case 40:
			message = context.getResources().getString(
					R.string.alerm_bellife_alarm);
			break;
		case 41:
			message = context.getResources().getString(R.string.doorbell_alarm);
			break;

		// Codes 64 to 67 build their text from the remote-control label plus fixed labels,
		// whatever the device type.
		case 64:
			message = context.getResources().getString(
					R.string.remote_control_lable)
					+ context.getResources().getString(R.string.main_alarm)
					+ context.getResources().getString(
							R.string.smart_protection_lable);
			break;
		case 65:
			message = context.getResources().getString(
					R.string.remote_control_lable)
					+ context.getResources().getString(R.string.main_alarm)
					+ context.getResources().getString(
							R.string.smart_removal_lable);
			break;

		case 66:
			message = context.getResources().getString(
					R.string.remote_control_lable)
					+ context.getResources().getString(R.string.doorbell_lable)
					+ context.getResources().getString(R.string.main_alarm);
			break;
		case 67:
			message = context.getResources().getString(
					R.string.remote_control_lable)
					+ context.getResources().getString(
							R.string.smart_emergency_call_lable)
					+ context.getResources().getString(R.string.main_alarm);
			break;
		// From 68 to 95 a type-1 device always gets the channel alarm text. Other devices get a
		// zone label, the alarm word and an index, with four codes per label and the index equal
		// to (type - 68) % 4 + 1; for example 77 falls in the window group 76 to 79 and gets index
		// 2.
		case 68:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.doorbell_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 69:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.doorbell_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 70:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.doorbell_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 71:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.doorbell_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		case 72:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.hall_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 73:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.hall_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 74:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.hall_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 75:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.hall_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		case 76:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.window_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 77:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.window_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 78:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.window_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 79:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.window_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		case 80:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.balcony_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 81:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.balcony_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 82:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.balcony_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 83:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.balcony_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		case 84:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.bedroom_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 85:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.bedroom_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 86:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.bedroom_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 87:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.bedroom_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		case 88:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.courtyard_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 89:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.courtyard_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 90:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.courtyard_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 91:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(
						R.string.courtyard_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		case 92:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(R.string.other_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "1";
			}
			break;
		case 93:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(R.string.other_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "2";
			}
			break;
		case 94:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(R.string.other_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "3";
			}
			break;
		case 95:
			if (device.getDeviceModel().getDeviceType() == 1) {
				message = context.getResources().getString(
						R.string.wvr_channel_alarm);
			} else {
				message = context.getResources().getString(R.string.other_lable)
						+ context.getResources().getString(R.string.main_alarm)
						+ context.getResources()
								.getString(R.string.index_lable) + "4";
			}
			break;
		// Code 96 shows the same GPIO text as code 33.
		case 96:
			message = context.getResources().getString(
					R.string.alerm_gpio_alarm);
			break;
		default:

			// The fallback also covers codes 34, 35 and 42 to 63, which have no case of their own.
			message = context.getResources().getString(
					R.string.wvr_channel_alarm);
			break;
		}
		return message;
	}

	/**
	 * 报警消息通知
	 * 
	 * @param message
	 * @param device
	 * @param nType
	 * @param channel
	 */
	public void showNotification(String message, Device device, int nType,
			int channel) {

		// The preferences are read fresh on each call, so changes made by another process apply to
		// the next alarm.
		SharedPreferences share = context.getSharedPreferences(
				"AlarmBellSet", Context.MODE_MULTI_PROCESS);

		String strDate = format.format(new Date());
		String title = context.getResources().getString(R.string.app_name);
		String titlePrompt = title + " " + message;

		Intent intent = new Intent();

		// Only one type-9 notification can be shown until isDoorBellCalling is cleared, and
		// showing it marks the device in doorBellAlarmMap so alarmMessage drops its later alarms.
		if (device.getDeviceModel().getDeviceType() == 9) {
			if (isDoorBellCalling) {
				return;
			}
			isDoorBellCalling = true;
			// Both branches open the same screen and mark the device; they differ only in the
			// "tag" extra, DOORBELL_TAG for code 41 and 0 otherwise.
			if (nType == 41) {
				doorBellAlarmMap.put(device.getDeviceModel().getDevID(), true);
				intent.putExtra("tag", DOORBELL_TAG);
				intent.setClass(context, DoorbellNotifytionActivity1.class);
			} else {
				doorBellAlarmMap.put(device.getDeviceModel().getDevID(), true);
				intent.putExtra("tag", 0);
				intent.setClass(context, DoorbellNotifytionActivity1.class);
			}

		} else if (device.getDeviceModel().getDeviceType() == 1) {
			// Type-1 alarms pass the channel and alarm code to the alarm screen so it can show the
			// channel that raised the alarm.
			intent.putExtra("channel", channel);
			intent.putExtra("type", nType);
			intent.setClass(context, AlarmNotifytionActivity.class);
		} else if (nType == 41 && device.getDeviceModel().getDeviceType() != 8) { // 非电池门铃按铃：旧接听界面
			intent.putExtra("tag", DOORBELL_TAG);
			intent.setClass(context, DoorbellNotifytionActivity.class);
		} else {
			intent.setClass(context, AlarmNotifytionActivity.class);
		}
		// The new-task flag is required when an activity is started from a non-activity context
		// such as the one startActivity uses below.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("did", device.getDeviceModel().getDevID());
		intent.putExtra("time", strDate);
		intent.putExtra("message", message);

		// Device id, time and message were put on the intent above, so the screen opened from the
		// notification and the one started directly get the same extras.
		Notification notify = new Notification(R.drawable.app, titlePrompt,
				System.currentTimeMillis());

		// 常驻通知
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		// 用户点击notify后自动消失
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		// led
		notify.ledARGB = 0xFF00FF00;
		notify.ledOnMS = 1000;
		notify.ledOffMS = 1000;
		notify.flags |= Notification.FLAG_SHOW_LIGHTS;
		// The request code and FLAG_UPDATE_CURRENT reuse one PendingIntent for each target
		// activity, so its extras are replaced by those of the latest alarm.
		PendingIntent pi = PendingIntent.getActivity(context, R.drawable.app,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.notification_layout);
		notify.contentIntent = pi;
		notify.contentView = views;

		notify.contentView.setTextViewText(R.id.no_title, title);
		notify.contentView.setTextViewText(R.id.no_content, message);
		notify.contentView.setTextViewText(R.id.no_time, strDate);
		notify.contentView.setImageViewResource(R.id.no_img, R.drawable.app);

		// Sound, vibration and the direct dialog default to on; the bell defaults to a packaged
		// raw sound and its length to 30 seconds.
		boolean sound_on_off = share.getBoolean("alarm_bell_on_off", true);
		boolean vibration_on_off = share.getBoolean("alarm_vibration_on_off",
				true);
		boolean dialog_on_off = share.getBoolean("alarm_dialog_on_off", true);
		int resid = share.getInt("alarm_bell", R.raw.sms_received3);
		int len = share.getInt("alarm_bell_len", 30);

		if (sound_on_off) {
			notify.sound = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + resid);
		}

		if (vibration_on_off) {
			// Thirty 1000 ms steps alternate pause and vibration, so one pass of the pattern takes
			// 30 seconds.
			notify.vibrate = new long[] { 1000, 1000, 1000, 1000, 1000, 1000,
					1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
					1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
					1000, 1000, 1000, 1000 };// 实例化震动

		}

		// 铃声或震动持续 len 秒后取消通知
		if (sound_on_off || vibration_on_off) {
			// FLAG_INSISTENT repeats the sound until the notification is cancelled, so
			// pauseHandler cancels it after len seconds, 30 000 ms with the default of 30.
			notify.flags |= Notification.FLAG_INSISTENT;
			pauseHandler.sendEmptyMessageDelayed(0, len * 1000);
		}
		// Every alarm uses id 1514, so a new alarm replaces the previous notification instead of
		// adding another.
		mCustomMgr.cancel(1514);
		mCustomMgr.notify(1514, notify);
		// The alarm screen also opens at once only when the app is not in the background and the
		// dialog setting is on; otherwise it opens when the notification is tapped.
		if (!BridgeService.isBackground && dialog_on_off) {
			context.startActivity(intent);
		}

	}

}
