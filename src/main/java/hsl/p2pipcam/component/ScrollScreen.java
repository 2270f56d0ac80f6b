/*
 * Lays its children side by side, each exactly the view's size, and pages between them by
 * horizontal scrolling. Touches are intercepted once horizontal travel exceeds the touch slop.
 * onTouchEvent then follows the finger and, on release, picks a page from the position and fling
 * velocity. snapToScreen starts the Scroller, and the mSettle runnable advances it once per
 * animation frame, then repaints the ScreenIndicator and reports the page. mCurScreen is the
 * shared current page read by onLayout and the indicator.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左右滑动的整屏翻页控件，每页宽度等于控件宽度
 */
public class ScrollScreen extends ViewGroup {

	private static final int SNAP_VELOCITY = 600;// 翻页的最小速度(像素/秒)

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	/**
	 * Set as soon as a snap starts, before the scroll finishes.
	 */
	private int mCurScreen = 0;
	// 滑动停稳后要报告的页，-1 表示没有
	private int mSettleScreen = -1;
	private OnScreenChangeListener mListener;
	private ScreenIndicator mIndicator;

	public ScrollScreen(Context context) {
		this(context, null);
	}

	public ScrollScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Appends count pages built by the factory with indices 0 to count-1, after any pages already
	 * present.
	 */
	public void addScreen(int count, ScreenContentFactory factory) {
		for (int i = 0; i < count; i++) {
			addView(factory.createScreenContent(i));
		}
	}

	public void setOnScreenChangedListener(OnScreenChangeListener listener) {
		mListener = listener;
	}

	public void setScreenIndicator(ScreenIndicator indicator) {
		mIndicator = indicator;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i spans i*width to (i+1)*width; for example, with width 720, page 2 covers 1440
			// to 2160.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Re-aligns to the current page only when no snap animation is running, so a layout pass
		// does not cut a scroll short.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 横向拖动超过阈值时由本控件接管
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionX = ev.getX();
			return false;
		}
		// Intercepting begins only on a MOVE more than slop pixels from the DOWN position, so taps
		// still reach the child pages.
		return ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - mLastMotionX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during a snap stops both the scroller and the per-frame runnable, so the
			// finger takes over at the current offset and no page is reported for the interrupted
			// snap.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				removeCallbacks(mSettle);
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// 跟随手指，不超出第一页和最后一页
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			int toX = Math.max(0, Math.min(max, getScrollX() + (int) (mLastMotionX - x)));
			scrollTo(toX, 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// At least 1, to avoid dividing by zero before the view has a width.
			int width = Math.max(1, getWidth());
			// Example: width 720 and scrollX 400 give (400+360)/720 = 1.
			int whichScreen = (getScrollX() + width / 2) / width;// 最近的一页
			// A fast fling overrides position. Positive velocity (finger moving right) goes back
			// one page from mCurScreen, and negative goes forward one, unless the nearest page
			// already lies beyond it in that direction.
			if (velocityX > SNAP_VELOCITY && whichScreen >= mCurScreen) {
				whichScreen = mCurScreen - 1;
			} else if (velocityX < -SNAP_VELOCITY && whichScreen <= mCurScreen) {
				whichScreen = mCurScreen + 1;
			}
			snapToScreen(whichScreen);
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		// Clamps to 0..childCount-1; with no children, min gives -1 and max then gives 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mSettleScreen = mCurScreen;
		// The scroll covers the distance from the current offset to the target page; for example,
		// a release at 400 bound for page 1 at width 720 scrolls 320.
		mScroller.startScroll(getScrollX(), 0, mCurScreen * getWidth() - getScrollX(), 0);
		// Any earlier mSettle is removed, so only one per-frame loop runs at a time.
		removeCallbacks(mSettle);
		postOnAnimation(mSettle);
	}

	/**
	 * 每帧推进一次滚动，停稳后报告当前页（在最后一页回弹时也报告）
	 */
	private Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (mSettleScreen != -1) {
				int index = mSettleScreen;
				mSettleScreen = -1;
				if (mIndicator != null) {
					mIndicator.invalidate();
				}
				if (mListener != null) {
					mListener.onScreenChanged(index);
				}
			}
		}
	};

	public interface OnScreenChangeListener {
		void onScreenChanged(int index);
	}

	public interface ScreenContentFactory {
		View createScreenContent(int index);
	}

	/**
	 * 页面指示圆点
	 */
	public static class ScreenIndicator extends View {

		private ScrollScreen mScreen;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ScreenIndicator(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setScrollScreen(ScrollScreen screen) {
			mScreen = screen;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mScreen == null) {
				return;
			}
			int count = mScreen.getChildCount();
			float r = getHeight() / 4f;
			// Dots have radius r = height/4 with centres 4r apart, so count dots span
			// (4*count-2)*r. Example: height 20, 3 dots, width 200 gives r 5, span 50, and a first
			// centre at 80.
			float left = (getWidth() - (count * 4 - 2) * r) / 2 + r;
			for (int i = 0; i < count; i++) {
				// The dot for the outer view's mCurScreen is drawn white and the others grey.
				mPaint.setColor(i == mScreen.mCurScreen ? 0xffffffff : 0xff888888);
				canvas.drawCircle(left + i * 4 * r, getHeight() / 2f, r, mPaint);
			}
		}
	}
}
