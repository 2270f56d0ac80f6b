/*
 * Shows a doorbell camera's live stream and lets the user talk, take photos, record video, send
 * the door lock command and hang up. Device commands that open or close the stream and build the
 * video recorder run on the OptThread worker, which takes integer codes from a queue one at a
 * time, while screen changes go through freshHandler codes 0 to 3. The device manager delivers
 * video, audio, frame-size and snapshot callbacks to this activity, and it drops any whose user id
 * is not the open device's. The click handler and the video callback share the recording state in
 * isRecordVideo and isStartRecording. DeviceManager.isDoorBellCalling is reset in onDestroy and
 * whenever back closes the screen.
 */
package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.lugwayhome.R;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellPlayActivity1 extends BaseActivity implements View.OnClickListener,View.OnTouchListener, PlayListener,MyRender.RenderListener  {

	/**
	 * Start code written into the head of each PCM buffer that callBackAudioData queues on the
	 * device.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	
	private TextView title_item;
	private GLSurfaceView glSurfaceView;	//视频显示组件
	private LinearLayout progressLayout;//视频加载进度
	private Button speakBtn,photoBtn,recorderBtn,dockBtn,callBtn;
	private TextView notice_item;
	private MyRender myRender;
	private DeviceManager deviceManager;
	private Device device;
	private boolean isChange = false;
	/**
	 * Frame size stored by initComplete and handed to the VideoRecorder when the worker handles
	 * code 4.
	 */
	private int width,height;
	private OptThread optThread;//播放相关服务
	
	private String videoPath;//录像文件保存绝对路径
	/**
	 * True while idle; recordVideo clears it to start a recording, and the video callback forwards
	 * frames only while it is false.
	 */
	private boolean isRecordVideo = true;//视频录制标记
	/**
	 * Set only by the video callback once frames flow during a recording; while it is true, back
	 * and hang-up refuse to leave.
	 */
	private boolean isStartRecording = false;//正在录制视频
	private boolean isAudio = true;//音频播放标记
	private VideoRecorder videoRecorder;
	/**
	 * Start time in milliseconds, used to refuse stopping a recording that is less than 10 seconds
	 * old.
	 */
	private long curRecordVideoTime = 0;
	/**
	 * Toggled by the dock button to choose between sending cmd 1 and cmd 0.
	 */
	private boolean isLock = false;
	private int tag = 0;
	private boolean isOpened = false;
	/**
	 * Set on the first press of the talk button and never cleared here, so onDestroy releases the
	 * talk recorder whenever talk was used.
	 */
	private boolean isSpeaking = false;
	
	
	/**
	 * Runs on the main thread: 0 hides the loading progress, 1 shows the recording notice, 2 hides
	 * the notice, and 3 queues the stream stop and closes the screen after hang-up.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){//隐藏进度条
				progressLayout.setVisibility(View.GONE);
			}else if(msg.what == 1){//视频录制提示框
				showToastMsg(getResources().getString(R.string.sdcard_2_inserted));
			}else if(msg.what == 2){
				hideToastMsg();
			}else if(msg.what == 3){
				if(optThread != null){
					optThread.notifyOpt(1);
				}
				finish();
			}
		}
	};

	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_play_screen);
		
		// Registering as play listener before the stream is opened routes every stream callback to
		// this activity.
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		
		tag = getIntent().getIntExtra("tag", 0);
		
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// Unknown device id: the screen closes at once, and onDestroy sees device as null and
		// skips the worker teardown.
		if(device == null){
			finish();
			return;
		}
		
		initView();//加载界面
		// myRender is created in initView, so the render can only be set after it.
		device.setRender(myRender);
		device.initRecorder();//音频
		
		title_item.setText(device.getDeviceModel().getDevName());
		
		// The worker starts and immediately gets code 0, which opens the video stream and audio
		// off the main thread.
		optThread = new OptThread();
		optThread.start();
		optThread.notifyOpt(0);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// While recording, back only warns, as hang-up does.
			if(isStartRecording){
				showToast(getResources().getString(R.string.ptz_takevideo_show));
				result = true;
			}else{
				// Returning true consumes the key, so the screen is left only through this
				// explicit finish.
				result = true;
				DeviceManager.isDoorBellCalling = false;
				finish();
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate returned early without creating the worker, so only the calling flag is reset.
		if(device == null){
			DeviceManager.isDoorBellCalling = false;
			return;
		}
		// Code 1 is queued before stopTask so that a worker waiting on the queue wakes to find the
		// stream-stop request there.
		optThread.notifyOpt(1);
		optThread.stopTask();
		optThread = null;
		if(videoRecorder != null) videoRecorder.stopRecorder();
		
		if(isSpeaking) device.releaseRecord();
		
		device.stopPlayAudio();
		device.setPlaying(false);
		
		DeviceManager.isDoorBellCalling = false;
	}
	
	
	/**
	 * Header back button; follows the same rule as the hardware back key in onKeyDown.
	 */
	@Override
	protected void back() {
		if(isStartRecording){
			showToast(getResources().getString(R.string.ptz_takevideo_show));
		}else{
			DeviceManager.isDoorBellCalling = false;
			finish();
		}
	}


	
	/*
	 * 加载界面
	 */
	private void initView(){
	
		
		title_item = (TextView)findViewById(R.id.title_item);
		glSurfaceView = (GLSurfaceView)findViewById(R.id.doorbell_glsurfaceview);
		myRender = new MyRender(glSurfaceView);	//GLSurfaceView渲染
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);	//设置视频显示对象
		progressLayout = (LinearLayout)findViewById(R.id.progressLayout);
		
		speakBtn = (Button)findViewById(R.id.doorbell_speak_btn);
		photoBtn = (Button)findViewById(R.id.doorbell_photo_btn);
		recorderBtn = (Button)findViewById(R.id.doorbell_recorder_btn);
		dockBtn = (Button)findViewById(R.id.doorbell_dock_btn);
		dockBtn.setBackgroundResource(R.drawable.doorbell_dock_normal);
		callBtn = (Button)findViewById(R.id.doorbell_call_btn);
		notice_item = (TextView)findViewById(R.id.notice_item);
		
		// Talk uses a touch listener rather than a click listener so it can act on both press and
		// release.
		speakBtn.setOnTouchListener(this);
		photoBtn.setOnClickListener(this);
		recorderBtn.setOnClickListener(this);
		dockBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
	}
	
	private void showToastMsg(String msg){
		notice_item.setVisibility(View.VISIBLE);
		notice_item.setText(msg);
	}
	
	private void hideToastMsg(){
		notice_item.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press, audio playback is stopped before the talk channel opens, so the device's sound
		// is not played while the user talks.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			isSpeaking = true;
			virbate();
			showToastMsg(getResources().getString(R.string.doorbell_speaker_lable));
			device.stopPlayAudio();
			device.startTalk();
			device.stopTalk();
			device.startTalk();
			speakBtn.setBackgroundResource(R.drawable.doorbell_speak_pressed);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			hideToastMsg();
			device.stopTalk();
			device.startPlayAudio();
			speakBtn.setBackgroundResource(R.drawable.doorbell_speak_normal);
		}
		// Returning false leaves the event unconsumed, so the button still gets its normal touch
		// handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.doorbell_photo_btn){//拍照
			takePicture();
		}else if(id == R.id.doorbell_recorder_btn){//录像
			recordVideo();
		}else if(id == R.id.doorbell_dock_btn){//开门
			try{
				virbate();
				// When not locked, this sends {"cmd":1} and marks the door opened; otherwise it
				// sends {"cmd":0}. The JSON string goes to setDoorBellOnOff as it is.
				if(!isLock){
					showToastMsg(getResources().getString(R.string.doorbell_lock_lable));
					isLock = true;
					isOpened = true;
					JSONObject obj=new JSONObject();
					obj.put("cmd", 1);
					device.setDoorBellOnOff(obj.toString());
					dockBtn.setBackgroundResource(R.drawable.doorbell_open_dock_normal);
				}else{
					isLock = false;
					JSONObject obj=new JSONObject();
					obj.put("cmd", 0);
					device.setDoorBellOnOff(obj.toString());
					showToastMsg(getResources().getString(R.string.doorbell_unlock_lable));
					dockBtn.setBackgroundResource(R.drawable.doorbell_dock_normal);
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			// In both cases the lock notice is hidden two seconds later through handler code 2.
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}else if(id == R.id.doorbell_call_btn){//挂断视频
			// Hang-up is blocked during recording; otherwise the notice shows for one second
			// before code 3 stops the stream and finishes.
			if(isStartRecording){
				showToast(getResources().getString(R.string.ptz_takevideo_show));
			}else{
				showToastMsg(getResources().getString(R.string.doorbell_hang_up_lable));
				freshHandler.sendEmptyMessageDelayed(3, 1000);
				virbate();
			}
		}
	}


	
	/**
	 * Toggles device audio playback; while isAudio is true, the next call starts it.
	 */
	private void openAudio(){
		if(isAudio){
			isAudio = false;
			device.startPlayAudio();
			showToastMsg(getResources().getString(R.string.doorbell_open_audio_lable));
		}else{
			isAudio = true;
			device.stopPlayAudio();
			showToastMsg(getResources().getString(R.string.doorbell_close_audio_lable));
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}
	}
	
	
	//拍摄图片
	private void takePicture(){
		// capturePicture answers through the takePicture(byte[], int, int) callback, which
		// converts and saves the frame; the shutter player releases itself on completion.
		if(FileHelper.isSDCardMounted()){
			device.capturePicture(this);
			try{
				MediaPlayer mp = 
						MediaPlayer.create(this, R.raw.photoshutter);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer player){
						player.release();
					}
				});
				mp.start();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalStateException ex){
				ex.printStackTrace();
			}
			showToastMsg(getResources().getString(R.string.ptz_takepic_ok));
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}else{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}
	
	//录制视频
	private void recordVideo(){
		// The first click marks recording, stamps the time and queues code 4 so the recorder is
		// built on the worker. A later click stops only after 10 000 ms, so a click 4 s in just
		// shows a warning.
		if(isRecordVideo){
			if(!isStartRecording){
				isRecordVideo = false;
				curRecordVideoTime = System.currentTimeMillis();
				recorderBtn.setBackgroundResource(R.drawable.doorbell_recorder_pressed);
				
				optThread.notifyOpt(4);//启动服务录制视频
			}
		}else{
			if((System.currentTimeMillis() - curRecordVideoTime) < 10000){
				showToast(getResources().getString(R.string.play_videoing_show));
			}else{
				
				// The video callback recomputes isStartRecording from isRecordVideo under this
				// same lock, so a frame that races this stop writes false, not true.
				videoRecorder.stopRecorder();
				synchronized(this){
					isRecordVideo = true;
					isStartRecording = false;
				}
				// Hides the recording notice one second later.
				freshHandler.sendEmptyMessageDelayed(2, 1000);
				recorderBtn.setBackgroundResource(R.drawable.doorbell_recorder_normal);
			}
		}
	}
	

	
	/**
	 * Single worker that runs device commands in queue order: 0 opens the stream, camera
	 * parameters and audio, 1 closes the stream, 4 builds and starts a VideoRecorder, and other
	 * codes are dropped.
	 */
	private class OptThread extends Thread{
		private boolean isRunning = true;
		private Vector<Integer> queue = new Vector<Integer>();
		
		public OptThread(){}
		
		@Override
		public void run() {
			while(isRunning){
				// Each command runs while the queue lock is held, so notifyOpt callers block until
				// the current command finishes.
				synchronized (queue) {
					// Rechecking isRunning avoids a wait after stopTask; each pass removes at most
					// one code.
					if(queue.isEmpty() && isRunning){
						try{
							queue.wait();
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					
					if(!queue.isEmpty()){
						int tag = queue.remove(0);
						
						if(tag == 0){//打开视频播放
							device.startPlayStream(1);	//开启视频播放，获得视频配置信息
							device.setCameraParam(13, 0x400);
							device.setCameraParam(6, 0xf);
							device.startPlayAudio();
						}else if(tag == 1){//通知关闭视频
							device.stopPlayStream();	//关闭视频
						}
						else if(tag == 4){
							videoRecorder = new VideoRecorder(device, DoorbellPlayActivity1.this, height, width);
							videoRecorder.start();
						}
					}
				}
			}
		}
		
		public void notifyOpt(int tag){
			synchronized (queue) {
				queue.add(tag);
				queue.notify();
			}
		}
		
		/**
		 * Clears the flag under the queue lock and wakes the worker so that a pending wait returns
		 * and the loop can end.
		 */
		public void stopTask(){
			synchronized (queue) {
				isRunning = false;
				queue.notify();
			}
		}
	}
	
	
	
	
	// 摄像头属性接口回调函数
	@Override
	public void cameraGetParamsResult(long userid, String params) {
	}

	// 监控音频pcm数据回调接口
	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) {
		// Callbacks for other user ids are ignored; the PCM bytes are wrapped with a head holding
		// the size and start code, then queued on the device.
		if(userID == device.getUserid()){
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			head.length = size;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			
			device.addAudioData(data);
		}
	}

	/*
	 * 视频数据回调接口
	 * userID 用户id
	 * data   帧数据
	 * type   帧类型
	 * size   数据长度
	 * */
	@Override
	public void callBackVideoData(long userID, byte[] data, int type, int size) {
		if(userID == device.getUserid()){
			// Frames are used only while a recording is requested: each one sets isStartRecording,
			// goes to the recorder once the worker has built it, and reposts code 1 to keep the
			// notice shown.
			if(!isRecordVideo){
				synchronized(this){
					isStartRecording = !isRecordVideo;
				}
				if(videoRecorder != null)
					videoRecorder.callBackVideoData(data, type, size);
				freshHandler.sendEmptyMessage(1);
				
			}
			
		}
	}

	// 摄像头设置智能报警回调
	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) {

	}

	// 智能报警消息接口回调
	@Override
	public void smartAlarmNotify(long userid, String message) {

	}

	// 视频初始化完成回调
	@Override
	public void initComplete(int size, int width, int height) {
		// Stores the frame size for recording and hides the loading progress once the stream is
		// ready.
		if(!isChange){
			this.width = width;
			this.height = height;
			
			freshHandler.sendEmptyMessage(0);
		}
	}


	// 拍照回调
	@Override
	public void takePicture(byte[] data, int width, int height) {
		// RGB565 uses two bytes per pixel, so a 640x480 frame needs 614400 bytes, exactly what
		// copyPixelsFromBuffer fills into the bitmap.
		byte[] rgb = new byte[width * height * 2];
		device.YUV420ToRGB565(data, rgb, width, height);
		ByteBuffer buffer = ByteBuffer.wrap(rgb);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bmp.copyPixelsFromBuffer(buffer);
		device.savePicture(this, bmp);
	}





	@Override
	public void receiveDeviceStatus(long userid, int status, int dType) {

	}

	@Override
	public void callBack_RGB(long userid, byte[] data, int wid,int hei,int type) {

	}
	
}
