/* Stand-in for JazzyViewPager: a ViewPager that keeps each position's page object and, with the Tablet effect, tilts the two pages in view while swiping. */
package android.support.v4.view;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {
	public enum TransitionEffect { Tablet }

	private static final float TABLET_ANGLE = 30f;
	/** Set from a background thread, read while scrolling: stored only. */
	private volatile TransitionEffect mEffect;
	private final HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object object, int position) {
		mObjects.put(position, object);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (mEffect != TransitionEffect.Tablet)
			return;
		tilt(position, TABLET_ANGLE * offset, false);
		tilt(position + 1, offset == 0 ? 0 : -TABLET_ANGLE * (1 - offset), true);
	}

	private void tilt(int position, float angle, boolean pivotLeft) {
		Object object = mObjects.get(position);
		// Only Fragment pages are tilted in this class; JazzyViewPager finds the page view for any
		// object through the adapter's isViewFromObject.
		View view = object instanceof Fragment ? ((Fragment) object).getView() : null;
		if (view == null)
			return;
		view.setPivotX(pivotLeft ? 0 : view.getWidth());
		view.setPivotY(view.getHeight() / 2f);
		view.setRotationY(angle);
	}
}
