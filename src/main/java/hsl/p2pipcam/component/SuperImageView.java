/*
 * Shows an image through an ImageView matrix that gestures edit in place. fit resets the matrix to
 * centre the whole drawable at scale 1. zoom multiplies scale by a factor clamped to keep it
 * between 1 and 4. Panning applies only while zoomed. Every touch goes to both the scale detector
 * and the gesture detector and is always consumed.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片：双指缩放、双击放大/还原，放大后单指拖动
 */
public class SuperImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private float scale = 1.0f;// 相对适配大小的倍数，1 到 4
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public SuperImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap returns any zoom to the fitted view; otherwise it doubles the size
				// around the tap point.
				if (scale > 1.0f) {
					fit();
				} else {
					zoom(2.0f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1.0f) {
					// Scroll distances have the opposite sign to the finger's movement, so they
					// are negated to make the image follow the finger.
					matrix.postTranslate(-dx, -dy);
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	private void zoom(float factor, float x, float y) {
		// Example: at scale 3, a factor of 2 is cut to 4/3, giving 4; at scale 1, a factor of 0.5
		// becomes 1, so the image never shrinks below the fitted size.
		factor = Math.max(1.0f / scale, Math.min(factor, 4.0f / scale));
		scale *= factor;
		matrix.postScale(factor, factor, x, y);
		setImageMatrix(matrix);
	}

	// 居中适配显示
	private void fit() {
		Drawable d = getDrawable();
		// Before layout the width is 0, so fitting waits until onSizeChanged calls this again.
		if (d == null || getWidth() == 0) {
			return;
		}
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		scale = 1.0f;
		setImageMatrix(matrix);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
