/* Stand-in for HorizontalVariableListView: a horizontally scrolling row of an adapter's views that reports the tapped position. */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HorizontalVariableListView extends HorizontalScrollView {
	public interface OnItemClickedListener {
		boolean onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private OnItemClickedListener mListener;
	private boolean mRebuildPosted;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			postRebuild();
		}

		@Override
		public void onInvalidated() {
			postRebuild();
		}
	};

	/** Children are rebuilt on a later pass of the UI loop, never inside the adapter's notification. */
	private final Runnable mRebuild = new Runnable() {
		public void run() {
			mRebuildPosted = false;
			rebuild();
		}
	};

	public HorizontalVariableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnItemClickedListener(OnItemClickedListener listener) {
		mListener = listener;
	}

	public void setEdgeGravityY(int gravity) {
		mRow.setGravity(gravity);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		postRebuild();
	}

	private void postRebuild() {
		if (!mRebuildPosted) {
			mRebuildPosted = true;
			post(mRebuild);
		}
	}

	private void rebuild() {
		int old = mRow.getChildCount();
		View[] recycled = new View[old];
		for (int i = 0; i < old; i++)
			recycled[i] = mRow.getChildAt(i);
		mRow.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			final View view = mAdapter.getView(i, i < old ? recycled[i] : null, mRow);
			final int position = i;
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The parent argument is always null here and the listener's boolean result is
					// ignored, whereas the library's view is itself an AdapterView and passes
					// itself as the parent.
					if (mListener != null && position < mAdapter.getCount())
						mListener.onItemClick(null, view, position, mAdapter.getItemId(position));
				}
			});
			mRow.addView(view);
		}
		if (count < old)
			scrollTo(0, 0);
	}
}
