/*
 * Debug logging to standard output; the two methods differ only in the printed prefix.
 */
package hsl.p2pipcam.util;

/**
 * 调试日志
 */
public class DBLog {

	public static void sysout(String msg) {
		System.out.println("DBLog: " + msg);
	}

	// 连接失败（丢失）日志
	public static void writeLoseMesage(String msg) {
		System.out.println("DBLog lose: " + msg);
	}
}
