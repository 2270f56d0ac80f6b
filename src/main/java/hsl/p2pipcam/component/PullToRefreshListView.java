/*
 * Adds pull-to-refresh to a ListView by enlarging the top padding rather than inserting a header
 * row, so item positions never shift. dispatchTouchEvent drives a four-state machine (DONE, PULL,
 * RELEASE, REFRESHING), and setHeader stores each state together with the extra padding.
 * dispatchDraw paints the prompt string for that state into the padding. The caller must call
 * onRefreshComplete to return to DONE, because while REFRESHING every new pull is ignored.
 */
package hsl.p2pipcam.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import hsl.lugwayhome.R;

/**
 * 下拉刷新列表：在顶部下拉时露出提示头（画在顶部留白里，不占列表行，行号不变），
 * 拉过头部高度后松手回调 onRefresh，刷新完成后调用 onRefreshComplete 收起
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		/** 用户下拉松手，开始刷新 */
		void onRefresh();

		void onScrollStateChanged(AbsListView view, int scrollState);

		/** 手指按下列表 */
		void onListViewTouch();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;// 下拉中，未到刷新距离
	private static final int RELEASE = 2;// 松手即刷新
	private static final int REFRESHING = 3;

	private OnRefreshListener refreshListener;
	private int state = DONE;
	private float startY = -1;
	private int headerHeight;
	private int topPadding;
	private int touchSlop;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Header height is 50dp; pulling at least this far arms RELEASE, and the padding may
		// stretch to twice this height.
		headerHeight = (int) (50 * density);
		// The padding from the layout is kept as the base, so the visible header height is always
		// the current top padding minus this value.
		topPadding = getPaddingTop();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setColor(Color.GRAY);
		paint.setTextSize(14 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/** 刷新结束，收起头部 */
	public void onRefreshComplete() {
		setHeader(DONE, 0);
	}

	private void setHeader(int state, int height) {
		this.state = state;
		setPadding(getPaddingLeft(), topPadding + height, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	/**
	 * True when the list is empty or the first row sits at or below the top padding; only then may
	 * a pull begin.
	 */
	private boolean isTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (refreshListener != null) {
				refreshListener.onListViewTouch();
			}
			// A startY of -1 marks a gesture that cannot pull, because it began mid-list or during
			// a refresh.
			startY = (state != REFRESHING && isTop()) ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && state != REFRESHING) {
				int dy = (int) ((ev.getY() - startY) / 2);// 拉动阻尼
				// 手指抖动不超过触摸阈值时仍算点击行
				if (dy > 0 && (state != DONE || ev.getY() - startY > touchSlop)) {
					// Movement is halved as damping. Example at density 3 (headerHeight 150): a
					// 200px drag gives dy 100, so PULL with padding 100; a 400px drag gives dy
					// 200, so RELEASE; a 700px drag gives dy 350, but the padding is capped at
					// 300.
					setHeader(dy >= headerHeight ? RELEASE : PULL, Math.min(dy, headerHeight * 2));
					// Consuming the move keeps the list from scrolling while the header follows
					// the finger.
					return true;
				} else if (state != DONE) {
					// Dragging back above the start point collapses the header and lets the list
					// handle moves again.
					setHeader(DONE, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == PULL || state == RELEASE) {
				// Only an UP while in RELEASE starts a refresh; a CANCEL, or an UP while still in
				// PULL, just collapses the header.
				if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
					setHeader(REFRESHING, headerHeight);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					setHeader(DONE, 0);
				}
				// 下拉过的手势不能再当成点击行
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// h is the visible header height; a value of 0 means there is nothing to draw.
		int h = getPaddingTop() - topPadding;
		if (h > 0) {
			int res = state == RELEASE ? R.string.list_release_refresh
					: state == REFRESHING ? R.string.list_refreshing : R.string.list_pull_refresh;
			// Subtracting descent plus ascent centres the text baseline vertically within the
			// h-pixel header.
			float y = topPadding + (h - paint.descent() - paint.ascent()) / 2;
			canvas.drawText(getResources().getString(res), getWidth() / 2, y, paint);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (refreshListener != null) {
			refreshListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
