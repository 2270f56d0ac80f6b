/*
 * Receives WvrDeviceSDK callbacks for WVR and switch devices and routes each one. Status events
 * update DeviceManager and then reach the status and message listeners. Get-param results are
 * dispatched by code to the matching listener, and set-param results pass their code and result
 * straight through. Channel alarms go to DeviceManager unless the app has exited, and code 8474
 * rebuilds the Device's per-channel map of MountDevice before the play listener is told. Every
 * listener is optional: an unset one misses its events, and codes without a case are dropped.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.content.SharedPreferences;

import hsl.p2pipcam.manager.listener.DateListener;
import hsl.p2pipcam.manager.listener.DeviceMessageListener;
import hsl.p2pipcam.manager.listener.DeviceStatusListener;
import hsl.p2pipcam.manager.listener.MailListener;
import hsl.p2pipcam.manager.listener.RecorderListener;
import hsl.p2pipcam.manager.listener.SmartAlarmSetListener;
import hsl.p2pipcam.manager.listener.SwitchListener;
import hsl.p2pipcam.manager.listener.UserListener;
import hsl.p2pipcam.manager.listener.WifiListener;
import hsl.p2pipcam.manager.listener.WvrDevicePlayListener;
import hsl.p2pipcam.manager.listener.WvrDeviceSettingListener;
import hsl.p2pipcam.manager.listener.WvrMessageListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程设备管理：WVR（类型1）及其挂载摄像机、开关（类型2）。WvrDeviceSDK按方法名回调这里
 */
public class WvrDeviceManager {
	public static final int GET_PARAM_WVR_MOUNT = 8474;// 挂载列表 [{"channel":0,"name":"..."}]
	public static final int SET_PARAM_SWITCH = 8480;// 开关 {"onoff":0/1}
	public static final int GET_PARAM_SWITCH = 8481;

	/**
	 * Holds device status and the Device objects looked up by userid; the status, system-user and
	 * alarm paths all write through it.
	 */
	private DeviceManager deviceManager;
	/**
	 * Used only to read the AlarmBellSet preferences in CallBack_WvrAlarm.
	 */
	private Context context;

	private DeviceStatusListener deviceStatusListener;
	private WifiListener wifiListener;
	private UserListener userListener;
	private MailListener mailListener;
	private DateListener dateListener;
	private DeviceMessageListener deviceMessageListener;
	private RecorderListener recorderListener;
	private SwitchListener switchListener;
	private SmartAlarmSetListener smartAlarmSetListener;
	private WvrDevicePlayListener wvrDevicePlayListener;
	private WvrDeviceSettingListener deviceSettingListener;
	private WvrMessageListener wvrMessageListener;

	public WvrDeviceManager(DeviceManager deviceManager, Context context) {
		this.deviceManager = deviceManager;
		this.context = context;
	}

