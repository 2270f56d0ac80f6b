/*
 * Wraps one SDK session, identified by userid, for one camera, along with cached status fields and
 * local audio devices. Device type 1 or 2 routes session and parameter calls to WvrDeviceSDK;
 * other types use DeviceSDK, and video, audio, snapshot and talk calls always use DeviceSDK. A
 * userid of 0 means no session: createDevice sets it, and destoryDevice closes, destroys and
 * resets it. Playback writes device PCM to an AudioTrack, and talk runs a thread that sends
 * 640-byte microphone chunks until stopTalk clears talker.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender2;
import hsl.p2pipcam.store.DeviceDao;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备：封装SDK会话（userid）及其状态和命令。类型1(WVR)、2(开关)的会话走WvrDeviceSDK
 */
public class Device {
	public static final int SET_PARAM_DOOR_LOCK = 10058;// 门锁 {"cmd":0开/1锁}
	public static final int SET_PARAM_DOOR_KEEP = 10059;// 设置界面保持唤醒
	public static final int SET_PARAM_DEVICE_LED = 10060;// 夜灯 {"param":14,"value":0/1}
	public static final int SET_PARAM_DOOR_CONTROL = 10055;// 门铃控制，忙/挂断 conntrol_type 1

	/**
	 * Sample rate shared by playback and recording, which both use mono 16-bit PCM.
	 */
	private static final int SAMPLE_RATE = 8000;

