/*
 * Turns RatingBar on its side. Measurement and size reach the parent with width and height
 * swapped, drawing is rotated a quarter turn, and touches are mapped from the vertical position.
 * Only the touch handler reports to the listener, on finger lift.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

/**
 * A five star RatingBar drawn from bottom to top. Only a touch reports a change to the listener.
 */
public class VerticalRatingBar extends RatingBar
{
	public interface OnRatingBarChangeListener
	{
		void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);
	}

	private OnRatingBarChangeListener _listener;

	public VerticalRatingBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setNumStars(5);
		setStepSize(1);
	}

	public void setOnVerticalRatingBarChangeListener(OnRatingBarChangeListener listener)
	{
		_listener = listener;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The parent measures as if the bar were horizontal, then the result is swapped so the
		// view takes a tall shape.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled() || isIndicator())
			return false;
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0)
			return false;
		// 0 at the bottom padding edge and 1 at the top. With 500 px and no padding, y 120 gives
		// 0.76, which is 3.8 stars, rounded up to 4.
		float fraction = (getHeight() - getPaddingBottom() - event.getY()) / height;
		// Clamped, so a touch dragged outside the bar gives 0 or 5.
		int rating = Math.max(0, Math.min(getNumStars(), (int) Math.ceil(fraction * getNumStars())));
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setPressed(true);
			setRating(rating);
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			setRating(rating);
			if (_listener != null)
				_listener.onRatingChanged(this, rating, true);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		return true;
	}
}
