/*
 * Shows the library's artists as a stack of ArtistView cards, sorted by SORTABLE, and keeps open,
 * closed and search state for each artist. _visibleArtists maps list positions to indexes in
 * _artists and _artistStates, so getItem, getItemState, getItemId and recordState all take visible
 * positions. The filter builds a FilteredState per artist on its worker thread and notes which
 * on-screen cards have dropped out. publishResults then swaps in the new position map at once, or
 * first collapses those cards and swaps at the end of the last animation. getView applies the
 * open-card rules, sets padding and shadows by position, and writes header clicks back through
 * recordState.
 */
package com.wellatec.android.niceplayer.beta.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Artist;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.ArtistView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StackAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * _artists and _artistStates are parallel lists of equal length. Indexes into them stay fixed
	 * until reload.
	 */
	private ArrayList<Artist> _artists;
	/**
	 * Artist indexes in ascending order, one per shown position.
	 */
	private ArrayList<Integer> _visibleArtists = new ArrayList<Integer>();
	private ArrayList<ArtistState> _artistStates = new ArrayList<ArtistState>();
	private AccelerateInterpolator _accelerator = new AccelerateInterpolator();
	/**
	 * Holds the last text passed to the filter, unchanged in case. reload reuses it so a rebuilt
	 * list keeps the current search.
	 */
	public String Filter = "";
    private Filter _filter;
    /**
     * The newest result map, kept until the dismiss animations end.
     */
    private ArrayList _filterResults;
    private ListView _listView;

	
	public StackAdapter(ListView listView) {
		super();
		_listView = listView;
		reload();
	}

	/**
	 * Takes the artists of the library as it is now, so a reload's renamed albums, years and art
	 * show. The states start again as at construction.
	 */
	public void reload() {
		_artists = new ArrayList<Artist>(NicePlayer.Library.getArtists().values());
		_artistStates = new ArrayList<ArtistState>();
		_visibleArtists = new ArrayList<Integer>();
		// Sorted by SORTABLE. The stored indexes depend on this order.
		Collections.sort(_artists, new Comparator<Artist>() {
	        @Override
	        public int compare(Artist lhs, Artist rhs) {
	            return lhs.SORTABLE.compareTo(rhs.SORTABLE);
	        }
	    });
		// Every card is closed. Every artist is visible, or with a search typed only the matching ones.
		for(int i=0; i<_artists.size(); i++) {
			_artistStates.add(new ArtistState());
			// An empty term matches every artist, since String.contains("") is true, so the
			// blank-filter case skips building states altogether.
			if(!Filter.equals("")) _artistStates.get(i).FilteredState = new FilteredState(_artists.get(i), Filter.toLowerCase());
			if(Filter.equals("") || _artistStates.get(i).FilteredState.isSelected()) _visibleArtists.add(i);
		}
	}

	@Override
	public int getCount() {
		return(_visibleArtists.size());
	}

	@Override
	public Artist getItem(int index) {
		return(_artists.get(_visibleArtists.get(index)));
	}
	
	public ArtistState getItemState(int index) {
		return(_artistStates.get(_visibleArtists.get(index)));
	}

	@Override
	public long getItemId(int index) {
		// The id is the artist's fixed index, not its shown position, so it stays the same across
		// filtering until reload.
		return(_visibleArtists.get(index));
	}
	
	/**
	 * The index is a shown position, turned into an artist index before the state is written.
	 */
	public void recordState(int index, boolean state, boolean byUser, int openIndex) {
		_artistStates.get(_visibleArtists.get(index)).IsOpen = state;
		_artistStates.get(_visibleArtists.get(index)).ByUser = byUser;
		_artistStates.get(_visibleArtists.get(index)).ShownAlbum = openIndex;
	}

	@Override
	public Filter getFilter() {
		if(_filter == null){
	        // A run's fields are written on the filter's worker thread and read on the UI thread, so
	        // performFiltering and publishResults lock the filter. Each run fills its own result list.
	        _filter = new Filter() {
	            // Old shown positions of cards that were on screen and no longer match.
	            ArrayList<Integer> positionsToDismiss = new ArrayList<Integer>();
	            int _firstVisible = 0;
	            int _lastVisible = 0;
	            // Set when the card at shown position 0 drops out, so the next matching artist can
	            // be given the top shadow.
	            boolean firstIsGone = false;
	            // Child index of the card to get the top shadow, or -1 for none.
	            int nextFirst = -1;

	            @Override
	            protected synchronized FilterResults performFiltering(CharSequence sequence) {
	            	Filter = sequence.toString();
	                FilterResults results = new FilterResults();
	                firstIsGone = false;
	                nextFirst = -1;
	                ArrayList<Integer> filterResults = new ArrayList<Integer>();
	                positionsToDismiss.clear();
	                sequence = sequence.toString().toLowerCase();
	                int artistsNb = _artists.size();
	                // The on-screen range is captured here so that only visible cards are animated
	                // away.
	                _firstVisible = _listView.getFirstVisiblePosition();
	                _lastVisible = _listView.getLastVisiblePosition();
		            for(int i=0; i<artistsNb; i++) {
		            	boolean wasSelected = false;
		            	// A null FilteredState means no search has run yet, and the artist counts
		            	// as having matched.
		            	if(_artistStates.get(i).FilteredState == null
		            	|| _artistStates.get(i).FilteredState.isSelected()) {
		            	wasSelected = true;
		            	}
		            	_artistStates.get(i).FilteredState = new FilteredState(_artists.get(i), sequence.toString());
			            if(_artistStates.get(i).FilteredState.isSelected()) {
			            	filterResults.add(i);
			            	if(firstIsGone) {
			            		// Example: the shown list is [3, 5, 8] with the first visible
			            		// position 0; artist 3 drops out, then 5 matches, so nextFirst = 1
			            		// - 0 = 1. If the match was not shown before, indexOf gives -1 and
			            		// the negative result is ignored.
			            		nextFirst = _visibleArtists.indexOf(i) - _firstVisible;
			            		firstIsGone = false;
			            	}
			            } else {
			            	int oldPos = _visibleArtists.indexOf(i);
			            	// Only cards that matched before and sat within the first-to-last
			            	// visible range are animated; others just vanish at the swap.
			            	if(wasSelected && oldPos >= _firstVisible && oldPos <= _lastVisible) {
			            		if(_visibleArtists.indexOf(i) == 0) firstIsGone = true;
			            		positionsToDismiss.add(_visibleArtists.indexOf(i));
			            	}
			            }
		            }
	                results.count = filterResults.size();
	                results.values = filterResults;
	                return results;
	            }

				@Override
	            @SuppressLint("NewApi")
	            protected synchronized void publishResults(CharSequence charSequence, FilterResults filterResults) {
					_filterResults = (ArrayList) filterResults.values;
					// With nothing to animate the new map takes effect at once; otherwise the swap
					// waits for smoothResize.
					if(positionsToDismiss.size() == 0) {
						_visibleArtists = _filterResults;
		                notifyDataSetChanged();
					}
	                if(nextFirst > -1 && nextFirst < _listView.getChildCount()) ((ArtistView)(_listView.getChildAt(nextFirst))).TopCardShadow.setVisibility(View.VISIBLE);
				    for(int i=0; i<positionsToDismiss.size(); i++) {
				    	// Converts a shown position into a child index of the ListView, which
				    	// counts from the first visible row.
				    	final int pos = positionsToDismiss.get(i) - _firstVisible;
				    	if(pos < _listView.getChildCount()) {
					    	// Only the last collapse carries the listener that swaps the map in,
					    	// so the list is rebuilt once.
					    	if(i == positionsToDismiss.size()-1)
						    	smoothResize(_listView.getChildAt(pos), true);
					    	else
					    		smoothResize(_listView.getChildAt(pos), false);
				    	}
				    }
	            }
	        };
	    }
	    return _filter;
	}

	
	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The last card is always forced open, and every card is with AlwaysExpandCard. Other cards
		// stay open only if the user opened them.
		ArtistState state = _artistStates.get(_visibleArtists.get(position));
		// The state is changed in place here, so the rules also hold for later reads through
		// getItemState.
		if(position == getCount() - 1 || NicePlayer.AlwaysExpandCard) {
			state.IsOpen = true;
			state.ByUser = false;
		} else if(state.IsOpen && state.ByUser == false) {
			state.IsOpen = false;
		}
		final ArtistView card;

		// A recycled card is rebound with update rather than built again.
		if(convertView == null) {
			card = new ArtistView(StackAdapter.this, position, _artists.get(_visibleArtists.get(position)), state);
		} else {
			card = (ArtistView)convertView;
			card.update(position, _artists.get(_visibleArtists.get(position)), state);
		}
		// Position 0 is tested first, so a single card (count 1) gets zero padding and no
		// next-card shadow instead of the 20dp bottom padding of the last card.
		if(position == 0) {
			card.setPadding(0, 0, 0, 0);
			card.TopCardShadow.setVisibility(View.VISIBLE);
			if(getCount() == 1) {
				card.NextCardShadow.setVisibility(View.GONE);
			} else {
				card.NextCardShadow.setVisibility(View.VISIBLE);
			}
		} else if (position == getCount() - 1) {
			card.setPadding(0, 0, 0, NicePlayer.dipToPixels(20));
			card.TopCardShadow.setVisibility(View.GONE);
			card.NextCardShadow.setVisibility(View.GONE);
		} else {
			card.setPadding(0, 0, 0, 0);
			card.TopCardShadow.setVisibility(View.GONE);
			card.NextCardShadow.setVisibility(View.VISIBLE);
		}
		final ArtistView view = card;
		// Header clicks flip a card. Opening records the state as set by the user, so getView
		// keeps it open, while closing clears that.
		card._headers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (view.isShow()) {
					// The last card is recorded as still open, which matches getView forcing it
					// open on the next bind.
					if(position == getCount()-1) {
						recordState(position, true, false, -1);
						view.hide(true, true);
					} else {
						view.hide(true, false);
						recordState(position, false, false, -1);
					}
				} else {
					recordState(position, true, true, -1);
					view.show(true);
				}
			}
		});

		return card;
	}
	
	/**
	 * Shrinks the view's height to zero and fades it out together over 300 ms.
	 */
	private void smoothResize(final View v, boolean last) {
		ValueAnimator anim = slideAnimator(v, v.getHeight(), 0);
		ValueAnimator alpha = alphaAnimator(v);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(anim, alpha);
		if(last) {
			set.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					// Applies the result map saved by publishResults once the final collapse ends.
					_visibleArtists = _filterResults;
					notifyDataSetChanged();
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {}
			});
		}
		set.setDuration(300);
		set.start();
	}
	
	private ValueAnimator slideAnimator(final View v, int start, int end) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		        //Update Height
		        int value = (Integer) valueAnimator.getAnimatedValue();
		        // Writing the height into the layout params on each frame makes the row shrink in
		        // the list's layout, not only on screen.
		        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
		        layoutParams.height = value;
		        v.setLayoutParams(layoutParams);
		    }
		});
		return animator;
	}
	
	private ValueAnimator alphaAnimator(final View v) {
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @SuppressLint("NewApi")
			@Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		        //Update Alpha
		        Float value = (Float) valueAnimator.getAnimatedValue();
		        v.setAlpha(value);
		    }
		});
		return animator;
	}
	
	/**
	 * Per-artist card state. ShownAlbum is -1 when no album is selected, and the header clicks
	 * always write -1. FilteredState stays null until a search runs.
	 */
	public static class ArtistState {
		public boolean IsOpen = false;
		public int ShownAlbum = -1;
		public boolean ByUser;
		public FilteredState FilteredState = null;
	}
	
	/**
	 * Search match for one artist. AlbumsStatus holds one entry per album in getSortedAlbums
	 * order: 1 if the album's own text matches, 0 if only some of its tracks match, -1 if nothing
	 * does. AlbumsTracksStatus holds a parallel match flag for each song key of the album.
	 */
	public static class FilteredState {
		public ArrayList<Integer> AlbumsStatus;
		public ArrayList<ArrayList<Boolean>> AlbumsTracksStatus;
		public boolean ByArtistName = false;
		public int VisibleAlbums = 0;
		public int VisibleTracks = 0;

		public FilteredState(Artist artist, String term) {
			ByArtistName = false;
			VisibleAlbums = 0;
			AlbumsStatus = new ArrayList<Integer>();
			AlbumsTracksStatus = new ArrayList<ArrayList<Boolean>>();
			VisibleTracks = 0;
			// The term comes lowercased from both callers, and matching is a plain substring test
			// on each SEARCHABLE text.
			if(artist.SEARCHABLE.contains(term)) ByArtistName = true;
			ArrayList<Album> albums = artist.getSortedAlbums();
			int albumsNb = albums.size();
			for(int j=0; j<albumsNb; j++) {
				ArrayList<Song.SongKey> songsKey = albums.get(j).getSongs();
				ArrayList<Boolean> tracks = new ArrayList<Boolean>();
				int songsNb = songsKey.size();
				int visibleSongs = 0;
				for(int k=0; k<songsNb; k++) {
					// Each song is looked up in the library by key, so every key of the album must
					// resolve to a song there.
					if(NicePlayer.Library.getSong(songsKey.get(k)).SEARCHABLE.contains(term)) {
						VisibleTracks++;
						visibleSongs++;
						tracks.add(true);
					} else {
						tracks.add(false);
					}
				}
				AlbumsTracksStatus.add(tracks);
				if(albums.get(j).SEARCHABLE.contains(term)) {
					VisibleAlbums++;
					AlbumsStatus.add(1);
				} else if(visibleSongs > 0) {
					AlbumsStatus.add(0);
				} else {
					AlbumsStatus.add(-1);
				}
			}
		}

		/**
		 * An artist matches through its own name, any matching album name or any matching track.
		 */
		public boolean isSelected() {
			if(ByArtistName || VisibleAlbums > 0 || VisibleTracks > 0)
				return true;
			return false;
		}
	}
}
