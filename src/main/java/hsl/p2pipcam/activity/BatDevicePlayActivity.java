/*
 * Plays a camera's live stream full-screen in landscape through a GL renderer, with snapshot,
 * local recording, a speaker toggle, talk and a choice of stream quality. Opening the stream, the
 * wake-and-reopen path, stream teardown and creating a recorder run on the OptThread worker, which
 * is fed integer codes through notifyOpt. Code 0 is queued on create and again whenever the device
 * reports status 100. The device manager calls this screen back as PlayListener with status, audio
 * and video data, and the renderer reports frame size and decoded snapshot frames as
 * RenderListener. The two handlers only change views or finish the screen, and both exit buttons
 * go through ExitTask so the stream is stopped before finish.
 */
package hsl.p2pipcam.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import java.util.Vector;

public class BatDevicePlayActivity extends BaseActivity implements OnClickListener, OnTouchListener, PlayListener, RenderListener
{
    /**
     * Stamped into the head of every audio buffer that callBackAudioData builds for the device.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
    private FrameLayout all_view;
    private LinearLayout progressLayout;
    private LinearLayout menu_view;
    private RelativeLayout top_view;

    private GLSurfaceView glSurfaceView;// 播放视频界面
    private MyRender myRender;
    private ImageButton quality;
    private TextView top_back_item;
    private ImageButton audio_item;
    private ImageView photo_item;
    private ImageView record_item;
    private ImageButton speak_item;

    private AnimationDrawable recordAnimationDrawable;//录像动画

    private Device device;
    private DeviceManager deviceManager;
    private boolean isChange = false;

    // -------------录像相关声明----------------//
    private VideoRecorder videoRecorder;// 视频录制
    private boolean isRecordVideo = true;// 是否可以开始录像，true表示当前未在录像
    /**
     * Turned on by callBackVideoData when the first frame arrives after a recording was requested;
     * back, top back, talk and quality all refuse while it is true.
     */
    private boolean isStartRecording = false;// 是否开始录像

    // -------------语音相关参数----------------//
    private boolean isAudio = true;
    /**
     * Start time in milliseconds of the current recording; recordVideo refuses to stop until 10
     * 000 ms have passed since it.
     */
    private long curRecordVideoTime = 0;

    private boolean isLock = false;
    /**
     * Flipped by each click on the talk button; true while talk is on.
     */
    private boolean isTalking = false;
    /**
     * Once a talk click sets it, it stays true, so code 1 and ExitTask also stop talk and release
     * the recorder.
     */
    private boolean isSpeaking = false;
    // -------------语音相关参数----------------//

    private AudioManager audioManager = null;// 管理控制设备相关的音频设置的类

    /**
     * Stream quality 0, 1 or 2, passed to startPlayStream; the quality popup highlights the
     * current value and restarts the stream only on a change.
     */
    private int resolution = 1;//视频分辨率
    private PopupWindow resolutionWindow;
    //判断是否显示菜单
    private boolean isShowMenu = false;
    //是否已记录触摸起点
    private boolean isDown = false;
    //滑动区域开始坐标
    private float x1 = 0;
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;

    /**
     * Set by initComplete from the renderer while isChange is false, and later given to
     * VideoRecorder.
     */
    private int width;// 视频的宽
    private int height;// 视频的高
    private OptThread optThread;

