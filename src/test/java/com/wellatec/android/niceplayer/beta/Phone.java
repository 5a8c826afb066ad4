/*
 * Sets up the Robolectric phone the tests rely on and gives them helpers to drive the app. setUp
 * clears the app's statics, copies the music, registers each mp3's duration, installs the media
 * store provider, sets the Wi-Fi address and binds three services. runStartedServices and sweep
 * deliver startService intents and destroy services that stopped themselves. waitFor and
 * displaysUpdated run the main looper until a condition holds or queued work is done. launch and
 * leave bracket one test's app start; the other helpers read views and the collection's cards.
 */
package com.wellatec.android.niceplayer.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.adapter.StackAdapter;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Artist;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.service.MusicService;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import standin.MediaStoreProvider;

/**
 * Plays the phone's part under Robolectric: the music folder on external storage (copied from the
 * setting music.dir), the media store stand-in, each file's duration for ShadowMediaPlayer, the
 * Wi-Fi address (this machine's loopback), the bound services, the launcher start, and the end of
 * each test's app process (the app's statics outlive a test method: a new process starts without them).
 */
public class Phone {
	/**
	 * Public music folder on the shadow external storage; setUp assigns it before the copy and the
	 * provider use it.
	 */
	public static File MUSIC;
	/** The MainActivity that launch() started. */
	public static ActivityController<MainActivity> shown;

