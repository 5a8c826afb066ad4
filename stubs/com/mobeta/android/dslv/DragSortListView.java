/* Stand-in for DragSortListView: a ListView whose rows can be dragged to a new place or flung away; a DragSortController drives it from touches. */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private DragListener mDragListener;
	private RemoveListener mRemoveListener;
	private final Paint mFloatPaint = new Paint();
	private Bitmap mFloat;
	private int mFrom = INVALID_POSITION, mTo, mFloatTop, mGrabOffset, mLastY, mShift;

	/** While the finger is near the top or bottom edge and the list can still scroll that way, scrolls a little each frame. */
	private final Runnable mAutoScroll = new Runnable() {
		public void run() {
			int dy = edgeDistance();
			scrollListBy(dy / 4 != 0 ? dy / 4 : dy);
			moveDrag(mLastY);
		}
	};

	private int edgeDistance() {
		int edge = getHeight() / 6;
		int dy = mLastY < edge ? mLastY - edge : mLastY > getHeight() - edge ? mLastY - getHeight() + edge : 0;
		return dy != 0 && canScrollList(dy) ? dy : 0;
	}

	/**
	 * Unlike the library's DragSortListView, this constructor reads none of the list's custom XML
	 * attributes and installs no controller of its own, so a DragSortController must be attached
	 * for any drag or removal to happen.
	 */
	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFloatPaint.setAlpha(255);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setFloatAlpha(float alpha) {
		mFloatPaint.setAlpha((int) (alpha * 255));
	}

	boolean isDragging() {
		return mFrom != INVALID_POSITION;
	}

	boolean startDrag(int position, int y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || mDropListener == null || row.getWidth() == 0 || row.getHeight() == 0)
			return false;
		mFloat = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mFloat));
		mShift = row.getHeight() + getDividerHeight();
		mGrabOffset = y - row.getTop();
		mFrom = mTo = position;
		moveDrag(y);
		return true;
	}

	void moveDrag(int y) {
		mLastY = y;
		mFloatTop = y - mGrabOffset;
		int clamped = Math.max(0, Math.min(getHeight() - 1, y));
		int to = pointToPosition(getWidth() / 2, clamped);
		View last = getChildAt(getChildCount() - 1);
		if (to == INVALID_POSITION && last != null && clamped >= last.getBottom())
			to = getCount() - 1;
		if (to != INVALID_POSITION && to != mTo) {
			mTo = to;
			if (mDragListener != null)
				mDragListener.drag(mFrom, mTo);
		}
		removeCallbacks(mAutoScroll);
		if (edgeDistance() != 0)
			postDelayed(mAutoScroll, 16);
		invalidate();
	}

	void stopDrag(boolean drop) {
		removeCallbacks(mAutoScroll);
		int from = mFrom, to = mTo;
		mFrom = INVALID_POSITION;
		mFloat = null;
		invalidate();
		if (drop && from != to && mDropListener != null)
			mDropListener.drop(from, to);
	}

	void removeItem(int position) {
		if (mRemoveListener != null)
			mRemoveListener.remove(position);
	}

	/** Hides the dragged row and shifts the rows between it and the target, opening a gap where it will land. */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (mFrom == INVALID_POSITION)
			return super.drawChild(canvas, child, drawingTime);
		int p = getFirstVisiblePosition() + indexOfChild(child);
		if (p == mFrom)
			return false;
		int shift = p > mFrom && p <= mTo ? -mShift : p < mFrom && p >= mTo ? mShift : 0;
		canvas.save();
		canvas.translate(0, shift);
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloat != null)
			canvas.drawBitmap(mFloat, 0, mFloatTop, mFloatPaint);
	}
}
