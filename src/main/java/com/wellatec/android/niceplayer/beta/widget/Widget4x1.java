/*
 * Refreshes each 4x1 home-screen widget with the current track's name, album and artist, a medium
 * cover and a play or pause icon. Track data comes from the static play queue and library. Songs
 * without an album key are read through Mp3Song, and all others through the library's song and
 * album. On its first update, an instance builds the themed RemoteViews and wires previous, next
 * and play/pause to ControlsService and the widget body to MainActivity. Nothing is pushed while
 * the play queue is null.
 */
package com.wellatec.android.niceplayer.beta.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Mp3Song;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

public class Widget4x1 extends AppWidgetProvider {

	/**
	 * Built once per provider instance together with its click intents; later updates only change
	 * the text, cover and play icon on it.
	 */
	private RemoteViews _views;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		int N = appWidgetIds.length;

		// While there is no queue, the widgets keep whatever they showed before.
		if (NicePlayer.PlayQueue != null) {

			String track_name, trackInfos = "";
			Bitmap cover;

			Song.SongKey songKey = NicePlayer.PlayQueue.getCurrentSongKey();
			if (songKey != null) {
				// A null album key marks a song read straight from its file. Otherwise the library
				// supplies the song and its album's medium cover.
				if (songKey.ALBUM_KEY == null) {
					Mp3Song song = new Mp3Song(songKey.SONG_KEY);
					track_name = song.NAME;
					trackInfos = song.ALBUM + " / " + song.ARTIST;
					cover = song.COVER;
				} else {
					Song song = NicePlayer.Library.getSong(songKey);
					Album album = NicePlayer.Library.getAlbum(song.KEY);
					track_name = song.NAME;
					trackInfos = album.getName() + " / " + album.getArtist();
					cover = album.getCover(Album.CoverSize.MEDIUM);
				}
			} else {
				// An empty queue shows this label with default art and leaves trackInfos blank.
				track_name = "Playlist Empty";
				cover = Album.getDefaultArtBitmap(Album.CoverSize.MEDIUM);
			}

			if (_views == null) {
				// Theme values 0 to 3 pick the normal, dark, crystal and crystal dark layouts.
				switch (NicePlayer.WidgetTheme) {
				case 0:
					_views = new RemoteViews(context.getPackageName(),
							R.layout.widget_4x1);
					break;
				case 1:
					_views = new RemoteViews(context.getPackageName(),
							R.layout.widget_4x1_dark);
					break;
				case 2:
					_views = new RemoteViews(context.getPackageName(),
							R.layout.widget_4x1_cristal);
					break;
				case 3:
					_views = new RemoteViews(context.getPackageName(),
							R.layout.widget_4x1_cristal_dark);
					break;

				default:
					break;
				}

				// Each button sends ControlsService a media-button intent whose key event is a
				// key-up carrying that button's keycode.
				Intent previousIntent = new Intent(
						NicePlayer.getAppContext(), 
						NicePlayer.ControlsService.class);
				previousIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
				previousIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
				// Request codes 10, 11 and 12 keep the three PendingIntents apart. They share
				// component and action, and extras do not count when matching. The 4x4 widget asks
				// for identical ones, so FLAG_UPDATE_CURRENT keeps them instead of cancelling those
				// the other widget holds.
				PendingIntent pendingPreviousIntent = PendingIntent.getService(
						NicePlayer.getAppContext(), 10, previousIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Intent nextIntent = new Intent(
						NicePlayer.getAppContext(),
						NicePlayer.ControlsService.class);
				nextIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
				nextIntent
						.putExtra(Intent.EXTRA_KEY_EVENT,
								new KeyEvent(KeyEvent.ACTION_UP,
										KeyEvent.KEYCODE_MEDIA_NEXT));
				PendingIntent pendingNextIntent = PendingIntent.getService(
						NicePlayer.getAppContext(), 11, nextIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Intent playpauseIntent = new Intent(
						NicePlayer.getAppContext(),
						NicePlayer.ControlsService.class);
				playpauseIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
				playpauseIntent
						.putExtra(Intent.EXTRA_KEY_EVENT,
								new KeyEvent(KeyEvent.ACTION_UP,
										KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
				PendingIntent pendingPlaypauseIntent = PendingIntent
						.getService(NicePlayer.getAppContext(), 12,
								playpauseIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				_views.setOnClickPendingIntent(R.id.previous,
						pendingPreviousIntent);
				_views.setOnClickPendingIntent(R.id.next, pendingNextIntent);
				_views.setOnClickPendingIntent(R.id.play,
						pendingPlaypauseIntent);

				// Click on widget
				Intent i = new Intent(NicePlayer.getAppContext(),
						MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes any
				// activities above it, instead of stacking another copy.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pi = PendingIntent
						.getActivity(context, 0, i, 0);
				_views.setOnClickPendingIntent(R.id.widget, pi);
			}

			// Text, cover and icon are set on every update, so they follow the current song even
			// when the views are reused.
			_views.setTextViewText(R.id.track_name, track_name);
			_views.setTextViewText(R.id.trackInfos, trackInfos);

			_views.setImageViewBitmap(R.id.cover, cover);

			if (Queue.STATE == Queue.QueueState.PLAYING) {

				// Light themes 0 and 2 take the plain icons, and 1 and 3 take the dark ones. The
				// button shows pause while playing and play otherwise.
				if (NicePlayer.WidgetTheme == 0 || NicePlayer.WidgetTheme == 2)
					_views.setImageViewResource(R.id.play, R.drawable.pause);
				else
					_views.setImageViewResource(R.id.play,
							R.drawable.pause_dark);
			} else {
				if (NicePlayer.WidgetTheme == 0 || NicePlayer.WidgetTheme == 2)
					_views.setImageViewResource(R.id.play, R.drawable.play);
				else
					_views.setImageViewResource(R.id.play, R.drawable.play_dark);
			}

			// The same views go to every widget id in the request.
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				appWidgetManager.updateAppWidget(appWidgetId, _views);
			}
		}
	}

}
