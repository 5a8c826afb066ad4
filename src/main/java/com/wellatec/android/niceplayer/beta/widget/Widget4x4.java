/*
 * Refreshes each 4x4 home-screen widget with the current track's name, album and artist, an XXL
 * cover and a play or pause icon. It returns at once while the play queue is null. Otherwise it
 * reads the song through Mp3Song when there is no album key, and through the library's song and
 * album when there is one. The first update of an instance builds the themed RemoteViews, wires
 * previous, next and play/pause to ControlsService and wires the widget body to MainActivity.
 * Every update then refreshes the text, cover and icon.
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

public class Widget4x4 extends AppWidgetProvider {

	/**
	 * Holds the views with their click intents once built; later updates only change text, cover
	 * and the play icon.
	 */
	private RemoteViews _views;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		int N = appWidgetIds.length;

		// With no queue the widgets stay as they were.
		if (NicePlayer.PlayQueue == null)
			return;

		String track_name, trackInfos = "";
		Bitmap cover;

		Song.SongKey songKey = NicePlayer.PlayQueue.getCurrentSongKey();
		if (songKey != null) {
			// Songs without an album key are read from their file; otherwise the library gives the
			// song and its album's XXL cover.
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
				cover = album.getCover(Album.CoverSize.XXL);
			}
		} else {
			// Shown with default art and empty track details when the queue has no current song.
			track_name = "Playlist Empty";
			cover = Album.getDefaultArtBitmap(Album.CoverSize.XXL);
		}

		if (_views == null) {
			// Theme 0 to 3 selects the normal, dark, crystal or crystal dark layout.
			switch (NicePlayer.WidgetTheme) {
			case 0:
				_views = new RemoteViews(context.getPackageName(),
						R.layout.widget_4x4);
				break;
			case 1:
				_views = new RemoteViews(context.getPackageName(),
						R.layout.widget_4x4_dark);
				break;
			case 2:
				_views = new RemoteViews(context.getPackageName(),
						R.layout.widget_4x4_cristal);
				break;
			case 3:
				_views = new RemoteViews(context.getPackageName(),
						R.layout.widget_4x4_cristal_dark);
				break;

			default:
				break;
			}

			// The key event is a key-up with the media keycode for this button, sent to
			// ControlsService as a media-button intent.
			Intent previousIntent = new Intent(NicePlayer.getAppContext(),
					NicePlayer.ControlsService.class);
			previousIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
			previousIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
			// Distinct request codes 10, 11 and 12 stop the intents overwriting each other, since
			// extras are ignored when matching. The 4x1 widget uses the same codes for identical
			// intents, so FLAG_UPDATE_CURRENT keeps them: cancelling would kill the 4x1's buttons.
			PendingIntent pendingPreviousIntent = PendingIntent.getService(
					NicePlayer.getAppContext(), 10, previousIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Intent nextIntent = new Intent(NicePlayer.getAppContext(),
					NicePlayer.ControlsService.class);
			nextIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
			nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
			PendingIntent pendingNextIntent = PendingIntent
					.getService(NicePlayer.getAppContext(), 11, nextIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			Intent playpauseIntent = new Intent(NicePlayer.getAppContext(),
					NicePlayer.ControlsService.class);
			playpauseIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
			playpauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
			PendingIntent pendingPlaypauseIntent = PendingIntent
					.getService(NicePlayer.getAppContext(), 12,
							playpauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			_views.setOnClickPendingIntent(R.id.previous, pendingPreviousIntent);
			_views.setOnClickPendingIntent(R.id.next, pendingNextIntent);
			_views.setOnClickPendingIntent(R.id.play, pendingPlaypauseIntent);

			// Tap on widget
			Intent i = new Intent(NicePlayer.getAppContext(),
					MainActivity.class);
			// These flags bring back a running MainActivity, clearing activities above it, rather
			// than opening a second copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
			_views.setOnClickPendingIntent(R.id.widget, pi);
		}

		// Applied on every update, so the reused views show the current song.
		_views.setTextViewText(R.id.track_name, track_name);
		_views.setTextViewText(R.id.trackInfos, trackInfos);

		_views.setImageViewBitmap(R.id.cover, cover);

		if (Queue.STATE == Queue.QueueState.PLAYING) {

			// Themes 0 and 2 use the plain icons, and 1 and 3 the dark ones; pause shows while
			// playing, play otherwise.
			if (NicePlayer.WidgetTheme == 0 || NicePlayer.WidgetTheme == 2)
				_views.setImageViewResource(R.id.play, R.drawable.pause);
			else
				_views.setImageViewResource(R.id.play, R.drawable.pause_dark);
		} else {
			if (NicePlayer.WidgetTheme == 0 || NicePlayer.WidgetTheme == 2)
				_views.setImageViewResource(R.id.play, R.drawable.play);
			else
				_views.setImageViewResource(R.id.play, R.drawable.play_dark);
		}

		// Every requested widget id gets the same views.
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			appWidgetManager.updateAppWidget(appWidgetId, _views);
		}

	}

}
