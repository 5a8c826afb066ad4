/*
 * Plays Northern Lights and delivers each control the way the system would. Buttons in the
 * notification's and widgets' remote views are inflated and clicked, and the service intent they
 * start is run through a freshly built ControlsService. Headset keys arrive as ordered
 * media-button broadcasts, and headset plugging and phone state arrive as plain broadcasts.
 * after() advances the main looper's clock to check timing. Every test starts with playAlbum,
 * which sets app and album for all the other helpers.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.wellatec.android.niceplayer.beta.adapter.StackAdapter;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Queue.QueueState;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.NotifCloseActivity;
import com.wellatec.android.niceplayer.beta.widget.Widget4x1;
import com.wellatec.android.niceplayer.beta.widget.Widget4x4;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;

/** Notification, media buttons, headset and call pauses, and the 4x1 and 4x4 widgets, on Northern Lights. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * Set by playAlbum; every helper reaches system services and shadows through it.
	 */
	private Application app;
	/**
	 * The album's song keys in track order; playing and title index into this list.
	 */
	private ArrayList<Song.SongKey> album;
	/**
	 * The service built by the last press; the first test destroys it to see the notification go.
	 */
	private ServiceController<NicePlayer.ControlsService> controls;

	/** Launches the app and plays Northern Lights as the album's play button does. */
	private void playAlbum() {
		app = (Application) NicePlayer.getAppContext();
		MainActivity a = Phone.launch();
		StackAdapter cards = (StackAdapter) Phone.stack(a).getAdapter();
		// Searches every card's sorted albums by name; each match replaces album and restarts
		// playback, so the last match wins.
		for (int i = 0; i < cards.getCount(); i++)
			for (Album al : cards.getItem(i).getSortedAlbums())
				if (al.getName().equals("Northern Lights")) {
					album = al.getSongs();
					NicePlayer.PlayQueue.playAlbum(al.KEY);
				}
		// Waits for track 0 to be playing, so every test starts from the same point.
		Phone.waitFor(() -> playing(0));
	}

	private boolean playing(int track) {
		// Compares keys with ==, so the current key must be the very object held in the album's
		// list.
		return Queue.STATE == QueueState.PLAYING && NicePlayer.PlayQueue.getCurrentSongKey() == album.get(track);
	}

	private String title(int track) {
		return NicePlayer.Library.getSong(album.get(track)).NAME;
	}

	private Notification notification() {
		// Looked up by NOTIFICATION_ID; this is null while no notification is shown.
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(NicePlayer.NOTIFICATION_ID);
	}

	/** The lock-screen controls ask for audio focus each time they are updated. */
	private ShadowAudioManager.AudioFocusRequest focus() {
		// Returns the latest request, so a new object after an action shows the controls were
		// updated again.
		return shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest();
	}

	/** Clicks a button of shown remote views; the system hands the service intent to ControlsService. */
	private void press(View remote, int id) {
		// Drains the started-service queue, so the next read returns only the intent this click
		// sends.
		while (shadowOf(app).getNextStartedService() != null)
			;
		assertTrue(remote.findViewById(id).performClick());
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(NicePlayer.ControlsService.class.getName(), sent.getComponent().getClassName());
		// startCommand(0, 1) hands the captured intent to the new service with no flags and start
		// id 1.
		controls = Robolectric.buildService(NicePlayer.ControlsService.class, sent).create().startCommand(0, 1);
	}

	/** One press of a headset key as the media-button receiver gets it: down, then up. */
	private void key(int code) {
		// Down and then up, as one press.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), null);
			// Idles after each broadcast, so down is handled before up is sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void after(long ms) {
		// Advances the main looper's clock by ms, running whatever was posted to be due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void notificationAndWidgetControlThePlayingQueue() {
		playAlbum();
		// The notification can appear before its content view is set, so the test waits for both.
		Phone.waitFor(() -> notification() != null && notification().contentView != null);
		// apply inflates the remote views into real views, so their text can be read and their
		// buttons clicked.
		View small = notification().contentView.apply(app, new FrameLayout(app));
		assertEquals(title(0), Phone.text(small, R.id.title));
		assertEquals("Northern Lights - Aurora Lane", Phone.text(small, R.id.infos));
		View big = notification().bigContentView.apply(app, new FrameLayout(app));
		assertEquals("Aurora Lane", Phone.text(big, R.id.artist));

		press(small, R.id.next);
		Phone.waitFor(() -> playing(1));
		// The notification is rebuilt after the track change, so the test waits for its title to
		// follow.
		Phone.waitFor(() -> Phone.text(notification().contentView.apply(app, new FrameLayout(app)), R.id.title).equals(title(1)));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Placing the 4x1 widget runs its update, so it already shows the current track's name.
		int id = widgets.createWidget(Widget4x1.class, R.layout.widget_4x1);
		assertEquals(title(1), Phone.text(widgets.getViewFor(id), R.id.track_name));
		// The first press of play pauses; the second, below, resumes the same track.
		press(widgets.getViewFor(id), R.id.play);
		assertEquals(QueueState.PAUSED, Queue.STATE);
		press(widgets.getViewFor(id), R.id.play);
		assertTrue(playing(1));
		// Resuming leaves the last focus request's listener as the ControlsService.
		assertTrue(focus().listener instanceof NicePlayer.ControlsService);

		// With a 4x4 placed too (updated after the 4x1), both widgets' buttons still work.
		int id4x4 = widgets.createWidget(Widget4x4.class, R.layout.widget_4x4);
		press(widgets.getViewFor(id), R.id.next);
		assertTrue(playing(2));
		press(widgets.getViewFor(id4x4), R.id.previous);
		assertTrue(playing(1));

		Phone.displaysUpdated();
		// Destroying the service removes the notification.
		controls.destroy();
		assertNull(notification());
	}

	@Test
	public void closingTheNotificationCanDisableItForGood() {
		playAlbum();
		Phone.waitFor(() -> notification() != null);
		assertTrue(notification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.close).performClick());
		// The close button starts NotifCloseActivity; it is built from that started intent.
		NotifCloseActivity close = Robolectric.buildActivity(NotifCloseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertNull(notification());
		((CheckBox) close.findViewById(R.id.disable)).setChecked(true);
		close.findViewById(R.id.keep).performClick();
		assertTrue(close.isFinishing());
		assertTrue(playing(0));

		// Kept to prove that the next key press updates the lock-screen controls with a new focus
		// request, even with the notification turned off.
		Object focus = focus();
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		Phone.waitFor(() -> playing(1) && focus() != focus);
		assertNull(notification());
		assertFalse(NicePlayer.NotifEnabled);
	}

	@Test
	public void headsetClicksCountWithinHalfASecond() {
		playAlbum();
		// Presses at 0 ms and 200 ms: at 499 ms, track 0 still plays; at 500 ms, the double press
		// has moved to track 1.
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(200);
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(299);
		assertTrue(playing(0));
		after(1);
		assertTrue(playing(1));

		// After the play/pause key, two hook presses with no gap leave track 0 playing 500 ms
		// later.
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(500);
		assertTrue(playing(0));

		// A lone hook press takes effect once 600 ms have passed: the first pauses, the second
		// resumes.
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(600);
		assertEquals(QueueState.PAUSED, Queue.STATE);
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(600);
		assertTrue(playing(0));

		// Next and previous keys act at once, with no wait on the clock.
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(playing(1));
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(playing(0));
	}

	@Test
	public void headsetAndCallsResumeOnlyWhatTheyPaused() {
		playAlbum();
		// Unplugging (state 0) pauses.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		after(10);
		assertEquals(QueueState.PAUSED, Queue.STATE);
		// Plugging back in (state 1) resumes, because unplugging caused the pause.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		after(10);
		assertTrue(playing(0));

		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(600);
		assertEquals(QueueState.PAUSED, Queue.STATE);
		// After a pause by the hook key, plugging in leaves the queue paused.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		after(10);
		assertEquals(QueueState.PAUSED, Queue.STATE);

		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(600);
		// Ringing pauses a playing queue; after off-hook, the return to idle resumes it.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(QueueState.PAUSED, Queue.STATE);
		call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(playing(0));

		key(KeyEvent.KEYCODE_HEADSETHOOK);
		after(600);
		// Ringing while the user has paused leaves it paused after the call ends too.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(QueueState.PAUSED, Queue.STATE);
	}

	private void call(String state) {
		// Sends the phone-state broadcast with the given state, then runs the clock 10 ms so the
		// receiver's work is done.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		after(10);
	}
}
