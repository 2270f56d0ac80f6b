/*
 * Plays live video from one camera channel of a multi-channel device. The device's mount map is
 * copied into channel buttons. play() switches the selection on the UI thread at once, then on a
 * single worker thread stops the old stream and starts the new one into the shared MyRender. Alarm
 * and mount-change callbacks, and the renderer's first-frame callback, arrive off the UI thread
 * and are routed through freshHandler. After onDestroy the worker takes no new work, which play()
 * checks.
 */
package hsl.p2pipcam.activity;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender.RenderListener;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.MountDevice;
import hsl.p2pipcam.manager.listener.WvrDevicePlayListener;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WVR（类型1）实时视频：按名称列出挂载的摄像机（通道），播放所选通道；播放时显示通道报警
 */
public class WvrDevicePlayActivity1 extends BaseActivity implements WvrDevicePlayListener, RenderListener {

	private GLSurfaceView glSurfaceView;
	private MyRender myRender;
	private LinearLayout progressLayout;// 加载中
	private TextView alarm_msg_item;// 通道报警提示
	private TextView channel_name_item;// 正在播放的通道名
	private TextView no_channel_item;
	private LinearLayout channel_view;// 通道按钮

	private DeviceManager deviceManager;
	private Device device;
	private MountDevice mountDevice;// 正在播放的通道
	/**
	 * play() updates this, so when a mount change drops a channel and brings it back, the same
	 * channel is picked again.
	 */
	private int channel;// 要播放的通道，-1 取第一个
	/**
	 * One thread keeps each stop-then-start in call order, so two quick clicks cannot start
	 * streams out of order.
	 */
	private ExecutorService optThread = Executors.newSingleThreadExecutor();// 设备操作在工作线程执行

