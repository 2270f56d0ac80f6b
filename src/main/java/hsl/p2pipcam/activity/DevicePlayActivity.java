/*
 * Plays live video for one camera. Frames go to a GLSurfaceView through MyRender, and audio, talk,
 * snapshot, recording and resolution controls sit on top. All stream operations go through
 * notifyOpt onto one worker thread, so start, restart, stop and recorder creation run in order.
 * Device callbacks arrive off the UI thread and are filtered by the device's userid; their UI
 * effects are posted to freshHandler. Recording state is shared between the UI thread and the
 * video callback through two flags, and each change to them takes the activity's monitor.
 */
package hsl.p2pipcam.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender.RenderListener;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 摄像机实时视频（类型 0、3、5 及其他）：声音、按住对讲、拍照、录像、清晰度；类型 3 播放时显示智能报警
 */
public class DevicePlayActivity extends BaseActivity implements OnClickListener, OnTouchListener, PlayListener, RenderListener {

	/**
	 * Written into the header of every audio buffer built in callBackAudioData before it is handed
	 * to the device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;

	private GLSurfaceView glSurfaceView;// 播放视频
	private MyRender myRender;
	private LinearLayout progressLayout;// 加载中
	private TextView alarm_msg_item;// 智能报警提示
	private ImageView snap_image_item;// 刚拍的照片，点击查看
	private ImageButton audio_item;
	private ImageView record_item;
	private ImageButton speak_item;
	private PopupWindow resolutionWindow;
	private AnimationDrawable recordAnimationDrawable;// 录像动画

	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Once shut down, notifyOpt drops any further requests.
	 */
	private ExecutorService optThread = Executors.newSingleThreadExecutor();// 设备操作按顺序在工作线程执行
	private VideoRecorder videoRecorder;
	private boolean isRecordVideo = true;// true 表示当前未在录像
	/**
	 * Becomes true only when the first video frame arrives after recording was requested. Back,
	 * talk and resolution changes are blocked only from then on.
	 */
	private boolean isStartRecording = false;// 录像已收到视频帧
	private long curRecordVideoTime = 0;
	private boolean isAudio = false;// 声音是否打开
	private boolean isTalking = false;
	private boolean isSpeaking = false;// 用过对讲，退出时释放
	/**
	 * Passed to startPlayStream; it starts at 1 and is changed only through the resolution popup.
	 */
	private int resolution = 1;// 清晰度 0~2
	/**
	 * width and height are filled by initComplete from the renderer and passed to VideoRecorder
	 * when recording starts.
	 */
	private int width;
	private int height;
	private String picturePath;// 最近一张照片

	/**
	 * 0 第一帧，隐藏加载；1 照片已保存；2 显示报警；3 隐藏报警
	 */
	private Handler freshHandler = new Handler() {
		// For what 2, every new alarm cancels the pending hide and restarts the 5 s timer. For
		// example, alarms at 0 s and 3 s leave the text visible until 8 s.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressLayout.setVisibility(View.GONE);
			} else if (msg.what == 1) {
				snap_image_item.setImageBitmap((Bitmap) msg.obj);
				snap_image_item.setVisibility(View.VISIBLE);
				showToast(getResources().getString(R.string.ptz_takepic_ok));
			} else if (msg.what == 2) {
				alarm_msg_item.setText((String) msg.obj);
				alarm_msg_item.setVisibility(View.VISIBLE);
				removeMessages(3);
				sendEmptyMessageDelayed(3, 5000);
			} else if (msg.what == 3) {
				alarm_msg_item.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_play_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		initView();
		// The listener is registered before the stream start is queued, so the first callbacks are
		// not lost.
		deviceManager.setPlayListener(this);
		device.initRecorder();// 初始化语音对讲
		device.setPlaying(true);
		notifyOpt(0);// 获取视频流
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The stop is queued before shutdown; the executor still runs it, while later notifyOpt
		// calls are refused by the isShutdown check.
		notifyOpt(1);
		optThread.shutdown();
		if (videoRecorder != null) {
			videoRecorder.stopRecorder();
		}
		device.setPlaying(false);
		deviceManager.setPlayListener(null);
	}