	public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
		this.deviceStatusListener = deviceStatusListener;
	}

	public void setWifiListener(WifiListener wifiListener) {
		this.wifiListener = wifiListener;
	}

	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
	}

	public void setMailListener(MailListener mailListener) {
		this.mailListener = mailListener;
	}

	public void setDateListener(DateListener dateListener) {
		this.dateListener = dateListener;
	}

	public void setDeviceMessageListener(DeviceMessageListener deviceMessageListener) {
		this.deviceMessageListener = deviceMessageListener;
	}

	public void setRecorderListener(RecorderListener recorderListener) {
		this.recorderListener = recorderListener;
	}

	public void setSwitchListener(SwitchListener switchListener) {
		this.switchListener = switchListener;
	}

	public void setSmartAlarmSetListener(SmartAlarmSetListener smartAlarmSetListener) {
		this.smartAlarmSetListener = smartAlarmSetListener;
	}

	public void setWvrDevicePlayListener(WvrDevicePlayListener wvrDevicePlayListener) {
		this.wvrDevicePlayListener = wvrDevicePlayListener;
	}

	public void setDeviceSettingListener(WvrDeviceSettingListener deviceSettingListener) {
		this.deviceSettingListener = deviceSettingListener;
	}

	public void setWvrMessageListener(WvrMessageListener wvrMessageListener) {
		this.wvrMessageListener = wvrMessageListener;
	}

	// 设备状态（WVR、开关），dType 1；状态100时DeviceManager会取WVR的挂载列表
	public void CallBack_WvrEvent(long userid, long nType) {
		// The SDK passes the status as a long, which is narrowed to int. DeviceManager is updated
		// first so that listeners querying it already see the new status, and both listeners get
		// dType fixed at 1.
		int status = (int) nType;
		deviceManager.setDeviceStatus(userid, status);
		if (deviceStatusListener != null) {
			deviceStatusListener.receiveDeviceStatus(userid, status, 1);
		}
		if (deviceMessageListener != null) {
			deviceMessageListener.receiveDeviceStatus(userid, status, 1);
		}
	}

	public void CallBack_WvrGetParam(long userid, long nType, String param) {
		switch ((int) nType) {
		case GET_PARAM_WVR_MOUNT:
			setMountDevices(userid, param);
			break;
		case GET_PARAM_SWITCH:
			if (switchListener != null) {
				switchListener.switchGetParamsResult(userid, param);
			}
			break;
		case 8193:
			if (userListener != null) {
				userListener.networkGetParamsResult(userid, param);
			}
			break;
		case 8195:
			// The system user is stored in DeviceManager before the listener is told, so it is
			// kept even when no user listener is set.
			deviceManager.setDeviceSystemUser(userid, param);
			if (userListener != null) {
				userListener.userGetParamsResult(userid, param);
			}
			break;
		case 8201:
			if (mailListener != null) {
				mailListener.mailGetParamsResult(userid, param);
			}
			break;
		case 8211:
			if (wifiListener != null) {
				wifiListener.WifiGetParamsResult(userid, param);
			}
			break;
		case 8212:
			if (wifiListener != null) {
				wifiListener.WifiScanResult(userid, param);
			}
			break;
		case 8214:
			if (dateListener != null) {
				dateListener.dateGetParamsResult(userid, param);
			}
			break;
		case 10003:
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.smartAlarmCodeGetParamsResult(userid, param);
			}
			break;
		default:
			break;
		}
	}

	public void CallBack_WvrSetParam(long userid, long nType, int nResult) {
		// Each case forwards nType and nResult untouched; nothing here reads nResult, so success
		// or failure is judged by the listener.
		switch ((int) nType) {
		case SET_PARAM_SWITCH:
			if (switchListener != null) {
				switchListener.setSwitchParamsResult(userid, nType, nResult);
			}
			break;
		case 8192:
			if (userListener != null) {
				userListener.networkSetParamsResult(userid, nType, nResult);
			}
			break;
		case 8194:
			if (userListener != null) {
				userListener.userSetParamsResult(userid, nType, nResult);
			}
			break;
		case 8200:
			if (mailListener != null) {
				mailListener.setMailParamsResult(userid, nType, nResult);
			}
			break;
		case 8210:
			if (wifiListener != null) {
				wifiListener.setWifiParamsResult(userid, nType, nResult);
			}
			break;
		case 8213:
			if (dateListener != null) {
				dateListener.setDateParamsResult(userid, nType, nResult);
			}
			break;
		case 10005:
			if (smartAlarmSetListener != null) {
				smartAlarmSetListener.setSmartAlarmCodeParamsResult(userid, nType, nResult);
			}
			break;
		default:
			break;
		}
	}

	// 通道报警：和CallBack_AlarmMessage一样，退出后不处理
	public void CallBack_WvrAlarm(long userid, int nType, int channel) {
		// MODE_MULTI_PROCESS makes the preference file be checked again, so an exit flag written
		// by another process is seen; with no flag stored, the default false lets the alarm
		// through.
		SharedPreferences share = context.getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS);
		if (!share.getBoolean("exit", false)) {
			deviceManager.alarmMessage(userid, nType, channel, 1);
		}
	}

	/**
	 * 8474：按通道更新挂载设备，保留仍在的（可能正在播放），销毁已不在的
	 */
	private void setMountDevices(long userid, String param) {
		// Only a type-1 device owns a mount map; if none matches the userid, the list is dropped
		// and the play listener is not told.
		Device device = deviceManager.getDevice(userid, 1);
		if (device == null) {
			return;
		}
		try {
			JSONArray list = new JSONArray(param);
			Map<Integer, MountDevice> map = device.getWvrMountDeviceMap();
			// The map belongs to the Device and is locked for the whole rebuild, so other code
			// that iterates it should hold the same lock to avoid seeing it half updated.
			synchronized (map) {
				Set<Integer> channels = new HashSet<Integer>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					// getInt throws on a missing or non-numeric channel, which jumps to the catch:
					// entries already applied stay applied, stale channels are not removed and the
					// listener is not told. A duplicate channel just renames the same MountDevice
					// twice.
					int channel = o.getInt("channel");
					String name = o.optString("name");
					channels.add(channel);
					MountDevice md = map.get(channel);
					if (md == null) {
						map.put(channel, new MountDevice(device, channel, name));
					} else {
						md.setName(name);
					}
				}
				// Removal goes through the iterator so the map can shrink during the loop.
				// Example: the map holds channels 0, 1 and 2 and the list is [{channel 0},
				// {channel 3}]. Channel 0 is renamed and 3 is added; then 1 and 2 have play
				// stopped and render cleared and are removed, leaving 0 and 3.
				for (Iterator<Map.Entry<Integer, MountDevice>> it = map.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Integer, MountDevice> e = it.next();
					if (!channels.contains(e.getKey())) {
						e.getValue().destoryWvrMountDevice();
						it.remove();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Called after the lock is released, so the listener may read or lock the map itself.
		if (wvrDevicePlayListener != null) {
			wvrDevicePlayListener.mountDeviceChange(userid);
		}
	}
}