	private DeviceModel deviceModel;
	/**
	 * 0 means no session; every SDK call passes this value.
	 */
	private long userid = 0;
	private int status = 0;
	private int p2pmode;
	private Bitmap bitmap;
	private int batcapacity;
	private int batstatus;
	private JSONObject statusJson;
	private int zoneArming;
	private String systemUser;
	private String systemPasswd;
	private boolean playing = false;
	/**
	 * Handed out directly by getWvrMountDeviceMap, so callers share this map rather than a copy.
	 */
	private Map<Integer, MountDevice> wvrMountDeviceMap = new HashMap<Integer, MountDevice>();
	private MyRender render;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private volatile Thread talker;// 当前的对讲线程，不在对讲时为null

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public long getUserid() {
		return userid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setP2pmode(int p2pmode) {
		this.p2pmode = p2pmode;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getBatcapacity() {
		return batcapacity;
	}

	public void setBatcapacity(int batcapacity) {
		this.batcapacity = batcapacity;
	}

	public void setBatstatus(int batstatus) {
		this.batstatus = batstatus;
	}

	public void setStatusJson(JSONObject statusJson) {
		this.statusJson = statusJson;
	}

	public void setZoneArming(int zoneArming) {
		this.zoneArming = zoneArming;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public void setSystemPasswd(String systemPasswd) {
		this.systemPasswd = systemPasswd;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public Map<Integer, MountDevice> getWvrMountDeviceMap() {
		return wvrMountDeviceMap;
	}

	// 类型1、2走远程设备SDK
	private boolean isWvr() {
		// Reads deviceModel, so setDeviceModel must be called before any routed call.
		int type = deviceModel.getDeviceType();
		return type == 1 || type == 2;
	}

	// ---------------- 连接 ----------------

	public synchronized void createDevice() {
		DeviceModel m = deviceModel;
		if (isWvr()) {
			// Uses the model's ID, credentials, IP and port as they are at this moment;
			// updateCamPasswd relies on this by recreating after changing them.
			userid = WvrDeviceSDK.createDevice(m.getDevID(), m.getUsername(), m.getPassword(), m.getDevIP(), m.getPort());
			WvrDeviceSDK.openDevice(userid);
		} else {
			userid = DeviceSDK.createDevice(m.getDevID(), m.getUsername(), m.getPassword(), m.getDevIP(), m.getPort());
			DeviceSDK.openDevice(userid);
		}
	}

	public synchronized void reCreateDevice() {
		// The old session is destroyed first, so a new userid replaces it; destoryDevice does
		// nothing when userid is 0.
		destoryDevice();
		createDevice();
	}

	public synchronized void reOpenDevice() {
		// With no session there is nothing to close, so it creates one instead.
		if (userid == 0) {
			createDevice();
			return;
		}
		// Keeps the same userid and only closes and reopens it, unlike reCreateDevice, which
		// obtains a new one.
		closeDevice(userid);
		open();
	}

	private void open() {
		if (isWvr()) {
			WvrDeviceSDK.openDevice(userid);
		} else {
			DeviceSDK.openDevice(userid);
		}
	}

	// 网络变化后重连
	public void connectionDevice() {
		reOpenDevice();
	}

	// 发起连接，返回当前状态
	public int connect() {
		// status changes only through setStatus, so the value returned is the one cached before
		// this attempt.
		if (userid == 0) {
			createDevice();
		} else {
			open();
		}
		return status;
	}

	public void closeDevice(long userid) {
		if (isWvr()) {
			WvrDeviceSDK.closeDevice(userid);
		} else {
			DeviceSDK.closeDevice(userid);
		}
	}

	public synchronized void destoryDevice() {
		if (userid == 0) {
			return;
		}
		// Closes before destroying; resetting userid to 0 afterwards makes a second call return
		// immediately.
		closeDevice(userid);
		if (isWvr()) {
			WvrDeviceSDK.destoryDevice(userid);
		} else {
			DeviceSDK.destoryDevice(userid);
		}
		userid = 0;
	}

	// 保存新用户名密码后重新连接
	public void updateCamPasswd(Context context, String user, String pwd) {
		deviceModel.setUsername(user);
		deviceModel.setPassword(pwd);
		// Saved before recreating, so the stored device matches the credentials of the new
		// session.
		DeviceDao.getInstance(context).updateDevice(deviceModel);
		reCreateDevice();
	}

	// ---------------- 参数 ----------------

	private void get(int code) {
		// Returns nothing; whatever the SDK answers is not seen by this method.
		if (isWvr()) {
			WvrDeviceSDK.getDeviceParam(userid, code);
		} else {
			DeviceSDK.getDeviceParam(userid, code);
		}
	}

	private void set(int code, String json) {
		if (isWvr()) {
			WvrDeviceSDK.setDeviceParam(userid, code, json);
		} else {
			DeviceSDK.setDeviceParam(userid, code, json);
		}
	}

	public void getParams(int type) {
		get(type);
	}

	public void setParams(int type, String json) {
		set(type, json);
	}

	public void getAliasParam() {
		get(9985);
	}

	public void getUserParam() {
		get(8195);
	}

	public void getSmartAlarmCamList() {
		get(10003);
	}

	/**
	 * Unlike get, always uses WvrDeviceSDK regardless of device type.
	 */
	public void getWvrDeviceParam(int code) {
		WvrDeviceSDK.getDeviceParam(userid, code);
	}

	public void getDeviceFtpParam() {
		get(8199);
	}

	public void setDeviceFtpParam(String json) {
		set(8198, json);
	}

	public void getWifiParam() {
		get(8211);
	}

	public void getWifiList() {
		get(8212);
	}

	public void setDeviceWifiParam(String json) {
		set(8210, json);
	}

	public void getDoorBellLanguage() {
		get(10012);
	}

	public void setDoorBellLanguage(String json) {
		set(10011, json);
	}

	public void getDoorBellStatus() {
		get(10057);
	}

	public void setDoorBellStatus(String json) {
		set(10056, json);
	}

	public void setDoorBellControl(String json) {
		set(SET_PARAM_DOOR_CONTROL, json);
	}

	// 拒接（忙）
	public void setDoorBellBusy() {
		set(SET_PARAM_DOOR_CONTROL, "{\"conntrol_type\":1}");
	}

	public void setDoorSettingsStatus() {
		set(SET_PARAM_DOOR_KEEP, "{}");
	}

	public void setDoorBellOnOff(String json) {
		set(SET_PARAM_DOOR_LOCK, json);
	}

	public void setDeviceLed(String json) {
		set(SET_PARAM_DEVICE_LED, json);
	}

	public void setDeviceFirmware(String json) {
		set(10007, json);
	}

	public void systemUpgrade(String json) {
		set(10009, json);
	}

	public void getCameraParam() {
		get(8229);
	}

	public void setCameraParam(int param, int value) {
		// Always goes to DeviceSDK.cameraControl, bypassing set.
		DeviceSDK.cameraControl(userid, param, value);
	}

	// ---------------- 视频 ----------------

	public void getsnapShot() {
		DeviceSDK.snapShot(userid);
	}

	public void setRender(MyRender render) {
		this.render = render;
		// The render is kept for capturePicture and bound to the current userid.
		DeviceSDK.setRender(userid, render);
	}

	public void setRender2(MyRender2 render) {
		// MyRender2 is a MyRender, so this only delegates.
		setRender(render);
	}

	public void startPlayStream(int resolution) {
		DeviceSDK.startPlayStream(userid, resolution);
	}

	public void stopPlayStream() {
		DeviceSDK.stopPlayStream(userid);
	}

	// 下一帧回到 RenderListener.takePicture
	public void capturePicture(Context context) {
		// With no render set, no capture is requested.
		if (render != null) {
			render.setTakePicture(true);
		}
	}

	// I420 → RGB565（小端，供 Bitmap.copyPixelsFromBuffer）
	public void YUV420ToRGB565(byte[] yuv, byte[] rgb, int w, int h) {
		// I420 layout: w*h Y bytes, then a quarter-size U plane at w*h, then V at w*h*5/4. For a
		// 4x2 frame, U starts at 8, V at 10, and the total is 12 bytes; rgb must hold w*h*2 bytes.
		int uOff = w * h, vOff = w * h * 5 / 4;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each 2x2 pixel block shares one U and one V sample; pixel (3,1) in a 4-wide
				// frame uses chroma index 0*2+1 = 1.
				int c = (y / 2) * (w / 2) + x / 2;
				int Y = yuv[y * w + x] & 0xff;
				int U = (yuv[uOff + c] & 0xff) - 128;
				int V = (yuv[vOff + c] & 0xff) - 128;
				// Fixed-point coefficients divided by 1000; for example, V = 100 adds 140 to red,
				// and each channel is then clamped to 0..255.
				int r = clamp(Y + (1402 * V) / 1000);
				int g = clamp(Y - (344 * U + 714 * V) / 1000);
				int b = clamp(Y + (1772 * U) / 1000);
				// Packs 5 bits of red, 6 of green and 5 of blue; white (255,255,255) gives 0xFFFF.
				int p = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				// Two bytes per pixel, written low byte first.
				int i = (y * w + x) * 2;
				rgb[i] = (byte) p;
				rgb[i + 1] = (byte) (p >> 8);
			}
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	// 返回保存路径
	public String savePicture(Context context, Bitmap bitmap) {
		// A millisecond timestamp plus the device ID keeps names from separate captures apart.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + "_"
				+ deviceModel.getDevID() + ".jpg";
		String path = FileHelper.savePicture(bitmap, name);
		// Asks the media scanner to index the new file so it shows up in gallery apps.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
		return path;
	}

	// ---------------- 音频 ----------------

	public synchronized void startPlayAudio() {
		// The track is created once, and later calls only restart SDK audio. The buffer is at
		// least 3200 bytes, which is 200 ms at 8000 two-byte samples per second.
		if (audioTrack == null) {
			int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200), AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		DeviceSDK.startPlayAudio(userid);
	}

	public synchronized void stopPlayAudio() {
		// addAudioData holds the same lock and checks for null, so no data is written to a
		// released track.
		DeviceSDK.stopPlayAudio(userid);
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	// 设备声音（PCM）送扬声器
	public synchronized void addAudioData(CustomBufferData data) {
		if (audioTrack != null) {
			// data.head.length is used as the number of bytes to write from data.data.
			audioTrack.write(data.data, 0, data.head.length);
		}
	}

	// ---------------- 对讲 ----------------

	public synchronized void initRecorder() {
		// Must run before startTalk, which returns quietly without an initialized recorder.
		if (audioRecord == null) {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200));
		}
	}

	public synchronized void startTalk() {
		// Ignored while a talk thread is already running.
		if (talker != null || audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			return;
		}
		DeviceSDK.startTalk(userid);
		audioRecord.startRecording();
		// The thread reads from this captured recorder rather than from the field.
		final AudioRecord record = audioRecord;
		talker = new Thread(new Runnable() {
			public void run() {
				// 640 bytes are 320 16-bit samples, which is 40 ms at 8000 Hz.
				byte[] buf = new byte[640];// 40ms
				// due is a wall-clock schedule advanced 40 ms per chunk, so a late loop is
				// followed by shorter waits instead of drifting.
				long due = System.currentTimeMillis();
				// 不再是当前的对讲线程就停：松开后马上再按，旧线程不再送
				while (talker == Thread.currentThread()) {
					int n = record.read(buf, 0, buf.length);
					// Checked again after the blocking read, so a chunk that finishes after
					// stopTalk is dropped instead of sent.
					if (n > 0 && talker == Thread.currentThread()) {
						DeviceSDK.sendTalkData(userid, buf, n);
					}
					// 声音实时到来，每块40ms；read 早返回（出错或主机上）就等到该块的时刻，不空转
					due += 40;
					long wait = due - System.currentTimeMillis();
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							// An interrupt ends the thread; stopTalk stops it by clearing talker,
							// not by interrupting it.
							return;
						}
					}
				}
			}
		}, "talk");
		talker.start();
	}

	public synchronized void stopTalk() {
		if (talker == null) {
			return;
		}
		// Clearing talker first makes the running loop exit at its next check; the recorder is
		// stopped afterwards.
		talker = null;
		audioRecord.stop();
		DeviceSDK.stopTalk(userid);
	}

	public synchronized void releaseRecord() {
		// Talk stops before the recorder is released, and initRecorder must run again before the
		// next startTalk.
		stopTalk();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
