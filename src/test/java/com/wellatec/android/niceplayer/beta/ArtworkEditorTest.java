/*
 * Runs artwork download, the cover cache and the ID3 editor end to end on a Robolectric-launched
 * MainActivity, with LastFm pointed at a local server started before each test. Helpers find views
 * by scanning live children (artist cards, album entries, the editor) and wait on background work.
 * settle drains the AsyncTask serial queue and then the main looper. The tests check files and
 * tags on disk as well as what the screens show.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.helper.CacheImageLoader;
import com.wellatec.android.niceplayer.beta.helper.LastFm;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.ArtistView;
import com.wellatec.android.niceplayer.beta.ui.ID3EditorView;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.LastFmServer;

/** Artwork download and the ID3 editor against the Last.fm stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkEditorTest {
	private LastFmServer server;

	@Before
	public void startLastFm() throws Exception {
		server = LastFmServer.start();
		// Every LastFm call in the test goes to this server, so its answers and images are fixed.
		LastFm.API_ROOT = server.apiRoot();
	}

	@After
	public void stopLastFm() {
		server.stop();
	}

	/**
	 * Expected image bytes, compared byte for byte with what the app writes.
	 */
	private static byte[] image(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/standin", name).toPath());
	}

	/** Waits until the AsyncTasks queued so far have run, with their results handed to the UI. */
	private static void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs one task at a time in order, so once this marker runs every
		// task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Phone.waitFor(done::get);
		// Runs the work those tasks posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The folder of an album's songs as the library has it. */
	private static File dir(String album) {
		// Takes the folder of the first song found for the album, so an album is expected to sit
		// in one folder.
		for (Song song : NicePlayer.Library.getSongs().values())
			if (NicePlayer.Library.getAlbum(song.KEY).getName().equals(album))
				return new File(song.PATH).getParentFile();
		throw new AssertionError("no album " + album);
	}

	private static ArtistView card(MainActivity a, String artist) {
		ListView stack = Phone.stack(a);
		// Only the rows the list has laid out are searched; a card scrolled out of view is
		// reported missing.
		for (int i = 0; i < stack.getChildCount(); i++) {
			ArtistView card = (ArtistView) stack.getChildAt(i);
			if (card.getArtist().getName().equals(artist)) {
				// Clicking the header opens a closed card so that its album gallery exists.
				if (!card.isShow())
					card._headers.performClick();
				return card;
			}
		}
		throw new AssertionError("no card " + artist);
	}

	private static TextView album(ArtistView card, String name) {
		// Waits, since the entry may appear only after the card opens.
		Phone.waitFor(() -> albumOrNull(card, name) != null);
		return albumOrNull(card, name);
	}

	private static TextView albumOrNull(ArtistView card, String name) {
		ViewGroup gallery = (ViewGroup) card.findViewById(R.id.gallery);
		for (int i = 0; i < gallery.getChildCount(); i++)
			if (((TextView) gallery.getChildAt(i)).getText().toString().equals(name))
				return (TextView) gallery.getChildAt(i);
		return null;
	}

	private static ID3EditorView editor(MainActivity a) {
		FrameLayout container = (FrameLayout) a.findViewById(R.id.container);
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof ID3EditorView)
				return (ID3EditorView) container.getChildAt(i);
		// null means no editor is open; the tests use this to check that save, back and cancel
		// close it.
		return null;
	}

	private static Tag tag(File f) {
		try {
			return AudioFileIO.read(f).getTag();
		} catch (Exception e) {
			// An unreadable file gives null, so a poll keeps waiting instead of failing.
			return null;
		}
	}

	@Test
	public void artButtonFetchesMissingArtAndCardsShowIt() throws Exception {
		MainActivity a = Phone.launch();
		View button = a.findViewById(R.id.art_button);
		button.performClick();
		// The test takes the button showing again as the end of the download pass.
		Phone.waitFor(() -> button.getVisibility() == View.VISIBLE);
		settle();

		assertArrayEquals(image("blue.png"), Files.readAllBytes(new File(dir("Northern Lights"), "AlbumArt.jpg").toPath()));
		assertArrayEquals(image("teal.png"), Files.readAllBytes(new File(dir("Harbour"), "AlbumArt.jpg").toPath()));
		// No AlbumArt.jpg is written for Brass Garden, whose cover lookup gives null in the last
		// test, nor for Summer Sampler.
		assertFalse(new File(dir("Brass Garden"), "AlbumArt.jpg").exists());
		assertFalse(new File(dir("Summer Sampler"), "AlbumArt.jpg").exists());
		// Artist images are named after the hash of the artist name. Aurora Lane's lands in the
		// parent of the Harbour folder; Milo Ferris's lands in the Brass Garden folder itself.
		assertArrayEquals(image("purple.png"), Files.readAllBytes(new File(dir("Harbour").getParentFile(), "Aurora Lane".hashCode() + ".jpg").toPath()));
		assertArrayEquals(image("red.png"), Files.readAllBytes(new File(dir("Brass Garden"), "Milo Ferris".hashCode() + ".jpg").toPath()));
		assertFalse(new File(dir("Summer Sampler"), "Various Artists".hashCode() + ".jpg").exists());
		assertEquals("Downloading Artworks 6/6", Phone.text(a.getWindow().getDecorView(), R.id.art_progress));

		TextView northern = album(card(a, "Aurora Lane"), "Northern Lights");
		Bitmap noCover = Album.getDefaultArtBitmap(Album.CoverSize.LARGE);
		// The cover counts as shown once the top drawable is a bitmap other than the default large
		// cover.
		Phone.waitFor(() -> northern.getCompoundDrawables()[1] instanceof BitmapDrawable
				&& ((BitmapDrawable) northern.getCompoundDrawables()[1]).getBitmap() != noCover);

		a.findViewById(R.id.preferences).performClick();
		Phone.waitFor(() -> a.findViewById(android.R.id.list) != null && a.findViewById(android.R.id.list).isShown());
		ListView prefs = (ListView) a.findViewById(android.R.id.list);
		for (int i = 0; i < prefs.getAdapter().getCount(); i++)
			if ("download_art".equals(((Preference) prefs.getAdapter().getItem(i)).getKey()))
				prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
		Phone.waitFor(() -> button.getVisibility() == View.VISIBLE);
		settle();
		assertEquals("Downloading Artworks 7/7", Phone.text(a.getWindow().getDecorView(), R.id.art_progress));
		// This pass keeps the previous cover as AlbumArt.jpg.old and writes the same image again.
		assertTrue(new File(dir("Northern Lights"), "AlbumArt.jpg.old").exists());
		assertArrayEquals(image("blue.png"), Files.readAllBytes(new File(dir("Northern Lights"), "AlbumArt.jpg").toPath()));

		// A cover asked for once the worker has found its queue empty, before the UI thread hears it
		// end, is shown too. The cache counts the bytes of its covers.
		CacheImageLoader loader = new CacheImageLoader(a);
		TextView late = new TextView(a);
		loader.loadTextview(new File(dir("Harbour"), "AlbumArt.jpg").getPath(), new TextView(a));
		AtomicBoolean ran = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
		while (!ran.get())
			Thread.sleep(5);
		// Asked for after the marker ran, that is, after the worker emptied its queue.
		loader.loadTextview(new File(dir("Northern Lights"), "AlbumArt.jpg").getPath(), late);
		// Two rounds, so work queued by the first round's results also finishes.
		settle();
		settle();
		assertTrue(late.getCompoundDrawables()[1] instanceof BitmapDrawable);
		Field f = CacheImageLoader.class.getDeclaredField("cache");
		f.setAccessible(true);
		// The static cache is read by reflection. Its size must equal the sum of its bitmaps' byte
		// counts, so it is sized in bytes, not entries.
		LruCache<String, Bitmap> cache = (LruCache<String, Bitmap>) f.get(null);
		int bytes = 0;
		for (Bitmap b : cache.snapshot().values())
			bytes += b.getByteCount();
		assertEquals(bytes, cache.size());
	}

	@Test
	public void editorAppliesALastFmAlbumAndSavesTags() throws Exception {
		MainActivity a = Phone.launch();
		File dir = dir("Brass Garden");
		// A playlist saved now must survive the library reload after the edit; it is counted near
		// the end.
		NicePlayer.Library.saveCurrentQueueAsM3u("Evening", -1);
		// A search typed before the edit still applies to the library reloaded after the save.
		Phone.search(a, "milo", () -> Phone.stack(a).getCount() == 1);
		// A click opens the album on the card, then a long click opens the editor for it.
		album(card(a, "Milo Ferris"), "Brass Garden").performClick();
		album(card(a, "Milo Ferris"), "Brass Garden").performLongClick();
		ID3EditorView ed = editor(a);
		((EditText) ed.findViewById(R.id.album_name)).setText("Harbour");
		// Searches LastFm for the album name typed above; two results are expected.
		ed.findViewById(R.id.music_brain_button).performClick();
		ViewGroup results = (ViewGroup) ((ViewGroup) ed.findViewById(R.id.music_brain_list)).getChildAt(0);
		Phone.waitFor(() -> results.getChildCount() == 2);
		assertEquals("Harbour", Phone.text(results.getChildAt(0), R.id.album_name));
		assertEquals("Harbour Songs", Phone.text(results.getChildAt(1), R.id.album_name));
		// Waits for the second result's cover before picking it; the saved tags are later expected
		// to carry that image.
		Phone.waitFor(() -> results.getChildAt(1).findViewById(R.id.album_cover).getVisibility() == View.VISIBLE);
		results.getChildAt(1).performClick();
		Phone.waitFor(() -> Phone.text(ed, R.id.album_name).equals("Harbour Songs"));
		assertEquals("Milo Ferris", Phone.text(ed, R.id.album_artist));
		assertEquals("2012", Phone.text(ed, R.id.album_year));

		ListView tracks = (ListView) ed.findViewById(R.id.tracks_list);
		Phone.waitFor(() -> tracks.getChildCount() == 2);
		// Each track opens its Last.fm popup and takes menu item i, so track 1 gets the first
		// listed title and track 2 the second.
		for (int i = 0; i < 2; i++) {
			tracks.getChildAt(i).findViewById(R.id.last_fm).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
			Phone.waitFor(() -> tracks.getChildCount() == 2);
		}
		((EditText) tracks.getChildAt(1).findViewById(R.id.track_num)).setText("09");
		AudioFileIO.delete(AudioFileIO.read(new File(dir, "01 Copper Bell.mp3"))); // a track with no tag gets one
		ed.findViewById(R.id.save).performClick();
		assertNull(editor(a));

		File last = new File(dir, "02 Tin Drum.mp3");
		// Saving finishes in the background; the second file's album tag shows when it is done.
		Phone.waitFor(() -> tag(last) != null && tag(last).getFirst(FieldKey.ALBUM).equals("Harbour Songs"));
		ArrayList<String> titles = new ArrayList<String>();
		for (String f : new String[] { "01 Copper Bell.mp3", "02 Tin Drum.mp3" }) {
			Tag tag = tag(new File(dir, f));
			assertEquals("Harbour Songs", tag.getFirst(FieldKey.ALBUM));
			assertEquals("2012", tag.getFirst(FieldKey.YEAR));
			assertArrayEquals(image("orange.png"), tag.getFirstArtwork().getBinaryData());
			titles.add(tag.getFirst(FieldKey.TITLE));
		}
		assertEquals("[Dockside, Rope and Sail]", titles.toString());
		assertEquals("9", tag(last).getFirst(FieldKey.TRACK));
		settle();
		settle();
		// The card is rebuilt from the reloaded library: the edited album opens and edits again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The "milo" search typed earlier still filters the list to one card.
		assertEquals(1, Phone.stack(a).getCount());
		album(card(a, "Milo Ferris"), "Harbour Songs").performClick();
		assertEquals("Harbour Songs - 2012", Phone.text(card(a, "Milo Ferris"), R.id.AlbumTitle));
		album(card(a, "Milo Ferris"), "Harbour Songs").performLongClick();
		assertEquals("Harbour Songs", Phone.text(editor(a), R.id.album_name));
		editor(a).findViewById(R.id.cancel).performClick();
		// An empty search shows all three artists again.
		Phone.search(a, "", () -> Phone.stack(a).getCount() == 3);
		// The list keeps the open card in place, so it is scrolled back to the first artist.
		Phone.stack(a).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.collection(a).contains("Milo Ferris\n    Harbour Songs (2012)\n"));
		assertEquals(1, NicePlayer.Library.getPlaylists().size());
		// The compilation's songs keep "Various Artists" as their artist after the reload.
		assertEquals("Various Artists", NicePlayer.Library.getArtist(NicePlayer.Library.getSongKeyFromPath(
				new File(dir("Summer Sampler"), "03 Blue Lemonade.mp3").getPath())).getName());

		album(card(a, "Aurora Lane"), "Harbour").performLongClick();
		// Back and cancel both close the editor without saving, so the Harbour tag is unchanged.
		a.onBackPressed();
		assertNull(editor(a));
		album(card(a, "Aurora Lane"), "Harbour").performLongClick();
		editor(a).findViewById(R.id.cancel).performClick();
		assertNull(editor(a));
		assertEquals("Harbour", tag(new File(dir("Harbour"), "01 Low Tide.mp3")).getFirst(FieldKey.ALBUM));
	}

	@Test
	public void lastFmParsesOkAndFailedAnswers() throws Exception {
		LastFm.LastFmAlbumInfos infos = LastFm.getAlbumInfos("Aurora Lane", "Northern Lights");
		assertEquals("Northern Lights", infos.Title);
		assertEquals("2011", infos.Year);
		assertEquals(server.baseUrl() + "images/blue.png", infos.CoverUrl);
		assertEquals(3, infos.Tracks.size());
		assertEquals("3", infos.Tracks.get(2).Rank);
		assertEquals("Snowfield", infos.Tracks.get(2).Title);
		assertEquals("Aurora Lane", infos.Tracks.get(2).Artist);
		// An album, cover or artist the server has no answer for gives null.
		assertNull(LastFm.getAlbumInfos("Aurora Lane", "Brass Garden"));
		assertNull(LastFm.getFirstAlbumCover("Brass Garden", "Milo Ferris"));
		assertNull(LastFm.getFirstArtitArtUrl("Various Artists"));
		assertEquals(server.baseUrl() + "images/red.png", LastFm.getFirstArtitArtUrl("Milo Ferris"));
		// A search with no matches, or with nothing to search for, gives an empty list rather than
		// null.
		assertTrue(LastFm.searchAlbum("Nothing Like It", "").isEmpty());
		assertTrue(LastFm.searchAlbum("", "").isEmpty());
		// Only small and medium images: no cover, and the search result has an empty one.
		assertNull(LastFm.getFirstAlbumCover("Quiet Hours", "Nobody Known"));
		assertEquals("", LastFm.searchAlbum("Quiet Hours", "").get(0).CoverUrl);
	}
}
