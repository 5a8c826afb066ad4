/*
 * Plays Northern Lights with a saved cover, then moves the activity to the background and checks
 * the floating windows added to the shadow WindowManager. system() runs the floating services the
 * app starts, and every touch calls it, so windows come and go as the app asks. The test checks
 * that a tap expands the controls, that next works, that returning to the app removes the windows,
 * and that a drag shows a delete zone whose gradient brightens near the top. Dropping low keeps
 * the controls, while dropping at the top closes them and opens NotifCloseActivity, where ticking
 * disable keeps them off.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.wellatec.android.niceplayer.beta.adapter.StackAdapter;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Queue.QueueState;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.FloatingControls;
import com.wellatec.android.niceplayer.beta.ui.FloatingControlsDeleteZone;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.NotifCloseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wei.mark.standout.ui.Window;

/** The floating controls over other apps while Northern Lights plays (with a blue cover). */
@RunWith(RobolectricTestRunner.class)
public class FloatingControlsTest {
	/**
	 * Set by playNorthernLights; used to read started activities.
	 */
	private Application app;
	/**
	 * Kept to compare its cover path with the floating controls' bitmap.
	 */
	private Album northernLights;
	/**
	 * The album's song keys in track order; playing indexes into this list.
	 */
	private ArrayList<Song.SongKey> album;

	private void playNorthernLights() throws Exception {
		app = (Application) NicePlayer.getAppContext();
		MainActivity a = Phone.launch();
		// The start-up thread sets the UPnP adapter after its floating-controls update: the app in front shows none.
		Phone.waitFor(() -> NicePlayer.UPnPRendererAdapter != null);
		// Runs any floating service the start-up asked for; with the app in front, none adds a
		// window.
		system();
		assertTrue(windows().isEmpty());
		StackAdapter cards = (StackAdapter) Phone.stack(a).getAdapter();
		// The last album named Northern Lights is the one that gets the cover and is played.
		for (int i = 0; i < cards.getCount(); i++)
			for (Album al : cards.getItem(i).getSortedAlbums())
				if (al.getName().equals("Northern Lights")) {
					// The cover the ID3 editor would save.
					al.downloadNewArt(new File("stubs/standin/blue.png").toURI().toString());
					northernLights = al;
					album = al.getSongs();
					NicePlayer.PlayQueue.playAlbum(al.KEY);
				}
		Phone.waitFor(() -> playing(0));
	}

	private boolean playing(int track) {
		// Compares keys with ==, so the current key must be the very object held in album.
		return Queue.STATE == QueueState.PLAYING && NicePlayer.PlayQueue.getCurrentSongKey() == album.get(track);
	}

	/** The system runs what the app started: the floating windows' services. */
	private static void system() {
		// Hands the started services of these two classes to Phone.runStartedServices.
		Phone.runStartedServices(FloatingControls.class, FloatingControlsDeleteZone.class);
	}

	/** The floating windows on screen: the controls first, then the delete zone. */
	private static List<Window> windows() {
		List<Window> out = new ArrayList<>();
		WindowManager wm = (WindowManager) NicePlayer.getAppContext().getSystemService(Application.WINDOW_SERVICE);
		// Collects every view the shadow WindowManager holds that is a StandOut Window.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v instanceof Window)
				out.add(((Window) v).findViewById(R.id.cover) != null ? 0 : out.size(), (Window) v);
		return out;
	}

	private static void touch(Window w, long down, int action, float rawY) {
		// One event at x 20 and the given raw y; sharing the down time across calls makes them one
		// gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 20, rawY, 0);
		w.dispatchTouchEvent(e);
		e.recycle();
		system();
	}

