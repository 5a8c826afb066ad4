/*
 * Copies test mp3s and a text file into an Inbox folder on external storage, opens the file
 * browser from the drawer and drives it. The test checks the listing, going into folders and back
 * up by the path line, and the play and queue buttons on files and folders against the play queue.
 * A file's play button replaces the queue with that one song. A folder's queue button appends
 * every audio file below it, subfolders included. A folder's play button replaces the queue with
 * its files. The second test calls AudioFileFilter directly on a set of names.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.object.AudioFileFilter;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file browser from the drawer: folders and audio files, open a folder, play or queue a file or a folder. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	/**
	 * Copies from src/test/resources/music, relative to the working directory, creating parent
	 * folders; Files.copy fails if the target exists.
	 */
	private static File copy(String from, File to) throws Exception {
		to.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/music", from).toPath(), to.toPath());
		return to;
	}

	/**
	 * The names of the adapter's File items, in adapter order.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((File) list.getAdapter().getItem(i)).getName());
		return out;
	}

	private static View row(ListView list, String name) {
		int i = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), i >= 0);
		// Asks the adapter for a new row with no view to reuse, so its buttons carry the row's own
		// handlers.
		return list.getAdapter().getView(i, null, list);
	}

	private static void open(ListView list, String name) {
		int i = names(list).indexOf(name);
		// Clicks the item with position and id both set to its index in the adapter.
		list.performItemClick(row(list, name), i, i);
	}

	@Test
	public void browseThenPlayAFileAndQueueAFolder() throws Exception {
		File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
		copy("Aurora Lane/Harbour/01 Low Tide.mp3", new File(inbox, "Harbour/a.mp3"));
		copy("Aurora Lane/Harbour/02 Lighthouse.mp3", new File(inbox, "Harbour/b.mp3"));
		copy("Milo Ferris/Brass Garden/01 Copper Bell.mp3", new File(inbox, "Brass/x.mp3"));
		copy("Milo Ferris/Brass Garden/02 Tin Drum.mp3", new File(inbox, "Brass/Deeper/y.mp3"));
		copy("Various Artists/Summer Sampler/01 Sunlit Road.mp3", new File(inbox, "loose.mp3"));
		// A non-audio file that the listing must leave out.
		Files.write(new File(inbox, "notes.txt").toPath(), "not music".getBytes());

		final MainActivity a = Phone.launch();
		a.findViewById(R.id.filesystem).performClick();
		Phone.waitFor(() -> a.findViewById(R.id.dirContent) != null && a.findViewById(R.id.dirContent).isShown());
		ListView list = (ListView) a.findViewById(R.id.dirContent);
		TextView path = (TextView) a.findViewById(R.id.currentPath);
		// The browser starts at the external storage root.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), path.getText().toString());
		assertTrue(names(list).toString(), names(list).contains("Inbox"));

		open(list, "Inbox");
		assertEquals(inbox.getAbsolutePath(), path.getText().toString());
		List<String> shown = names(list);
		// notes.txt is filtered out, leaving two folders and loose.mp3.
		assertEquals(shown.toString(), 3, shown.size());
		assertTrue(shown.containsAll(List.of("Harbour", "Brass", "loose.mp3")));

		open(list, "Harbour");
		// Sorted, because the listing order isn't part of the check.
		assertEquals(List.of("a.mp3", "b.mp3"), names(list).stream().sorted().toList());
		// Clicking the path line goes up one level, back to Inbox.
		path.performClick();
		assertEquals(inbox.getAbsolutePath(), path.getText().toString());

		row(list, "loose.mp3").findViewById(R.id.playButton).performClick();
		ArrayList<Song.SongKey> queue = NicePlayer.PlayQueue.getPlaylist();
		assertEquals(1, queue.size());
		// A song played from the browser has no album key; its song key is the file's absolute
		// path.
		assertNull(queue.get(0).ALBUM_KEY);
		assertEquals(new File(inbox, "loose.mp3").getAbsolutePath(), queue.get(0).SONG_KEY);
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_playlist));
		Phone.waitFor(() -> a.findViewById(R.id.track_name).isShown() || a.findViewById(R.id.track_nameSpare).isShown());
		// Only one of the two title views is shown, so the title is read from whichever one is.
		TextView title = (TextView) a.findViewById(a.findViewById(R.id.track_name).isShown() ? R.id.track_name : R.id.track_nameSpare);
		// The title comes from the file's tags, not the name loose.mp3.
		assertEquals("Sunlit Road", title.getText().toString());

		row(list, "Brass").findViewById(R.id.queueButton).performClick();
		assertEquals(3, queue.size());
		// Queueing Brass appends its own file before the one in its subfolder Deeper.
		assertEquals(new File(inbox, "Brass/x.mp3").getAbsolutePath(), queue.get(1).SONG_KEY);
		assertEquals(new File(inbox, "Brass/Deeper/y.mp3").getAbsolutePath(), queue.get(2).SONG_KEY);
		row(list, "loose.mp3").findViewById(R.id.queueButton).performClick();
		assertEquals(4, queue.size());
		// Queueing the playing file again appends a second entry with the same key.
		assertEquals(queue.get(0).SONG_KEY, queue.get(3).SONG_KEY);

		row(list, "Harbour").findViewById(R.id.playButton).performClick();
		// Playing the Harbour folder replaces the four entries with its two files, starting at
		// index 0.
		assertEquals(2, queue.size());
		assertEquals(0, NicePlayer.PlayQueue.getCurrent());
		assertEquals(queue.get(0), NicePlayer.PlayQueue.getCurrentSongKey());
		// Only the folder is checked, since a.mp3 and b.mp3 may come in either order.
		assertTrue(queue.get(0).SONG_KEY.startsWith(new File(inbox, "Harbour").getAbsolutePath()));
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);

		// A folder removed while it is listed queues nothing.
		for (String f : new String[] { "Brass/Deeper/y.mp3", "Brass/Deeper", "Brass/x.mp3", "Brass" })
			assertTrue(new File(inbox, f).delete());
		// The row still holds the deleted folder from the listing.
		row(list, "Brass").findViewById(R.id.queueButton).performClick();
		assertEquals(2, queue.size());
	}

	@Test
	public void filterKeepsFoldersAndAudioFilesOnly() throws Exception {
		File dir = Files.createTempDirectory("fs").toFile();
		AudioFileFilter filter = new AudioFileFilter();
		// Includes an upper-case extension, a name that is only "mp3" and a dot-file.
		for (String name : new String[] { "a.mp3", "B.MP3", "c.flac", "d.m4a", "e.ogg", "f.txt", "g.jpg", "mp3", ".hidden.mp3" })
			Files.write(new File(dir, name).toPath(), new byte[1]);
		new File(dir, "sub").mkdir();
		for (String name : new String[] { "a.mp3", "B.MP3", "c.flac", "d.m4a", "e.ogg", "sub" })
			assertTrue(name, filter.accept(new File(dir, name)));
		for (String name : new String[] { "f.txt", "g.jpg", "mp3", ".hidden.mp3" })
			assertFalse(name, filter.accept(new File(dir, name)));
	}
}
