/*
 * Writes raw frames from a device into one file per recording. start opens a timestamped .h264
 * file named with the device ID under p2pipcam/video, and callBackVideoData appends each frame
 * while it is open. stopRecorder closes the file and asks the media scanner to index it. All three
 * methods are synchronized, so a frame never lands in a stream being closed.
 */
package hsl.p2pipcam.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import hsl.p2pipcam.manager.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录像：把设备送来的原始视频帧写入文件（p2pipcam/video）
 */
public class VideoRecorder {
	private Device device;
	private Context context;
	private File file;
	private FileOutputStream out;

	// 调用者先传高度再传宽度
	public VideoRecorder(Device device, Context context, int height, int width) {
		this.device = device;
		this.context = context;
	}

	public synchronized void start() {
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_"
				+ device.getDeviceModel().getDevID() + ".h264";
		file = new File(FileHelper.getDir("video"), name);
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void callBackVideoData(byte[] data, int type, int size) {
		// Frames arriving before start, after stopRecorder, or when opening failed are dropped.
		if (out == null) {
			return;
		}
		try {
			out.write(data, 0, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stopRecorder() {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Clearing the stream makes a second stopRecorder a no-op, so the scan broadcast goes out
		// once per recording.
		out = null;
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