	/**
	 * Clearing PlayQueue and UPnPService lets launch() and leave() wait until the new start sets
	 * them again.
	 */
	static void setUp(Application app) {
		NicePlayer.PlayQueue = null;
		NicePlayer.UPnPService = null;
		Queue.STATE = Queue.QueueState.PLAYLIST_EMPTY;
		// Keeps the tag library's info logging out of test output; only warnings and worse remain.
		java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(java.util.logging.Level.WARNING);
		// On Android, URLConnection.getContent() gives the stream of an image; the JDK would decode it.
		try {
			// The factory can be set only once per JVM: a later call throws an Error, which the
			// catch ignores because the first factory already serves. Returning null for other
			// types leaves them to the default handlers.
			java.net.URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new java.net.ContentHandler() {
				public Object getContent(java.net.URLConnection c) throws java.io.IOException {
					return c.getInputStream();
				}
			} : null);
		} catch (Error alreadySetInThisJvm) {
		}
		try {
			MUSIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			String dir = System.getProperty("music.dir", "");
			// An empty or absent music.dir falls back to the test resources folder. Files.walk
			// visits each folder before its contents, so folders exist before their files are
			// copied.
			Path from = new File(dir.isEmpty() ? "src/test/resources/music" : dir).getAbsoluteFile().toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					File to = new File(MUSIC, from.relativize(p).toString());
					if (Files.isDirectory(p))
						to.mkdirs();
					else {
						Files.copy(p, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
						// The duration is the precise length in seconds times 1000, truncated, so
						// a 15.0 s file gives 15000 ms; the second argument, 0, is the preparation
						// delay.
						if (to.getName().endsWith(".mp3"))
							ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(to.getPath()), new ShadowMediaPlayer.MediaInfo(
									(int) (AudioFileIO.read(to).getAudioHeader().getPreciseTrackLength() * 1000), 0));
					}
				}
			}
			// Registers the provider under the "media" authority and points it at the copied
			// folder, so its rows match the files.
			Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
			MediaStoreProvider.setMusicFolder(MUSIC);

			// Loopback as the Wi-Fi address matches the party-mode group property of 127.0.0.1.
			WifiInfo wifi = ShadowWifiInfo.newInstance();
			shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
			shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(wifi);
			System.setProperty("niceplayer.partymode.group", "127.0.0.1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Each service is created once and its binder registered for its intent, so the app's
		// bindService calls reach it.
		for (Class<? extends Service> c : new Class[] { NicePlayer.ControlsService.class, MusicService.class, AndroidUpnpServiceImpl.class }) {
			Service s = Robolectric.buildService(c).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c), s.onBind(new Intent(app, c)));
		}
	}

	/**
	 * Running service controllers keyed by class name; they stay across calls so a later start
	 * reaches the same instance.
	 */
	private static final HashMap<String, ServiceController<? extends Service>> started = new HashMap<>();
	/**
	 * Rises with every startCommand, so each start gets a new id.
	 */
	private static int startId;

	/**
	 * Plays the system's part for startService of the given classes: each started intent goes to the running
	 * instance (created on its first start), one that stopped itself is destroyed, and ActivityManager's
	 * getRunningServices lists those running. Intents for other services are dropped.
	 */
	@SafeVarargs
	public static void runStartedServices(Class<? extends Service>... classes) {
		Application app = (Application) NicePlayer.getAppContext();
		// Delivery and sweep repeat until a sweep destroys nothing, since idling or a destroy can
		// queue more starts.
		do
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
				for (Class<? extends Service> c : classes)
					if (c.getName().equals(i.getComponent().getClassName())) {
						ServiceController<? extends Service> s = started.get(c.getName());
						// The first intent for a class builds the service with that intent and
						// calls onCreate; later intents reuse it.
						if (s == null)
							started.put(c.getName(), s = Robolectric.buildService(c, i).create());
						s.withIntent(i).startCommand(0, ++startId);
					}
		while (sweep());
		// Lists exactly the services left in started, which is what
		// ActivityManager.getRunningServices then returns.
		ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : started.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
	}

	/** Idles the main looper and destroys the services that stopped themselves; false when none did. */
	private static boolean sweep() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean any = false;
		// Iterates over a copy of the keys because entries are removed inside the loop.
		for (String name : new ArrayList<>(started.keySet()))
			if (shadowOf(started.get(name).get()).isStoppedBySelf()) {
				started.remove(name).destroy();
				any = true;
			}
		return any;
	}

	/** Waits until the display updates queued so far (notification, widgets) have run. */
	public static void displaysUpdated() {
		// SERIAL_EXECUTOR runs tasks in order, so this marker runs only after every update queued
		// before it.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	/** Runs the main looper until the condition holds (background tasks run meanwhile). */
	public static void waitFor(BooleanSupplier condition) {
		// Fails with an AssertionError after 20 s. The 10 ms sleep between looper runs lets
		// background threads make progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts MainActivity as the launcher does, once the app has its queue, and waits until the splash has made way for the collection. */
	public static MainActivity launch() {
		// setUp cleared PlayQueue, so this waits until the app's own start has set it again.
		waitFor(() -> NicePlayer.PlayQueue != null);
		Application app = (Application) NicePlayer.getAppContext();
		shown = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		final MainActivity a = shown.get();
		// The splash's loading text must be gone from the hierarchy and the stack list shown
		// before the activity is returned.
		waitFor(() -> a.findViewById(R.id.loading_text) == null && stack(a) != null && stack(a).isShown());
		return a;
	}

	/**
	 * Ends the test's app process once its start is done: its windows go, so none of its views hears the
	 * next test's start through the statics (Queue.ADAPTER).
	 */
	static void leave() {
		// Waits for the UPnP service so the start is complete before the windows are removed.
		waitFor(() -> NicePlayer.UPnPService != null);
		WindowManager wm = (WindowManager) NicePlayer.getAppContext().getSystemService(Application.WINDOW_SERVICE);
		// Removes every window the shadow WindowManager holds, detaching the old views.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			wm.removeViewImmediate(v);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static ListView stack(MainActivity a) {
		return (ListView) a.findViewById(R.id.stackContainer);
	}

	/** Types into the action bar's search view and runs the clock until the cards listed are the wanted ones. */
	public static void search(MainActivity a, String term, BooleanSupplier listed) {
		View icon = a.findViewById(R.id.action_search);
		if (icon != null)
			icon.performClick();
		// find returns the first SearchView under the decor view. Passing false only types the
		// term and does not submit it.
		find(a.getWindow().getDecorView(), SearchView.class).setQuery(term, false);
		waitFor(() -> {
			// Each turn advances the clock 50 ms so delayed filtering can run; the idle after the
			// loop lets the last update finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return listed.getAsBoolean();
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Depth-first search that checks the given view itself first and returns null when nothing
	 * matches.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	/** What the collection's cards list: each artist with its albums. */
	public static String collection(MainActivity a) {
		// One line per artist, then each album indented four spaces with its year: an artist "A"
		// with album "B" of 1999 gives "A\n    B (1999)\n".
		StackAdapter cards = (StackAdapter) stack(a).getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < cards.getCount(); i++) {
			Artist artist = cards.getItem(i);
			out.append(artist.getName()).append('\n');
			for (Album album : artist.getSortedAlbums())
				out.append("    ").append(album.getName()).append(" (").append(album.getYear()).append(")\n");
		}
		return out.toString();
	}
}
