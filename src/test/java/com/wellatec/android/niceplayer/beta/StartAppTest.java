/*
 * Launches MainActivity through Phone on whatever folder music.dir names, prints the collection
 * text and checks that the list has loaded. The artist names are asserted only when music.dir is
 * unset or resolves to src/test/resources/music.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher opens MainActivity on the music folder (music.dir, any folder of MP3s); prints the
 * collection it shows. The sample's artists are checked only on the sample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void startShowsTheCollection() {
		MainActivity a = Phone.launch();
		String shown = Phone.collection(a);
		System.out.println("Collection:\n" + shown);
		assertNull(a.findViewById(R.id.loading_text));
		assertTrue(Phone.stack(a).getAdapter().getCount() > 0);
		String dir = System.getProperty("music.dir", "");
		// Both paths are made absolute and normalized, so a relative or dotted music.dir still
		// counts as the sample; the trailing newline makes each artist end a line.
		if (dir.isEmpty() || new File(dir).getAbsoluteFile().toPath().normalize().equals(new File("src/test/resources/music").getAbsoluteFile().toPath()))
			for (String artist : new String[] { "Aurora Lane", "Milo Ferris", "Various Artists" })
				assertTrue(artist, shown.contains(artist + "\n"));
	}
}
