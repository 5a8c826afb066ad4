/*
 * Checks the artist-card screen and the play queue end to end. The first test filters cards by
 * search and expands a card. It then plays one track and then the whole album, and queues tracks
 * next and at the end. Last, it checks that a fresh Queue reads back the saved playlist, position
 * and repeat mode. The second test drives the Queue directly for up-next order, stopping at the
 * end, repeat wrap-around, pause, seek and stop. player() must run before playing() or endSong(),
 * because both read the MediaPlayer and binder it stores; playing() then waits on the data source,
 * and endSong() advances the main looper's clock past the song's end.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.object.Artist;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.service.MusicService;
import com.wellatec.android.niceplayer.beta.ui.ArtistView;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/** Collection cards, search, playing and queueing from a card, MusicService playback, queue restore. */
@RunWith(RobolectricTestRunner.class)
public class CollectionPlaybackTest {
	/**
	 * The launched activity; search, cards and card find the card list through it.
	 */
	MainActivity a;
	/**
	 * Set only by player(); endSong and playing read its duration, position and data source.
	 */
	MediaPlayer mp;
	/**
	 * The binder from bindService, kept so playing can take its lock.
	 */
	IBinder service;

	@Test
	public void playAnAlbumFromItsCard() throws Exception {
		a = Phone.launch();
		// Each search call sets the filter term and checks the visible card names in list order.
		search("auro", "[Aurora Lane]");
		search("m", "[Milo Ferris, Various Artists]");
		// Expands Milo Ferris's card while the list is filtered; after clearing the filter, the
		// test checks that the card is still open.
		card("Milo Ferris")._headers.performClick();
		search("", "[Aurora Lane, Milo Ferris, Various Artists]");
		assertTrue("opened while filtered", card("Milo Ferris").isShow());
		((ViewGroup) card("Milo Ferris").findViewById(R.id.gallery)).getChildAt(0).performClick();
		card("Aurora Lane");
		// The top card goes, and the only card left lies below the screen.
		search("sampler", "[Various Artists]");
		search("", "[Aurora Lane, Milo Ferris, Various Artists]");

		ArtistView card = card("Aurora Lane");
		// Aurora Lane's card starts collapsed; only Milo Ferris was expanded above.
		assertFalse(card.isShow());
		card._headers.performClick();
		assertTrue(card.isShow());
		ViewGroup gallery = (ViewGroup) card.findViewById(R.id.gallery);
		assertEquals("Northern Lights", ((TextView) gallery.getChildAt(0)).getText().toString());
		gallery.getChildAt(0).performClick();
		View row = track(card, 0);
		// A track row reads number, name and duration as mm:ss, as in "1 Polar Night 00:04".
		assertEquals("1 Polar Night 00:04", Phone.text(row, R.id.num) + " " + Phone.text(row, R.id.name) + " " + Phone.text(row, R.id.duration));
		mp = player();
		// Play from the second row's popup menu queues that one track only, as the size check of 1
		// shows.
		menu(track(card, 1), R.id.play);
		playing("Northern Lights/02 Green Sky.mp3");
		assertEquals(1, NicePlayer.PlayQueue.getPlaylist().size());

		// The card's play button replaces the queue with the album's three tracks and starts at
		// the first.
		card.findViewById(R.id.playButton).performClick();
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);
		assertEquals(3, NicePlayer.PlayQueue.getPlaylist().size());
		playing("Northern Lights/01 Polar Night.mp3");
		endSong();
		playing("Northern Lights/02 Green Sky.mp3");

		gallery.getChildAt(1).performClick();
		// Gallery item 1 is the Harbour album: Low Tide goes in as the next song and Lighthouse at
		// the end, so the queue grows from 3 to 5 and its last index is 4.
		menu(track(card, 0), R.id.add_next);
		menu(track(card, 1), R.id.add);
		Song.SongKey last = NicePlayer.PlayQueue.getPlaylist().get(4);
		assertEquals(path("Harbour/02 Lighthouse.mp3"), last.SONG_KEY);
		endSong();
		// The end of Green Sky plays the song added as next, not the album's third track.
		playing("Harbour/01 Low Tide.mp3");

