/*
 * Converts between ints and big-endian byte arrays of two or four bytes. Each byte is masked with
 * 0xff when decoding, so a byte's sign never spreads into the higher bits of the result.
 */
package com.telberix.p2p;

/**
 * 字节与整数互转（大端，网络字节序）
 */
public class ByteBufferUtils {

	public static byte[] intToBytes4(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static byte[] intToBytes2(int v) {
		return new byte[] { (byte) (v >>> 8), (byte) v };
	}

	public static int bytes4ToInt(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	// 无符号16位
	public static int bytes2ToInt(byte[] b) {
		return (b[0] & 0xff) << 8 | (b[1] & 0xff);
	}

	public static short bytesToShort(byte[] b) {
		// Reads the two bytes as unsigned and then narrows to short. For example, bytes FF FE give
		// 65534, and the cast turns that into -2.
		return (short) bytes2ToInt(b);
	}
}
