/*
 * Turns a horizontal drag of the door_slider_icon child into a message on the handler given to
 * setMainHandler. A press must land on the icon. Each move shifts the icon by translationX,
 * clamped inside this layout. On release or cancel, the icon's centre decides: past three quarters
 * of the width sends 0, before one quarter sends 1, and anywhere else the icon animates back to
 * its start.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import hsl.lugwayhome.R;

/**
 * 滑动接听：拖动 door_slider_icon，右侧松手发 what=0（接听），左侧发 what=1（拒接），其他位置弹回
 */
public class MySliderRelativeLayout extends RelativeLayout {

	private Handler mainHandler;
	private View sliderIcon;
	private float downX;
	private boolean isDrag = false;

	public MySliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainHandler(Handler handler) {
		this.mainHandler = handler;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sliderIcon = findViewById(R.id.door_slider_icon);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If the inflated layout has no view with that id, plain RelativeLayout handling applies.
		if (sliderIcon == null) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只有按在滑块上才开始拖动
			isDrag = x >= sliderIcon.getLeft() && x <= sliderIcon.getRight();
			downX = x;
			return isDrag;
		case MotionEvent.ACTION_MOVE:
			if (isDrag) {
				// Clamp example: an icon spanning 0 to 100 in a 500-wide layout allows dx from 0
				// to 400, so the icon never leaves the layout.
				float dx = Math.max(-sliderIcon.getLeft(), Math.min(x - downX, getWidth() - sliderIcon.getRight()));
				sliderIcon.setTranslationX(dx);
			}
			return isDrag;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!isDrag) {
				return false;
			}
			isDrag = false;
			float dx = sliderIcon.getTranslationX();
			float center = sliderIcon.getLeft() + dx + sliderIcon.getWidth() / 2f;
			// Direction and centre must both agree, so a drag that ends right of its start but
			// short of the three-quarter mark snaps back; with no handler set it always snaps
			// back.
			if (mainHandler != null && dx > 0 && center > getWidth() * 3 / 4f) {
				mainHandler.sendEmptyMessage(0);
			} else if (mainHandler != null && dx < 0 && center < getWidth() / 4f) {
				mainHandler.sendEmptyMessage(1);
			} else {
				sliderIcon.animate().translationX(0).setDuration(200);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
