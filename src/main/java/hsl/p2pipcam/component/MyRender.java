/*
 * Draws YUV420 frames with OpenGL ES 2.0. writeSample, called on the producer's thread, copies
 * each frame into a buffer under the object's lock, fires the listener callbacks on that thread
 * and asks for a redraw. onDrawFrame on the GL thread reads the same buffer under the same lock,
 * uploads the three planes as luminance textures and converts them to RGB in the fragment shader
 * on a full-screen quad. The constructor must run before GLSurfaceView.setRenderer.
 */
package hsl.p2pipcam.component;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 视频渲染：Device 送来的 YUV420 帧（Y、U、V 三个平面）用 GLES20 画到 GLSurfaceView 上
 */
public class MyRender implements GLSurfaceView.Renderer {

	public interface RenderListener {
		/** 第一帧（以及帧大小改变）时回调，size 不用 */
		void initComplete(int size, int width, int height);

		/** setTakePicture(true) 之后的下一帧 */
		void takePicture(byte[] yuv420, int width, int height);
	}

	/**
	 * Positions are scaled around the centre by uScale, so a scale of 0.5 draws the picture at
	 * half size in the middle.
	 */
	private static final String VERTEX_SHADER = "attribute vec2 aPos;attribute vec2 aTex;uniform float uScale;varying vec2 vTex;"
			+ "void main(){gl_Position=vec4(aPos*uScale,0.0,1.0);vTex=aTex;}";
	// YUV 转 RGB
	private static final String FRAGMENT_SHADER = "precision mediump float;varying vec2 vTex;uniform sampler2D tY;uniform sampler2D tU;uniform sampler2D tV;"
			+ "void main(){float y=texture2D(tY,vTex).r;float u=texture2D(tU,vTex).r-0.5;float v=texture2D(tV,vTex).r-0.5;"
			+ "gl_FragColor=vec4(y+1.402*v,y-0.344*u-0.714*v,y+1.772*u,1.0);}";
	/**
	 * Sampler names in plane order, bound to texture units 0, 1 and 2 in onDrawFrame.
	 */
	private static final String[] PLANES = { "tY", "tU", "tV" };
	// 全屏四边形 x,y,s,t
	private static final float[] QUAD = { -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f };

	private GLSurfaceView glSurfaceView;
	private RenderListener listener;
	private boolean takePicture = false;
	/**
	 * Reused while the frame's byte length stays the same, and reallocated when it changes.
	 */
	private byte[] yuv;// 最新一帧
	private int width = 0;
	private int height = 0;
	/**
	 * Read on the GL thread every frame; volatile, so a change from another thread is seen without
	 * the lock.
	 */
	protected volatile float scale = 1.0f;// 画面缩放（MyRender2）
	private int program;
	private int[] textures = new int[3];
	private FloatBuffer quad;

	public MyRender(GLSurfaceView glSurfaceView) {
		this.glSurfaceView = glSurfaceView;
		glSurfaceView.setEGLContextClientVersion(2);// 须在 setRenderer 之前
	}

	public void setListener(RenderListener listener) {
		this.listener = listener;
	}

	/**
	 * writeSample consumes this flag under the same lock.
	 */
	public synchronized void setTakePicture(boolean takePicture) {
		this.takePicture = takePicture;
	}

	/**
	 * Device 送帧（任意线程）。监听回调都在这里，不在 GL 线程：没有画面时也照样工作
	 */
	public void writeSample(byte[] yuv420, int width, int height) {
		// Planar 4:2:0 size: 640x480 gives 307200 Y bytes plus 76800 each for U and V, 460800 in
		// all, and yuv420 must hold at least that many bytes.
		int len = width * height * 3 / 2;
		boolean sizeChanged;
		boolean picture;
		synchronized (this) {
			// Compared with the previous frame, so the first frame (previous 0x0) also counts as a
			// change.
			sizeChanged = width != this.width || height != this.height;
			if (yuv == null || yuv.length != len) {
				yuv = new byte[len];
			}
			// Copied under the lock so that onDrawFrame never uploads a half-written frame.
			System.arraycopy(yuv420, 0, yuv, 0, len);
			this.width = width;
			this.height = height;
			picture = takePicture;
			// One-shot: the flag is cleared here, so only the next frame is delivered.
			takePicture = false;
		}
		// The callbacks run outside the lock so that a slow listener cannot block the GL thread;
		// the snapshot is copied from the caller's array, not from yuv.
		RenderListener l = listener;
		if (l != null) {
			if (sizeChanged) {
				l.initComplete(0, width, height);
			}
			if (picture) {
				l.takePicture(Arrays.copyOf(yuv420, len), width, height);
			}
		}
		// With RENDERMODE_WHEN_DIRTY, this call is what triggers onDrawFrame.
		glSurfaceView.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		// One texture per plane, and all three use linear filtering and edge clamping.
		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows are tightly packed; with the default alignment of 4, a plane whose width is not a
		// multiple of 4 (a 350-wide U plane, for example) would be read with skewed rows.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// A direct buffer in native byte order, as glVertexAttribPointer requires for client-side
		// arrays.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD);
		// Set here, on the GL thread once the surface exists.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);// 有新帧才画
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The quad fills the whole viewport, so the picture is stretched to the view's aspect
		// ratio.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		synchronized (this) {
			if (yuv == null) {
				// With no frame yet, the screen stays cleared to black.
				return;
			}
			// 三个平面各放一张亮度纹理
			int[] offsets = { 0, width * height, width * height * 5 / 4 };
			for (int i = 0; i < 3; i++) {
				// Chroma planes are half size in both directions, so 640x480 gives 320x240.
				int w = i == 0 ? width : width / 2;
				int h = i == 0 ? height : height / 2;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
				// Uploaded inside the lock because ByteBuffer.wrap shares yuv, which writeSample
				// may overwrite.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
						GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(yuv, offsets[i], w * h));
				GLES20.glUniform1i(GLES20.glGetUniformLocation(program, PLANES[i]), i);
			}
		}
		int aPos = GLES20.glGetAttribLocation(program, "aPos");
		int aTex = GLES20.glGetAttribLocation(program, "aTex");
		quad.position(0);
		// Each vertex is 4 floats (16 bytes), with x,y at position 0 and s,t at position 2. t runs
		// from 1 at the bottom to 0 at the top, because image rows start at the top.
		GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aPos);
		quad.position(2);
		GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aTex);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uScale"), scale);
		// Four vertices in strip order (bottom-left, bottom-right, top-left, top-right) make two
		// triangles that cover the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
