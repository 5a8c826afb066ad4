/*
 * Exercises NicePlayer's UPnP output. watch subscribes to the renderer's AVTransport events and
 * pushes transport states and URIs into two lists, which tick polls while it advances the main
 * looper. The first test moves a queue to the renderer and back. The second gives
 * UPnPMediaRenderer devices that send no events or refuse subscription. The third calls
 * AndroidHTTPD directly over HTTP.
 */
package com.wellatec.android.niceplayer.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.UPnp.AndroidHTTPD;
import com.wellatec.android.niceplayer.beta.UPnp.UPnPMediaRenderer;
import com.wellatec.android.niceplayer.beta.service.IMusicService;
import com.wellatec.android.niceplayer.beta.service.MusicService;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.gena.*;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.*;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.model.PositionInfo;

/** UPnP output to the loopback renderer, streamed from AndroidHTTPD. */
@RunWith(RobolectricTestRunner.class)
public class UpnpOutputTest {
	/**
	 * These lists are filled by the subscription callback while the test thread reads them, so
	 * copy-on-write lists let both run without locking.
	 */
	private final List<String> states = new CopyOnWriteArrayList<String>();
	private final List<String> uris = new CopyOnWriteArrayList<String>();
	/**
	 * Nanotime of the most recent PLAYING event, used to tell how long the renderer has played
	 * since.
	 */
	private volatile long playingAt;

	@Test
	public void queuePlaysOnTheRendererAndComesBack() throws Exception {
		MainActivity a = Phone.launch();
		shadowOf(a).clickMenuItem(R.id.menu_playlist);
		shadowOf(a).clickMenuItem(R.id.menu_queue_settings);
		// Two entries mean the renderer has been found beside "This device".
		Phone.waitFor(() -> NicePlayer.UPnPRendererAdapter.getCount() == 2);
		Spinner output = (Spinner) a.findViewById(R.id.outputSpinner);
		assertEquals("This device", label(output, 0));
		assertEquals("Loopback Renderer", label(output, 1));
		Device renderer = NicePlayer.UPnPRendererAdapter.getItem(1).getDevice();
		watch(renderer);
		// Bound before any switching, so the local MediaPlayer's position can be read at any later
		// point.
		IntSupplier local = localPosition();
		TextView timer = (TextView) a.findViewById(R.id.timer);
		String album = NicePlayer.Library.getAlbums().values().stream().filter(al -> al.getName().equals("Northern Lights")).findFirst().get().KEY;

		// Chosen while nothing plays: the album starts on the renderer from 0 and its position shows.
		output.setSelection(1, false);
		Phone.waitFor(() -> NicePlayer.PlayQueue.Renderer != null);
		NicePlayer.PlayQueue.playAlbum(album);
		List<Song.SongKey> songs = NicePlayer.PlayQueue.getPlaylist();
		String uri = rendererGets(songs.get(0).SONG_KEY);
		// The URI the renderer received serves the song's exact bytes.
		assertArrayEquals(Files.readAllBytes(new File(songs.get(0).SONG_KEY).toPath()), fetch(uri));
		// A shown position of 2 to 9 seconds proves the renderer plays from 0 and its time is
		// shown.
		tick(() -> timer.getText().toString().matches("00:0[2-9]"));
		a.findViewById(R.id.play_button).performClick();
		// The app's own renderer, not only this test's watch, has heard the pause.
		tick(() -> ShadowLog.getLogsForTag("UPnPMediaRenderer/State").stream().anyMatch(l -> l.msg.equals("PAUSED_PLAYBACK")));
		a.findViewById(R.id.play_button).performClick();
		tick(() -> last(states).equals("PLAYING"));

		// "This device": the renderer pauses, the server stops and the phone goes on from the renderer's position.
		tick(() -> NicePlayer.PlayQueue.getCurrentSongPosition() >= 3000);
		// Read before switching, since the server must stop listening on this port.
		int port = NicePlayer.FileServer.PORT;
		output.setSelection(0, false);
		// The renderer's position right after the switch, in whole seconds turned into
		// milliseconds; the phone's position must land within 1.5 s of it.
		long at = rendererElapsedMs(renderer);
		tick(() -> last(states).equals("PAUSED_PLAYBACK"));
		// Connecting must be refused; fail's AssertionError is not a ConnectException, so it
		// passes through the catch.
		try (Socket s = new Socket("127.0.0.1", port)) {
			fail("server still listens");
		} catch (ConnectException expected) {
		}
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);
		assertEquals(at, local.getAsInt(), 1500);

