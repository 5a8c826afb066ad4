/*
 * Checks that the party-mode page lists each answering device once, however often refresh is
 * pressed. The test opens the page from the main screen and waits for its loading view to end. It
 * presses refresh until this device's own loopback answer shows as a row. It then sends one
 * datagram from a second loopback address to port 1607 and expects exactly two rows, one per
 * sender address.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.PartyModeView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Party mode on loopback: the group setting is 127.0.0.1, a second device is a socket bound to 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class PartyModeTest {
	/**
	 * Returns null until the refresh button is shown. The page is taken as that button's
	 * grandparent, so the cast relies on refresh sitting two levels inside the PartyModeView.
	 */
	private static PartyModeView page(MainActivity a) {
		View refresh = a.findViewById(R.id.refresh);
		return refresh != null && refresh.isShown() ? (PartyModeView) refresh.getParent().getParent() : null;
	}

	/**
	 * Each child of the container is read as a TextView; its text is the sender address the
	 * assertions compare.
	 */
	private static List<String> rows(PartyModeView page) {
		LinearLayout list = (LinearLayout) page.findViewById(R.id.container);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i)).getText().toString());
		return out;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void devicesThatRefreshAreListedOnceEach() throws Exception {
		MainActivity a = Phone.launch();
		assertTrue(a.findViewById(R.id.partymode).performClick());
		// Waiting for both the page and the end of its loading view keeps the empty-list check
		// from running while the page is still starting.
		Phone.waitFor(() -> page(a) != null && a.findViewById(R.id.loading_view).getVisibility() == View.GONE);
		PartyModeView page = page(a);
		assertEquals(0, rows(page).size());

		View refresh = page.findViewById(R.id.refresh);
		Phone.waitFor(() -> {
			refresh.performClick();
			pause(50);
			return rows(page).size() > 0;
		});
		// Two more presses make the device answer again; the exact list at the end shows they add
		// no duplicate rows.
		refresh.performClick();
		refresh.performClick();
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
			byte[] model = "Pixel".getBytes("UTF-8");
			other.send(new DatagramPacket(model, model.length, InetAddress.getByName("127.0.0.1"), 1607));
		}
		Phone.waitFor(() -> rows(page).size() > 1);
		// The pause and idle let late answers from the extra presses arrive, so any duplicate they
		// caused would be in the list.
		pause(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("127.0.0.1", "127.0.0.2"), rows(page));
	}
}
