/*
 * Steps the inherited scale by 0.5 between 1.0 and 4.0; a call at either limit changes nothing.
 */
package hsl.p2pipcam.component;

import android.opengl.GLSurfaceView;

/**
 * 可缩放的视频渲染（双指放大、缩小），1 到 4 倍
 */
public class MyRender2 extends MyRender {

	public MyRender2(GLSurfaceView glSurfaceView) {
		super(glSurfaceView);
	}

	public void zoomin() {
		if (scale < 4.0f) {
			scale += 0.5f;
		}
	}

	public void zoomout() {
		if (scale > 1.0f) {
			scale -= 0.5f;
		}
	}
}
