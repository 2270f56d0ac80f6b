package hsl.p2pipcam.manager;

import android.graphics.Bitmap;

import hsl.p2pipcam.component.MyRender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * STAND-IN for the camera vendor's native SDK (a JNI library) and for the cameras behind it
 * (IP cameras, smart-alarm cameras, battery cameras and doorbells, 360° cameras).
 * The devices are those of the JSON device file (system property "devices.file", default
 * stubs/devices.json): id, type, name, ip, port, mac, user, pwd and "params" (objects by get-code).
 * Answers go by reflection, as JNI would, to the setCallback object (DeviceManager) and the
 * setSearchCallback object, from the stand-in's own threads; those not yet sent when the SDK is
 * released (unInitialize, WvrDeviceSDK.unInitLibWvr) are dropped. Get answers what the file holds or
 * what was set; types 8/9 sleep (status 9) until WakeBroadcast (or a LAN wake packet on UDP 9100)
 * names them; unknown ids report 10. Streams are generated test pictures and a tone. Format (8226)
 * empties the SD card; a firmware transfer (10007) is taken when the file at its path has the sent
 * size and MD5, and its confirm (10009) puts the file name's version into 9985 sys_ver.
 */
public class DeviceSDK {
	// set-code → get-code under which the merged object is kept
	private static final int[][] SET_TO_GET = { { 8192, 8193 }, { 8194, 8195 }, { 8196, 8197 }, { 8198, 8199 },
			{ 8200, 8201 }, { 8208, 8209 }, { 8210, 8211 }, { 8213, 8214 }, { 8215, 8216 },
			{ 8228, 10039 }, { 9986, 9985 }, { 9988, 9987 }, { 9994, 9993 }, { 10005, 10003 }, { 10011, 10012 },
			{ 10056, 10057 } };
	private static final int[][] SIZES = { { 1280, 720 }, { 640, 360 }, { 320, 180 } };// resolution 0-2
	private static final int CONNECT_MS = 100;// 连接耗时：状态在open返回之后才到

	static class Dev {
		String id, name, ip, mac;
		int type, port;
		boolean asleep;
		Map<Integer, Object> params = new HashMap<Integer, Object>();// JSONObject or JSONArray
	}

	static class Session {
		long id;
		String did;
		int status = 0;
		Object render;
		volatile boolean stream, audio, talk;
		volatile int resolution;
		Thread media;
		String firmware;// 已传好、待确认的固件版本
	}

	private static Map<String, Dev> devices;
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private static long nextId = 1;
	private static Object callback, searchCallback;
	private static final ScheduledExecutorService answers = Executors
			.newSingleThreadScheduledExecutor(daemon("DeviceSDK-callback"));
	private static DatagramSocket wakeSocket;
	static volatile int era;// 每次释放SDK加一：释放前排下的回调不再送达

	private static synchronized Map<String, Dev> devices() {
		if (devices == null) {
			load();
		}
		return devices;
	}

	// 读设备文件（每次initialize重新上电）
	private static synchronized void load() {
		devices = readDevices("DeviceSDK", false);
	}