		// A copy of the playlist taken before repeat is turned on, to compare against what the new
		// Queue reads back.
		ArrayList<Song.SongKey> before = new ArrayList<>(NicePlayer.PlayQueue.getPlaylist());
		NicePlayer.PlayQueue.activateRepeat();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Waits until the repeat mode has reached the default shared preferences before building
		// the Queue that reads them.
		Phone.waitFor(() -> "REPEAT".equals(prefs.getString("MODE", "")));
		Queue.MODE = Queue.PlayMode.NORMAL; // as a new process starts
		Queue restored = new Queue();
		// The playlists are compared as newline-joined key strings.
		assertEquals(keys(before), keys(restored.getPlaylist()));
		assertEquals(3, restored.getCurrent());
		assertEquals(Queue.PlayMode.REPEAT, Queue.MODE);
	}

	@Test
	public void upNextOrderEndOfQueueAndControls() throws Exception {
		a = Phone.launch();
		mp = player();
		Queue q = NicePlayer.PlayQueue;
		// Plays the album that holds Polar Night, starting at its first track.
		q.playAlbum(NicePlayer.Library.getAlbum(key("Northern Lights/01 Polar Night.mp3")).KEY);
		playing("Northern Lights/01 Polar Night.mp3");
		// Songs added with addNext play in the order they were added: Tin Drum, then Copper Bell.
		q.addNext(key("Brass Garden/02 Tin Drum.mp3"));
		q.addNext(key("Brass Garden/01 Copper Bell.mp3"));
		endSong();
		playing("Brass Garden/02 Tin Drum.mp3");
		endSong();
		playing("Brass Garden/01 Copper Bell.mp3");
		// The end of Copper Bell ends the queue: the state is STOPED and the player is idle.
		endSong();
		assertEquals(Queue.QueueState.STOPED, Queue.STATE);
		assertFalse(mp.isPlaying());

		q.activateRepeat();
		// With repeat on, playPause from STOPED plays Copper Bell again, and its end wraps to
		// index 0.
		q.playPause();
		playing("Brass Garden/01 Copper Bell.mp3");
		endSong();
		playing("Northern Lights/01 Polar Night.mp3");
		assertEquals(0, q.getCurrent());

		// playPause returns the state it moved to, so two calls pause and then resume.
		assertEquals(Queue.QueueState.PAUSED, q.playPause());
		assertFalse(mp.isPlaying());
		assertEquals(Queue.QueueState.PLAYING, q.playPause());
		assertTrue(mp.isPlaying());
		q.seekTo(2000);
		// The seek is asynchronous, so the test waits until the reported position reaches 2000 ms.
		Phone.waitFor(() -> q.getCurrentSongPosition() >= 2000);
		q.stop();
		assertFalse(mp.isPlaying());
	}

	/**
	 * Looks up the library key for a file by its full path under Phone.MUSIC.
	 */
	static Song.SongKey key(String file) {
		return NicePlayer.Library.getSongKeyFromPath(path(file));
	}

	/**
	 * Row i, counted from zero, of the card's open album track list.
	 */
	static View track(ArtistView card, int i) {
		return ((ViewGroup) card.findViewById(R.id.AlbumTracks)).getChildAt(i);
	}

	/**
	 * Clicking a row opens its popup menu; the chosen item runs through Robolectric's latest popup
	 * menu.
	 */
	static void menu(View row, int item) {
		row.performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	/**
	 * Joins the keys with newlines, so two playlists compare as strings and a failure shows both.
	 */
	static String keys(ArrayList<Song.SongKey> l) {
		StringBuilder b = new StringBuilder();
		for (Song.SongKey k : l)
			b.append(k.SONG_KEY).append('\n');
		return b.toString();
	}

	void endSong() {
		// Runs the main looper's clock 20 ms past the remaining time so the completion work fires;
		// for example, a 4000 ms song at position 1500 idles 2520 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mp.getDuration() - mp.getCurrentPosition() + 20));
		Phone.waitFor(() -> true);
	}

	void playing(String file) {
		// Compared against the shadow player's data source as Robolectric builds it from the same
		// path.
		DataSource want = DataSource.toDataSource(path(file));
		Phone.waitFor(() -> want.equals(shadowOf(mp).getDataSource()) && mp.isPlaying());
		// playSong runs on the queue's thread, holding the binder's lock until the player has scheduled the song's end.
		synchronized (service) {
		}
	}

	/**
	 * Walks the test music folder and returns the first path ending with the given suffix; get()
	 * throws if none matches.
	 */
	static String path(String end) {
		try (Stream<Path> s = Files.walk(Phone.MUSIC.toPath())) {
			return s.map(Object::toString).filter(p -> p.endsWith(end)).findFirst().get();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** MusicService's MediaPlayer, reached through the binder the queue is given. */
	MediaPlayer player() throws Exception {
		Application app = (Application) NicePlayer.getAppContext();
		// A one-slot array, so the anonymous connection can hand the binder back.
		IBinder[] b = new IBinder[1];
		app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder s) { b[0] = s; }
			public void onServiceDisconnected(ComponentName n) {}
		}, Context.BIND_AUTO_CREATE);
		// Binding completes asynchronously; the binder arrives in onServiceConnected.
		Phone.waitFor(() -> b[0] != null);
		service = b[0];
		// The binder is an inner-class instance of MusicService: this$0 reaches the service, whose
		// _player field holds the player.
		Field outer = b[0].getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		Field player = MusicService.class.getDeclaredField("_player");
		player.setAccessible(true);
		return (MediaPlayer) player.get(outer.get(b[0]));
	}

	/** Types into the action bar's search view and runs the clock until the cards listed are the expected ones. */
	void search(String term, String expected) {
		Phone.search(a, term, () -> cards().equals(expected));
	}

	/**
	 * Card names in list order, formatted as a List, as in "[Aurora Lane, Milo Ferris]".
	 */
	String cards() {
		ArrayList<String> out = new ArrayList<>();
		ListView l = Phone.stack(a);
		for (int i = 0; i < l.getCount(); i++)
			out.add(((Artist) l.getItemAtPosition(i)).getName());
		return out.toString();
	}

	ArtistView card(String artist) {
		ListView l = Phone.stack(a);
		int p = 0;
		// Scans the adapter from position 0 until the artist's name matches.
		while (!((Artist) l.getItemAtPosition(p)).getName().equals(artist))
			p++;
		// Selecting the position and idling the looper lays out that card, so it can be found
		// among the list's children at its position less the first visible position.
		l.setSelection(p);
		shadowOf(Looper.getMainLooper()).idle();
		return (ArtistView) l.getChildAt(p - l.getFirstVisiblePosition());
	}
}