	@Override
	protected void back() {
		// While recording frames are flowing, leaving is refused with a toast, both here and from
		// the hardware back key.
		if (isStartRecording) {
			showToast(getResources().getString(R.string.ptz_takevideo_show));
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void initView() {
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(device.getDeviceModel().getDevName());

		glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);

		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		alarm_msg_item = (TextView) findViewById(R.id.alarm_msg_item);
		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		audio_item = (ImageButton) findViewById(R.id.audio_item);
		record_item = (ImageView) findViewById(R.id.record_item);
		speak_item = (ImageButton) findViewById(R.id.speak_item);

		snap_image_item.setOnClickListener(this);
		audio_item.setOnClickListener(this);
		record_item.setOnClickListener(this);
		speak_item.setOnTouchListener(this);
		findViewById(R.id.photo_item).setOnClickListener(this);
		findViewById(R.id.quality).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.audio_item) {
			openAudio();
		} else if (id == R.id.photo_item) {
			takePicture();
		} else if (id == R.id.record_item) {
			recordVideo();
		} else if (id == R.id.quality) {
			resolutionWindow();
		} else if (id == R.id.snap_image_item) {// 查看照片
			Intent intent = new Intent(this, PictureViewActivity.class);
			intent.putExtra("filePath", picturePath);
			startActivity(intent);
		}
	}

	/**
	 * 按住对讲，松开恢复声音；录像时不能对讲
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing pauses audio playback and starts talk-back; a press during recording only shows
		// a toast and leaves isTalking false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isStartRecording) {
				showToast(getResources().getString(R.string.ptz_takevideo_show));
			} else {
				isTalking = true;
				isSpeaking = true;
				virbate();
				device.stopPlayAudio();
				device.startTalk();
				speak_item.setBackgroundResource(R.drawable.microphoneselected);
			}
		} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isTalking) {
			isTalking = false;
			device.stopTalk();
			// Audio playback resumes only if the user had switched sound on before talking.
			if (isAudio) {
				device.startPlayAudio();
			}
			speak_item.setBackgroundResource(R.drawable.microphone);
		}
		// Consuming every event keeps the UP and CANCEL events coming to this listener after DOWN.
		return true;
	}

	// 声音开关
	private void openAudio() {
		// The icon set here shows the action the next tap will take.
		isAudio = !isAudio;
		if (isAudio) {
			device.startPlayAudio();
			audio_item.setImageResource(R.drawable.ptz_microphone_off1);
		} else {
			device.stopPlayAudio();
			audio_item.setImageResource(R.drawable.ptz_microphone_on);
		}
	}

	// 拍照：下一帧从 takePicture(byte[], int, int) 回来
	private void takePicture() {
		if (FileHelper.isSDCardMounted()) {
			// The renderer's next frame comes back through takePicture(byte[], int, int) on the
			// render side; this call only plays the shutter sound.
			myRender.setTakePicture(true);
			// create can return null, for example when playback cannot start; the player releases
			// itself once the sound finishes.
			MediaPlayer m = MediaPlayer.create(this, R.raw.photoshutter);
			if (m != null) {
				m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				m.start();
			}
		} else {
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}

	/**
	 * 第一次按开始录像；再按时不足 10 秒只提示，满 10 秒停止
	 */
	private void recordVideo() {
		// Example: recording starts at elapsedRealtime 100000 ms. A press at 105000 ms gives 5000
		// < 10000 and only a toast; a press at 111000 ms stops the recording.
		if (isRecordVideo) {
			isRecordVideo = false;
			curRecordVideoTime = SystemClock.elapsedRealtime();
			record_item.setImageResource(R.drawable.bat_recording_anim);
			recordAnimationDrawable = (AnimationDrawable) record_item.getDrawable();
			recordAnimationDrawable.start();
			notifyOpt(4);// 开始录像
		} else if ((SystemClock.elapsedRealtime() - curRecordVideoTime) < (10 * 1000)) {
			showToast(getResources().getString(R.string.play_videoing_show));
		} else {
			videoRecorder.stopRecorder();
			// Takes the same monitor as callBackVideoData, so both flags reset together.
			synchronized (this) {
				isRecordVideo = true;
				isStartRecording = false;
			}
			recordAnimationDrawable.stop();
			record_item.setImageResource(R.drawable.device_play_video_normal);
		}
	}

