/* Stand-in for support-v13's FragmentPagerAdapter: a PagerAdapter whose pages are framework Fragments, attached and detached under a per-position tag. */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike support-v13's adapter, this class does not override startUpdate, so a container without
 * an id is not rejected here, while the library throws IllegalStateException.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager mManager;
	private FragmentTransaction mTransaction;
	private Fragment mPrimary;

	public FragmentPagerAdapter(FragmentManager fm) {
		mManager = fm;
	}

	public abstract Fragment getItem(int position);

	public long getItemId(int position) {
		return position;
	}

	/** Runs transactions committed elsewhere first, so a fragment already being removed is not found again by its tag. */
	private FragmentTransaction transaction() {
		if (mTransaction == null) {
			mManager.executePendingTransactions();
			mTransaction = mManager.beginTransaction();
		}
		return mTransaction;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FragmentTransaction transaction = transaction();
		String tag = "android:switcher:" + container.getId() + ":" + getItemId(position);
		Fragment fragment = mManager.findFragmentByTag(tag);
		if (fragment != null)
			transaction.attach(fragment);
		else {
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, tag);
		}
		if (fragment != mPrimary) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		FragmentTransaction transaction = transaction();
		// Detaches only a fragment that is still added; the library's destroyItem detaches without
		// checking.
		if (((Fragment) object).isAdded())
			transaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == mPrimary)
			return;
		if (mPrimary != null) {
			mPrimary.setMenuVisibility(false);
			mPrimary.setUserVisibleHint(false);
		}
		if (fragment != null) {
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
		}
		mPrimary = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitAllowingStateLoss();
			mTransaction = null;
			mManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