	// 设备文件里的设备；wvr时只取类型1、2（WvrDeviceSDK）
	static Map<String, Dev> readDevices(String who, boolean wvr) {
		Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
		String path = System.getProperty("devices.file", "stubs/devices.json");
		try {
			JSONArray arr = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
					StandardCharsets.UTF_8)).getJSONArray("devices");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				if (wvr && o.getInt("type") != 1 && o.getInt("type") != 2) {
					continue;
				}
				Dev d = new Dev();
				d.id = o.getString("id");
				d.type = o.getInt("type");
				d.name = o.optString("name");
				d.ip = o.optString("ip");
				d.port = o.optInt("port");
				d.mac = o.optString("mac");
				d.asleep = d.type == 8 || d.type == 9;
				JSONObject p = o.optJSONObject("params");
				if (p != null) {
					for (Iterator<String> it = p.keys(); it.hasNext();) {
						String k = it.next();
						d.params.put(Integer.valueOf(k), p.get(k));
					}
				}
				devices.put(d.id, d);
			}
		} catch (Exception e) {
			System.out.println(who + ": cannot read device file " + path + ": " + e);
		}
		return devices;
	}

	private static void post(Object target, String name, Object... args) {
		postLater(answers, 0, target, name, args);
	}

	// ms毫秒后在on的线程上回调
	static void postLater(ScheduledExecutorService on, long ms, final Object target, final String name,
			final Object... args) {
		if (target == null) {
			return;
		}
		final int at = era;
		on.schedule(new Runnable() {
			public void run() {
				if (at == era) {
					invoke(target, name, args);
				}
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	// 按方法名回调，如同JNI
	private static void invoke(Object target, String name, Object... args) {
		if (target == null) {
			return;
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						m.invoke(target, args);
					} catch (InvocationTargetException e) {
						e.getCause().printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
	}

	static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	private static Session session(long userid) {
		return session(sessions, userid);
	}

	private static Session online(long userid) {
		return online(sessions, userid);
	}

	static <S extends Session> S session(Map<Long, S> sessions, long userid) {
		synchronized (sessions) {
			return sessions.get(userid);
		}
	}

	// 在线会话（status 100）
	static <S extends Session> S online(Map<Long, S> sessions, long userid) {
		S s = session(sessions, userid);
		return s != null && s.status == 100 ? s : null;
	}

	public static int initialize(String s) {
		load();
		try {
			if (wakeSocket == null) {
				wakeSocket = new DatagramSocket(9100, InetAddress.getByName("127.0.0.1"));
				daemon("DeviceSDK-wake").newThread(new Runnable() {
					public void run() {
						listenWake();
					}
				}).start();
			}
		} catch (Exception e) {
			System.out.println("DeviceSDK: no LAN wake port: " + e);
		}
		return 0;
	}

	// 局域网唤醒包：16字节头 + {"device_id":did}
	private static void listenWake() {
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				wakeSocket.receive(p);
				if (p.getLength() > 16) {
					WakeBroadcast(new String(buf, 16, p.getLength() - 16, StandardCharsets.UTF_8).trim());
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	public static int setCallback(Object o) {
		callback = o;
		return 0;
	}

	public static int networkDetect() {
		return 0;
	}

	public static int WakeBroadcast(String json) {
		try {
			Dev d = devices().get(new JSONObject(json).getString("device_id"));
			if (d != null) {
				d.asleep = false;
				return 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int initSearchDevice() {
		return 0;
	}

	public static int setSearchCallback(Object o) {
		searchCallback = o;
		return 0;
	}

	// 每个设备回答一次
	public static int searchDevice() {
		for (Dev d : devices().values()) {
			JSONObject o = new JSONObject();
			try {
				o.put("Mac", d.mac).put("DeviceName", d.name).put("DeviceID", d.id).put("IP", d.ip)
						.put("Port", d.port).put("DeviceType", d.type).put("SmartConnect", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			post(searchCallback, "CallBack_SearchDevice", o.toString());
		}
		return 0;
	}

	public static int unInitSearchDevice() {
		searchCallback = null;
		return 0;
	}

	public static int unInitialize() {
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				s.stream = s.audio = s.talk = false;
			}
			sessions.clear();
		}
		callback = null;
		era++;
		return 0;
	}

	public static long createDevice(String did, String user, String pwd, String ip, int port) {
		synchronized (sessions) {
			Session s = new Session();
			s.id = nextId++;
			s.did = did;
			sessions.put(s.id, s);
			return s.id;
		}
	}

	public static int openDevice(long userid) {
		Session s = session(userid);
		if (s == null) {
			return -1;
		}
		Dev d = devices().get(s.did);
		s.status = d == null ? 10 : d.asleep ? 9 : 100;
		postLater(answers, CONNECT_MS, callback, "CallBack_Event", userid, (long) s.status);
		return 0;
	}

	public static int closeDevice(long userid) {
		Session s = session(userid);
		if (s == null) {
			return -1;
		}
		s.stream = s.audio = s.talk = false;
		s.status = 0;
		return 0;
	}

	public static int destoryDevice(long userid) {
		closeDevice(userid);
		synchronized (sessions) {
			return sessions.remove(userid) == null ? -1 : 0;
		}
	}

	public static int getDeviceParam(long userid, int code) {
		Session s = online(userid);
		Object v = s == null ? null : devices().get(s.did).params.get(code);
		if (v == null) {
			return -1;
		}
		post(callback, "CallBack_GetParam", userid, (long) code, v.toString());
		return 0;
	}

	// 合并到其get码下保存；格式化(8226)清空SD卡；固件传输(10007)核对文件，确认(10009)后换上其版本
	public static int setDeviceParam(long userid, int code, String json) {
		Session s = online(userid);
		if (s == null) {
			return -1;
		}
		int result = 1;
		Map<Integer, Object> params = devices().get(s.did).params;
		try {
			if (code == 10007) {
				s.firmware = firmware(json);
				result = s.firmware == null ? 0 : 9;
			} else if (code == 10009) {
				result = 0;
				if (s.firmware != null) {
					store(params, 9985, new JSONObject().put("sys_ver", s.firmware));
					s.firmware = null;
					result = 3;
				}
			} else if (code == 8226) {// 格式化：卡清空
				JSONObject sd = (JSONObject) params.get(8225);
				store(params, 8225, new JSONObject().put("sd_free", sd.getInt("sd_total")));
			} else {
				int get = code;
				for (int[] p : SET_TO_GET) {
					if (p[0] == code) {
						get = p[1];
					}
				}
				store(params, get, parse(json));
			}
		} catch (JSONException e) {
			result = 0;
		}
		post(callback, "CallBack_SetParam", userid, (long) code, result);
		return 0;
	}

	// 合并到get码下已有的对象，否则替换
	static void store(Map<Integer, Object> params, int get, Object in) throws JSONException {
		synchronized (params) {
			Object old = params.get(get);
			if (in instanceof JSONObject && old instanceof JSONObject) {
				JSONObject o = (JSONObject) in;
				for (Iterator<String> it = o.keys(); it.hasNext();) {
					String k = it.next();
					((JSONObject) old).put(k, o.get(k));
				}
			} else {
				params.put(get, in);
			}
		}
	}

	// 收到的固件：path处的文件与所报file_size、md5相符时返回其版本（文件名去掉扩展名），否则null
	private static String firmware(String json) {
		try {
			JSONObject o = new JSONObject(json);
			File f = new File(o.getString("path"));
			byte[] data = Files.readAllBytes(f.toPath());
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				md5.append(String.format("%02x", b & 0xff));
			}
			boolean good = data.length == o.getLong("file_size") && md5.toString().equalsIgnoreCase(o.getString("md5"));
			return good ? f.getName().replaceFirst("\\.[^.]*$", "") : null;
		} catch (Exception e) {// 没有文件或没有md5
			return null;
		}
	}

	// JSON对象或数组
	static Object parse(String json) throws JSONException {
		Object v = new JSONTokener(json).nextValue();
		if (!(v instanceof JSONObject || v instanceof JSONArray)) {
			throw new JSONException("not an object: " + json);
		}
		return v;
	}

	public static int setRender(long userid, Object render) {
		Session s = session(userid);
		if (s == null) {
			return -1;
		}
		s.render = render;
		return 0;
	}

	public static int startPlayStream(long userid, int resolution) {
		Session s = online(userid);
		if (s == null) {
			return -1;
		}
		s.resolution = Math.max(0, Math.min(2, resolution));
		s.stream = true;
		startMedia(s);
		return 0;
	}

	public static int stopPlayStream(long userid) {
		Session s = session(userid);
		if (s != null) {
			s.stream = false;
		}
		return 0;
	}

	public static int startPlayAudio(long userid) {
		Session s = online(userid);
		if (s == null) {
			return -1;
		}
		s.audio = true;
		startMedia(s);
		return 0;
	}

	public static int stopPlayAudio(long userid) {
		Session s = session(userid);
		if (s != null) {
			s.audio = false;
		}
		return 0;
	}

	public static int startTalk(long userid) {
		Session s = online(userid);
		if (s == null) {
			return -1;
		}
		s.talk = true;
		return 0;
	}

	public static int stopTalk(long userid) {
		Session s = session(userid);
		if (s != null) {
			s.talk = false;
		}
		return 0;
	}

	// 设备端播放对讲声音：这里只收下
	public static int sendTalkData(long userid, byte[] pcm, int len) {
		Session s = online(userid);
		return s != null && s.talk ? len : -1;
	}

	public static int snapShot(long userid) {
		Session s = online(userid);
		if (s == null) {
			return -1;
		}
		int w = 320, h = 180;
		int[] argb = new int[w * h];
		long t = System.currentTimeMillis() / 100;
		for (int i = 0; i < argb.length; i++) {
			argb[i] = isBar(i % w, w, t) ? 0xffe03020 : 0xff000000 | gray(i / w, h) * 0x010101;
		}
		Bitmap bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		byte[] jpg = out.toByteArray();
		post(callback, "CallBack_SnapShot", userid, jpg, jpg.length);
		return 0;
	}

	public static int cameraControl(long userid, int param, int value) {
		return online(userid) == null ? -1 : 0;
	}

	// 画面：按行渐变的灰底，一条随时间移动的红色竖条
	private static boolean isBar(int x, int w, long t) {
		int pos = (int) (t * 8 % w);
		return x >= pos && x < pos + w / 8;
	}

	private static int gray(int y, int h) {
		return 40 + y * 160 / h;
	}

	private static void startMedia(final Session s) {
		synchronized (s) {
			if (s.media != null && s.media.isAlive()) {
				return;
			}
			s.media = daemon("DeviceSDK-media-" + s.id).newThread(new Runnable() {
				public void run() {
					media(s);
				}
			});
			s.media.start();
		}
	}

	// 每100ms一帧视频、100ms的8kHz 16位单声道PCM
	private static void media(Session s) {
		double phase = 0;
		while (s.stream || s.audio) {
			long t = System.currentTimeMillis() / 100;
			if (s.stream) {
				int w = SIZES[s.resolution][0], h = SIZES[s.resolution][1];
				byte[] yuv = new byte[w * h * 3 / 2];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						yuv[y * w + x] = (byte) (isBar(x, w, t) ? 82 : gray(y, h));
					}
				}
				for (int y = 0; y < h / 2; y++) {
					for (int x = 0; x < w / 2; x++) {
						boolean bar = isBar(x * 2, w, t);
						yuv[w * h + y * w / 2 + x] = (byte) (bar ? 90 : 128);
						yuv[w * h * 5 / 4 + y * w / 2 + x] = (byte) (bar ? 240 : 128);
					}
				}
				Object r = s.render;
				if (r != null) {
					((MyRender) r).writeSample(yuv, w, h);
				}
				invoke(callback, "CallBack_VideoData", s.id, yuv, 0, yuv.length);
				Dev d = devices().get(s.did);
				if (d != null && d.type == 21) {
					byte[] rgb = new byte[w * h * 2];
					for (int i = 0; i < w * h; i++) {
						int c = isBar(i % w, w, t) ? 0xe000 | 0x0180 | 0x04 : gray565(i / w, h);
						rgb[i * 2] = (byte) c;
						rgb[i * 2 + 1] = (byte) (c >> 8);
					}
					invoke(callback, "CallBack_RGB", s.id, rgb, w, h, 16);
				}
			}
			if (s.audio) {
				byte[] pcm = new byte[1600];
				for (int i = 0; i < 800; i++) {
					short v = (short) (Math.sin(phase) * 8000);
					phase += 2 * Math.PI * 440 / 8000;
					pcm[i * 2] = (byte) v;
					pcm[i * 2 + 1] = (byte) (v >> 8);
				}
				invoke(callback, "callBackAudioData", s.id, pcm, pcm.length);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static int gray565(int y, int h) {
		int g = gray(y, h);
		return (g >> 3) << 11 | (g >> 2) << 5 | g >> 3;
	}
}
