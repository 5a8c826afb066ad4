/*
 * Shows the play queue as one row per SongKey, filling each row from either a direct file read or
 * the shared library, depending on whether the key has an album key. update replaces the whole key
 * list, while remove and insert edit the stored list in place, and each of them redraws the list.
 * getView reads the current position and the up-next order from NicePlayer.PlayQueue to pick the
 * row colours and the pin label. A pin click changes the queue through upNext and then redraws
 * every row, so other rows pick up their new order numbers.
 */
package com.wellatec.android.niceplayer.beta.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Mp3Song;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.object.Song.SongKey;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class QueueAdapter extends BaseAdapter {
	
	/**
	 * Starts as the immutable empty list, which rejects add, so insert needs an earlier update
	 * with a list that can be changed. update stores the caller's list itself, so remove and
	 * insert change that same list.
	 */
	private List<SongKey> _songKeys = Collections.emptyList();
	
	public QueueAdapter(Context context) {}
	
	public void update(List<SongKey> songKeys) {
		_songKeys = songKeys;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (_songKeys.size());
	}

	@Override
	public SongKey getItem(int position) {
		return (_songKeys.get(position));
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SongKey songKey = getItem(position);
		String trackName = "";
		String trackNb = "";
		String duration = "";
		String artist = "";
		String album = "";
		String year = "";
		String iconPath = null;
		Album albumData = null;
		TextView name;
		TextView trackDuration;
		TextView trackInfos;
		ImageView cover;
		TextView pinView;
		RelativeLayout container;
		// A null key gets a bare row with no text, colors or pin listener. Having no cached child
		// views, a recycled bare row is inflated anew for a track.
		if(songKey != null) {
			// The R.id.name tag marks a row whose child views are already cached as tags, so only
			// rows without it are inflated and looked up.
			if(convertView == null || convertView.getTag(R.id.name) == null) {
				convertView = View.inflate(MainActivity._instance, R.layout.queue_view_track, null);
				name = (TextView)convertView.findViewById(R.id.track_name);
				trackDuration = (TextView)convertView.findViewById(R.id.track_duration);
				trackInfos = (TextView)convertView.findViewById(R.id.track_infos);
				cover = (ImageView)convertView.findViewById(R.id.cover);
				pinView = (TextView)convertView.findViewById(R.id.pin);
				container = (RelativeLayout)convertView.findViewById(R.id.container);
				convertView.setTag(R.id.name, name);
				convertView.setTag(R.id.track_infos, trackInfos);
				convertView.setTag(R.id.duration, trackDuration);
				convertView.setTag(R.id.cover, cover);
				convertView.setTag(R.id.pin, pinView);
				convertView.setTag(R.id.container, container);
			} else {
				name = (TextView)convertView.getTag(R.id.name);
				trackDuration = (TextView)convertView.getTag(R.id.duration);
				trackInfos = (TextView)convertView.getTag(R.id.track_infos);
				cover = (ImageView)convertView.getTag(R.id.cover);
				pinView = (TextView)convertView.getTag(R.id.pin);
				container = (RelativeLayout)convertView.getTag(R.id.container);
			}
			// A key with no album key is read straight from its file through Mp3Song, and it gets
			// no cover path, so it falls back to the default art.
			if(songKey.ALBUM_KEY == null) {
				Mp3Song mp3 = new Mp3Song(songKey.SONG_KEY);
				trackName = mp3.NAME;
				trackNb = mp3.TRACK_NB;
				duration = mp3.DURATION;
				artist = mp3.ARTIST;
				album = mp3.ALBUM;
				year = mp3.YEAR;
			} else {
				// Library tracks take name, number and duration from the song, and album name,
				// year and cover path from the album found through the song's key.
				Song song = NicePlayer.Library.getSong(songKey);
				albumData = NicePlayer.Library.getAlbum(song.KEY);
				trackName = song.NAME;
				trackNb = song.NB;
				duration = song.getDurationString();
				artist = song.ARTIST;
				album = albumData.getName();
				year = albumData.getYear();
				iconPath = albumData.getCoverPath();
			}
			
			name.setText(trackName);
			trackDuration.setText(duration);
			// With track number "3", album "A" and artist "B", this gives "3. A- B", or "A- B"
			// when track numbers are hidden.
			if(NicePlayer.HideTrackNumber) trackInfos.setText(album + "- " + artist);
			else trackInfos.setText(trackNb + ". " + album + "- " + artist);
			
			// The cover file is loaded asynchronously at the small size, and the medium default
			// art shows while it loads or if loading fails.
			if (iconPath != null) {
				Picasso.with(NicePlayer.getAppContext())
					.load(new File(iconPath))
					.resize(Album.CoverSize.SMALL, Album.CoverSize.SMALL)
					.placeholder(Album.getDefaultArtBitmapDrawable(Album.CoverSize.MEDIUM))
					.error(Album.getDefaultArtBitmapDrawable(Album.CoverSize.MEDIUM))
					.into(cover);
			} else {
				cover.setImageBitmap(Album.getDefaultArtBitmap(Album.CoverSize.SMALL)); 
			}				
			
			// The playing row uses inverted colours and hides its pin. Every colour is set again
			// on each call because recycled rows keep their old ones.
			if(position == NicePlayer.PlayQueue.getCurrent()) {
				container.setBackgroundColor(MainActivity.PRIMARY_COLOR);
				name.setTextColor(MainActivity.PRIMARY_BG_COLOR);
				trackDuration.setTextColor(MainActivity.PRIMARY_BG_COLOR);
				trackInfos.setTextColor(MainActivity.PRIMARY_BG_COLOR);
				pinView.setVisibility(View.GONE);
			} else {
				container.setBackgroundColor(MainActivity.PRIMARY_BG_COLOR);
				name.setTextColor(MainActivity.PRIMARY_COLOR);
				trackDuration.setTextColor(MainActivity.SECONDARY_COLOR);
				trackInfos.setTextColor(MainActivity.SECONDARY_COLOR);
				// isNext gives -1 for a track that is not queued up next; otherwise its zero-based
				// order is shown one higher, so 0 shows "1".
				int order = NicePlayer.PlayQueue.isNext(position);
				if(order == -1) {
					pinView.setBackgroundDrawable(MainActivity.PIN);
					pinView.setText(" ");
				} else {
					pinView.setBackgroundDrawable(MainActivity.NO_PIN);
					pinView.setText(String.valueOf(order+1));
					pinView.setTextColor(MainActivity.PRIMARY_BG_COLOR);
				}
				pinView.setVisibility(View.VISIBLE);
			}
			// The listener is replaced on each bind because a recycled row would otherwise still
			// act on the position it showed before.
			pinView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The clicked view shows upNext's result at once, using the same -1 or order+1
					// rule as the bind code.
					int order = NicePlayer.PlayQueue.upNext(position);
					if(order == -1) {
						v.setBackgroundDrawable(MainActivity.PIN);
						((TextView)v).setText(" ");
					} else {
						v.setBackgroundDrawable(MainActivity.NO_PIN);
						((TextView)v).setText(String.valueOf(order+1));
						((TextView)v).setTextColor(MainActivity.PRIMARY_BG_COLOR);
					}
					notifyDataSetChanged();		
					
				}
			});
		} else {
			// A null key gets a freshly inflated row built with the application context, with none
			// of its views filled in.
			convertView = View.inflate(NicePlayer.getAppContext(), R.layout.queue_view_track, null);
		}
		// The card shadow is set on every row, bare ones included.
		View shadow = convertView.findViewById(R.id.horizontal_shadow);
		shadow.setBackgroundDrawable(MainActivity.CARD_SHADOW);
		return(convertView);
	}

    public void remove(SongKey item) {
    	_songKeys.remove(item);
    	notifyDataSetChanged();
    }
    
    public void insert(SongKey item, int to) {
    	_songKeys.add(to, item);
    	notifyDataSetChanged();
    }

	
	static private class ViewHolder {
		public final TextView track_nb;
		public final TextView name;
		public final TextView duration;
		public final TextView infos;
		
		public ViewHolder(TextView track_nb, TextView name, TextView duration, TextView infos) {
			this.track_nb = track_nb;
			this.name = name;
			this.duration = duration;
			this.infos = infos;
		}
	}
}
