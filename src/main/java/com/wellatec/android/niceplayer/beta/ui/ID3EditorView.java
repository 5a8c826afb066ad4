/*
 * Shows an editor for an album's tags. init loads the album from the library, fills the name,
 * artist, year and cover views, and wires up a tracks list and a horizontal list of Last.fm search
 * results. A toggle button fades between the info panel and the search panel, with
 * _isLastfmSearchVisible recording which one is showing. Picking a result fetches album details in
 * the background, fills the fields and the tracks adapter, and downloads the new cover. Save hands
 * the edited fields, the tracks adapter and any fetched cover URL to the album, and Close removes
 * the view from the activity's container and unregisters it.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.adapter.ID3EditorTracksAdapter;
import com.wellatec.android.niceplayer.beta.adapter.LastFmSearchAdapter;
import com.wellatec.android.niceplayer.beta.helper.LastFm;
import com.wellatec.android.niceplayer.beta.object.Album;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("ViewConstructor")
public class ID3EditorView extends LinearLayout
{ 
	private LastFmSearchAdapter _search_adapter;
	private ID3EditorTracksAdapter _tracks_adapter;
	/**
	 * Static, so every instance shares the activity from the most recent init call; the dialogs,
	 * Save and Close all use it.
	 */
	private static Activity _parent;
	private static Context _context;
	private static String _LASTFM_API = "YOUR_LASTFM_API_KEY", _SECRET_KEY = "YOUR_LASTFM_SECRET";
	private HorizontalVariableListView _result_list;
	private ListView _tracksList;
	private ProgressDialog _loadingLastFmAlbumdialog;
	private Album _album;
	/**
	 * Used by the first cover download; FetchNewCover swaps in a new task once this one has
	 * started.
	 */
	private FetchAlbumCoverAsyncTask _fetchCoverTask = new FetchAlbumCoverAsyncTask();
	private boolean _isLastfmSearchVisible = false;
	/**
	 * Stays null until a Last.fm result has loaded, and Save passes a cover URL only when it is
	 * set.
	 */
	private LastFm.LastFmAlbumInfos _albumInfos = null;
	
	public ID3EditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Must be called after the layout's children exist, since every view is found with
	 * findViewById; the cast requires parent to be a MainActivity.
	 */
	public void init(Activity parent, String albumKey)
	{
		_parent = parent;
		((MainActivity) _parent).registerID3EditorView(this);
		_album = NicePlayer.Library.getAlbum(albumKey);
		_search_adapter = new LastFmSearchAdapter(parent, this);
		_tracks_adapter = new ID3EditorTracksAdapter(parent, parent, this, _album, _album.isCompilation());
		_tracksList = (ListView)findViewById(R.id.tracks_list);
		_tracksList.setAdapter(_tracks_adapter);
		_result_list = (HorizontalVariableListView)findViewById(R.id.music_brain_list);
		final TextView brainButton = (TextView)findViewById(R.id.music_brain_button);
		_result_list.setOnItemClickedListener(new HorizontalVariableListView.OnItemClickedListener()
		{
			@Override
			public boolean onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The progress dialog is cancelled in the task's onPostExecute whether or not the
				// fetch returned details.
				_loadingLastFmAlbumdialog = ProgressDialog.show(_parent, "", "Loading Album Informations. Please wait...", true);
				new FetchAlBumInfosAsyncTask().execute(_search_adapter.getItem(position));
				brainButton.setText("search on Last.fm");
				// The search panel is visible at this point, so switchView goes back to the info
				// panel and cancels pending searches; the button text is reset to match.
				switchView();
				return false;
			}
		});
		_result_list.setOverScrollMode(HorizontalVariableListView.OVER_SCROLL_ALWAYS);
		_result_list.setEdgeGravityY(Gravity.CENTER);
		_result_list.setAdapter(_search_adapter);
		Button save = (Button)findViewById(R.id.save);
		Button cancel = (Button)findViewById(R.id.cancel);
		save.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Save();
				Close();
			}
		});
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Close();
			}
		});
		EditText albumName = (EditText)findViewById(R.id.album_name);
		EditText albumArtist = (EditText)findViewById(R.id.album_artist);
		EditText albumYear = (EditText)findViewById(R.id.album_year);
		ImageView albumCover = (ImageView)findViewById(R.id.cover);
		albumName.setText(_album.getName());
		albumArtist.setText(_album.getArtist());
		albumYear.setText(_album.getYear());
		albumCover.setImageBitmap(_album.getCover(Album.CoverSize.LARGE));
		brainButton.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The new text describes the next action: "back" while the search panel is about
				// to be shown.
				if(_isLastfmSearchVisible)
					brainButton.setText("search on Last.fm");
				else
					brainButton.setText("back");
				ID3EditorView.this.switchView();
			}
		});
	}
	
	private void	switchView()
	{
		LinearLayout info;
		RelativeLayout choices;
		View viewIn, viewOut;
		
		if (!_isLastfmSearchVisible)
		{
			info = (LinearLayout)findViewById(R.id.album_infos);
			choices = (RelativeLayout)findViewById(R.id.music_brain);
			viewIn = choices; viewOut = info;
			_isLastfmSearchVisible = true;
			// Opening the search panel starts a Last.fm search for whatever is currently typed in
			// the album name field.
			_search_adapter.searchAlbum(((EditText)findViewById(R.id.album_name)).getText().toString());
		}
		else
		{
			info = (LinearLayout)findViewById(R.id.album_infos);
			choices = (RelativeLayout)findViewById(R.id.music_brain);
			viewOut = choices; viewIn = info;
			_isLastfmSearchVisible = false;
			// Leaving the search panel cancels any searches still running in the adapter.
			_search_adapter.CancelAllTasks();
		}

		final View inView = viewIn;
		
		// The fade-in only starts when the 100 ms fade-out ends, so a full swap takes about 200
		// ms.
		final AlphaAnimation fade_in = new AlphaAnimation(0.0f, 1.0f);
		fade_in.setDuration(100);
		fade_in.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation)
			{
				inView.setVisibility(View.VISIBLE);
			}});
		
		final View outView = viewOut;
		AlphaAnimation fade_out = new AlphaAnimation(1.0f, 0.0f);
		fade_out.setDuration(100);
		fade_out.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation)
			{
				// The outgoing panel is removed from the layout before the incoming one is shown
				// and faded in.
				outView.setVisibility(View.GONE);
				inView.setVisibility(View.VISIBLE);
				inView.startAnimation(fade_in);
			}});
		viewOut.startAnimation(fade_out);
	}
	
	private void FetchNewCover(String coverUrl)
	{
		// An AsyncTask can only execute once, so a new task is created when the previous one has
		// started, whether it is still running or has finished.
		if (_fetchCoverTask.getStatus() != AsyncTask.Status.PENDING)
			_fetchCoverTask = new FetchAlbumCoverAsyncTask();
		_fetchCoverTask.execute(new Object[] { coverUrl });
	}
	
	public void Close()
	{
		FrameLayout container = (FrameLayout)_parent.findViewById(R.id.container);
		container.removeView(this);
		// Cancelling here stops search results from arriving for a view that is no longer
		// attached.
		_search_adapter.CancelAllTasks();
		((MainActivity) _parent).registerID3EditorView(null);
	}
	
	private void Save()
	{
		String albumTitle = ((EditText)findViewById(R.id.album_name)).getText().toString();
		String albumArtist = ((EditText)findViewById(R.id.album_artist)).getText().toString();
		String albumYear = ((EditText)findViewById(R.id.album_year)).getText().toString();
		String coverUrl = null;
		// Without a loaded Last.fm result, coverUrl stays null and updateTags gets no new cover.
		if (_albumInfos != null)
		{
			Log.v("SAVE", "URL IS HERE");
			coverUrl = _albumInfos.CoverUrl;
		}
		_album.updateTags(albumTitle, albumArtist, albumYear, _tracks_adapter, coverUrl, _parent);
	}
	
	private class FetchAlBumInfosAsyncTask extends AsyncTask <Object, Void, LastFm.LastFmAlbumInfos>
	{
		LastFm.LastFmResult search;
		
		@Override
		protected	LastFm.LastFmAlbumInfos doInBackground(Object... params)
		{
			// The parameter is the search adapter item for the clicked position.
			search = (LastFm.LastFmResult) params[0];
			LastFm.LastFmAlbumInfos infos = null;
			try
			{
				infos = LastFm.getAlbumInfos(search.Artist, search.Album);
			}
			catch (IOException e) {}
			return infos;
		}
		
		@Override
		protected void onPostExecute(LastFm.LastFmAlbumInfos albumInfos)
		{
			if (albumInfos != null)
			{
				_albumInfos = albumInfos;
				EditText albumName = (EditText)findViewById(R.id.album_name);
				EditText albumArtist = (EditText)findViewById(R.id.album_artist);
				EditText albumYear = (EditText)findViewById(R.id.album_year);
				_tracks_adapter.setLastfmInfos(albumInfos);
				albumName.setText(albumInfos.Title);
				albumArtist.setText(albumInfos.Artist);
				// When Last.fm gives no year, the year already in the field is kept.
				if(albumInfos.Year != null)
					albumYear.setText(albumInfos.Year);
				Log.v("Last.FM URL", String.valueOf(albumInfos.CoverUrl));
				Log.v("Compare CoverUrl (2)", String.valueOf(albumInfos.CoverUrl));
				// The cover is downloaded only for a non-null, non-empty URL.
				if (albumInfos.CoverUrl != null && !albumInfos.CoverUrl.isEmpty())
					FetchNewCover(albumInfos.CoverUrl);
			}
			_loadingLastFmAlbumdialog.cancel();
		}
	}
	
	private class FetchAlbumCoverAsyncTask extends AsyncTask<Object, Void, Drawable> 
	{
        @Override
        protected Drawable doInBackground(Object... params) 
        { 
        	Log.v("ID3EditorView Loading cover:", (String)params[0]);
            String urlString = (String) params[0];
            //if URL is missing HTTP:// or HTTPS://, add HTTP://
    		if (urlString.startsWith("http://") == false && urlString.startsWith("https://") == false)
    			urlString = "http://" + urlString;
    		
    		Log.v("Downloading Cover from", urlString);
    		URL imgUrl = null;
    		InputStream inputStream = null;
    		try
    		{
    			imgUrl = new URL(urlString);
    		}
    		catch (MalformedURLException e1)
    		{
    			e1.printStackTrace();
    		}
    		try
    		{
    			inputStream = (InputStream)imgUrl.getContent();
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    		Drawable cover = Drawable.createFromStream(inputStream, "src");
    		// The stream is closed after the drawable has been decoded from it.
    		if (inputStream != null)
    			try { inputStream.close(); } catch (IOException e) {}
    		return cover;
    	}
        
        @Override
        protected void onPostExecute(Drawable cover) 
        {
        	// A failed download keeps the cover shown.
        	if (cover == null)
        		return;
        	ImageView albumCover = (ImageView)findViewById(R.id.cover);
        	albumCover.setImageDrawable(cover);
        	albumCover.invalidate();
    	}
	}
}