	/**
	 * 0 第一帧，隐藏加载；1 显示报警；2 隐藏报警；3 挂载列表更新
	 */
	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressLayout.setVisibility(View.GONE);
			} else if (msg.what == 1) {
				alarm_msg_item.setText((String) msg.obj);
				alarm_msg_item.setVisibility(View.VISIBLE);
				// Restarts the 5 s hide timer, so a burst of alarms keeps the message visible
				// until 5 s after the last one.
				removeMessages(2);
				sendEmptyMessageDelayed(2, 5000);
			} else if (msg.what == 2) {
				alarm_msg_item.setVisibility(View.GONE);
			} else if (msg.what == 3) {
				// Saved first, because showChannels may change mountDevice.
				MountDevice md = mountDevice;
				showChannels();
				// If the same object is still mounted, play() would return early for it, so
				// mountDevice is cleared to force setRender and startPlayStream again.
				if (md != null && md == mountDevice) {// 重新连上后再开视频流
					mountDevice = null;
					play(md);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wvr_play_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		// -1 when the extra is absent; it matches no key, so the lowest channel is used.
		channel = getIntent().getIntExtra("channel", -1);
		initView();
		deviceManager.setWvrDevicePlayListener(this);
		device.setPlaying(true);// 报警送到这里
		showChannels();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Messages are removed first so that a pending mount change cannot start a stream after
		// teardown.
		freshHandler.removeCallbacksAndMessages(null);
		// Queues the stop of the current stream; shutdown() below still lets that queued task run,
		// and later play() calls only update fields.
		play(null);
		optThread.shutdown();
		device.setPlaying(false);
		deviceManager.setWvrDevicePlayListener(null);
	}

	private void initView() {
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(device.getDeviceModel().getDevName());

		glSurfaceView = (GLSurfaceView) findViewById(R.id.wvr_glsurfaceview);
		// MyRender sets the GL ES 2 client version in its constructor, which has to run before
		// setRenderer.
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);

		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		alarm_msg_item = (TextView) findViewById(R.id.alarm_msg_item);
		channel_name_item = (TextView) findViewById(R.id.channel_name_item);
		no_channel_item = (TextView) findViewById(R.id.no_channel_item);
		channel_view = (LinearLayout) findViewById(R.id.channel_view);
	}

	/**
	 * 按通道顺序列出挂载设备，没有在播放的就播放要求的通道（或第一个）
	 */
	private void showChannels() {
		// The map is shared with device-side code, so it is copied under its own lock and the
		// sorted copy is used from here on.
		Map<Integer, MountDevice> map = device.getWvrMountDeviceMap();
		TreeMap<Integer, MountDevice> mounts;
		synchronized (map) {
			mounts = new TreeMap<Integer, MountDevice>(map);
		}
		// Buttons are rebuilt on every call, and each one keeps its MountDevice as a tag for
		// selectButton.
		channel_view.removeAllViews();
		for (final MountDevice md : mounts.values()) {
			Button button = new Button(this);
			button.setText(md.getName());
			button.setTag(md);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					play(md);
				}
			});
			channel_view.addView(button);
		}
		no_channel_item.setVisibility(mounts.isEmpty() ? View.VISIBLE : View.GONE);
		// If the playing channel disappeared, it is stopped and mountDevice becomes null, so the
		// next step picks another channel.
		if (mountDevice != null && !mounts.containsValue(mountDevice)) {
			play(null);// 已不再挂载
		}
		if (mountDevice == null && !mounts.isEmpty()) {
			// Example: with keys {0, 2, 5}, channel 2 plays channel 2, while channel -1 or 3 plays
			// channel 0; play() does the highlighting itself.
			play(mounts.containsKey(channel) ? mounts.get(channel) : mounts.firstEntry().getValue());
		} else {
			// Nothing is started here, so this only highlights; with no mounts it also clears the
			// channel name.
			selectButton();
		}
	}

	// 所选通道的按钮标为蓝色
	private void selectButton() {
		for (int i = 0; i < channel_view.getChildCount(); i++) {
			View v = channel_view.getChildAt(i);
			// The tag is compared by identity with the MountDevice set in showChannels.
			if (v.getTag() == mountDevice) {
				v.setBackgroundResource(R.color.color_ptz_blue);
			} else {
				v.setBackgroundResource(android.R.drawable.btn_default);
			}
		}
		channel_name_item.setText(mountDevice == null ? "" : mountDevice.getName());
	}

	/**
	 * 停止当前通道，播放 md（null 只停止）
	 */
	private void play(final MountDevice md) {
		// The same target, including null twice, does nothing, so picking the playing channel
		// again does not restart it.
		if (md == mountDevice) {
			return;
		}
		final MountDevice old = mountDevice;
		// The field and the highlight change at once on the UI thread; the stream work below runs
		// later on optThread.
		mountDevice = md;
		if (md != null) {
			channel = md.getChannel();
		}
		selectButton();
		// Once onDestroy has shut the worker down, no stream work is queued.
		if (optThread.isShutdown()) {
			return;
		}
		optThread.execute(new Runnable() {
			@Override
			public void run() {
				// The old stream is stopped and loses the renderer before the new one is given it.
				if (old != null) {
					old.stopPlayStream();
					old.setRender(null);
				}
				if (md != null) {
					md.setRender(myRender);
					md.startPlayStream();
				}
			}
		});
	}

	@Override
	public void smartAlarmNotify(long userid, String message, int channel, int nType) {
		if (userid == device.getUserid()) {
			// Only the message text is shown, as code 1.
			freshHandler.obtainMessage(1, message).sendToTarget();
		}
	}

	@Override
	public void mountDeviceChange(long userid) {
		if (userid == device.getUserid()) {
			// Handled on the UI thread as code 3, which rebuilds the buttons.
			freshHandler.sendEmptyMessage(3);
		}
	}

	@Override
	public void initComplete(int size, int width, int height) {
		// Called from MyRender.writeSample on the frame-sending thread, on the first frame and on
		// each size change; code 0 hides the loading view.
		freshHandler.sendEmptyMessage(0);
	}

	/**
	 * No snapshot is requested from this screen.
	 */
	@Override
	public void takePicture(byte[] yuv420, int width, int height) {
	}
}
