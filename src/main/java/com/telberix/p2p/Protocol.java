/*
 * Builds the request datagrams for the servers. Each is a fixed 16-byte header written by cmdHead,
 * followed by the JSON text as bytes. The header holds the start code, the version, the payload
 * length, the command code and a session id, which every builder here sets to 0. UdpScoketService
 * reads replies in the same layout, and the reply codes are listed next to the request codes.
 */
package com.telberix.p2p;

public class Protocol {

	/**
	 * Replies whose first four bytes differ from this value are ignored by UdpScoketService.
	 */
	public static final int CMD_START_CODE = 0xFFFEAA55;
	public static final short CMD_VER = 0x10;

	public static final int CMD_HEARTBEAT_APP = 0x0005;
	/**
	 * Most reply codes set the top bit of the request code, e.g. 0x0007 becomes 0x8007; the
	 * hang-up reply is 0x9009 and the heartbeat reply 0x8001 instead.
	 */
	public static final int CMD_HEARTBEAT_RESPONSE = 0x8001;
	public static final int CMD_DEVICE_ALARM = 0x0006;
	public static final int CMD_RELAY_DATA = 0x0003;
	public static final int CMD_RELAY_DATA_RESPONSE = 0x8003;
	public static final int CMD_WAKEUP_DEVICE = 0x0004;
	public static final int CMD_WAKEUP_DEVICE_RESPONSE = 0x8004;
	public static final int CMD_ADD_PUSH_DEVICE = 0x0007;
	public static final int CMD_ADD_PUSH_DEVICE_RESPONSE = 0x8007;
	public static final int CMD_DEL_PUSH_DEVICE = 0x0008;
	public static final int CMD_DEL_PUSH_DEVICE_RESPONSE = 0x8008;
	public static final int CMD_HANG_UP_ALERT = 0x0009;
	public static final int CMD_HANG_UP_ALERT_RESPONSE = 0x9009;

	/**
	 * 添加push设备
	 * @param json
	 * @return
	 */
	public static byte[] addPushDevice(String json) {
		int index = 0;
		int len = (short) json.getBytes().length;
		// Example: a 40-byte JSON body gives a 56-byte array, with 16 header bytes and then the
		// body copied from the index cmdHead returns.
		byte[] data = new byte[(16 + json.getBytes().length)];
		index = cmdHead(data, CMD_ADD_PUSH_DEVICE, 0, len, index);
		System.arraycopy(json.getBytes(), 0, data, index, json.getBytes().length);
		return data;
	}
	
	/**
	 * 删除push设备
	 * @param json
	 * @return
	 */
	public static byte[] delPushDevice(String json) {
		int index = 0;
		int len = (short) json.getBytes().length;
		byte[] data = new byte[(16 + json.getBytes().length)];
		index = cmdHead(data, CMD_DEL_PUSH_DEVICE, 0, len, index);
		System.arraycopy(json.getBytes(), 0, data, index, json.getBytes().length);
		return data;
	}
	
	
	public static byte[] hangUpDevice(String json) {
		int index = 0;
		int len = (short) json.getBytes().length;
		byte[] data = new byte[(16 + json.getBytes().length)];
		index = cmdHead(data, CMD_HANG_UP_ALERT, 0, len, index);
		System.arraycopy(json.getBytes(), 0, data, index, json.getBytes().length);
		return data;
	}
	
	/**
	 * 发送心跳包
	 * @param json
	 * @return
	 */
	public static byte[] sendHeart(String json) {
		int index = 0;
		int len = (short) json.getBytes().length;
		byte[] data = new byte[16 + json.getBytes().length];
		index = cmdHead(data, CMD_HEARTBEAT_APP, 0, len, index);
		System.arraycopy(json.getBytes(), 0, data, index, json.getBytes().length);
		return data;
	}

	/**
	 * Header-only heartbeat with a zero length field and no body.
	 */
	public static byte[] sendHeart() {
		int len = 0;
		int index = 0;
		byte[] data = new byte[16];
		cmdHead(data, CMD_HEARTBEAT_APP, 0, len, index);
		return data;
	}

	/**
	 * 发送唤醒消息
	 * @param json
	 * @return
	 */
	public static byte[] sendWakeUp(String json) {
		int index = 0;
		byte[] data = new byte[16 + json.getBytes().length];
		int len = json.getBytes().length;
		index = cmdHead(data, CMD_WAKEUP_DEVICE, 0, len, index);
		System.arraycopy(json.getBytes(), 0, data, index, json.getBytes().length);
		return data;
	}

	/**
	 * 发送中继数据
	 * @param json
	 * @return
	 */
	public static byte[] sendRelayData(String json) {
		int index = 0;
		byte[] data = new byte[16 + json.getBytes().length];
		int len = json.getBytes().length;
		index = cmdHead(data, CMD_RELAY_DATA, 0, len, index);
		System.arraycopy(json.getBytes(), 0, data, index, json.getBytes().length);
		return data;
	}

	//CMD头部
	private static int cmdHead(byte[] data, int cmd, int sid, int len, int index) {
		// Fields go at offsets 0, 4, 6, 8 and 12, so a call that starts at index 0 returns 16,
		// where the body begins; the array must already have room for the whole header.
		byte[] _start = ByteBufferUtils.intToBytes4(CMD_START_CODE);
		System.arraycopy(_start, 0, data, index, 4);
		index += 4;
		byte[] _ver = ByteBufferUtils.intToBytes2(CMD_VER);
		System.arraycopy(_ver, 0, data, index, 2);
		index += 2;
		byte[] _len = ByteBufferUtils.intToBytes2(len);
		System.arraycopy(_len, 0, data, index, 2);
		index += 2;
		byte[] _cmd = ByteBufferUtils.intToBytes4(cmd);
		System.arraycopy(_cmd, 0, data, index, 4);
		index += 4;
		byte[] _sid = ByteBufferUtils.intToBytes4(sid);
		System.arraycopy(_sid, 0, data, index, 4);
		index += 4;
		return index;
	}

}
