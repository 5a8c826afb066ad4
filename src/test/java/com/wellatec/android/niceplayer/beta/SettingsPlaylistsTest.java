/*
 * Drives MainActivity's queue settings panel under Robolectric with two audio shadows. PhoneEffect
 * registers every effect with its session. PhoneEqualizer answers the equalizer's parameter
 * queries and keeps each equalizer in MADE, so checks can read the one the app made last. The
 * helpers open the panel, queue a smart playlist, set the chrono timer, drag a band's seek bar and
 * drive the save dialog. Results are read straight from the app's statics, such as Queue.STATE and
 * NicePlayer fields.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.slidingmenu.lib.SlidingMenu;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;

/** The queue settings panel (smart playlists, sleep timer, equalizer) and saved playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SettingsPlaylistsTest.PhoneEffect.class, SettingsPlaylistsTest.PhoneEqualizer.class })
public class SettingsPlaylistsTest {

	/** The phone's audio effects: each is listed with the session it acts on until released. */
	@Implements(AudioEffect.class)
	public static class PhoneEffect extends ShadowAudioEffect {
		/**
		 * Matches the platform's longer native_setup and passes it to ShadowAudioEffect's shorter
		 * one, dropping device, address, source and probe, so each effect is still registered with
		 * its session.
		 */
		@Implementation
		protected int native_setup(Object self, String type, String uuid, int priority, int session, int device,
				String address, int[] id, Object[] desc, Parcel source, boolean probe) {
			return native_setup(self, type, uuid, priority, session, id, desc, null);
		}
	}

	/** The phone's equalizer: Robolectric's lacks level range, band levels and presets. */
	@Implements(Equalizer.class)
	public static class PhoneEqualizer extends PhoneEffect {
		/** Each equalizer made: each asks for its preset count once, when created. */
		static final List<Equalizer> MADE = new ArrayList<>();
		static final String[] PRESETS = { "Normal", "Rock", "Jazz" };
		@RealObject Equalizer real;

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			// The first int of param is the parameter id and the second its argument, a preset
			// index. The duplicate lets these absolute reads use native order without touching the
			// caller's buffer.
			ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
			ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
			switch (p.getInt(0)) {
			case Equalizer.PARAM_NUM_BANDS: v.putShort((short) 5); break;
			case Equalizer.PARAM_CURRENT_PRESET: v.putShort((short) 0); break;
			// Levels span -1500 to 1500; the drag assertion below relies on this when it reads a
			// band level as -1500 + 30 × progress.
			case Equalizer.PARAM_LEVEL_RANGE: v.putShort((short) -1500).putShort((short) 1500); break;
			case Equalizer.PARAM_BAND_LEVEL: v.putShort((short) 0); break;
			// The preset count is asked once per equalizer, when it is created, so this adds one
			// MADE entry per Equalizer and the last entry is the newest.
			case Equalizer.PARAM_GET_NUM_OF_PRESETS: MADE.add(real); v.putShort((short) PRESETS.length); break;
			// Answers with the name's bytes followed by a zero byte as terminator.
			case Equalizer.PARAM_GET_PRESET_NAME: v.put(PRESETS[p.getInt(4)].getBytes()).put((byte) 0); break;
			default: return super.getDefaultParameter(param);
			}
			// The flip makes the limit mark the bytes written; without it the reader would find
			// the position at the end and see nothing.
			v.flip();
			return Optional.of(v);
		}
	}

	// Moves simulated time on one second per step, and after each step calls Phone.waitFor with an
	// always-true condition; idle(60) is sixty such rounds.
	static void idle(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Phone.waitFor(() -> true);
		}
	}

	// Opens the playlist menu item first, then queue settings; the second of idling lets the
	// sliding menu open before it is asserted shown.
	static MainActivity openPanel() {
		MainActivity a = Phone.launch();
		shadowOf(a).clickMenuItem(R.id.menu_playlist);
		shadowOf(a).clickMenuItem(R.id.menu_queue_settings);
		idle(1);
		assertTrue(panel(a).isMenuShowing());
		return a;
	}

	// Climbs the parents of the smart spinner to the SlidingMenu that holds it; the spinner must
	// sit inside one.
	static SlidingMenu panel(MainActivity a) {
		View v = a.findViewById(R.id.smartSpinner);
		while (!(v instanceof SlidingMenu))
			v = (View) v.getParent();
		return (SlidingMenu) v;
	}

	static void smart(MainActivity a, int position) {
		((Spinner) a.findViewById(R.id.smartSpinner)).setSelection(position);
		a.findViewById(R.id.smartAdd).performClick();
		// Returns only once the queue plays with a valid position, so callers can read the new
		// playlist at once.
		Phone.waitFor(() -> Queue.STATE == Queue.QueueState.PLAYING && NicePlayer.PlayQueue.getCurrentSongPosition() >= 0);
	}

	static void pickChrono(MainActivity a, int minutes) {
		a.findViewById(R.id.chrono_timer).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The minutes are split into hours and minutes: 90 gives 1:30, 1 gives 0:01 and 0 gives
		// 0:00.
		d.updateTime(minutes / 60, minutes % 60);
		ok(d);
	}

	static List<String> paths(List<Song.SongKey> keys) {
		List<String> out = new ArrayList<>();
		for (Song.SongKey k : keys)
			out.add(k.SONG_KEY);
		return out;
	}

	/** A finger drag across a view, from one fraction of its width to another. */
	static void drag(View v, float from, float to) {
		// Down at from, moves to the midpoint and to to, then up at to. For 0.1 to 0.8 the x
		// values are 0.1, 0.45, 0.8 and 0.8 of the width, all at half height.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] at = { from, (from + to) / 2, to, to };
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], v.getWidth() * at[i], v.getHeight() / 2f, 0));
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> true);
	}

	static AlertDialog saveDialog(MainActivity a) {
		shadowOf(a).clickMenuItem(R.id.menu_save_playlist);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The open-playlist submenu as the activity builds it for the action bar. */
	static Menu playlistMenu(MainActivity a) {
		// A fresh menu run through create and then prepare, so each call reflects the playlists
		// saved at that moment.
		Menu m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m.findItem(R.id.menu_open_playlist).getSubMenu();
	}

	@Test
	public void panelAndPlaylistsJob() throws Exception {
		MainActivity a = openPanel();
		// Position 1 queues the whole library; equal sets plus equal sizes mean each song appears
		// exactly once.
		smart(a, 1);
		List<String> queued = paths(NicePlayer.PlayQueue.getPlaylist());
		assertEquals(NicePlayer.Library.getSongs().keySet(), new HashSet<>(queued));
		assertEquals(NicePlayer.Library.getSongs().size(), queued.size());

		// Repeat keeps the short songs going past the chrono timer's minute.
		a.findViewById(R.id.repeat_button).performClick();
		pickChrono(a, 1);
		((Switch) a.findViewById(R.id.timer_switch)).performClick();
		// After 57 simulated seconds the one-minute timer has not yet fired; three more seconds
		// pass the minute and playback pauses.
		long start = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() < start + 57000)
			idle(1);
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);
		idle(3);
		assertEquals(Queue.QueueState.PAUSED, Queue.STATE);

		Switch eq = (Switch) a.findViewById(R.id.equalizer_switch);
		assertTrue(eq.isEnabled());
		// A preset chosen while the switch is off applies when it goes on, to the player's session.
		((Spinner) a.findViewById(R.id.preset)).setSelection(3);
		idle(1);
		eq.performClick();
		// Turning the switch on made a new equalizer, the last one recorded; spinner position 3
		// lands on preset index 2.
		Equalizer e = PhoneEqualizer.MADE.get(PhoneEqualizer.MADE.size() - 1);
		assertTrue(e.getEnabled());
		assertEquals(2, e.getCurrentPreset());
		assertEquals(NicePlayer.PlayQueue.getAudioSessionId(), ((ShadowAudioEffect) Shadow.extract(e)).getAudioSession());

		shadowOf(a).clickMenuItem(android.R.id.home);
		assertFalse(panel(a).isMenuShowing());

		AlertDialog d = saveDialog(a);
		((TextView) d.findViewById(R.id.name)).setText("Road");
		ok(d);
		assertEquals(queued, Files.readAllLines(new File(Phone.MUSIC, "Road.m3u").toPath()));

		// Restart: the window goes and the application starts again with fresh statics.
		NicePlayer.EqualizerEnabled = false;
		NicePlayer.EqualizerPreset = -1;
		Phone.leave();
		assertFalse(ShadowAudioEffect.getAudioEffects().contains(e));
		((Application) NicePlayer.getAppContext()).onCreate();
		a = openPanel();
		assertEquals(queued, paths(NicePlayer.PlayQueue.getPlaylist()));
		Menu sub = playlistMenu(a);
		assertEquals(1, sub.size());
		assertEquals("Road - " + queued.size() + " songs", sub.getItem(0).getTitle().toString());
		// The queue is cleared before the playlist item is chosen, so the equal paths afterwards
		// come from the saved playlist.
		shadowOf(a).clickMenuItem(R.id.menu_queue_clear);
		a.onOptionsItemSelected(sub.getItem(0));
		assertEquals(queued, paths(NicePlayer.PlayQueue.getPlaylist()));

		idle(1);
		// The restarted app made a new equalizer and restored both the switch and the preset onto
		// it.
		e = PhoneEqualizer.MADE.get(PhoneEqualizer.MADE.size() - 1);
		assertTrue(((Switch) a.findViewById(R.id.equalizer_switch)).isChecked());
		assertTrue(e.getEnabled());
		assertEquals(3, ((Spinner) a.findViewById(R.id.preset)).getSelectedItemPosition());
		assertEquals(2, e.getCurrentPreset());

		// A drag under a preset keeps the preset's other levels, which "Custom.." then holds, and its row.
		e.setBandLevel((short) 0, (short) 600);
		SeekBar bar = (SeekBar) ((ViewGroup) a.findViewById(R.id.band_layout)).getChildAt(2).findViewById(R.id.seekBar);
		drag(bar, 0.1f, 0.8f);
		idle(1);
		// Position 1 is "Custom..", chosen once a band moves under a preset.
		assertEquals(1, ((Spinner) a.findViewById(R.id.preset)).getSelectedItemPosition());
		assertTrue(bar.isAttachedToWindow());
		assertEquals(600, e.getBandLevel((short) 0));
		// Progress maps to -1500 + 30 × progress millibels; progress 80, for example, gives 900.
		assertEquals(-1500 + 30 * bar.getProgress(), e.getBandLevel((short) 2));
		// Band 0's kept level is saved under CustomBand0 in the default preferences.
		assertEquals(600, PreferenceManager.getDefaultSharedPreferences(a).getInt("CustomBand0", 0));
		a.onBackPressed();
		assertFalse(panel(a).isMenuShowing());
	}

	@Test
	public void smartTimerAndPlaylistRules() throws Exception {
		MainActivity a = openPanel();
		List<String> all = new ArrayList<>(NicePlayer.Library.getSongs().keySet());
		int[] rating = { 5, 4, 3 };
		for (int i = 0; i < rating.length; i++)
			NicePlayer.Library.getInfosDB().setSongRating(NicePlayer.Library.getSongKeyFromPath(all.get(i)), rating[i]);
		// With these ratings, position 5 queues exactly the songs rated 5 and 4, and position 4
		// queues only the one rated 5; position 0 queues everything again.
		smart(a, 5);
		assertEquals(new HashSet<>(all.subList(0, 2)), new HashSet<>(paths(NicePlayer.PlayQueue.getPlaylist())));
		assertEquals(2, NicePlayer.PlayQueue.getPlaylist().size());
		smart(a, 4);
		assertEquals(all.subList(0, 1), paths(NicePlayer.PlayQueue.getPlaylist()));
		smart(a, 0);
		assertEquals(new HashSet<>(all), new HashSet<>(paths(NicePlayer.PlayQueue.getPlaylist())));

		// A chrono timer of 0 minutes starts nothing, from the switch or the picker; off then cancels nothing.
		Switch timer = (Switch) a.findViewById(R.id.timer_switch);
		// With the switch off, a zero pick sets nothing. The switch is then turned on and a second
		// zero pick made, and a second of idling still finds the queue playing.
		pickChrono(a, 0);
		timer.performClick();
		pickChrono(a, 0);
		idle(1);
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);
		timer.performClick();
		assertFalse(timer.isChecked());

		AlertDialog d = saveDialog(a);
		((TextView) d.findViewById(R.id.name)).setText("Calm");
		ok(d);
		// Overwriting the first playlist replaces its file and members.
		smart(a, 5);
		// The second save dialog's more_text fills the name field with the existing "Calm", so
		// accepting overwrites that playlist.
		d = saveDialog(a);
		d.findViewById(R.id.more_text).performClick();
		Phone.waitFor(() -> true);
		assertEquals("Calm", ((TextView) d.findViewById(R.id.name)).getText().toString());
		ok(d);
		File calm = new File(Phone.MUSIC, "Calm.m3u");
		assertEquals(paths(NicePlayer.PlayQueue.getPlaylist()), Files.readAllLines(calm.toPath()));
		Menu sub = playlistMenu(a);
		assertEquals(1, sub.size());
		assertEquals("Calm - 2 songs", sub.getItem(0).getTitle().toString());

		d = saveDialog(a);
		// More, delete and the confirmation dialog remove the playlist from the file system, the
		// submenu and MediaStore's playlist table.
		d.findViewById(R.id.more_text).performClick();
		d.findViewById(R.id.delete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(calm.exists());
		assertEquals(0, playlistMenu(a).size());
		assertEquals(0, a.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}
}