    /**
     * Main-thread handler: 0 hides the loading view once the frame size is known, 3 finishes the
     * screen and queues teardown, and 1 and 2 change nothing.
     */
    @SuppressLint("HandlerLeak") private Handler freshHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0:
                    progressLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    // finish returns at once; the stop work of code 1 runs afterwards on the
                    // worker, if the worker still exists.
                    finish();
                    if(optThread != null)
                    {
                        optThread.notifyOpt(1);
                    }
                    break;
            }
        }
    };

    /**
     * Main-thread handler; message 1 reports a failed connection and closes the screen.
     */
    @SuppressLint("HandlerLeak") private Handler statusHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    showToast(getStringText(R.string.doorbell_status_connecting_fail));
                    // 进行退出操作
                    finish();
                    break;
            }
        }
    };

    /**
     * 摄像机使用GL播放
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.bat_camera_play_screen);
        initView();
        // Registering as play listener sends status, audio and video callbacks here; each callback
        // checks the user id so that it only acts on this device.
        deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
        deviceManager.setPlayListener(BatDevicePlayActivity.this);

        // The device is looked up by the id the launching intent carries under "did".
        String did = getIntent().getStringExtra("did");
        device = deviceManager.getDevice(did);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//管理控制设备相关的音频设置的类
        device.initRecorder();//初始化语音对讲
        device.setPlaying(true);//设置正在播放标志
        // The worker starts and gets code 0, which either opens the stream or wakes and reopens
        // the device, depending on its status.
        optThread = new OptThread();
        optThread.start();
        optThread.notifyOpt(0);//获取视频流
    }

    /**
     * While recording, back only shows a toast, as the top back button does. The key is consumed
     * either way, and otherwise ExitTask finishes the screen after the device calls return.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {// 返回键
            if (isStartRecording)
            {
                showToast(getResources().getString(R.string.ptz_takevideo_show));
                b = true;
            }
            else
            {
                //清除门铃来电标志
                DeviceManager.isDoorBellCalling = false;
                new ExitTask().execute();
                b = true;
            }
        }
        else
        {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * Ends the worker, closes a recording still running and drops the play listener. Setting
     * optThread to null makes the later null checks skip queuing work.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();

        optThread.stopTask();
        optThread = null;
        if (videoRecorder != null)
        {
            videoRecorder.stopRecorder();
        }
        device.setPlaying(false);//清除正在播放标志
        deviceManager.setPlayListener(null);
        DeviceManager.isDoorBellCalling = false;
    }

    /**
     * Shows or hides the top bar and bottom menu together, with isShowMenu tracking which state is
     * current.
     */
    private void showMenu()
    {
        if (!isShowMenu)
        {
            isShowMenu = true;
            top_view.setVisibility(View.VISIBLE);
            menu_view.setVisibility(View.VISIBLE);
        }
        else
        {
            isShowMenu = false;
            top_view.setVisibility(View.GONE);
            menu_view.setVisibility(View.GONE);
        }
    }

    private void initView()
    {
        all_view = (FrameLayout) findViewById(R.id.all_view);//整个视频界面的父容器
        menu_view = (LinearLayout) findViewById(R.id.menu_view);//底部菜单
        top_view = (RelativeLayout) findViewById(R.id.top_view);//顶部信息
        top_back_item = (TextView) findViewById(R.id.top_back_item);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.doorbell_glsurfaceview);//播放视频

        // The renderer gets this screen as listener before it is attached, so frame size and
        // snapshot frames come back through initComplete and takePicture.
        myRender = new MyRender(glSurfaceView);
        myRender.setListener(this);
        glSurfaceView.setRenderer(myRender);

        progressLayout = (LinearLayout) this.findViewById(R.id.progressLayout);//等待界面，加载设备视频时的界面

        audio_item = (ImageButton) findViewById(R.id.audio_item);//开关声音按钮
        photo_item = (ImageView) findViewById(R.id.photo_item);
        record_item = (ImageView) findViewById(R.id.record_item);
        speak_item = (ImageButton) findViewById(R.id.speak_item);//对讲按钮
        quality = (ImageButton) findViewById(R.id.quality);//清晰度按钮

        photo_item.setOnClickListener(this);
        record_item.setOnClickListener(this);
        speak_item.setOnClickListener(this);
        top_back_item.setOnClickListener(this);
        glSurfaceView.setOnTouchListener(this);
        audio_item.setOnClickListener(this);
        quality.setOnClickListener(this);
    }

    /**
     * Swaps the record button to the animated drawable and keeps a reference so stopRAnimation can
     * stop it.
     */
    private void startRAnimation()
    {
        record_item.setImageResource(R.drawable.bat_recording_anim);
        recordAnimationDrawable = (AnimationDrawable) record_item.getDrawable();
        recordAnimationDrawable.start();
    }

    /**
     * Stops the animation only if one is running, then always restores the static record icon, so
     * it also works when no recording animation was started.
     */
    private void stopRAnimation()
    {
        if (recordAnimationDrawable != null)
        {
            if (recordAnimationDrawable.isRunning())
            {
                recordAnimationDrawable.stop();
            }
        }
        record_item.setImageResource(R.drawable.device_play_video_normal);
    }

    /**
     * A touch on the video toggles the menus only when the finger lifts; the first event of a
     * gesture stores its start point, and lifting resets it. Any other view given this listener is
     * handled as press-to-talk: a press mutes playback and starts talk, and lifting stops talk and
     * resumes playback.
     */
    @SuppressWarnings("deprecation") @Override public boolean onTouch(View view, MotionEvent event)
    {
        //记录触摸起点
        if (view.getId() == R.id.doorbell_glsurfaceview)
        {
            if (!isDown)
            {
                x1 = event.getX();
                y1 = event.getY();
                isDown = true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                showMenu();
                x1 = x2 = y1 = y2 = 0;
                isDown = false;
            }
        }
        else
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                //震动
                virbate();
                device.stopPlayAudio();
                device.startTalk();
                device.stopTalk();
                device.startTalk();
                speak_item.setBackgroundResource(R.drawable.microphoneselected);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                device.stopTalk();
                device.startPlayAudio();
                speak_item.setBackgroundResource(R.drawable.microphone);
            }
        }
        return false;
    }

    @Override public void onClick(View view)
    {
        int id = view.getId();
        // Any click first closes a quality popup that is still open.
        if (null != resolutionWindow && resolutionWindow.isShowing())
        {
            resolutionWindow.dismiss();
        }
        if (id == R.id.photo_item)
        {//拍照
            takePicture();
        }
        else if (id == R.id.top_back_item)
        {//顶部返回
            if (isStartRecording)
            {
                showToast(getResources().getString(R.string.ptz_takevideo_show));
            }
            else
            {
                //清除门铃来电标志
                DeviceManager.isDoorBellCalling = false;
                new ExitTask().execute();
            }
        }
        else if (id == R.id.record_item)
        {//录像
            recordVideo();
        }
        else if (id == R.id.speak_item)
        {//对讲
            if (isStartRecording)
            {
                showToast(getResources().getString(R.string.ptz_takevideo_show));
            }
            else
            {
                isSpeaking = true;
                // Each click flips talk: turning it on mutes playback and starts talk, and turning
                // it off stops talk and restores playback only when the speaker toggle has it on,
                // that is when isAudio is false.
                if (!isTalking)
                {
                    isTalking = true;
                    //震动
                    virbate();
                    device.stopPlayAudio();
                    device.startTalk();
                    device.stopTalk();
                    device.startTalk();
                    speak_item.setBackgroundResource(R.drawable.microphoneselected);
                }
                else
                {
                    isTalking = false;
                    //震动
                    virbate();
                    device.stopTalk();
                    if (!isAudio)
                    {
                        device.startPlayAudio();
                    }
                    speak_item.setBackgroundResource(R.drawable.microphone);
                }
            }
        }
        else if (id == R.id.audio_item)
        {//音频
            openAudio();
        }
        else if (id == R.id.quality)
        {//清晰度
            resolutionWindow();
        }
    }
    /**
     * Does nothing while recording. Otherwise it builds a new popup on every call, highlights the
     * current quality and shows it in the centre; a button dismisses it and, only if its value
     * differs, stops the stream and restarts it at the new quality on the main thread.
     */
    public void resolutionWindow()
    {
        if (!isStartRecording)
        {
            LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.solution_screen, null);

            Button button_re1 = (Button) view.findViewById(R.id.button_resolution_1);
            Button button_re2 = (Button) view.findViewById(R.id.button_resolution_2);
            Button button_re3 = (Button) view.findViewById(R.id.button_resolution_3);

            if (resolution == 0)
            {
                button_re1.setBackgroundResource(R.color.color_ptz_blue);
            }
            else if (resolution == 1)
            {
                button_re2.setBackgroundResource(R.color.color_ptz_blue);
            }
            else if (resolution == 2)
            {
                button_re3.setBackgroundResource(R.color.color_ptz_blue);
            }
            // The field always holds the newest popup, which is the one onClick dismisses.
            resolutionWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            resolutionWindow.setAnimationStyle(R.style.AnimationPreview);
            // 使其聚集
            resolutionWindow.setFocusable(true);
            // 设置允许在外点击消失
            resolutionWindow.setOutsideTouchable(true);
            // 这个很重要,如果没有设置背景点击window外面window无法消失
            resolutionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 居中显示
            resolutionWindow.showAtLocation(glSurfaceView, Gravity.CENTER, 0, 0);

            button_re1.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    resolutionWindow.dismiss();
                    if (resolution != 0)
                    {
                        resolution = 0;
                        device.stopPlayStream();
                        device.startPlayStream(resolution);
                    }
                }
            });

            button_re2.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    resolutionWindow.dismiss();
                    if (resolution != 1)
                    {
                        resolution = 1;
                        device.stopPlayStream();
                        device.startPlayStream(resolution);
                    }
                }
            });

            button_re3.setOnClickListener(new OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    resolutionWindow.dismiss();
                    if (resolution != 2)
                    {
                        resolution = 2;
                        device.stopPlayStream();
                        device.startPlayStream(resolution);
                    }
                }
            });
        }
    }
    //切换手机声音/外放
    private void openAudio()
    {
        // isAudio true means playback is off: a press turns on the speakerphone in normal mode and
        // starts device audio, and the next press stops it.
        if (isAudio)
        {
            audioManager.setSpeakerphoneOn(true);//打开扬声器
            audioManager.setMode(AudioManager.MODE_NORMAL);//音频的播放模式
            isAudio = false;
            device.startPlayAudio();
            audio_item.setImageResource(R.drawable.ptz_microphone_off1);
        }
        else
        {
            isAudio = true;
            device.stopPlayAudio();
            audio_item.setImageResource(R.drawable.ptz_microphone_on);
        }
    }

    /**
     * Only flags the renderer; the frame itself arrives later through takePicture(byte[], int,
     * int), which saves it. The shutter player releases itself when it finishes, and without a
     * mounted SD card nothing is captured.
     */
    private void takePicture()
    {
        if (FileHelper.isSDCardMounted())
        {
            myRender.setTakePicture(true);
            try
            {
                MediaPlayer m = MediaPlayer.create(BatDevicePlayActivity.this, R.raw.photoshutter);
                m.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
                m.start();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            freshHandler.sendEmptyMessageDelayed(2, 2000);
        }
        else
        {
            showToast(getResources().getString(R.string.local_picture_show_sd));
        }
    }

    /**
     * Start and stop share the button. Start clears isRecordVideo, notes the time, animates and
     * queues code 4 so the worker builds the recorder; isStartRecording only turns true when the
     * next frame arrives. A stop within 10 s shows a toast instead, and a later one stops the
     * recorder and clears both flags under the activity lock, which callBackVideoData also takes.
     * Example: started at 0 s, a press at 9 s is refused and one at 12 s stops.
     */
    private void recordVideo()
    {
        if (isRecordVideo)
        {
            if (!isStartRecording)
            {
                isRecordVideo = false;
                curRecordVideoTime = System.currentTimeMillis();
                startRAnimation();
                optThread.notifyOpt(4);//开始录像
            }
        }
        else
        {
            if ((System.currentTimeMillis() - curRecordVideoTime) < (10 * 1000))
            {
                showToast(getResources().getString(R.string.play_videoing_show));
            }
            else
            {
                videoRecorder.stopRecorder();
                synchronized (this)
                {
                    isRecordVideo = true;
                    isStartRecording = false;
                }
                stopRAnimation();
            }
        }
    }

    /**
     * Worker that drains integer codes in arrival order: 0 opens the stream or wakes and reopens
     * the device, 1 stops talk, audio and stream, and 4 creates and starts a recorder; any other
     * code is taken off the queue with no action.
     */
    private class OptThread extends Thread
    {
        /**
         * stopTask sets this to false under the queue lock and wakes the worker, which leaves its
         * loop after the current task; codes still queued then never run.
         */
        private boolean isRunning = true;
        private Vector<Integer> queue = new Vector<Integer>();

        @Override public void run()
        {
            while (isRunning)
            {
                // Only taking the next code holds the lock, so notifyOpt does not wait for a running
                // task, such as the 3 s sleep in code 0.
                int tag = -1;
                synchronized (queue)
                {
                    // The wait is skipped when work is queued or a stop was requested; a wake with
                    // an empty queue leaves tag at -1, and the loop checks isRunning again.
                    if (queue.isEmpty() && isRunning)
                    {
                        try
                        {
                            queue.wait();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (!queue.isEmpty())
                    {
                        tag = queue.remove(0);
                    }
                }
                if (tag == 0)
                {
                    // Statuses 9 and 11 take the wake-up path: a wake request, a 3 s pause on this
                    // worker, then a reopen; a later status 100 in receiveDeviceStatus queues code
                    // 0 again to start the stream.
                    if (device.getStatus() == 9 || device.getStatus() == 11)
                    {// connect is err
                        System.out.println("没连接 ，进行连接-------------------------");
                        deviceManager.sendWakeUp(device.getDeviceModel().getDevID(), device.getDeviceModel().getDevIP());// 唤醒设备
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        device.reOpenDevice();
                    }
                    else
                    {// open device success
                        // 获取视频流
                        System.out.println("获取视频流-------------------------");
                        // The renderer is attached before the stream starts, so decoded frames
                        // have somewhere to go.
                        device.setRender(myRender);
                        device.startPlayStream(resolution);//获取视频流
                        device.setCameraParam(13, 1024);
                        // 修改摄像机参数
                        device.setCameraParam(6, 15);
                    }
                }
                else if (tag == 1)
                {
                    if (isSpeaking)
                    {
                        device.stopTalk();
                        device.releaseRecord();
                    }
                    device.stopPlayAudio();
                    device.stopPlayStream();
                }
                else if (tag == 4)
                {
                    // The frame size from initComplete is passed as height, then width.
                    videoRecorder = new VideoRecorder(device, BatDevicePlayActivity.this, height, width);
                    videoRecorder.start();
                }
            }
        }

        /**
         * Appends a code and wakes the worker; it can be called from any thread, since the queue
         * lock guards both.
         */
        public void notifyOpt(int param)
        {
            synchronized (queue)
            {
                queue.add(param);
                queue.notify();
            }
        }

        public void stopTask()
        {
            synchronized (queue)
            {
                isRunning = false;
                queue.notify();
            }
        }
    }

    /**
     * Stops talk if it was used, then audio and the stream, on a background thread; finish runs on
     * the main thread only after those calls return.
     */
    private class ExitTask extends AsyncTask<Void, Void, Void>
    {
        @Override protected Void doInBackground(Void... params)
        {
            System.out.println("结束----------------");
            if (isSpeaking)
            {
                device.stopTalk();
                device.releaseRecord();
            }
            device.stopPlayAudio();
            device.stopPlayStream();
            System.out.println("结束1----------------");
            return null;
        }

        @Override protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            BatDevicePlayActivity.this.finish();
        }
    }

    @Override public void cameraGetParamsResult(long did, String jSon)
    {

    }

    /**
     * Wraps audio from this device in a head that carries its length and the fixed start code and
     * hands it to the device; the same byte array is stored without a copy, and audio from other
     * devices is ignored.
     */
    @Override public void callBackAudioData(long longdid, byte[] bufferA, int length)
    {
        if (longdid == device.getUserid())
        {
            CustomBufferHead bufferHead = new CustomBufferHead();
            CustomBufferData bufferData = new CustomBufferData();
            bufferHead.length = length;
            bufferHead.startcode = AUDIO_BUFFER_START_CODE;
            bufferData.head = bufferHead;
            bufferData.data = bufferA;
            device.addAudioData(bufferData);
        }
    }

    // ------------录象-------------------//
    @Override public void callBackVideoData(long longdid, byte[] video, int nType, int length)
    {
        // Frames count only while a recording is wanted, that is when isRecordVideo is false: the
        // first such frame turns isStartRecording on, and each frame goes to the recorder once the
        // worker has created it.
        if (longdid == device.getUserid())
        {
            if (!isRecordVideo)
            {// 录像已经开启
                synchronized (this)
                {
                    isStartRecording = !isRecordVideo;
                }
                if (videoRecorder != null)
                {
                    videoRecorder.callBackVideoData(video, nType, length);
                }
                freshHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Message 0 hides the loading view through the main-thread handler instead of touching the
     * view from this callback.
     */
    @Override public void initComplete(int type, int w, int h)
    {
        if (!isChange)
        {
            width = w;
            height = h;
            freshHandler.sendEmptyMessage(0);
        }
    }

    @Override public void smartAlarmCodeGetParamsResult(long did, String jSon)
    {

    }

    /**
     * Converts the decoded YUV420 frame to RGB565 at two bytes per pixel and saves it as a bitmap;
     * for example, a 1280x720 frame needs 1 843 200 bytes.
     */
    @Override public void takePicture(byte[] bytes, int w, int h)
    {//解码后，拍照使用
        byte[] dstBytes = new byte[w * h * 2];
        device.YUV420ToRGB565(bytes, dstBytes, w, h);
        ByteBuffer buffer = ByteBuffer.wrap(dstBytes);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Config.RGB_565);
        bitmap.copyPixelsFromBuffer(buffer);
        device.savePicture(this, bitmap);
    }

    @Override public void smartAlarmNotify(long arg0, String arg1)
    {
    }

    /**
     * Acts only for this device: 100 queues code 0 if the worker still exists, while 9, 10 and 11
     * send a wake-up, block the calling thread for 1 s and reopen the device. Other statuses are
     * ignored.
     */
    @Override public void receiveDeviceStatus(long longdid, int status, int dType)
    {
        if (longdid == device.getUserid())
        {
            if (status == 100)
            {// online
                System.out.println("------------获取在线状态,进入观看视频---------");
                if (optThread != null)
                {
                    optThread.notifyOpt(0);//可以获取视频流了
                }
            }
            else if(status == 11 || status == 9 || status == 10)
            {
                //未连接，唤醒设备
                deviceManager.sendWakeUp(device.getDeviceModel().getDevID(), device.getDeviceModel().getDevIP());// 唤醒设备
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                device.reOpenDevice();
            }
        }
    }

    @Override public void callBack_RGB(long did, byte[] buff, int width, int height, int nType)
    {
    }

}