	@Test
	public void leavingWhilePlayingFloatsControlsUntilDroppedOnTheDeleteZone() throws Exception {
		playNorthernLights();
		// Phone.shown is paused and stopped, as when the user leaves the app.
		Phone.shown.pause().stop();
		system();
		assertEquals(1, windows().size());
		Window controls = windows().get(0);
		// The cover loads asynchronously, so the test waits for a BitmapDrawable.
		Phone.waitFor(() -> ((ImageView) controls.findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable);
		Bitmap cover = ((BitmapDrawable) ((ImageView) controls.findViewById(R.id.cover)).getDrawable()).getBitmap();
		// Robolectric's bitmap description names the file it was decoded from, which must be the
		// album's cover path.
		assertTrue(shadowOf(cover).getDescription().contains("Bitmap for file:" + northernLights.getCoverPath() + " "));
		assertEquals(View.GONE, controls.findViewById(R.id.expand_container).getVisibility());

		long down = SystemClock.uptimeMillis();
		// Down and up at the same point make a tap, which opens the expanded panel.
		touch(controls, down, MotionEvent.ACTION_DOWN, 300);
		touch(controls, down, MotionEvent.ACTION_UP, 300);
		assertEquals(View.VISIBLE, controls.findViewById(R.id.expand_container).getVisibility());
		assertEquals(NicePlayer.Library.getSong(album.get(0)).NAME, Phone.text(controls, R.id.track_name));
		assertEquals("Northern Lights / Aurora Lane", Phone.text(controls, R.id.trackInfos));

		assertTrue(controls.findViewById(R.id.next).performClick());
		// system() runs inside the condition, so window updates are handled on each check.
		Phone.waitFor(() -> {
			system();
			return playing(1) && Phone.text(controls, R.id.track_name).equals(NicePlayer.Library.getSong(album.get(1)).NAME);
		});

		// Bringing the activity back removes the floating windows.
		Phone.shown.restart().resume();
		system();
		assertTrue(windows().isEmpty());

		Phone.shown.pause().stop();
		system();
		Window bubble = windows().get(0);
		// The window's y before the drag, to measure how far it moves.
		int top = bubble.getLayoutParams().y;

		down = SystemClock.uptimeMillis();
		touch(bubble, down, MotionEvent.ACTION_DOWN, 300);
		// Both drags wait 250 ms of real time between down and the first move.
		Thread.sleep(250);
		touch(bubble, down, MotionEvent.ACTION_MOVE, 400);
		// Moving shows the delete zone as a second window.
		assertEquals(2, windows().size());
		// The window follows the finger: a move from raw y 300 to 400 adds 100 to its y.
		assertEquals(top + 100, bubble.getLayoutParams().y);
		View gradient = windows().get(1).findViewById(R.id.gradient);
		// The gradient's alpha is 0.65 with the finger low, 1 at raw y 10, and 0.65 again back at
		// 400.
		assertEquals(0.65f, gradient.getAlpha(), 0.01);
		touch(bubble, down, MotionEvent.ACTION_MOVE, 10);
		assertEquals(1f, gradient.getAlpha(), 0.01);
		touch(bubble, down, MotionEvent.ACTION_MOVE, 400);
		assertEquals(0.65f, gradient.getAlpha(), 0.01);
		touch(bubble, down, MotionEvent.ACTION_UP, 400);
		// Releasing low removes the delete zone and keeps the controls.
		assertEquals(1, windows().size());

		down = SystemClock.uptimeMillis();
		touch(bubble, down, MotionEvent.ACTION_DOWN, 400);
		Thread.sleep(250);
		touch(bubble, down, MotionEvent.ACTION_MOVE, 10);
		touch(bubble, down, MotionEvent.ACTION_UP, 10);
		// Releasing at raw y 10 removes both windows and starts NotifCloseActivity.
		assertTrue(windows().isEmpty());
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(NotifCloseActivity.class.getName(), asked.getComponent().getClassName());
		NotifCloseActivity close = Robolectric.buildActivity(NotifCloseActivity.class, asked).setup().get();
		((CheckBox) close.findViewById(R.id.disable)).setChecked(true);
		assertTrue(close.findViewById(R.id.keep).performClick());
		assertTrue(close.isFinishing());
		// Closing the floating controls doesn't stop playback.
		assertTrue(playing(1));

		Phone.shown.restart().resume();
		Phone.shown.pause().stop();
		system();
		// With floating controls disabled, leaving the app again adds no window.
		assertTrue(windows().isEmpty());
		assertFalse(NicePlayer.FloatingEnabled);
	}
}
