/*
 * Scans a QR code with the back camera: the preview runs on a SurfaceView and zxing decodes the
 * luminance of each preview frame. The first text found is returned to the caller under "result"
 * with RESULT_OK, and the screen closes. The camera opens in onResume and is released in onPause,
 * while the surface comes and goes through the holder callbacks. The preview starts only once both
 * the camera and the surface exist, whichever arrives last.
 */
package hsl.p2pipcam.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import hsl.lugwayhome.R;

import java.io.IOException;
import java.util.Collections;

/**
 * 扫二维码：相机预览，逐帧（NV21 的亮度部分）用 zxing 解码，识别到后以 "result" 返回文字
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private Camera camera;
	private int width;
	private int height;
	/**
	 * Set after the first successful decode, so frames already queued before finish produce no
	 * second result.
	 */
	private boolean done = false;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.capture_screen);
		surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		surfaceView.getHolder().addCallback(this);
		// Restricting the hints to QR_CODE keeps the reader from trying every other barcode format
		// on each frame.
		reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS,
				Collections.singletonList(BarcodeFormat.QR_CODE)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (camera == null) {
			// 没有后置相机或被占用
			finish();
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame size is read once here; onPreviewFrame relies on it to locate the luminance
		// plane.
		width = size.width;
		height = size.height;
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The preview callback is removed before release, so no frame reaches onPreviewFrame
			// with a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 相机和预览面都就绪后开始预览 */
	private void startPreview() {
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so startPreview can run later if the camera opens after the surface.
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// An NV21 frame starts with width*height luminance bytes, one per pixel; a shorter buffer
		// cannot hold them and is skipped. For 640x480 that is 307200 bytes, out of 460800 in the
		// whole frame.
		if (done || data == null || data.length < width * height) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			done = true;
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧没有二维码，等下一帧
		} finally {
			// The reader is reset in every case, so state from this frame, decoded or not, does
			// not carry into the next decodeWithState.
			reader.reset();
		}
	}
}