		// Playing locally, then moved: the renderer goes on at the local position, the MediaPlayer stops.
		NicePlayer.PlayQueue.playAlbum(album);
		// Each check also idles the looper 100 ms, until local playback reaches 2.5 s.
		Phone.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return local.getAsInt() >= 2500;
		});
		output.setSelection(1, false);
		rendererGets(songs.get(0).SONG_KEY);
		tick(() -> last(states).equals("PLAYING") && NicePlayer.PlayQueue.getCurrentSongPosition() > 1000);
		// Milliseconds since the renderer reported PLAYING; elapsed minus this is where it
		// started. Elapsed 4000 and since 1500, for example, put the start at 2500, at least the
		// 1000 required, so it did not start from 0.
		long since = (System.nanoTime() - playingAt) / 1000000;
		assertTrue(rendererElapsedMs(renderer) - since >= 1000);
		// Position 0 shows the local MediaPlayer was stopped.
		assertEquals(0, local.getAsInt());
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);

		// At the track's end the renderer is handed the next song; the next button goes there too.
		rendererGets(songs.get(1).SONG_KEY);
		tick(() -> last(states).equals("PLAYING"));
		a.findViewById(R.id.next_button).performClick();
		rendererGets(songs.get(2).SONG_KEY);
		tick(() -> last(states).equals("PLAYING"));
		assertEquals(Queue.QueueState.PLAYING, Queue.STATE);

		// The renderer leaves the network while in use: playback stops with a toast.
		NicePlayer.UPnPService.getRegistry().removeDevice((LocalDevice) renderer);
		tick(() -> last(states).equals("PAUSED_PLAYBACK") && NicePlayer.PlayQueue.Renderer == null);
		assertEquals(Queue.QueueState.STOPED, Queue.STATE);
		assertEquals("Loopback Renderer disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals(1, NicePlayer.UPnPRendererAdapter.getCount());
	}

	@Test
	public void rendererWithoutEventsNeitherThrowsNorBlocks() throws Exception {
		Phone.waitFor(() -> NicePlayer.UPnPService != null);
		UDAServiceType av = new UDAServiceType("AVTransport");
		// Subscribed, but no event has come yet: no position to report.
		Service quiet = new Service(av) {
			public void subscribe(Consumer<String> s) {}
		};
		assertEquals(-1, new UPnPMediaRenderer(new LocalDevice("uuid:quiet", "Quiet", null, new Service[] { quiet })).getCurrentPosition());
		// The subscription is refused: playUri still returns.
		UPnPMediaRenderer refusing = new UPnPMediaRenderer(new LocalDevice("uuid:refusing", "Refusing", null, new Service[] { new Service(av) }));
		// Runs on another thread with a 5 s limit, so a playUri that blocks fails with a
		// TimeoutException instead of hanging the test.
		CompletableFuture.runAsync(() -> refusing.playUri("http://127.0.0.1:9/a.mp3", 0)).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void serverAnswersRangesHeadAndMissingFiles() throws Exception {
		// The accented, spaced and # characters in the folder and file names exercise encodeUri;
		// the MP3 is a copy of a sample song found by walking the music folder.
		File dir = new File(Phone.MUSIC, "Été à Zürich");
		dir.mkdirs();
		File song = new File(dir, "Ça va bien #1.mp3");
		try (Stream<Path> files = Files.walk(Phone.MUSIC.toPath())) {
			Files.copy(files.filter(p -> p.endsWith("01 Copper Bell.mp3")).findFirst().get(), song.toPath());
		}
		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), new byte[] { 1, 2, 3 });
		byte[] bytes = Files.readAllBytes(song.toPath());
		int n = bytes.length;
		AndroidHTTPD server = new AndroidHTTPD();
		server.startServer();
		try {
			String base = "http://" + server.IP + ":" + server.PORT;
			assertEquals("127.0.0.1", server.IP);
			String path = server.encodeUri(song.getPath());
			// The encoded path may hold only unreserved URL characters, slashes and percent
			// escapes, so none of the special characters pass unescaped.
			assertTrue(path, path.matches("[A-Za-z0-9/%._~-]+"));
			assertArrayEquals(bytes, fetch(base + path));

			// An explicit 100-199 gives 100 bytes; the suffix -50 gives the last 50, n-50 to n-1;
			// the open range from n-10 gives the last 10.
			range(base + path, "bytes=100-199", bytes, 100, 199);
			range(base + path, "bytes=-50", bytes, n - 50, n - 1);
			range(base + path, "bytes=" + (n - 10) + "-", bytes, n - 10, n - 1);
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setRequestProperty("Range", "bytes=" + n + "-");
			assertEquals(416, c.getResponseCode());
			assertEquals("bytes */" + n, c.getHeaderField("Content-Range"));

			HttpURLConnection head = (HttpURLConnection) new URL(base + path).openConnection();
			head.setRequestMethod("HEAD");
			assertEquals(200, head.getResponseCode());
			assertEquals(n, head.getContentLengthLong());
			assertEquals("audio/mpeg", head.getContentType());

			// A missing MP3 and an existing non-MP3 file both get 404.
			for (String missing : new String[] { path.replace("bien", "mal"), server.encodeUri(notes.getPath()) })
				assertEquals(404, ((HttpURLConnection) new URL(base + missing).openConnection()).getResponseCode());
		} finally {
			server.stop();
		}
	}

	/**
	 * Checks status 206, the Content-Range header, and that the body holds bytes from to to
	 * inclusive; to + 1 is therefore copyOfRange's exclusive end.
	 */
	private static void range(String uri, String range, byte[] all, int from, int to) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
		c.setRequestProperty("Range", range);
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes " + from + "-" + to + "/" + all.length, c.getHeaderField("Content-Range"));
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(all, from, to + 1), in.readAllBytes());
		}
	}

	/** Waits until the renderer has been handed the file's URI and returns it. */
	private String rendererGets(String path) throws InterruptedException {
		// Built from the FileServer's own port and encodeUri, so it has the same form as the URI
		// the app hands the renderer.
		String uri = "http://127.0.0.1:" + NicePlayer.FileServer.PORT + NicePlayer.FileServer.encodeUri(path);
		tick(() -> uri.equals(last(uris)));
		return uri;
	}

	private static String last(List<String> l) {
		// An empty string before any event lets callers compare with equals without checking for
		// an empty list.
		return l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	private static long rendererElapsedMs(Device d) throws Exception {
		CompletableFuture<Long> ms = new CompletableFuture<Long>();
		NicePlayer.UPnPService.getControlPoint().execute(new GetPositionInfo(d.findService(new UDAServiceType("AVTransport"))) {
			public void received(ActionInvocation i, PositionInfo p) {
				// Seconds become milliseconds, so this reading has one-second resolution; a failed
				// action gives -1, and no answer within 5 s throws TimeoutException.
				ms.complete(p.getTrackElapsedSeconds() * 1000);
			}
			public void failure(ActionInvocation i, UpnpResponse r, String msg) {
				ms.complete(-1L);
			}
		});
		return ms.get(5, TimeUnit.SECONDS);
	}

	private void watch(Device d) {
		NicePlayer.UPnPService.getControlPoint().execute(new SubscriptionCallback(d.findService(new UDAServiceType("AVTransport")), 600) {
			protected void eventReceived(GENASubscription s) {
				String x = (String) s.getCurrentValues().get("LastChange").getValue();
				// Each LastChange value is XML with val attributes. This loop takes TransportState
				// and AVTransportURI values in document order and appends each to states or uris;
				// a PLAYING value also stamps playingAt.
				Matcher m = Pattern.compile("(TransportState|AVTransportURI) val=\"([^\"]+)\"").matcher(x);
				while (m.find()) {
					if (m.group(2).equals("PLAYING"))
						playingAt = System.nanoTime();
					(m.group(1).equals("AVTransportURI") ? uris : states).add(m.group(2));
				}
			}

			protected void failed(GENASubscription s, UpnpResponse r, Exception e, String msg) {}
			protected void ended(GENASubscription s, CancelReason reason, UpnpResponse r) {}
			protected void established(GENASubscription s) {}
			protected void eventsMissed(GENASubscription s, int n) {}
		});
	}

	/** Runs the main looper's clock ahead of real time (the renderer keeps real time) until cond holds. */
	private static void tick(BooleanSupplier cond) throws InterruptedException {
		// The limit is 20 s of real time. Each round moves simulated time 250 ms but sleeps only
		// 50 ms, so the app's clock runs up to five times faster than the renderer's.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
		}
	}

	private static String label(Spinner s, int i) {
		return ((TextView) s.getAdapter().getView(i, null, s).findViewById(R.id.textview)).getText().toString();
	}

	/** The local MediaPlayer's position, asked of MusicService over its AIDL interface. */
	private static IntSupplier localPosition() {
		final IBinder[] b = new IBinder[1];
		Context app = NicePlayer.getAppContext();
		app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder s) {
				b[0] = s;
			}
			public void onServiceDisconnected(ComponentName n) {}
		}, Context.BIND_AUTO_CREATE);
		Phone.waitFor(() -> b[0] != null);
		return () -> {
			try {
				return IMusicService.Stub.asInterface(b[0]).getCurrentPosition();
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
		};
	}

	private static byte[] fetch(String uri) throws Exception {
		try (InputStream in = new URL(uri).openStream()) {
			return in.readAllBytes();
		}
	}
}
