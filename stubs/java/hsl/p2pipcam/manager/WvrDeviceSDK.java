package hsl.p2pipcam.manager;

import hsl.p2pipcam.component.MyRender;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the remote-device vendor's native SDK (a JNI library) and for the devices behind it:
 * the wireless video recorder (type 1) with the cameras mounted on its channels, and the smart switch
 * (type 2). The devices are the type 1/2 entries of the JSON device file (system property
 * "devices.file", default stubs/devices.json): id, type, name and "params" (objects by get-code).
 * A WVR's mounted cameras are its 8474 object, an array of {"channel","name"}; the switch's state is
 * its 8481 object (set with 8480). Answers go by reflection, as JNI would, to the setWvrCallback object
 * (WvrDeviceManager) from the stand-in's own thread: CallBack_WvrEvent(long,long) (100 on open, 10 for
 * an unknown id), CallBack_WvrGetParam(long,long,String), CallBack_WvrSetParam(long,long,int).
 * A started channel stream feeds YUV420 frames of a generated test picture to its render every 100 ms.
 */
public class WvrDeviceSDK {
	// set-code → get-code under which the merged object is kept
	private static final int[][] SET_TO_GET = { { 8192, 8193 }, { 8194, 8195 }, { 8200, 8201 }, { 8210, 8211 },
			{ 8213, 8214 }, { 10005, 10003 }, { 8480, 8481 } };
	private static final int W = 640, H = 360;

	static class Session extends DeviceSDK.Session {
		Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	}

	// 一路通道视频
	static class Channel {
		int channel;
		volatile Object render;
		volatile boolean stream;
		Thread media;
	}

	private static Map<String, DeviceSDK.Dev> devices;
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private static long nextId = 100001;
	private static Object callback;
	private static final ScheduledExecutorService answers = Executors
			.newSingleThreadScheduledExecutor(DeviceSDK.daemon("WvrDeviceSDK-callback"));

	private static synchronized Map<String, DeviceSDK.Dev> devices() {
		if (devices == null) {
			load();
		}
		return devices;
	}

	// 读设备文件里的类型1、2
	private static synchronized void load() {
		devices = DeviceSDK.readDevices("WvrDeviceSDK", true);
	}

	// 按方法名回调，如同JNI
	private static void post(String name, Object... args) {
		DeviceSDK.postLater(answers, 0, callback, name, args);
	}

	private static Session session(long userid) {
		return DeviceSDK.session(sessions, userid);
	}

	// 在线会话（status 100）
	private static Session online(long userid) {
		return DeviceSDK.online(sessions, userid);
	}

	public static int initializeWvr(String s) {
		load();
		return 0;
	}

	public static int setWvrCallback(Object o) {
		callback = o;
		return 0;
	}

	public static int NetworkDetect() {
		return 0;
	}

	public static int unInitLibWvr() {
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				stopAll(s);
			}
			sessions.clear();
		}
		callback = null;
		DeviceSDK.era++;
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
		s.status = devices().containsKey(s.did) ? 100 : 10;
		post("CallBack_WvrEvent", userid, (long) s.status);
		return 0;
	}

	public static int closeDevice(long userid) {
		Session s = session(userid);
		if (s == null) {
			return -1;
		}
		stopAll(s);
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
		post("CallBack_WvrGetParam", userid, (long) code, v.toString());
		return 0;
	}

	// 合并到其get码下保存
	public static int setDeviceParam(long userid, int code, String json) {
		Session s = online(userid);
		if (s == null) {
			return -1;
		}
		int result = 1;
		int get = code;
		for (int[] p : SET_TO_GET) {
			if (p[0] == code) {
				get = p[1];
			}
		}
		try {
			DeviceSDK.store(devices().get(s.did).params, get, DeviceSDK.parse(json));
		} catch (JSONException e) {
			result = 0;
		}
		post("CallBack_WvrSetParam", userid, (long) code, result);
		return 0;
	}

	// 挂载在该通道上的摄像机（8474里有这个通道）
	private static boolean mounted(Session s, int channel) {
		Object list = devices().get(s.did).params.get(8474);
		if (list instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) list).length(); i++) {
				JSONObject o = ((JSONArray) list).optJSONObject(i);
				if (o != null && o.optInt("channel", -1) == channel) {
					return true;
				}
			}
		}
		return false;
	}

	private static Channel channel(Session s, int channel) {
		synchronized (s.channels) {
			Channel c = s.channels.get(channel);
			if (c == null) {
				c = new Channel();
				c.channel = channel;
				s.channels.put(channel, c);
			}
			return c;
		}
	}

	public static int setRender(long userid, int channel, Object render) {
		Session s = session(userid);
		if (s == null) {
			return -1;
		}
		channel(s, channel).render = render;
		return 0;
	}

	public static int startPlayStream(long userid, int channel) {
		Session s = online(userid);
		if (s == null || !mounted(s, channel)) {
			return -1;
		}
		final Channel c = channel(s, channel);
		synchronized (c) {
			c.stream = true;
			if (c.media == null || !c.media.isAlive()) {
				c.media = DeviceSDK.daemon("WvrDeviceSDK-media-" + userid + "-" + channel).newThread(new Runnable() {
					public void run() {
						media(c);
					}
				});
				c.media.start();
			}
		}
		return 0;
	}

	public static int stopPlayStream(long userid, int channel) {
		Session s = session(userid);
		if (s == null) {
			return -1;
		}
		channel(s, channel).stream = false;
		return 0;
	}

	private static void stopAll(Session s) {
		synchronized (s.channels) {
			for (Channel c : s.channels.values()) {
				c.stream = false;
			}
		}
	}

	// 画面：按行渐变的灰底，一条随时间移动的竖条，颜色随通道不同
	private static void media(Channel c) {
		while (c.stream) {
			long t = System.currentTimeMillis() / 100;
			int pos = (int) (t * 8 % W);
			byte[] yuv = new byte[W * H * 3 / 2];
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					boolean bar = x >= pos && x < pos + W / 8;
					yuv[y * W + x] = (byte) (bar ? 120 : 40 + y * 160 / H);
				}
			}
			for (int y = 0; y < H / 2; y++) {
				for (int x = 0; x < W / 2; x++) {
					boolean bar = x * 2 >= pos && x * 2 < pos + W / 8;
					yuv[W * H + y * W / 2 + x] = (byte) (bar ? 40 + c.channel * 60 % 180 : 128);
					yuv[W * H * 5 / 4 + y * W / 2 + x] = (byte) (bar ? 220 - c.channel * 60 % 180 : 128);
				}
			}
			Object r = c.render;
			if (r != null) {
				((MyRender) r).writeSample(yuv, W, H);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
