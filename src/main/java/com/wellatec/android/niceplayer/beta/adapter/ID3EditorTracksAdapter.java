/*
 * Backs an ID3 tag editor list with one row for each song of an album, where track number, title
 * and artist can be typed or taken from a Last.fm track. Edits live in _editedTrack, keyed by row
 * index, and the Song objects are left unchanged. getTrackTitle, getTrackArtist and getTrackNum
 * return the edit when one exists and the library value otherwise. Last.fm picking works once
 * activateMatchMode or setLastfmInfos has supplied album infos; until then the row's Last.fm
 * button only shows a toast. Which rows show the extra tag section is tracked per index in
 * _expanded and for later binds in _expand.
 */
package com.wellatec.android.niceplayer.beta.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.helper.LastFm;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ID3EditorTracksAdapter extends BaseAdapter{
	private Context _context;
	private Album	_album;
	private MenuItem _LastFmMenuItem;
	private ContextMenu _contextMenu;
	private Drawable _upIcon;
	private Drawable _downIcon;
	/**
	 * Starts from isCompil; while it is true, every row bound opens its extra tags.
	 */
	private boolean	_expand = false;
	/**
	 * An entry is created on the first change to any field, with the other two fields copied from
	 * the Song, so each entry always holds all three values.
	 */
	private LinkedHashMap<Integer, EditedTrack> _editedTrack= new LinkedHashMap<Integer, EditedTrack>();
	/**
	 * Used as a set of expanded row indices; the values are always null.
	 */
	private LinkedHashMap _expanded = new LinkedHashMap();
	private LastFm.LastFmAlbumInfos _lastfmAlbum;
	
	
	
	public static class EditedTrack
	{
		public String _trackNum;
		public String _trackName;
		public String _trackArtist;

		public EditedTrack(String num, String name, String artist)
		{
			_trackNum = num;
			_trackName = name;
			_trackArtist = artist;
		}
	}
	
	public ID3EditorTracksAdapter (Context context, final Activity parent, final View v, Album album, boolean isCompil)
	{
		_context		= context;
		_album			= album;
		_expand 		= isCompil;
		TypedArray r	 = MainActivity._instance.getTheme().obtainStyledAttributes(new int[] { R.attr.upSmallIcon, R.attr.downSmallIcon });
		_upIcon			 = r.getDrawable(0);
		_downIcon		 = r.getDrawable(1);
		r.recycle();
	}
	
	/**
	 * Stores the album without notifying, so only rows bound afterwards get an active Last.fm
	 * button; setLastfmInfos also refreshes the list.
	 */
	public void	activateMatchMode(LastFm.LastFmAlbumInfos album)
	{
		_lastfmAlbum = album;
	}
	
	@Override
	public int getCount() {
		return _album.getSongs().size();
	}
	
	@Override
	public Song getItem(int index) {
		// Resolves the album's song entry through the library; index must be below
		// getSongs().size().
		return NicePlayer.Library.getSong(_album.getSongs().get(index));
	}
	
	@Override
	public long getItemId(int index) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {

		final Song song = getItem(index);
		
			// A new row is inflated on every call and convertView is ignored, so the listeners and
			// watchers attached below belong to this row alone.
			final View v = View.inflate(MainActivity._instance, R.layout.id3_editor_track_edit, null);
			final ImageButton moreButton = (ImageButton)v.findViewById(R.id.moreButton);
			
			moreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View button) {
					// Toggles this row and records the choice in _expand as well, so the last
					// toggle decides whether rows bound later open.
					if (_expanded.containsKey(index))
					{
						((ImageButton)button).setImageDrawable(_downIcon);
						v.findViewById(R.id.moreTags).setVisibility(View.GONE);
						_expanded.remove(index);
						_expand = false;
					}
					else
					{
						((ImageButton)button).setImageDrawable(_upIcon);
						v.findViewById(R.id.moreTags).setVisibility(View.VISIBLE);
						_expanded.put(index, null);
						_expand = true;
					}
					v.invalidate();
				}
			});
			
			ImageView lastfmButton = (ImageView)v.findViewById(R.id.last_fm);
			if (_lastfmAlbum != null)
			{
				lastfmButton.setAlpha(1.0f);
				lastfmButton.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
				
										PopupMenu popup	  = new PopupMenu(NicePlayer.getAppContext(), v);
										ArrayList<LastFm.LastFmTrackInfos> tracks = _lastfmAlbum.Tracks;
										// Each menu item gets id 0 and its list position as order.
										// The handler recovers the track with getOrder: the third
										// item has order 2 and maps to Tracks.get(2).
										for (int i = 0; i < tracks.size(); i++)
											popup.getMenu().add(0, 0, i, tracks.get(i).Rank+" - "+ tracks.get(i).Title);
										
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
											@Override
											public boolean onMenuItemClick(MenuItem item) {
												LastFm.LastFmTrackInfos track = _lastfmAlbum.Tracks.get(item.getOrder());
												Log.v("Hello Last.fm select", "selected");
												
												// A pick overwrites all three fields, then the
												// refresh rebinds the row, which shows the edited
												// values.
												if (_editedTrack.containsKey(index))
												{
													_editedTrack.get(index)._trackNum = String.valueOf(track.Rank);
													_editedTrack.get(index)._trackName = track.Title;
													_editedTrack.get(index)._trackArtist = track.Artist;
												}	
												else
												{
													_editedTrack.put(index, new EditedTrack(String.valueOf(track.Rank), track.Title, track.Artist));
												}
												notifyDataSetChanged();
												
												return true;
											}	
										});
										
										popup.show();
									}
								});
			}
			else
			{
				lastfmButton.setAlpha(0.3f);
				
				lastfmButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(NicePlayer.getAppContext(), "Search on Last.Fm first", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			final EditText num = (EditText)v.findViewById(R.id.track_num);
			final EditText name = (EditText)v.findViewById(R.id.track_name);
			final EditText artist = (EditText)v.findViewById(R.id.track_artist);

			// The watchers are attached before the fields are filled below, so those setText calls
			// already fire them, and every row bound gets an edit entry holding its shown values.
			name.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (_editedTrack.containsKey(index))
						_editedTrack.get(index)._trackName = s.toString();
					else
						_editedTrack.put(index, new EditedTrack(song.NB, s.toString(),  song.ARTIST));
				}
			});
			
			num.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (_editedTrack.containsKey(index))
						_editedTrack.get(index)._trackNum = s.toString();
					else
						_editedTrack.put(index, new EditedTrack(s.toString(),song.NAME, song.ARTIST));
				}
			});
			
			artist.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (_editedTrack.containsKey(index))
						_editedTrack.get(index)._trackArtist = s.toString();
					else
						_editedTrack.put(index, new EditedTrack(song.NB, song.NAME, s.toString()));
				}
			});
			
			// An existing edit takes precedence over the library values, so typed or picked values
			// survive a rebind.
			if (_editedTrack.containsKey(index))
			{
				name.setText(_editedTrack.get(index)._trackName);
				num.setText(String.valueOf(_editedTrack.get(index)._trackNum));
				artist.setText(_editedTrack.get(index)._trackArtist);
			}
			else
			{	
				name.setText(song.NAME);
				num.setText(song.NB);
				artist.setText(song.ARTIST);
			}
			
			TextView file = (TextView)v.findViewById(R.id.filepath);
			file.setText(song.PATH);
			
			// A row opened here is also recorded in _expanded, so the next tap on its more button
			// closes it.
			if (_expand)
			{
				moreButton.setImageResource(R.drawable.up_small);
				v.findViewById(R.id.moreTags).setVisibility(View.VISIBLE);
				_expanded.put(index, null);
			}
		return v;
	}

	public void setLastfmInfos(LastFm.LastFmAlbumInfos album) {
		_lastfmAlbum = album;
		// The refresh rebinds every row, enabling the Last.fm button on each.
		notifyDataSetChanged();
	}
	
	public String getTrackTitle(int index) {
		Song song = getItem(index);
		return _editedTrack.containsKey(index) ? _editedTrack.get(index)._trackName : song.NAME;
	}
	
	public String	getTrackArtist(int index) {
		Song song = getItem(index);
		return _editedTrack.containsKey(index) ? _editedTrack.get(index)._trackArtist : song.ARTIST;
	}
	
	public Integer	getTrackNum(int index) {
		Song song = getItem(index);
		// Both are read in base 10, so "08" is 8 and "010" is 10. An empty or non-numeric string
		// throws NumberFormatException.
		return _editedTrack.containsKey(index) ? Integer.valueOf(_editedTrack.get(index)._trackNum) : Integer.valueOf(Integer.parseInt(song.NB));
		
	}

}
