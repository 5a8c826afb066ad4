/*
 * Drives the queue page through its buttons and through touches on the track list, wave view and
 * rating bar, checking what the MediaPlayer plays. open() launches the app, queues albums, shows
 * the queue page and reaches the service's MediaPlayer by reflection. playing() waits until that
 * player plays the queue's current song and returns the title shown. restart() ends the app
 * through Phone.leave and starts it again to check what the queue keeps. Time moves only on the
 * main looper's clock, so settle, touch and endSong advance it by fixed amounts.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Queue.PlayMode;
import com.wellatec.android.niceplayer.beta.object.Queue.QueueState;
import com.wellatec.android.niceplayer.beta.object.Song.SongKey;
import com.wellatec.android.niceplayer.beta.service.MusicService;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.VerticalRatingBar;
import com.wellatec.android.niceplayer.beta.ui.WaveView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

/** The queue page: now playing, controls, reorder, remove, tap, pin, rating, waveform and the shuffle rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // tall enough to show every queued row
public class QueueScreenTest {
	/**
	 * Set by open() and set again by each restart, because a new start has a new activity, player
	 * and list.
	 */
	MainActivity a;
	MediaPlayer mp;
	ListView list;

	@Test
	public void controlsAndTrackList() throws Exception {
		open("Northern Lights", "Brass Garden");
		ImageButton play = (ImageButton) a.findViewById(R.id.play_button);
		play.performClick();
		assertEquals("Polar Night", playing());
		// icon() compares the button's drawable with the theme's icon resources; while playing,
		// the button shows pause.
		assertEquals(R.attr.pauseIcon, icon(play));
		play.performClick();
		settle();
		assertFalse(mp.isPlaying());
		assertEquals(R.attr.playIcon, icon(play));
		play.performClick();
		assertEquals("Polar Night", playing());
		click(R.id.next_button);
		assertEquals("Green Sky", playing());
		click(R.id.previous_button);
		assertEquals("Polar Night", playing());
		for (int id : new int[] { R.id.repeat_button, R.id.shuffle_button }) {
			View b = a.findViewById(id);
			b.performClick();
			// An active mode button is fully opaque and an inactive one half, and pressing again
			// returns the mode to NORMAL.
			assertEquals(1f, b.getAlpha(), 0);
			assertEquals(id == R.id.repeat_button ? PlayMode.REPEAT : PlayMode.SHUFFLE, Queue.MODE);
			b.performClick();
			assertEquals(0.5f, b.getAlpha(), 0);
			assertEquals(PlayMode.NORMAL, Queue.MODE);
		}

		// Moves Polar Night from row 0 to row 2, and the current index follows it, so it reads 2
		// after the restart.
		drag(0, 2);
		click(R.id.play_button); // paused, the page stops its timer before the app goes
		restart();
		assertEquals("[Green Sky, Snowfield, Polar Night, Copper Bell, Tin Drum]", queueList().toString());
		assertEquals(2, NicePlayer.PlayQueue.getCurrent());

		// Flings away row 3, Copper Bell; the removal must survive the restart.
		fling(3);
		restart();
		assertEquals("[Green Sky, Snowfield, Polar Night, Tin Drum]", queueList().toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Green Sky", playing());
		settle();
		// Pins row 3, Tin Drum, as the next song; the pin shows its place, "1".
		list.getChildAt(3).findViewById(R.id.pin).performClick();
		settle();
		assertEquals("1", ((TextView) list.getChildAt(3).findViewById(R.id.pin)).getText().toString());
		fling(1); // the pin follows Tin Drum: to 2, then to 0
		drag(2, 0);
		// Next skips the row after Green Sky and plays the pinned Tin Drum instead.
		click(R.id.next_button);
		assertEquals("Tin Drum", playing());
	}

	@Test
	public void ratingWaveformAndSeek() throws Exception {
		open("Harbour");
		a.findViewById(R.id.play_button).performClick();
		assertEquals("Low Tide", playing());
		// Tapping row 2 of Harbour plays Beacon.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("Beacon", playing());
		WaveView w = (WaveView) a.findViewById(R.id.waveview);
		Phone.waitFor(w::isInitialized);
		assertEquals("00:15", text(R.id.song_duration));
		// Beacon is 5 s of a faint tone, then 10 s of loud noise: the whole song spans the wave, so
		// the noise starts a third of the way along.
		List<Integer> bars = bars(w);
		// One bar per pixel column of the view.
		assertEquals(w.getWidth(), bars.size());
		// third is the column where the noise begins, with four columns left out on each side. For
		// a width of 300, third is 100: quiet covers columns 0 to 95 and loud covers 104 to 299.
		int quiet = 0, loud = Integer.MAX_VALUE, third = bars.size() / 3;
		for (int i = 0; i < third - 4; i++)
			quiet = Math.max(quiet, bars.get(i));
		for (int i = third + 4; i < bars.size(); i++)
			loud = Math.min(loud, bars.get(i));
		// Every loud bar must exceed every quiet bar by more than 10.
		assertTrue(quiet + " < " + loud, quiet + 10 < loud);

		// A tap halfway along the wave must seek to half the duration, within 150 ms.
		touch(w, MotionEvent.ACTION_DOWN, w.getWidth() / 2, 10);
		touch(w, MotionEvent.ACTION_UP, w.getWidth() / 2, 10);
		assertEquals(mp.getDuration() / 2, mp.getCurrentPosition(), 150);

		SongKey beacon = NicePlayer.PlayQueue.getCurrentSongKey();
		VerticalRatingBar bar = rating();
		// A touch near the top of the vertical bar gives the top rating, 5, saved under the song's
		// key.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 1);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, 1);
		assertEquals(5, NicePlayer.Library.getInfosDB().getSongInfo(beacon).RATING);
		// Going home, stepping back a song and coming back must show the new song's rating,
		// duration and wave.
		shadowOf(a).clickMenuItem(android.R.id.home);
		settle();
		NicePlayer.PlayQueue.previous();
		shadowOf(a).clickMenuItem(R.id.menu_playlist);
		assertEquals("Lighthouse", playing());
		Phone.waitFor(w::isInitialized);
		// Lighthouse has no rating yet, so it reads 0.
		assertEquals(0f, rating().getRating(), 0);
		assertEquals("00:04", text(R.id.song_duration));
		List<Integer> lighthouse = bars(w); // fewer frames than columns: not flat
		assertTrue(lighthouse.toString(), lighthouse.stream().anyMatch(b -> b > 1));
		click(R.id.next_button);
		assertEquals("Beacon", playing());
		assertEquals(5f, rating().getRating(), 0);
		Phone.waitFor(w::isInitialized);
		// Coming back to Beacon must draw the same bars as before.
		assertEquals(bars, bars(w));

		// A lazy load drawn before its file is read shows that file once read, not the last one.
		String path = NicePlayer.PlayQueue.getPlaylist().get(1).SONG_KEY;
		// Row 1 is Lighthouse, so once the lazy load has read it, the bars must equal
		// Lighthouse's.
		w.setSoundFile(path, true);
		bars(w);
		Phone.waitFor(() -> bars(w).equals(lighthouse));

		// A song played from its file, then the library song shown before it.
		NicePlayer.PlayQueue.add(new SongKey(null, null, NicePlayer.PlayQueue.getPlaylist().get(0).SONG_KEY));
		click(R.id.next_button);
		settle();
		click(R.id.previous_button);
		assertEquals("Beacon", playing());

		// A song whose file is gone still gets its clock.
		new File(path).delete();
		click(R.id.previous_button);
		assertEquals("Lighthouse", playing());
		// After 2 s the timer must show the player's position in whole seconds; for example, 2400
		// ms shows 00:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(String.format("00:%02d", mp.getCurrentPosition() / 1000), text(R.id.timer));
	}

	@Test
	public void shufflePlaysEachSongOnceAndSurvivesMovesAndRemoves() throws Exception {
		open("Northern Lights", "Brass Garden");
		click(R.id.shuffle_button);
		click(R.id.play_button);
		List<String> played = new ArrayList<>();
		played.add(playing());
		// The cap of 8 stops a queue that never ends. Shuffle without repeat must play all five
		// songs once each, then stop.
		while (played.size() < 8 && endSong())
			played.add(playing());
		assertEquals(played.toString(), 5, played.size());
		assertEquals(played.toString(), 5, played.stream().distinct().count());
		assertEquals(QueueState.STOPED, Queue.STATE);

		// Turning shuffle off and on again starts a new round with a fresh order.
		click(R.id.shuffle_button);
		click(R.id.shuffle_button);
		click(R.id.play_button);
		String s1 = playing();
		click(R.id.next_button);
		String s2 = playing();
		click(R.id.next_button);
		String s3 = playing();
		// Moves must keep the current song: s3 stays current wherever its row goes.
		NicePlayer.PlayQueue.moveTrack(0, 4);
		NicePlayer.PlayQueue.moveTrack(3, 1);
		assertEquals(s3, songAt(NicePlayer.PlayQueue.getCurrent()));
		NicePlayer.PlayQueue.removeTrack(queueList().indexOf(s2));
		List<String> unplayed = queueList();
		unplayed.removeAll(List.of(s1, s3));
		// Removes one of the unplayed songs, leaving exactly one.
		NicePlayer.PlayQueue.removeTrack(queueList().indexOf(unplayed.remove(0)));
		assertEquals(s3, songAt(NicePlayer.PlayQueue.getCurrent()));
		// Previous and next still follow the play history s1, s3, even after s2 was removed.
		click(R.id.previous_button);
		assertEquals(s1, playing());
		click(R.id.next_button);
		assertEquals(s3, playing());
		int last = queueList().indexOf(unplayed.get(0));
		// Pins the last unplayed song. The song end plays it, and then the queue stops because
		// every other song has been played.
		list.getChildAt(last).findViewById(R.id.pin).performClick();
		assertTrue(endSong());
		assertEquals(unplayed.get(0), playing());
		assertFalse(endSong());
	}

	@Test
	public void anEmptyRowLeftByARestartServesATrackOnceRemoved() throws Exception {
		open("Harbour");
		// A file from outside the library, queued as the file browser does, comes back from a restart as an empty row.
		File x = new File(Environment.getExternalStorageDirectory(), "x.mp3");
		// Copies the first queued song's file to storage outside the music folder, so it is queued
		// as a file rather than a library song.
		Files.copy(new File(NicePlayer.Library.getSong(NicePlayer.PlayQueue.getPlaylist().get(0)).PATH).toPath(), x.toPath());
		NicePlayer.PlayQueue.add(new SongKey(null, null, x.getPath()));
		// Moves the file's row to the top so that, after the restart, the empty row is row 0;
		// flinging it away leaves Low Tide first.
		NicePlayer.PlayQueue.moveTrack(3, 0);
		settle();
		restart();
		fling(0);
		assertEquals("Low Tide", ((TextView) list.getChildAt(0).findViewById(R.id.track_name)).getText().toString());
	}

	@Test
	public void shufflePlayAlbumAndRepeatRounds() throws Exception {
		open("Northern Lights", "Brass Garden");
		click(R.id.shuffle_button);
		click(R.id.play_button);
		playing();
		// Playing another album while shuffle is on replaces the queue, so only Harbour's three
		// songs may be played.
		for (Album al : NicePlayer.Library.getAlbums().values())
			if (al.getName().equals("Harbour"))
				NicePlayer.PlayQueue.playAlbum(al.KEY);
		List<String> played = new ArrayList<>();
		played.add(playing());
		while (played.size() < 8 && endSong())
			played.add(playing());
		assertEquals(List.of("Beacon", "Lighthouse", "Low Tide"), played.stream().distinct().sorted().toList());
		// With repeat also on, every song end continues, four times in a row, which is beyond a
		// three-song round.
		click(R.id.repeat_button); // shuffle and repeat: each round ends in a new one
		click(R.id.play_button);
		playing();
		for (int i = 0; i < 4; i++)
			assertTrue(endSong());
	}

	void open(String... albums) throws Exception {
		a = Phone.launch();
		for (String name : albums)
			for (Album al : NicePlayer.Library.getAlbums().values())
				if (al.getName().equals(name))
					NicePlayer.PlayQueue.addAlbum(al.KEY);
		shadowOf(a).clickMenuItem(R.id.menu_playlist);
		settle();
		list = (ListView) a.findViewById(R.id.track_list);
		assertTrue(list.isShown());
		// Queue's static _musicService holds an object whose this$0 field is the MusicService;
		// that service's _player is the MediaPlayer the assertions watch.
		Object stub = field(Queue.class, null, "_musicService");
		mp = (MediaPlayer) field(MusicService.class, field(stub.getClass(), stub, "this$0"), "_player");
	}

	/** Ends the app and starts it again, back on the queue page. */
	void restart() throws Exception {
		Phone.leave();
		((Application) NicePlayer.getAppContext()).onCreate();
		open();
	}

	/** Long-presses a row and drops it on another. */
	void drag(int from, int to) {
		touch(list, MotionEvent.ACTION_DOWN, 160, middle(from));
		// Holding 700 ms makes the press a long press that starts the drag; x = 160 is inside
		// every row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(list, MotionEvent.ACTION_MOVE, 160, middle(to));
		touch(list, MotionEvent.ACTION_UP, 160, middle(to));
		settle();
	}

	/** Flings a row away by its cover. */
	void fling(int row) {
		View cover = list.getChildAt(row).findViewById(R.id.cover);
		int x = cover.getLeft() + cover.getWidth() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, middle(row));
		// Moves right in 40 px steps from 30 to 230, then lifts at 260, far enough to count as a
		// fling.
		for (int dx = 30; dx < 260; dx += 40)
			touch(list, MotionEvent.ACTION_MOVE, x + dx, middle(row));
		touch(list, MotionEvent.ACTION_UP, x + 260, middle(row));
		settle();
	}

	/**
	 * Reads a private field; pass null for o to read a static field.
	 */
	static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * 400 ms lets animations and posted updates finish.
	 */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Of the two info panels, the one on screen. */
	int shown(int id, int spare) {
		// Whichever panel infosContainer's visibility marks as shown gives the id to use.
		return a.findViewById(R.id.infosContainer).getVisibility() == View.VISIBLE ? id : spare;
	}

	VerticalRatingBar rating() {
		return (VerticalRatingBar) a.findViewById(shown(R.id.rating, R.id.ratingSpare));
	}

	/** Waits until the MediaPlayer plays the queue's current song; returns the title the page shows. */
	String playing() {
		// Matching the data source makes sure the player has switched to the current song, not
		// just kept playing the previous one.
		Phone.waitFor(() -> mp.isPlaying() && DataSource.toDataSource(NicePlayer.PlayQueue.getCurrentSongKey().SONG_KEY).equals(shadowOf(mp).getDataSource()));
		settle();
		String title = text(shown(R.id.track_name, R.id.track_nameSpare));
		assertEquals(title, songAt(NicePlayer.PlayQueue.getCurrent()));
		return title;
	}

	/** Runs the clock past the song's end; true if the queue went on to another song. */
	boolean endSong() {
		// Running 50 ms past the end fires completion; the wait then lasts until the queue either
		// stops or plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mp.getDuration() + 50));
		Phone.waitFor(() -> Queue.STATE == QueueState.STOPED || mp.isPlaying());
		return Queue.STATE != QueueState.STOPED;
	}

	int icon(ImageButton b) {
		for (int attr : new int[] { R.attr.playIcon, R.attr.pauseIcon })
			if (shadowOf(b.getDrawable()).getCreatedFromResId() == a.getTheme().obtainStyledAttributes(new int[] { attr }).getResourceId(0, 0))
				return attr;
		return 0;
	}

	static String songAt(int i) {
		return NicePlayer.Library.getSong(NicePlayer.PlayQueue.getPlaylist().get(i)).NAME;
	}

	static List<String> queueList() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < NicePlayer.PlayQueue.getPlaylist().size(); i++)
			names.add(songAt(i));
		return names;
	}

	int middle(int row) {
		View v = list.getChildAt(row);
		return (v.getTop() + v.getBottom()) / 2;
	}

	static void touch(View v, int action, int x, int y) {
		// Down time and event time are both now. The event is recycled after dispatch, and 20 ms
		// run so the handlers react.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The height of each line the wave draws, left to right. */
	static List<Integer> bars(WaveView w) {
		List<Integer> bars = new ArrayList<>();
		// A Canvas whose drawLine records each line's vertical length, rounded; other drawing
		// calls go to the plain Canvas.
		w.draw(new Canvas() {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				bars.add(Math.round(y1 - y0));
			}
		});
		return bars;
	}
}
