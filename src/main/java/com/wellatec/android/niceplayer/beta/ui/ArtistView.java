/*
 * A card view for one artist in a stacked list, with a header (name, artist art, search-result
 * label) and a body that, when open, shows a row of album covers above the track grid of one
 * chosen album. The constructor inflates artist_card into the card and hands off to update, which
 * applies a StackAdapter.ArtistState: visibility under the filter, open or closed body, and which
 * album is shown. Album clicks go through showAlbumTracks, which passes the new selection to the
 * adapter's recordState; update replays state.ShownAlbum with recording turned off. Theme colors,
 * the placeholder, the adapter and an LRU cache of built track grids are static and shared by
 * every card.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.adapter.StackAdapter;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Artist;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ArtistView extends RelativeLayout {
	/**
	 * -1 marks the colors as not yet read from the theme; the constructor reads all three while
	 * _primaryColor is -1.
	 */
	private static int _primaryColor = -1;
	private static int _secondaryColor = -1;
	private static int _primaryBackgroundColor = -1;
	/**
	 * Top drawable of every album label until its cover loads; setCompoundDrawables uses the
	 * drawable's bounds, so the constructor sets them to a LARGE square.
	 */
	private static ColorDrawable _blankDrawable = new ColorDrawable(MainActivity.PRIMARY_BG_COLOR);
	/**
	 * Last state given to update; showAlbums and showAlbumTracks read its FilteredState.
	 */
	private StackAdapter.ArtistState State;
	/**
	 * The album label whose grid is in _trackContainer, styled bold in _primaryColor; null when no
	 * album is open.
	 */
	private View _currentOpenAlbumView;
	private static Bitmap _defaulArtistArt;
	private ArrayList<Album> _albums;
	private static AccelerateInterpolator _accelerator;
	/**
	 * Set by the first card built; adapters passed to later constructors are ignored.
	 */
	private static StackAdapter _adapter;
	private Handler _handler;
	public int Height = 0;
	private Artist _artist;
	public View _headers;
	private LinearLayout _cardBody;
	private ArtistStack _stack;
	private int _stackIndex;
	private LinearLayout _albumsGallery;
	private LinearLayout _trackContainer;
	/**
	 * True while the body is shown; hide with isLast also leaves it true.
	 */
	private boolean _isShow = false;
	private boolean _isOpening = false;

	private TextView _filterTV;
	private FrameLayout _corner;

	private String _filter;
	private ArrayList<Boolean> _filteredAlbums = new ArrayList<Boolean>();
	private boolean _showByUser = false;
	private boolean _ignoreResize = true;
	private int _albumFiltredByTrack = -1;

	/**
	 * One label per entry of _albums at the same index, rebuilt by reloadAlbums and attached to
	 * the gallery by showAlbums.
	 */
	private ArrayList<TextView> _AlbumTextView = new ArrayList<TextView>();
	private static Drawable _placeHolder;
	/**
	 * Keys are the artist name's hashCode, an underscore and the album index; entries are only
	 * stored while the adapter filter is empty.
	 */
	private static LruCache<String, View> _gridCache;
	private TextView _title_tv;
	public View NextCardShadow;
	public View TopCardShadow;

	public ArtistView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shared statics are created once, then the layout is inflated into this card and its child
	 * views are looked up before update binds the state; MainActivity._instance supplies the
	 * context.
	 */
	public ArtistView(StackAdapter adapter, int stackIndex, Artist artist, StackAdapter.ArtistState state) {
		super(MainActivity._instance);
		if (_placeHolder == null) {
			_placeHolder = NicePlayer.getAppContext().getResources().getDrawable(R.drawable.question);
		}
		if (_accelerator == null) {
			_accelerator = new AccelerateInterpolator();
		}
		if (_gridCache == null) {
			ActivityManager am = (ActivityManager) NicePlayer.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am.getLargeMemoryClass() * 1024 * 1024;
			// getLargeMemoryClass is in megabytes and is turned into bytes here. A class of 256
			// gives 268,435,456, and a quarter of that, 67,108,864, is passed as the cache limit.
			// Each grid counts as the bytes of the full-width cover it shows behind its tracks.
			_gridCache = new LruCache<String, View>(memoryClass / 4) {
				@Override
				protected int sizeOf(String key, View grid) {
					// Every entry has the same fixed weight, so the cache keeps at most the limit
					// divided by XXL squared times 4 grids, whatever they hold.
					return Album.CoverSize.XXL * Album.CoverSize.XXL * 4;
				}
			};
		}
		if (_adapter == null) {
			_adapter = adapter;
		}
		if (_defaulArtistArt == null) {
			BitmapFactory.decodeResource(NicePlayer.getAppContext().getResources(), R.drawable.question);
		}
		LayoutInflater.from(MainActivity._instance).inflate(R.layout.artist_card, this);


		// getColor indexes 0 to 2 follow the order of attrsArray; the given colors are used when
		// the theme lacks an attribute.
		if (_primaryColor == -1) {
			int[] attrsArray = new int[] {
					R.attr.primaryColor,
					R.attr.secondaryColor,
					R.attr.primaryBackgroundColor,
			};
			TypedArray ta = MainActivity._instance.getTheme().obtainStyledAttributes(attrsArray);
			_primaryColor = ta.getColor(0, Color.BLACK);
			_secondaryColor = ta.getColor(1, Color.DKGRAY);
			_primaryBackgroundColor = ta.getColor(2, Color.WHITE);
			ta.recycle();
			_blankDrawable.setBounds(0, 0, Album.CoverSize.LARGE, Album.CoverSize.LARGE);
		}
		_headers = findViewById(R.id.headers);
		_cardBody = (LinearLayout) findViewById(R.id.cardBody);
		_albumsGallery = (LinearLayout) findViewById(R.id.gallery);
		_trackContainer = (LinearLayout) findViewById(R.id.trackContainer);
		_filterTV = (TextView) findViewById(R.id.filterResults);
		_corner = (FrameLayout) findViewById(R.id.corner);
		_title_tv = (TextView) findViewById(R.id.title);

		_artist = artist;

		NextCardShadow = findViewById(R.id.next_shadow);
		TopCardShadow = findViewById(R.id.top_shadow);

		update(stackIndex,artist,state);
	}
	/**
	 * Restores opacity, sets the filter label, hides or shows the card, then rebinds title,
	 * albums, open state and artist art.
	 */
	public void update(int stackIndex, Artist artist, StackAdapter.ArtistState state){
		State = state;


		if(getAlpha()==0){setAlpha(1);}

		// With a filter, VisibleAlbums 2 and VisibleTracks 1 give "2 albums & 1 track", 0 and 3
		// give "3 tracks", and 0 and 0 leave the label empty; the corner is hidden meanwhile.
		if (!_adapter.Filter.equals("")) {
			String txt ="";
			if(State.FilteredState.VisibleAlbums>0){
				txt = State.FilteredState.VisibleAlbums+" album";
				if(State.FilteredState.VisibleAlbums>1){
					txt+="s";
				}
			}
			if(State.FilteredState.VisibleTracks>0){
				if(State.FilteredState.VisibleAlbums>0){
					txt+=" & ";
				}
				txt += State.FilteredState.VisibleTracks+" track";
				if(State.FilteredState.VisibleTracks>1){
					txt+="s";
				}
			}
			_filterTV.setText(txt);
			_corner.setVisibility(View.INVISIBLE);
		} else {
			// Only a card that was showing a label is reset, so repeated updates without a filter
			// change nothing here.
			if(_corner.getVisibility()==View.INVISIBLE){
				_filterTV.setText("");
				_corner.setVisibility(View.VISIBLE);
			}
		}

		// A FilteredState that is not selected makes the card GONE; with no FilteredState the card
		// is shown.
		if(state.FilteredState != null && !state.FilteredState.isSelected()){
			if(getVisibility()!=View.GONE){
				setVisibility(View.GONE);
			}
		}else{
			if(getVisibility()!=View.VISIBLE){
				setVisibility(View.VISIBLE);
			}
			
			if(TopCardShadow.getVisibility()==View.VISIBLE) requestLayout();
			

			// The stack index and artist are only taken here, so a card hidden by the filter keeps
			// its previous values.
			_stackIndex = stackIndex;
			_artist = artist;
			_title_tv.setText(getArtist().getName());
			// The stored album is reopened with dontRecord true so replaying the state writes
			// nothing back to the adapter; showAlbums has just added its label at that index.
			if(state.IsOpen){
				reloadAlbums();
				show(State.ByUser);
				if(state.ShownAlbum>-1){
					showAlbumTracks(state.ShownAlbum, _albumsGallery.getChildAt(state.ShownAlbum), true);
				}
				_showByUser = state.ByUser;
			}else{
				// A closed card is hidden without the isLast path, and its album views are rebuilt
				// so they exist when it opens.
				if(_isShow) hide(false,false);
				reloadAlbums();
			}
		}

		// Picasso loads the art from the file at SMALL size and falls back to the placeholder
		// while loading and on error.
		if(_artist.getArtPath() != null){
			Picasso.with(NicePlayer.getAppContext()).load(new File(_artist.getArtPath())).resize(Album.CoverSize.SMALL, Album.CoverSize.SMALL).placeholder(_placeHolder).error(_placeHolder).into((ImageView)findViewById(R.id.artist_art));
		}else{
			((ImageView)findViewById(R.id.artist_art)).setImageDrawable(_placeHolder);
		}
	}
	/**
	 * Labels are created here but attached only by showAlbums; a long click opens the ID3 editor
	 * for the album's KEY and a click toggles its track grid.
	 */
	private void reloadAlbums() {
		_albums = _artist.getSortedAlbums();

		_AlbumTextView.clear();
		for (int i = 0; i < _albums.size(); i++) {
			TextView text = new TextView(NicePlayer.getAppContext());
			text.setTextColor(_secondaryColor);
			text.setText(_albums.get(i).getName());
			text.setCompoundDrawables(null, _blankDrawable, null, null);
			text.setCompoundDrawablePadding(5);
			// The width is the cover size plus the 10 px left and right padding.
			text.setLayoutParams(new RelativeLayout.LayoutParams(Album.CoverSize.LARGE + 20, RelativeLayout.LayoutParams.WRAP_CONTENT));
			text.setPadding(10, 10, 10, 0);
			text.setGravity(Gravity.NO_GRAVITY | Gravity.TOP);

			// Final copy of the loop index for the long-click listener.
			final int j = i;
			text.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MainActivity._instance.openID3Editor(_albums.get(j).KEY);
					return true;
				}
			});
			text.setOnClickListener(onAlbumClickListener(i, this, _stack, _stackIndex));
			text.setAlpha(0);
			_AlbumTextView.add(text);
		}
	}
	/** Drops the cached track grids, built from the library as it was before a reload. */
	public static void clearGrids() {
		if (_gridCache != null) _gridCache.evictAll();
	}
	/**
	 * The next card constructed rereads all three theme colors and resets the blank drawable's
	 * bounds; cards already built keep their colors.
	 */
	public static void resetColor(){
		_primaryColor = -1;

	}
	/**
	 * showAlbums begins its own ImageLoader transaction without committing it, so the commit here
	 * is the only one on this path.
	 */
	public void show(boolean user) {
		_showByUser = user;
		_isShow = true;
		if(getLayerType() != View.LAYER_TYPE_NONE ) setLayerType(View.LAYER_TYPE_NONE,null);
		NicePlayer.ImageLoader.beginTransaction();
		_cardBody.setVisibility(View.VISIBLE);
		showAlbums();
		NicePlayer.ImageLoader.commit();
	}
	/**
	 * With isLast the body stays visible and only the open album is closed; otherwise the body
	 * goes GONE at once and the track grid, selection and gallery are cleared in a posted
	 * runnable. Both paths clear _showByUser.
	 */
	public void hide(boolean user, boolean isLast) {
		if (isLast) {
			// Removing a grid here leaves it in _gridCache for reuse.
			_trackContainer.removeAllViews();
			if (_currentOpenAlbumView != null) {
				((TextView) _currentOpenAlbumView).setTextColor(_secondaryColor);
				((TextView) _currentOpenAlbumView).setTypeface(null, Typeface.NORMAL);
				_currentOpenAlbumView = null;
			}
			_isShow = true;
		} else {
			_isShow = false;
			_cardBody.setVisibility(View.GONE);
			// Clears the open album and the gallery after this event, on the UI thread
			post(new Runnable() {
				public void run() {
					if (_currentOpenAlbumView != null) {
						((TextView) _currentOpenAlbumView).setTextColor(_secondaryColor);
						((TextView) _currentOpenAlbumView).setTypeface(null, Typeface.NORMAL);
						_currentOpenAlbumView = null;
					}
					if (_trackContainer.getChildCount() > 0) {
						_trackContainer.removeAllViews();
						_currentOpenAlbumView = null;
					}
					_albumsGallery.removeAllViews();
					System.gc();
				}
			});
			invalidate();
		}
		_showByUser = false;
	}
	/**
	 * Does the no-filter reset of update without checking the corner's current visibility.
	 */
	public void clearSearchLabel(){
		_filterTV.setText("");
		_corner.setVisibility(View.VISIBLE);
	}
	/**
	 * Every album label is re-added in order, hidden ones included, so gallery child i is always
	 * album i, as update and showAlbumTracks expect. The log prints milliseconds since
	 * ArtistStack.time.
	 */
	public void showAlbums() {
		Log.v("Artist.showAlbums()",""+(System.currentTimeMillis()-ArtistStack.time));

		_albumsGallery.removeAllViews();
		NicePlayer.ImageLoader.beginTransaction();

		_isOpening = true;
		int size = _albums.size();

		for (int i = 0; i < size; i++) {
			Album album = _albums.get(i);
			// Unless the filter matched the artist name, albums with status -1 or below are
			// hidden: statuses [0, -1, 2] hide the second album, while ByArtistName shows all
			// three.
			if (State.FilteredState != null && !State.FilteredState.ByArtistName && State.FilteredState.AlbumsStatus.get(i) <= -1) {
				_AlbumTextView.get(i).setVisibility(View.GONE);
			} else {
				_AlbumTextView.get(i).setVisibility(View.VISIBLE);
			}
			// Covers are requested for hidden albums as well.
			NicePlayer.ImageLoader.loadTextview(_albums.get(i).getCoverPath(),_AlbumTextView.get(i));

			_albumsGallery.addView(_AlbumTextView.get(i));
		}
	}
	/**
	 * The click toggles the grid of albumIndex and records the change.
	 */
	private View.OnClickListener onAlbumClickListener(final int albumIndex, final ArtistView view, final ArtistStack _stack, final int _stackIndex) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlbumTracks(albumIndex, v, false);
			}
		};
	}
	/**
	 * Toggles the grid of one album. A null v is looked up by index after emptying the container;
	 * clicking the open album closes it and records -1, any other album is recorded, styled and
	 * gets a cached or newly built grid.
	 */
	private void showAlbumTracks(final int albumIndex, View v, boolean dontRecord){
		RelativeLayout row;
		View grid = null;
		getHeight();
		if (v == null) {
			v = _albumsGallery.getChildAt(albumIndex);
			_trackContainer.removeAllViews();
		}
		// For example, with album 2 open, clicking album 2 again closes it and records -1 as the
		// shown album.
		if (_currentOpenAlbumView == v) {
			((TextView) _currentOpenAlbumView).setTextColor(_secondaryColor);
			((TextView) _currentOpenAlbumView).setTypeface(null, Typeface.NORMAL);
			_trackContainer.removeAllViews();
			_currentOpenAlbumView = null;
			if(!dontRecord) _adapter.recordState(_stackIndex, true, true, -1);
		} else {
			if(!dontRecord) _adapter.recordState(_stackIndex, true, true, albumIndex);

			if (_currentOpenAlbumView != null) {
				((TextView) _currentOpenAlbumView).setTextColor(_secondaryColor);
				((TextView) _currentOpenAlbumView).setTypeface(null, Typeface.NORMAL);
				_trackContainer.removeAllViews();
			}
			_currentOpenAlbumView = v;
			((TextView) v).setTextColor(_primaryColor);
			((TextView) v).setTypeface(null, Typeface.BOLD);

			final Album album = NicePlayer.Library.getAlbum(_albums.get(albumIndex).KEY);

			String hash_key = _artist.getName().hashCode()+"_"+albumIndex;
			// Grids built under a filter hide rows by its state, so while a filter is set the
			// cache is neither read nor written.
			if(_adapter.Filter.equals("")) {
				grid = _gridCache.get(hash_key);
				// A cached grid may still sit in another container; a view can have only one
				// parent, so it is detached before addView.
				if (grid != null && grid.getParent() != null) {
					((ViewGroup)grid.getParent()).removeAllViews();
				}

			}
			if(grid==null) {

				grid = LayoutInflater.from(MainActivity._instance).inflate(R.layout.album_track_grid, null);
				final TextView albumTitle = (TextView) grid.findViewById(R.id.AlbumTitle);
				String s = album.getName();
				// The title reads "Name - Year" when a year exists.
				if (album.getYear() != null)
					s += " - " + album.getYear();
				albumTitle.setText(s);
				LinearLayout table = (LinearLayout) grid.findViewById(R.id.AlbumTracks);
				ArrayList<Song.SongKey> songs = album.getSongs();

				if (_filteredAlbums.size() > 0) {
					boolean filtered = _filteredAlbums.get(albumIndex);
				}
				int songsSize = songs.size();
				for (int i = 0; i < songsSize; i++) {
					final Song song = NicePlayer.Library.getSong(songs.get(i));
					row = (RelativeLayout) LayoutInflater.from(MainActivity._instance).inflate(R.layout.album_track_row, null);
					TextView t = (TextView) row.findViewById(R.id.num);
					t.setText(song.NB);

					t = (TextView) row.findViewById(R.id.name);
					t.setText(song.NAME);
					// The "".equals form is null-tolerant; without a duration the row keeps its
					// layout default.
					if (!"".equals(song.DURATION) && song.DURATION != null) {
						t = (TextView) row.findViewById(R.id.duration);
						t.setText(song.getDurationString());
					}
					row.setOnClickListener(getplaySongListener(this,row,song.KEY,i));
					// AlbumsTracksStatus is indexed by album and then by track, matching _albums
					// and album.getSongs().
					if (State.FilteredState != null && !State.FilteredState.AlbumsTracksStatus.get(albumIndex).get(i)) {
						if (row.getVisibility() != View.GONE) {
							row.setVisibility(View.GONE);
						}

					} else {
						if (row.getVisibility() != View.VISIBLE) {
							row.setVisibility(View.VISIBLE);
						}
					}

					table.addView(row,i);
				}
				final ImageButton button_playNow = (ImageButton) grid.findViewById(R.id.playButton);
				final ImageButton button_queue = (ImageButton) grid.findViewById(R.id.queueButton);
				button_playNow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NicePlayer.PlayQueue.playAlbum(album.KEY);
					}
				});
				button_queue.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NicePlayer.PlayQueue.addAlbum(album.KEY);
					}
				});

				if (_adapter.Filter.equals(""))
					_gridCache.put(hash_key, grid);
			}
			// The container holds one grid at most; a new one replaces child 0.
			if (_trackContainer.getChildCount() > 0) {
				_trackContainer.removeViewAt(0);
				_trackContainer.addView(grid);
			} else {
				_trackContainer.addView(grid);
			}
			// The background is set on every open, cached grids included, from the XXL cover.
			if(album.getCoverPath() != null ) {
				final ImageView background = (ImageView) grid.findViewById(R.id.background);
				background.setImageBitmap(album.getCover(Album.CoverSize.XXL));
			}
		}

	}
	/**
	 * While the menu is open the row is tinted dark gray (51, 51, 51) and dismissing clears it;
	 * play, add and add_next are handled and other ids return false.
	 */
	private static View.OnClickListener getplaySongListener(final ArtistView view, final RelativeLayout row, final Song.SongKey songKey, final int i) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				row.setBackgroundColor(Color.argb(255,51,51,51));
				PopupMenu popup = new PopupMenu(NicePlayer.getAppContext(), row);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == R.id.play) {
							NicePlayer.playSong(songKey);
						} else if (item.getItemId() == R.id.add) {
							NicePlayer.addSongToQueue(songKey);
						} else if(item.getItemId()==R.id.add_next){
							NicePlayer.PlayQueue.addNext(songKey);
						} else {
							return false;
						}
						return true;
					}
				});
				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu _popup) {
						row.setBackgroundDrawable(null);
					}
				});
				popup.inflate(R.menu.artistview_track_menu);
				popup.show();
			}
		};
	}
	/**
	 * Only updated while the card is visible, so a filtered-out card returns its previous index.
	 */
	public int getStackIndex() {
		return _stackIndex;
	}

	/**
	 * Shows s in braces after the artist name, e.g. "Name{s}".
	 */
	public void debugSize(String s) {
		TextView title_tv = ((TextView) findViewById(R.id.title));
		title_tv.setText(getArtist().getName() + "{" + s + "}");
	}
	public boolean isShow() {
		return _isShow;
	}
	public Artist getArtist() {
		return _artist;
	}

	public void setArtist(Artist _artist) {
		this._artist = _artist;
	}

	/**
	 * Only replaces the reference; the label's color and typeface are left as they are.
	 */
	public void setCurrentOpenAlbumView(View v) {
		_currentOpenAlbumView = v;
	}
	public View getCurrentOpenAlbumView() {
		return _currentOpenAlbumView;
	}

	public void Destroy() {
		for (int i = 0; i < _albumsGallery.getChildCount(); i++) {
			((BitmapDrawable) ((ImageView) ((LinearLayout) _albumsGallery.getChildAt(i)).getChildAt(0)).getDrawable()).getBitmap().recycle();
		}
	}
}