	// 清晰度选择，录像时不能切换
	private void resolutionWindow() {
		if (isStartRecording) {
			return;
		}
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.solution_screen, null);
		int[] ids = { R.id.button_resolution_1, R.id.button_resolution_2, R.id.button_resolution_3 };
		for (int i = 0; i < ids.length; i++) {
			final int level = i;
			Button button = (Button) view.findViewById(ids[i]);
			// Highlights the current level; the buttons map in order to levels 0, 1 and 2.
			if (level == resolution) {
				button.setBackgroundResource(R.color.color_ptz_blue);
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resolutionWindow.dismiss();
					// Picking the level already in use only closes the popup without restarting
					// the stream.
					if (resolution != level) {
						resolution = level;
						notifyOpt(2);// 重新开始视频流
					}
				}
			});
		}
		resolutionWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		resolutionWindow.setAnimationStyle(R.style.AnimationPreview);
		resolutionWindow.setFocusable(true);
		resolutionWindow.setOutsideTouchable(true);
		resolutionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		resolutionWindow.showAtLocation(glSurfaceView, Gravity.CENTER, 0, 0);
	}

	/**
	 * 设备操作：0 开始视频流，1 停止（退出），2 换清晰度重开视频流，4 开始录像
	 */
	private void notifyOpt(final int tag) {
		if (optThread.isShutdown()) {
			return;
		}
		optThread.execute(new Runnable() {
			@Override
			public void run() {
				// A resolution change stops the stream and then starts it again with the new level
				// on the same worker, so the stop always comes first.
				if (tag == 2) {
					device.stopPlayStream();
				}
				if (tag == 0 || tag == 2) {
					// The renderer is attached again before every start, including restarts after
					// a reconnect.
					device.setRender(myRender);
					device.startPlayStream(resolution);
				} else if (tag == 1) {
					// Talk resources are released only if push-to-talk was used during this
					// session.
					if (isSpeaking) {
						device.stopTalk();
						device.releaseRecord();
					}
					device.stopPlayAudio();
					device.stopPlayStream();
				} else if (tag == 4) {
					// 先高后宽
					videoRecorder = new VideoRecorder(device, DevicePlayActivity.this, height, width);
					videoRecorder.start();
				}
			}
		});
	}

	@Override
	public void initComplete(int size, int w, int h) {
		width = w;
		height = h;
		// Only the first-frame message is sent here; width and height are kept for the recorder.
		freshHandler.sendEmptyMessage(0);
	}

	// 解码后的一帧：转 RGB565 存成照片
	@Override
	public void takePicture(byte[] yuv, int w, int h) {
		// RGB565 needs 2 bytes per pixel; for example, 1280x720 gives a 1843200-byte buffer.
		byte[] rgb = new byte[w * h * 2];
		device.YUV420ToRGB565(yuv, rgb, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
		// The returned path is kept so that tapping the thumbnail opens this latest photo.
		picturePath = device.savePicture(this, bitmap);
		freshHandler.obtainMessage(1, bitmap).sendToTarget();
	}

	@Override
	public void callBackAudioData(long userid, byte[] pcm, int size) {
		// Each PCM chunk is wrapped with its size and the start code, and only chunks for this
		// device's userid are passed on.
		if (userid == device.getUserid()) {
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = size;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			device.addAudioData(data);
		}
	}

	// 录像：请求录像后的视频帧交给 VideoRecorder
	@Override
	public void callBackVideoData(long userid, byte[] data, int type, int size) {
		// Frames are ignored unless recording was requested, which isRecordVideo false indicates.
		if (userid == device.getUserid() && !isRecordVideo) {
			synchronized (this) {
				isStartRecording = !isRecordVideo;
			}
			// Frames that arrive before the worker thread has created the recorder are dropped.
			if (videoRecorder != null) {
				videoRecorder.callBackVideoData(data, type, size);
			}
		}
	}

	// 重新连上后再开视频流
	@Override
	public void receiveDeviceStatus(long userid, int status, int dType) {
		// Only status 100 for this device queues a new stream start; other statuses are ignored.
		if (userid == device.getUserid() && status == 100) {
			notifyOpt(0);
		}
	}

	// 智能摄像机（类型 3）播放时的报警
	@Override
	public void smartAlarmNotify(long userid, String message) {
		if (userid == device.getUserid()) {
			// Shown by the handler as what 2, which also schedules the text to hide.
			freshHandler.obtainMessage(2, message).sendToTarget();
		}
	}

	/**
	 * These PlayListener callbacks are not used on this screen and are left empty.
	 */
	@Override
	public void callBack_RGB(long userid, byte[] data, int w, int h, int bitcount) {
	}

	@Override
	public void cameraGetParamsResult(long userid, String params) {
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {
	}
}
