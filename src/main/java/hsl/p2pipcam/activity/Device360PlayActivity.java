/*
 * Plays a panoramic camera by drawing each RGB565 frame from the QJPlayListener callback into an
 * ImageView. Stream start and stop run on a single worker thread in submission order. Frames
 * arrive off the UI thread, are turned into Bitmaps there, and are handed to a Handler that shows
 * them and hides the loading layout.
 */
package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hsl.lugwayhome.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.QJPlayListener;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 360°（全景）摄像机：设备送来的 RGB565 帧直接显示
 */
public class Device360PlayActivity extends BaseActivity implements QJPlayListener {

	private ImageView qj_image_item;
	private LinearLayout progressLayout;
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * A single thread keeps startPlayStream and stopPlayStream in call order. The stop queued in
	 * onDestroy therefore always runs after the start queued in onCreate.
	 */
	private ExecutorService optThread = Executors.newSingleThreadExecutor();// 开关视频流

	/**
	 * Each message carries one ready Bitmap in obj; the first one also hides the loading layout.
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressLayout.setVisibility(View.GONE);
			qj_image_item.setImageBitmap((Bitmap) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device360_play_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));

		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(device.getDeviceModel().getDevName());
		qj_image_item = (ImageView) findViewById(R.id.qj_image_item);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

		// The listener is registered before the stream is requested, so the first frames have
		// somewhere to go.
		deviceManager.setQjPlayListener(this);
		optThread.execute(new Runnable() {
			@Override
			public void run() {
				device.startPlayStream(1);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setQjPlayListener(null);
		// The stop task is queued before shutdown(); shutdown still runs already-queued tasks, so
		// the stream is stopped even though the executor then refuses new work.
		optThread.execute(new Runnable() {
			@Override
			public void run() {
				device.stopPlayStream();
			}
		});
		optThread.shutdown();
	}

	@Override
	public void play(long userid, byte[] rgb, int width, int height) {
		// The play listener is shared by DeviceManager, so frames from other devices are ignored
		// here.
		if (userid != device.getUserid()) {
			return;
		}
		// RGB565 uses 2 bytes per pixel, so rgb must hold width*height*2 bytes; for example,
		// 640x480 needs 614400 bytes.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
		// 只留最新一帧
		freshHandler.removeMessages(0);
		freshHandler.obtainMessage(0, bitmap).sendToTarget();
	}
}
