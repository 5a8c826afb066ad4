/*
 * Tests the preferences page and the rate prompt. The first test opens preferences from the drawer
 * and clicks rows by their key. It checks that each setting reaches the player's statics:
 * notifications stop, track numbers hide, the close dialog turns floating controls off and cards
 * expand. Choosing the dark theme saves "1" and starts a THEME relaunch whose activity shows the
 * dark background. The second test drives RateMeMaybe through its later, never and rate answers,
 * counting the starts between prompts.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.ui.ArtistView;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.NotifCloseActivity;
import com.wellatec.android.niceplayer.beta.ui.RateMeMaybe;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The preferences page from the drawer, the theme relaunch, the notification switch, the close dialog's check box, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Clicks the drawer entry, then waits until the preference ListView is shown.
	 */
	private static ListView showPreferences(final MainActivity a) {
		a.findViewById(R.id.preferences).performClick();
		Phone.waitFor(() -> a.findViewById(android.R.id.list) != null && a.findViewById(android.R.id.list).isShown());
		return (ListView) a.findViewById(android.R.id.list);
	}

	/**
	 * Clicks the row whose preference key matches, using the adapter's own view; a key not listed
	 * fails with the key as the message.
	 */
	private static void click(ListView prefs, String key) {
		for (int i = 0; i < prefs.getAdapter().getCount(); i++)
			if (key.equals(((Preference) prefs.getAdapter().getItem(i)).getKey())) {
				prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
				return;
			}
		throw new AssertionError(key);
	}

	/**
	 * Reads one colour attribute from a fresh theme with the given style; it gives 0 when the
	 * attribute holds no colour.
	 */
	private static int color(int theme, int attr) {
		android.content.res.Resources.Theme t = NicePlayer.getAppContext().getResources().newTheme();
		t.applyStyle(theme, true);
		TypedArray ta = t.obtainStyledAttributes(new int[] { attr });
		return ta.getColor(0, 0);
	}

	@Test
	public void preferencesReachThePlayerAndDarkThemeRelaunches() {
		Application app = (Application) NicePlayer.getAppContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		final MainActivity a = Phone.launch();
		ListView prefs = showPreferences(a);

		// Playing the first album posts a notification before the switch is turned off.
		NicePlayer.PlayQueue.playAlbum(NicePlayer.Library.getAlbums().keySet().iterator().next());
		Phone.displaysUpdated();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		click(prefs, "NotifEnabled");
		assertFalse(NicePlayer.NotifEnabled);
		// Clearing the notification already shown means a count of 0 proves nothing new was
		// posted.
		nm.cancelAll();
		NicePlayer.PlayQueue.next();
		Phone.displaysUpdated();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// Builds the first queue row afresh to get the text the adapter gives now.
		TextView infos = (TextView) Queue.ADAPTER.getView(0, null, prefs).findViewById(R.id.track_infos);
		assertTrue(infos.getText().toString(), infos.getText().toString().startsWith("1. "));
		click(prefs, "HideTrackNumber");
		assertTrue(NicePlayer.HideTrackNumber);
		infos = (TextView) Queue.ADAPTER.getView(0, null, prefs).findViewById(R.id.track_infos);
		assertFalse(infos.getText().toString(), infos.getText().toString().startsWith("1. "));

		// The close activity is started with the floating controls' action. Ticking disable and
		// pressing keep must finish it and store the setting as false.
		NotifCloseActivity close = Robolectric.buildActivity(NotifCloseActivity.class, new Intent("FloatingControls")).setup().get();
		((CheckBox) close.findViewById(R.id.disable)).setChecked(true);
		close.findViewById(R.id.keep).performClick();
		assertTrue(close.isFinishing());
		assertFalse(NicePlayer.FloatingEnabled);
		assertFalse(settings.getBoolean("FloatingEnabled", true));

		click(prefs, "AlwaysExpandCard");
		assertTrue(((ArtistView) MainActivity._artistStack.Adapter.getView(0, null, null)).isShow());
		shadowOf(a).clickMenuItem(R.id.menu_done);
		Phone.waitFor(() -> Phone.stack(a) != null && Phone.stack(a).isShown());
		// The light theme leaves the pager without a background; the dark relaunch below sets a
		// ColorDrawable.
		assertNull(a.findViewById(R.id.viewpager).getBackground());

		prefs = showPreferences(a);
		// Checking that dark and light colours differ makes the later equality prove that the dark
		// theme is really in use.
		int dark = color(R.style.Theme_NiceTheme_Dark, R.attr.primaryBackgroundColor);
		assertTrue(dark != color(R.style.Theme_NiceTheme_Light, R.attr.primaryBackgroundColor));
		assertEquals(color(R.style.Theme_NiceTheme_Light, R.attr.primaryBackgroundColor), MainActivity.PRIMARY_BG_COLOR);
		click(prefs, "Theme");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Item 1 of the theme dialog is the dark theme, stored as the string "1".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", settings.getString("Theme", "0"));
		assertEquals(R.style.Theme_NiceTheme_Dark, NicePlayer.getThemeId());
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals("THEME", relaunch.getAction());

		// The activity built from the relaunch intent reopens preferences directly and shows the
		// new background colour.
		final MainActivity b = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
		Phone.waitFor(() -> b.findViewById(android.R.id.list) != null && b.findViewById(android.R.id.list).isShown());
		assertEquals(dark, MainActivity.PRIMARY_BG_COLOR);
		assertEquals(dark, ((ColorDrawable) b.findViewById(R.id.viewpager).getBackground()).getColor());
	}

	/**
	 * Clearing the recorded dialogs first keeps an earlier dialog from counting as a new prompt.
	 */
	private static boolean prompted(RateMeMaybe rmm) {
		ShadowDialog.reset();
		rmm.run();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing();
	}

	/**
	 * Clicks the given button on the latest dialog, then idles so its handler and saved
	 * preferences complete.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratePromptCountsStarts() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		RateMeMaybe rmm = new RateMeMaybe(a);
		// With these minimums, starts 1 to 4 stay silent and the fifth prompts.
		rmm.setPromptMinimums(5, 0, 10, 3);
		for (int i = 1; i < 5; i++)
			assertFalse("start " + i, prompted(rmm));
		assertTrue(prompted(rmm));
		answer(DialogInterface.BUTTON_NEUTRAL);
		// After the neutral answer, twelve more starts stay silent.
		for (int i = 1; i <= 12; i++)
			assertFalse("later, start " + i, prompted(rmm));

		// Lower minimums make the very next start prompt, so "later" only put the prompt off.
		rmm.setPromptMinimums(5, 0, 2, 0);
		assertTrue(prompted(rmm));
		answer(DialogInterface.BUTTON_NEGATIVE);
		// After the negative answer, no start prompts, even under the low minimums.
		for (int i = 1; i <= 12; i++)
			assertFalse("never, start " + i, prompted(rmm));

		// Clearing the stored counts starts over: four silent starts, then the fifth prompts.
		a.getSharedPreferences("rate_me_maybe", 0).edit().clear().commit();
		for (int i = 1; i < 5; i++)
			prompted(rmm);
		assertTrue(prompted(rmm));
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer opens the store page for this package, and no prompt follows it.
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
		assertFalse(prompted(rmm));
	}
}
