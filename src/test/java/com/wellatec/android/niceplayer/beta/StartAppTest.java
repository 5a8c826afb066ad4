package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens MainActivity on the music folder; prints the collection it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void startShowsTheCollection() {
		MainActivity a = Phone.launch();
		String shown = Phone.collection(a);
		System.out.println("Collection:\n" + shown);
		assertNull(a.findViewById(R.id.loading_text));
		for (String artist : new String[] { "Aurora Lane", "Milo Ferris", "Various Artists" })
			assertTrue(artist, shown.contains(artist + "\n"));
	}
}
