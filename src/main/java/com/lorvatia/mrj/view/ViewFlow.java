/*
 * Pages horizontally through adapter items by swipe or timer, keeping only the current item and
 * its neighbours as side-by-side children, each one view width wide. mCurrent and mFirst map
 * adapter positions to child indexes. fill rebuilds the children and scroll whenever the current
 * position changes. snapTo animates with a Scroller polled by mScrollRunnable, which commits mNext
 * and refills when the scroll ends. The indicator is told after every fill.
 */
package com.lorvatia.mrj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/** 横向翻页的图片轮播，只保留当前页及左右各一页 */
public class ViewFlow extends AdapterView<Adapter> {
	private Adapter mAdapter;
	private FlowIndicator mIndicator;
	private final Scroller mScroller;
	/**
	 * mCurrent is the adapter position shown and mFirst is the adapter position of child 0. mNext
	 * is the target of a running snap, or -1 when none is running. mSideBuffer is only the count
	 * handed to the indicator.
	 */
	private int mCurrent, mFirst, mNext = -1, mSideBuffer = 1;
	private long timeSpan = 3000;
	private boolean mAutoFlow;
	private float mLastX;

	private final Runnable mAutoRunnable = new Runnable() {
		public void run() {
			// At the last item, snapTo clamps the target, so the view stays there while the timer
			// keeps reposting.
			snapTo(mCurrent + 1);
			postDelayed(this, timeSpan);
		}
	};

	private final Runnable mScrollRunnable = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (mNext >= 0) {
				// When the scroll ends, the target becomes current and fill rebuilds the children
				// around it.
				mCurrent = mNext;
				mNext = -1;
				fill();
			}
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mCurrent = 0;
		fill();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mCurrent - mFirst);
	}

	@Override
	public void setSelection(int position) {
		mCurrent = position;
		fill();
	}

	/** 实际图片数，供指示器画点 */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public int getViewsCount() {
		return mSideBuffer;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
		mIndicator.onSwitched(getSelectedView(), mCurrent);
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		removeCallbacks(mAutoRunnable);
		postDelayed(mAutoRunnable, timeSpan);
	}

	private void fill() {
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// At most three children are built. With 5 items, current 0 gives items 0 and 1 with
		// mFirst 0, and current 3 gives items 2 to 4 with mFirst 2.
		mFirst = Math.max(0, mCurrent - 1);
		for (int i = mFirst; i < count && i <= mCurrent + 1; i++) {
			addViewInLayout(mAdapter.getView(i, null, this), -1, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT), true);
		}
		// Brings the current child into view. Before the first layout getWidth is 0, so onLayout
		// repeats this scroll.
		scrollTo((mCurrent - mFirst) * getWidth(), 0);
		requestLayout();
		invalidate();
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), mCurrent);
		}
	}

	private void snapTo(int position) {
		if (mAdapter == null || getChildCount() == 0) {
			return;
		}
		mNext = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		// Scrolls from the current offset to the target child over 400 ms. For example, with
		// mFirst 2, mNext 4, width 1080 and scrollX 1080, dx is 1080.
		mScroller.startScroll(getScrollX(), 0, (mNext - mFirst) * getWidth() - getScrollX(), 0, 400);
		removeCallbacks(mScrollRunnable);
		postOnAnimation(mScrollRunnable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}
		// Skipped while a snap is running so that a layout pass does not cut the animation short.
		if (changed && mNext < 0) {
			scrollTo((mCurrent - mFirst) * width, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(mAutoRunnable);
			// A touch during a snap jumps straight to its end: after the abort, the runnable sees
			// no more scrolling and commits mNext.
			if (mNext >= 0) {
				removeCallbacks(mScrollRunnable);
				mScroller.abortAnimation();
				mScrollRunnable.run();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			getParent().requestDisallowInterceptTouchEvent(true);
			scrollBy((int) (mLastX - ev.getX()), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int offset = getScrollX() - (mCurrent - mFirst) * getWidth();
			// Dragging more than a quarter width past the current page goes to the next page, and
			// less than minus a quarter goes to the previous one. For example, with width 1080, an
			// offset of 300 exceeds 270 and moves to the next page.
			snapTo(offset > getWidth() / 4 ? mCurrent + 1 : offset < -getWidth() / 4 ? mCurrent - 1 : mCurrent);
			if (mAutoFlow) {
				postDelayed(mAutoRunnable, timeSpan);
			}
			break;
		}
		// Updated after every event so that each MOVE scrolls only by the distance since the
		// previous event.
		mLastX = ev.getX();
		return true;
	}
}
