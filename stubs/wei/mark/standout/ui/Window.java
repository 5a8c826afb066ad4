/* Stand-in for StandOut's Window: the frame of one floating window; it moves with the finger and reports touches and focus to its StandOutWindow. */
package wei.mark.standout.ui;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.constants.StandOutFlags;

public class Window extends FrameLayout {
	private final StandOutWindow mService;
	private final int mId;
	private float mLastX, mLastY;
	private boolean mFocused;

	/**
	 * Unlike StandOut's Window, this constructor builds no body or system decorations and calls
	 * neither getParams nor createAndAttachView; the service does both on this bare frame.
	 */
	public Window(StandOutWindow service, int id) {
		super(service);
		mService = service;
		mId = id;
	}

	@Override
	public StandOutLayoutParams getLayoutParams() {
		return (StandOutLayoutParams) super.getLayoutParams();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int flags = mService.getFlags(mId);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getRawX();
			mLastY = event.getRawY();
			setFocus(true, flags);
			break;
		case MotionEvent.ACTION_MOVE:
			if ((flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0 && getLayoutParams() != null) {
				StandOutLayoutParams params = getLayoutParams();
				int dx = (int) (event.getRawX() - mLastX), dy = (int) (event.getRawY() - mLastY);
				params.x += dx;
				params.y += dy;
				mLastX += dx;
				mLastY += dy;
				mService.updateViewLayout(mId, params);
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			setFocus(false, flags);
			break;
		}
		mService.onMove(mId, this, this, event);
		return true;
	}

	private void setFocus(boolean focus, int flags) {
		if (focus == mFocused)
			return;
		mFocused = focus;
		if ((flags & StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE) == 0)
			setActivated(focus);
		mService.onFocusChange(mId, this, focus);
	}
}
