/* Stand-in for DragSortController: the DragSortListView's touch listener; a long press starts a drag, a sideways fling that starts on the fling handle removes the row, other touches go to the list. */
package com.mobeta.android.dslv;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {
	public static final int ON_LONG_PRESS = 2;
	public static final int FLING_REMOVE = 1;

	private final DragSortListView mList;
	private final int mSlop, mMinFling;
	private int mDragInitMode, mRemoveMode, mFlingHandleId;
	private boolean mRemoveEnabled;
	private int mDownX, mDownY, mLastY, mDownPos = AdapterView.INVALID_POSITION;
	private boolean mOnHandle, mDragging;
	private View mFlingRow;
	private VelocityTracker mVelocity;

	private final Runnable mLongPress = new Runnable() {
		public void run() {
			if (mList.startDrag(mDownPos, mLastY)) {
				mDragging = true;
				long now = SystemClock.uptimeMillis();
				cancelList(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
			}
		}
	};

	public DragSortController(DragSortListView list) {
		mList = list;
		ViewConfiguration vc = ViewConfiguration.get(list.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity() * 4;
	}

	/**
	 * Only ON_LONG_PRESS starts a drag in this stub, and any other mode leaves dragging off,
	 * whereas the library's controller also starts drags on touch-down or on a drag from the
	 * handle.
	 */
	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}

	/**
	 * Only FLING_REMOVE is acted on here; CLICK_REMOVE, which the library's controller also
	 * supports, removes nothing in this stub.
	 */
	public void setRemoveMode(int mode) {
		mRemoveMode = mode;
	}

	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	public void setFlingHandleId(int id) {
		mFlingHandleId = id;
	}

	/** Stops the list's own scrolling and pressing, and keeps ancestors (the pager) from taking the gesture. */
	private void cancelList(MotionEvent cancel) {
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		mList.onTouchEvent(cancel);
		cancel.recycle();
		mList.getParent().requestDisallowInterceptTouchEvent(true);
	}

	private boolean onHandle(int x, int y) {
		View row = mList.getChildAt(mDownPos - mList.getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mFlingHandleId);
		if (handle == null || !handle.isShown())
			return false;
		int left = row.getLeft(), top = row.getTop();
		for (View v = handle; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			reset();
			mDownX = x;
			mDownY = mLastY = y;
			mDownPos = mList.pointToPosition(x, y);
			if (mDownPos == AdapterView.INVALID_POSITION)
				return false;
			mVelocity = VelocityTracker.obtain();
			mVelocity.addMovement(event);
			mOnHandle = mRemoveEnabled && mRemoveMode == FLING_REMOVE && onHandle(x, y);
			if (mOnHandle)
				mList.getParent().requestDisallowInterceptTouchEvent(true);
			if (mDragInitMode == ON_LONG_PRESS)
				mList.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			return false;
		}
		if (mDownPos == AdapterView.INVALID_POSITION)
			return false;
		mLastY = y;
		mVelocity.addMovement(event);
		if (action == MotionEvent.ACTION_MOVE) {
			if (mDragging)
				mList.moveDrag(y);
			else if (mFlingRow != null)
				mFlingRow.setTranslationX(x - mDownX);
			else if (Math.abs(x - mDownX) > mSlop || Math.abs(y - mDownY) > mSlop) {
				mList.removeCallbacks(mLongPress);
				if (mOnHandle && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
					mFlingRow = mList.getChildAt(mDownPos - mList.getFirstVisiblePosition());
					if (mFlingRow != null)
						cancelList(MotionEvent.obtain(event));
				}
			}
			return mDragging || mFlingRow != null;
		}
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
			return mDragging || mFlingRow != null;
		boolean handled = mDragging || mFlingRow != null;
		if (mDragging)
			mList.stopDrag(action == MotionEvent.ACTION_UP);
		else if (mFlingRow != null) {
			mVelocity.computeCurrentVelocity(1000);
			int dx = x - mDownX;
			mFlingRow.setTranslationX(0);
			if (action == MotionEvent.ACTION_UP && (Math.abs(mVelocity.getXVelocity()) > mMinFling || Math.abs(dx) > mFlingRow.getWidth() / 2))
				mList.removeItem(mDownPos);
		}
		reset();
		return handled;
	}

	private void reset() {
		mList.removeCallbacks(mLongPress);
		if (mVelocity != null)
			mVelocity.recycle();
		mVelocity = null;
		mDragging = false;
		mFlingRow = null;
		mDownPos = AdapterView.INVALID_POSITION;
	}
}
