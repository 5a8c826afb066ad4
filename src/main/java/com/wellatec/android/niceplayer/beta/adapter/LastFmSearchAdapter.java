/*
 * Runs a Last.fm album search in the background and shows the results as rows whose covers are
 * downloaded lazily. searchAlbum clears the results, the cover cache and the pending downloads,
 * shows the parent's loading view and starts FetchResultAsyncTask. That task's onPostExecute swaps
 * in the results and switches the loading and empty views. getView queues a download for each row
 * that has a cover URL but no cached cover, and starts FetchResultCoverAsyncTask when it is idle.
 * That task drains the queue in order and sends each cover to the UI thread, where it is cached by
 * index and shown if the row still displays that result. CancelAllTasks cancels both tasks.
 */
package com.wellatec.android.niceplayer.beta.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.helper.LastFm;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class LastFmSearchAdapter extends BaseAdapter {

	private ArrayList<LastFm.LastFmResult> _fm_albums = new ArrayList<LastFm.LastFmResult>();
	/**
	 * Downloaded covers keyed by result index; filled in onProgressUpdate and cleared by each new
	 * search.
	 */
	private LinkedHashMap<Integer, Drawable>	_result_cover = new LinkedHashMap<Integer, Drawable>();
	private Context _context;
	private View	_parent;
	/**
	 * Set on the background thread once any search attempt ends, including one that failed; isInit
	 * reports it.
	 */
	private boolean _alreadyInit = false;

	private FetchResultCoverAsyncTask _fetchResultCoverTask = new FetchResultCoverAsyncTask();
	private FetchResultAsyncTask _fetchResultsTask	= new FetchResultAsyncTask();
	
	/**
	 * Cover downloads waiting to run. The cover task reads them from the head of the list on its
	 * own thread while the UI thread adds to it and clears it, so every access is synchronized.
	 */
	private List _pendingResultCover = Collections.synchronizedList(new ArrayList<PendingCoverDownload>());
	
	public LastFmSearchAdapter(Context context, View parent)
	{
		_context = context;
		_parent = parent;
	}
	
	public boolean	isInit() { return _alreadyInit; }
	
	public void	searchAlbum(String s)
	{
		_fm_albums.clear();
		_pendingResultCover.clear();
		_result_cover.clear();
		notifyDataSetChanged();
		
		if (_parent.findViewById(R.id.loading).getVisibility() != View.VISIBLE) {
			_parent.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			_parent.findViewById(R.id.empty).setVisibility(View.GONE);
		}
		
		// An AsyncTask instance can run only once, and a second execute throws
		// IllegalStateException, so any task that has left PENDING is replaced first.
		if (_fetchResultsTask.getStatus() != AsyncTask.Status.PENDING)
			_fetchResultsTask = new FetchResultAsyncTask();
		_fetchResultsTask.execute(s);
	}
	@Override
	public int getCount() {
		return _fm_albums.size();
	}

	@Override
	public LastFm.LastFmResult getItem(int index) {
		return _fm_albums.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		TextView				artistName;
		TextView				albumName;
		ImageView				albumCover;

		if (convertView == null)
		{
			convertView = View.inflate(MainActivity._instance, R.layout.last_fm_result_item, null);
			artistName = (TextView)convertView.findViewById(R.id.artist_name);
			albumName = (TextView)convertView.findViewById(R.id.album_name);
			albumCover = (ImageView)convertView.findViewById(R.id.album_cover);
			convertView.setTag(R.id.artist_name, artistName);
			convertView.setTag(R.id.album_name, albumName);
			convertView.setTag(R.id.album_cover, albumCover);
		}
		else
		{
			artistName = (TextView)convertView.getTag(R.id.artist_name);
			albumName = (TextView)convertView.getTag(R.id.album_name);
			albumCover = (ImageView)convertView.getTag(R.id.album_cover);
		}
		
		LastFm.LastFmResult fm_album = getItem(index);
		// Rewritten on every bind, so a recycled row's tag always names the result it shows now,
		// which onProgressUpdate checks before drawing.
		convertView.setTag(R.id.convert_index, index);

		// A cached cover is applied at once, and the loading view is swapped out if the row was
		// still waiting.
		if (_result_cover.get(index) != null)
		{
			albumCover.setImageDrawable(_result_cover.get(index));
			if (albumCover.getVisibility() == View.GONE)
			{
				convertView.findViewById(R.id.loading).setVisibility(View.GONE);
				albumCover.setVisibility(View.VISIBLE);
			}
		}			
		else
		{
			convertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			albumCover.setVisibility(View.GONE);
			
			// With no URL the placeholder is used at once; the cover was just hidden above, so the
			// visibility check always passes.
			if (fm_album.CoverUrl.isEmpty())
			{
				albumCover.setImageResource(R.drawable.cover);
				if (albumCover.getVisibility() == View.GONE)
				{
					convertView.findViewById(R.id.loading).setVisibility(View.GONE);
					albumCover.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// The entry keeps the row view and its index so the downloaded cover can be
				// matched to the row later.
				_pendingResultCover.add(new PendingCoverDownload(fm_album.CoverUrl, convertView, index));
				// PENDING means the task has never run, and FINISHED gets a fresh task; a RUNNING
				// task picks up the new entry because its loop checks the list size again.
				if (_fetchResultCoverTask.getStatus() == AsyncTask.Status.PENDING)
					_fetchResultCoverTask.execute();		
				else if (_fetchResultCoverTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					_fetchResultCoverTask = new FetchResultCoverAsyncTask();
					_fetchResultCoverTask.execute();		
				}
			}
		}
		
		albumName.setText(fm_album.Album);
		artistName.setText(fm_album.Artist);
		
		return convertView;
	}

	
	private class FetchResultAsyncTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Starts empty, so a failed search ends with zero results.
		 */
		private ArrayList<LastFm.LastFmResult> _found = new ArrayList<LastFm.LastFmResult>();

		@Override
		protected Void doInBackground(String... s) {
			try {
				// On IOException no results are found, so onPostExecute shows the empty view.
				_found = LastFm.searchAlbum(s[0], "");
			} catch (IOException e) {
				e.printStackTrace();
			}
			_alreadyInit = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			Log.v("Last.fm Search", "Done ->onPostexecute");
			// The list takes the results here on the UI thread, together with its notification.
			_fm_albums = _found;
			notifyDataSetChanged();
			if (_fm_albums.size() == 0)
				_parent.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			_parent.findViewById(R.id.loading).setVisibility(View.GONE);
		}
	}
		
	public class PendingCoverDownload
	{
		/**
		 * Not final because the cover task may add a scheme to it.
		 */
		public String _URL;
		public final View _VIEW;
		public final int _INDEX;
		
		PendingCoverDownload(String URL, View v, int index)
		{
			_URL = URL;
			_VIEW = v;
			_INDEX = index;
		}
	}
	private class FetchResultCoverAsyncTask extends AsyncTask<Void, Object, Void>
	{
		@Override
		protected Void doInBackground(Void... v) {
			// Entries added while this loop runs are handled by the same task; it stops once the
			// list is empty.
			while (_pendingResultCover.size() != 0)
			{
				final PendingCoverDownload pending;
				// A new search may empty the list between the size check and this read.
				synchronized (_pendingResultCover) {
					if (_pendingResultCover.size() == 0)
						break;
					pending = (PendingCoverDownload)_pendingResultCover.get(0);
				}
				if (!pending._URL.isEmpty())
				{
					if (!pending._URL.startsWith("http://") && !pending._URL.startsWith("https://"))
						pending._URL = "http://" + pending._URL;
					Log.v("Downloading Cover from", pending._URL);
				    URL url = null;
					try {
						// A malformed URL leaves url null, so content stays null and the
						// placeholder is used.
						url = new URL(pending._URL);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				    InputStream content = null;
					try {
						if (url != null)
							content = (InputStream)url.getContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				    // The Drawable travels with its pending entry to the UI thread, where
				    // onProgressUpdate applies it. A cover that could not be read gets the placeholder.
				    Drawable cover = Drawable.createFromStream(content , "src");
				    publishProgress(pending, cover != null ? cover : _context.getResources().getDrawable(R.drawable.cover));
				    Log.v("Download Cover ", "DONE!" + pending._URL);
				}
			    // Removed by identity: after a new search the head is another entry, or none.
			    _pendingResultCover.remove(pending);
			}
			return null;
		}		
	
		@Override
		protected void	onProgressUpdate(Object... o)
		{
			// Only touch the row if it still displays the same result
			if (((Integer) ((PendingCoverDownload)o[0])._VIEW.getTag(R.id.convert_index)) == ((PendingCoverDownload)o[0])._INDEX)
			{
				ImageView iv = (ImageView)((PendingCoverDownload)o[0])._VIEW.getTag(R.id.album_cover);
				iv.setImageDrawable((Drawable)o[1]);
				if (iv.getVisibility() == View.GONE)
				{
					((PendingCoverDownload)o[0])._VIEW.findViewById(R.id.loading).setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
				}
				Log.v("ImageView UPDATED", ((PendingCoverDownload)o[0])._URL);
			}
			// The cover is cached even when the row now shows another result, so a later bind of
			// that index uses it without downloading again.
			_result_cover.put(((PendingCoverDownload)o[0])._INDEX, (Drawable)o[1]);
		}
		
		protected void onPostExecute(Void... v) {
		}		
	}
	
	public void	CancelAllTasks() {
		// cancel(true) may interrupt a task that is running, and a cancelled task does not run
		// onPostExecute.
		_fetchResultCoverTask.cancel(true);
		_fetchResultsTask.cancel(true);
	}
}
