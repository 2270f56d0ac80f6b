/*
 * Stand-in for the push server that P2P / UdpScoketService reach over UDP port 20000. Framing as in
 * Protocol: start code 0xFFFEAA55 (4), ver 0x10 (2), body length (2), cmd (4), sid (4), JSON body.
 * Answers each command with its response code; keeps which phones (terminalNo + source address)
 * registered which device ids (CMD_ADD_PUSH_DEVICE / CMD_DEL_PUSH_DEVICE); relays wake-ups, hang-ups and
 * relay data to the device (its address is the source of its last packet with terminalNo = device id,
 * e.g. a heartbeat or an alarm); forwards a device's alarm (CMD_DEVICE_ALARM,
 * {"terminalNo":did,"warnType":n,"sendtimes":n}) to the phones registered for that device.
 * Run: java -cp target/classes com.telberix.p2p.PushServer [bindAddress] [port]   (default 127.0.0.1 20000);
 * each JSON line typed on stdin is forwarded as that device's alarm.
 */
package com.telberix.p2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer implements Runnable {

	private final InetSocketAddress bind;
	private DatagramSocket socket;
	private Thread thread;
	// 设备 id -> (手机 terminalNo -> 手机地址)
	private final Map<String, Map<String, SocketAddress>> phones = new HashMap<String, Map<String, SocketAddress>>();
	// terminalNo -> 最近的来源地址（手机和设备）
	private final Map<String, SocketAddress> terminals = new HashMap<String, SocketAddress>();

	public PushServer(String host, int port) {
		bind = new InetSocketAddress(host, port);
	}

	public void start() throws IOException {
		socket = new DatagramSocket(bind);
		thread = new Thread(this, "PushServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		if (socket != null) {
			socket.close();
		}
	}

	public synchronized boolean isRegistered(String did) {
		return phones.containsKey(did) && !phones.get(did).isEmpty();
	}

	// 一帧：16 字节头 + JSON
	public static byte[] packet(int cmd, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(16 + body.length);
		b.putInt(Protocol.CMD_START_CODE).putShort(Protocol.CMD_VER).putShort((short) body.length);
		b.putInt(cmd).putInt(0).put(body);
		return b.array();
	}

	// 把设备报警转发给注册了该设备的手机，返回手机数
	public synchronized int alarm(String json) {
		Map<String, SocketAddress> m = phones.get(value(json, "terminalNo"));
		if (m == null) {
			return 0;
		}
		for (SocketAddress a : m.values()) {
			send(packet(Protocol.CMD_DEVICE_ALARM, json), a);
		}
		return m.size();
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				handle(p);
			} catch (IOException e) {
				// socket closed by stop()
			}
		}
	}

	private synchronized void handle(DatagramPacket p) {
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
		if (p.getLength() < 16 || b.getInt() != Protocol.CMD_START_CODE) {
			return;
		}
		b.getShort();
		int len = Math.min(b.getShort() & 0xffff, p.getLength() - 16);
		int cmd = b.getInt();
		String json = new String(p.getData(), 16, len, StandardCharsets.UTF_8).trim();
		SocketAddress from = p.getSocketAddress();
		String terminalNo = value(json, "terminalNo");
		String key = terminalNo.isEmpty() ? from.toString() : terminalNo;
		String did = value(json, "device_id");
		terminals.put(key, from);
		System.out.println("PushServer: cmd 0x" + Integer.toHexString(cmd) + " from " + from + " " + json);
		switch (cmd) {
		case Protocol.CMD_HEARTBEAT_APP:
			for (Map<String, SocketAddress> m : phones.values()) {
				if (m.containsKey(key)) {
					m.put(key, from);
				}
			}
			send(packet(Protocol.CMD_HEARTBEAT_RESPONSE, ""), from);
			break;
		case Protocol.CMD_ADD_PUSH_DEVICE:
			if (!phones.containsKey(did)) {
				phones.put(did, new HashMap<String, SocketAddress>());
			}
			phones.get(did).put(key, from);
			send(packet(Protocol.CMD_ADD_PUSH_DEVICE_RESPONSE, json), from);
			break;
		case Protocol.CMD_DEL_PUSH_DEVICE:
			if (phones.containsKey(did)) {
				phones.get(did).remove(key);
			}
			send(packet(Protocol.CMD_DEL_PUSH_DEVICE_RESPONSE, json), from);
			break;
		case Protocol.CMD_WAKEUP_DEVICE:
			send(packet(cmd, json), terminals.get(did));
			send(packet(Protocol.CMD_WAKEUP_DEVICE_RESPONSE, json), from);
			break;
		case Protocol.CMD_HANG_UP_ALERT:
			send(packet(cmd, json), terminals.get(did));
			send(packet(Protocol.CMD_HANG_UP_ALERT_RESPONSE, json), from);
			break;
		case Protocol.CMD_RELAY_DATA:
			for (String d : list(json, "dst")) {
				send(packet(cmd, json), terminals.get(d));
			}
			send(packet(Protocol.CMD_RELAY_DATA_RESPONSE, json), from);
			break;
		case Protocol.CMD_DEVICE_ALARM:
			alarm(json);
			break;
		}
	}

	private void send(byte[] data, SocketAddress to) {
		if (to == null) {
			return;
		}
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 取 JSON 中第一个该键的值（字符串或数字），没有则 ""
	private static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
		return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static List<String> list(String json, String key) {
		List<String> l = new ArrayList<String>();
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
		if (m.find()) {
			for (String s : m.group(1).split(",")) {
				if (!s.trim().isEmpty()) {
					l.add(s.trim().replace("\"", ""));
				}
			}
		}
		return l;
	}

	public static void main(String[] args) throws Exception {
		PushServer server = new PushServer(args.length > 0 ? args[0] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 20000);
		server.start();
		System.out.println("PushServer listening on " + server.bind + "; type an alarm line, e.g. "
				+ "{\"terminalNo\":\"VSTA000001AAAAA\",\"warnType\":41,\"sendtimes\":1}");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.trim().isEmpty()) {
				System.out.println("PushServer: alarm sent to " + server.alarm(line.trim()) + " phone(s)");
			}
		}
		server.thread.join();
	}
}
