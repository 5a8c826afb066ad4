/*
 * Application entry point that sets up the shared player state and keeps the remote controls in
 * step with it. In the main process, onCreate loads the preferences, binds ControlsService, then a
 * worker thread builds the library, queue and image loader, raises the init flag, registers
 * receivers and binds the UPnP service. Any code can call updateRemoteDisplays to refresh the
 * floating window, notification, widgets and lock-screen controls, which all read the static queue
 * state. MediaButtonEventReceiver and ControlsService turn hardware keys, headset and notification
 * buttons into queue calls, and the UPnP listener keeps the renderer list in line with the devices
 * found on the network.
 */
package com.wellatec.android.niceplayer.beta;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.wellatec.android.niceplayer.beta.UPnp.AndroidHTTPD;
import com.wellatec.android.niceplayer.beta.adapter.UPnpRendererAdapter;
import com.wellatec.android.niceplayer.beta.helper.CacheImageLoader;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Album.CoverSize;
import com.wellatec.android.niceplayer.beta.object.FastLibrairy;
import com.wellatec.android.niceplayer.beta.object.Mp3Song;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Queue.QueueState;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.FloatingControls;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.NotifCloseActivity;
import com.wellatec.android.niceplayer.beta.widget.Widget4x1;
import com.wellatec.android.niceplayer.beta.widget.Widget4x4;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

import wei.mark.standout.StandOutWindow;

/**
 * Most state lives in static fields so that services, receivers and widgets can reach it without a
 * reference to the application object; these fields are set only after onCreate has run in the
 * main process.
 */
@SuppressLint("NewApi")
public class NicePlayer extends Application {
	
	/**
	 * Network service discovery state for AirPlay receivers; startAirTunesDiscovery fills it and
	 * the listeners read it back.
	 */
	private static NsdManager _nsdManager;
	private static NsdManager.ResolveListener _airTunesResolveListener;
	private static NsdManager.DiscoveryListener _airTunesDiscoveryListener;
	
	public static CacheImageLoader ImageLoader;
	
	public static String VERSION;
	
	/**
	 * Shared singletons, each created once during startup; Library and PlayQueue are non-null only
	 * after isInit() returns true.
	 */
	public static FastLibrairy Library;
	public static AndroidUpnpService UPnPService;
	public static UPnpRendererAdapter UPnPRendererAdapter;
	public static Queue PlayQueue;
	public static AndroidHTTPD FileServer;
	
	public static int Theme;
	/**
	 * Starts as 0, then holds a style resource id (light or dark) once onCreate or SetTheme has
	 * run.
	 */
	private static int _ThemeId = 0;
	/**
	 * Application context captured in onCreate; every static helper depends on it, so calling them
	 * before onCreate fails.
	 */
	private static Context _context;
	/**
	 * Notification objects reused across updateNotification calls: the views are built once and
	 * only their contents change afterwards.
	 */
	private static Notification _notification;
	private static RemoteViews _notificationView;
	private static RemoteViews _notificationView_big;
	private static NotificationManager _notificationManager;
	/**
	 * Null until controlServiceConnnection delivers the bound service; doUpdateRemoteDisplays
	 * sleeps in a loop until it is set.
	 */
	private static ControlsService _controlsService;
	/**
	 * Copies of user preferences, loaded once in onCreate; later changes to the stored preferences
	 * do not reach these fields unless other code sets them.
	 */
	public static boolean NotifAlwaysSmall;
	public static boolean NotifEnabled;
	public static boolean FloatingEnabled;
	public static boolean EqualizerEnabled;
	public static int EqualizerPreset;
	public static boolean HideTrackNumber;
	public static boolean AlwaysExpandCard;
	public static int WidgetTheme;
	
	/**
	 * A single id shared by notify, startForeground and cancel, so each call replaces or removes
	 * the same notification.
	 */
	public static int NOTIFICATION_ID = 1607;
	/**
	 * Run-time switch, separate from the NotifEnabled preference; once disableNotification clears
	 * it, updateNotification returns null every time.
	 */
	private static boolean _isNotificationEnable = true;
	/**
	 * Set by the startup worker thread after PlayQueue exists; the media-button paths poll it
	 * before they touch the queue.
	 */
	private static boolean _isInit = false;
	/**
	 * Records that playback was paused by this code, so that plugging back in resumes only what an
	 * unplug stopped, and not a pause the user chose.
	 */
	private static boolean _pausedByHeadsetUnplug = false;
	private static boolean _pausedByCall = false;
	
	private static long _lastClick = 0;
	/**
	 * Number of play/pause key presses in the current window, shared by every receiver instance
	 * and reset by timedTask.
	 */
	static int _clickCount = 0;
	/**
	 * Created when the class loads, so it posts to the looper of that thread.
	 */
	private static Handler _clickHandler = new Handler();
	/**
	 * Length of the multi-click window in milliseconds, counted from the first press.
	 */
	private static final int CLICK_DELAY = 500;

	public static boolean _singleton = false;
	/**
	 * True while an activity is in front; it suppresses the floating controls window.
	 */
	public static boolean InActivity = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Finds the name of this process by matching its pid; processName stays empty if no entry
		// matches.
		ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		
		String processName = "";
		for (RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
	        if (processInfo.pid == android.os.Process.myPid())
	        	processName = processInfo.processName;

	    // Android runs Application.onCreate in every process of the app, so the separate playback
	    // process skips all setup and never fills the static fields.
	    if (processName.equals("com.wellatec.android.niceplayer.beta:playservice")) {
	    	
	    }
		else {
		// Must be set before anything below, since getAppContext and the worker thread read it.
		_context = getApplicationContext();
		
		// Passing false writes the XML defaults only the first time, so values the user has
		// already saved are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		// The stored value is a numeric string: "0" selects the light style, any other number
		// selects the dark one, and a non-numeric value makes parseInt throw.
		if (Integer.parseInt(settings.getString("Theme", "0")) == 0)
			_ThemeId = R.style.Theme_NiceTheme_Light;
		else
			_ThemeId = R.style.Theme_NiceTheme_Dark;
		this.setTheme(_ThemeId);
		// Each getter falls back to the given default when the key has never been saved.
		NotifEnabled = settings.getBoolean("NotifEnabled", true);
		NotifAlwaysSmall = settings.getBoolean("NotifAlwaysSmall", false);
		FloatingEnabled = settings.getBoolean("FloatingEnabled", true);
		EqualizerEnabled = settings.getBoolean("EqualizerEnabled", false);
		EqualizerPreset = settings.getInt("EqualizerPreset", -1);
		HideTrackNumber = settings.getBoolean("HideTrackNumber", false);
		AlwaysExpandCard = settings.getBoolean("AlwaysExpandCard", false);
		// Widget theme is stored as a string and parsed here, so a non-numeric value throws just
		// as for Theme.
		WidgetTheme = Integer.parseInt(settings.getString("WidgetTheme", "0"));
		
		// Forcing the private sHasPermanentMenuKey flag to false makes ViewConfiguration report no
		// hardware menu key. Any reflection failure, such as the field not existing, is silently
		// ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {}
		
		// Bound early so the service is likely connected by the time the worker thread's first
		// updateRemoteDisplays call waits for it.
		doBindControlsService();

		// Heavy setup runs off the main thread. Everything that needs PlayQueue waits on isInit()
		// instead of assuming this thread has finished.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					String pkg = _context.getPackageName();
					// The version name is read from the installed package; "?" is used if the
					// package cannot be found.
					VERSION = _context.getPackageManager().getPackageInfo(pkg, 0).versionName;
				} catch (NameNotFoundException e) {
					VERSION = "?";
				}
				
				ImageLoader = new CacheImageLoader(getApplicationContext());
				
				// The library must exist before PlayQueue and before _isInit is raised, because
				// song lookups in the controls go through Library.
				Library = new FastLibrairy();
				Library.initArtistArt();
				
				PlayQueue = new Queue();

				// Must stay after Library and PlayQueue are created, because waiters that see
				// _isInit go straight on to use PlayQueue.
				_isInit = true;
				
				// Routes hardware media keys to MediaButtonEventReceiver through AudioManager.
				AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonEventReceiver.class.getName()));
				
				// Registers a runtime receiver for headset plug events. Because that broadcast is
				// sticky, the current plug state arrives right away, and with no earlier pause it
				// causes no playback change.
				MediaButtonEventReceiver r = new MediaButtonEventReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
				registerReceiver(r, filter);
				
				// Assigned before the crash handler is installed, because the handler uses it.
				_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				
				// The new handler removes the notification and stops playback, then passes the
				// error on to the previous default handler so normal crash handling still happens.
				final UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			    UncaughtExceptionHandler appHandler = new UncaughtExceptionHandler() {
			        @Override
			        public void uncaughtException(Thread thread, Throwable ex) {
			        	_notificationManager.cancel(NOTIFICATION_ID);
			        	NicePlayer.PlayQueue.stop();
			        	defaultHandler.uncaughtException(thread, ex);
			        }
			    };     
			    Thread.setDefaultUncaughtExceptionHandler(appHandler);
				
				// Called from this worker thread, so it runs inline and may block until
				// ControlsService is bound; NO_NOTIFICATION refreshes the widgets and the floating
				// and lock-screen controls but posts no notification.
				updateRemoteDisplays(RemoteDisplays.NO_NOTIFICATION);
				
				// The adapter must exist before the UPnP bind, because onServiceConnected clears
				// it and fills it right away.
				UPnPRendererAdapter = new UPnpRendererAdapter();
				
				getApplicationContext().bindService(new Intent(NicePlayer.this, AndroidUpnpServiceImpl.class), _UPnpServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}).start();
	    }
	}
	
	/**
	 * Creates the file server and keeps it in FileServer; ControlsService.onDestroy stops it if it
	 * exists. Any IOException from the constructor goes to the caller.
	 */
	public static void initHTTPD() throws IOException {
		FileServer = new AndroidHTTPD();
	}
	
	/**
	 * Starts DNS-SD discovery for AirPlay services; each matching service found is resolved, and
	 * the results are only logged.
	 */
	public void startAirTunesDiscovery() {
        _nsdManager = (NsdManager) _context.getSystemService(Context.NSD_SERVICE);
        
		// One resolve listener shared by all found services; it only logs success or failure.
		_airTunesResolveListener = new NsdManager.ResolveListener() {

			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.e("Airplay", "Resolve failed" + errorCode);
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				Log.v("Airplay", "Resolve Succeeded. " + serviceInfo);
				String[] raopPlayArgs = new String[]{"raop-play", serviceInfo.getHost().toString(), "/sdcard/gio.wav"};
				Log.v("Airplay", "Service resolved:" + serviceInfo.getServiceName());
			}
		};

		// Discovery callbacks arrive on a framework thread; each one logs, and onServiceFound
		// filters by type before resolving.
		_airTunesDiscoveryListener = new NsdManager.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted(String regType) {
				Log.d("Airplay", "Service discovery started");
			}

			@Override
			public void onServiceFound(NsdServiceInfo service) {
				Log.d("Airplay", "Service discovery success" + service);
				// NSD reports service types with a trailing dot, so the comparison string includes
				// it.
				if (!service.getServiceType().equals("_airplay._tcp.")) {
					Log.d("Airplay", "Unknown Service Type: " + service.getServiceType());
				} else if (!service.getServiceName().equals(_nsdManager)) {
					Log.v("Airplay", "Service Found!");
					_nsdManager.resolveService(service, _airTunesResolveListener);
				}
			}

			@Override
			public void onServiceLost(NsdServiceInfo service) {
				Log.e("Airplay", "service lost:" + service);
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.i("Airplay", "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				// On a start or stop failure the listener asks NSD to stop discovery with itself
				// as the listener.
				Log.e("Airplay", "Discovery failed: Error code:" + errorCode);
				_nsdManager.stopServiceDiscovery(this);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e("Airplay", "Discovery failed: Error code:" + errorCode);
				_nsdManager.stopServiceDiscovery(this);
			}
		};

		// The type given here must match the one checked in onServiceFound.
		_nsdManager.discoverServices("_airplay._tcp.", NsdManager.PROTOCOL_DNS_SD, _airTunesDiscoveryListener);
	}
	
	public static void stopAirTunesDiscovery() {
	}
	
	/**
	 * Any id other than 0 selects the dark style. _ThemeId ends up holding the style resource id
	 * and not the given id.
	 */
	public static void SetTheme(int id)
	{
		_ThemeId = id;
		// Writes to a preference file named "NICE_PLAYER" under the key "THEME".
		SharedPreferences settings = getAppContext().getSharedPreferences("NICE_PLAYER", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (id == 0) {
			_context.setTheme(R.style.Theme_NiceTheme_Light);
			_ThemeId = R.style.Theme_NiceTheme_Light;
			id = 0;
		}
		else {
			_context.setTheme(R.style.Theme_NiceTheme_Dark);
			_ThemeId = R.style.Theme_NiceTheme_Dark;
		}
		// Stores the given id as a string, for example 0 for light, or 2 if 2 was passed.
		editor.putString("THEME", String.valueOf(id));
		editor.commit();
	}
	
	public static Context getAppContext() {
		return NicePlayer._context;
	}
	
	/**
	 * Runs one refresh on a background thread; o[0] must be a RemoteDisplays value.
	 */
	private static class UpdateRemoteDisplaysTask extends AsyncTask<Object, Void, Void> {
	    @Override
	    protected Void doInBackground(Object... o) {
	    	RemoteDisplays flag = (RemoteDisplays) o[0];
	    	doUpdateRemoteDisplays(flag);
			return null;
	    }
	}
	
	/**
	 * On the main thread the work goes to an AsyncTask, because doUpdateRemoteDisplays may sleep
	 * while it waits for ControlsService; on any other thread it runs inline and the caller
	 * blocks.
	 */
	public static void updateRemoteDisplays(RemoteDisplays flag) {
		if (Looper.myLooper() == Looper.getMainLooper())
			new UpdateRemoteDisplaysTask().execute(flag);
		else
			doUpdateRemoteDisplays(flag);
	}

	/**
	 * Shows or refreshes the floating controls only while no activity is in front, the feature is
	 * on and the queue is neither stopped nor empty.
	 */
	private static void doUpdateRemoteDisplays(RemoteDisplays flag) {
		if (!InActivity && FloatingEnabled && Queue.STATE != QueueState.STOPED && Queue.STATE != QueueState.PLAYLIST_EMPTY) {
			if (!FloatingControls.isOpen())
				StandOutWindow.show(getAppContext(), FloatingControls.class, StandOutWindow.DEFAULT_ID);
			else
				StandOutWindow.sendData(_context, FloatingControls.class, StandOutWindow.DEFAULT_ID, 0, null, null, 0);
		}
		// Polls every 100 ms until controlServiceConnnection has stored the service. It never
		// gives up, so a bind that never completes keeps the caller here.
		while (_controlsService == null) {
			try {
				Thread.sleep(100);
				Log.v("NicePlayer.class", "while in doupdateDisplays");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Only the ALL flag with the preference on refreshes the notification; widgets are
		// refreshed on every call.
		if (flag == RemoteDisplays.ALL && NotifEnabled)
			_controlsService.updateNotification();
		_controlsService.updateWidgets();
		// Also runs when the previous state was PLAYING, so pausing still updates the lock screen
		// to show paused.
		if (Queue.STATE == QueueState.PLAYING || Queue.PREVIOUS_STATE == QueueState.PLAYING)
			_controlsService.updateLockscreenControls();
	}
	
	/**
	 * One-way switch: nothing shown here sets the flag back to true.
	 */
	public static void disableNotification()
	{
		NicePlayer._isNotificationEnable = false;
	}
	
	public static boolean isInit() {
		return _isInit;
	}
	
	/**
	 * Removes the foreground status with its notification, then cancels the id as well. It needs
	 * ControlsService to be bound, because _controlsService is used without a null check.
	 */
	public static void closeNotif() {
		_controlsService.stopForeground(true);
		NicePlayer._notificationManager.cancel(NicePlayer.NOTIFICATION_ID);
	}
	
	//controls services
	
	private boolean _mIsBound;

	/**
	 * Binds through the application context with BIND_AUTO_CREATE, so the service is created if it
	 * is not running; the connection fills _controlsService later.
	 */
	private void doBindControlsService() {
		Log.v("NicePlayer", "Binding ControlsService.class...");
		_context.bindService(new Intent(this, ControlsService.class), controlServiceConnnection, Context.BIND_AUTO_CREATE);
		_mIsBound = true;
	}

	/**
	 * The flag guards against unbinding a connection that was never bound.
	 */
	private void doUnbindControlsService() {
		if (_mIsBound) {
			_context.unbindService(controlServiceConnnection);
			_mIsBound = false;
		}
	}

	/**
	 * Bound service that owns the notification, widget and lock-screen updates, and that receives
	 * taps on the notification buttons as start commands. Running in the foreground with the
	 * player notification keeps it alive while music plays.
	 */
	public static class ControlsService extends Service implements OnAudioFocusChangeListener {

		private final IBinder mBinder = new LocalBinder();

		@Override
		public IBinder onBind(Intent arg0) {
			return mBinder;
		}

		/**
		 * Local binder that lets same-process clients get the service object directly.
		 */
		public class LocalBinder extends Binder {

			public ControlsService getService() {
				Log.v("NicePlayer", "ControlsService:getService");
				return ControlsService.this;
			}

		}

		@Override
		public void onCreate() {
			super.onCreate();
			Log.v("NicePlayer", "ControlsService:onCreate");
		}

		/**
		 * Handles two kinds of start: key events sent by the notification's pending intents, and a
		 * close request carrying the NOTIFICATION_CLOSE extra. Every path returns START_STICKY, so
		 * the system restarts the service after killing it.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Log.v("NicePlayer", "ControlsService:onStartCommand");
			// Notification buttons send key events straight here, so they bypass the multi-click
			// counting done by MediaButtonEventReceiver.
			if (intent != null && intent.getAction() == Intent.ACTION_MEDIA_BUTTON)
			{
				String action = intent.getAction();
				Log.v("NicePlayer", "ControlsService:onStartCommand");
				// Waits in 200 ms steps until startup has built PlayQueue; this blocks the thread
				// that delivered the command for as long as the wait lasts.
				while (!NicePlayer.isInit())
				{
					Log.v("ControlsService:onStartCommand", "into the command while");
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Each notification button packs exactly one key-up event, and the key code alone
				// picks the queue action.
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()) {
						PlayQueue.playPause();
				}
				if (KeyEvent.KEYCODE_MEDIA_NEXT == keyEvent.getKeyCode()) {
						PlayQueue.next();
				}
				if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyEvent.getKeyCode()) {
						PlayQueue.previous();
				}
				return START_STICKY;
			}
			else if (intent != null && intent.hasExtra("NOTIFICATION_CLOSE")) {
				// Asks for confirmation through NotifCloseActivity only while playing; either way
				// the foreground notification is then removed.
				if (PlayQueue != null && Queue.STATE == QueueState.PLAYING) {
					Intent dialogIntent = new Intent(getBaseContext(), NotifCloseActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(dialogIntent);
				}
				// Passing true removes the notification together with the foreground status.
				stopForeground(true);
			}
			return START_STICKY;
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			
		}

		/**
		 * Cancels every notification of the app, not only the player one, and stops the file
		 * server if it was started.
		 */
		@Override
		public void onDestroy() {
			NotificationManager notifManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancelAll();
			if (FileServer != null)
				FileServer.stop();
		}

		/**
		 * Publishes the current song to the lock screen through a RemoteControlClient; with no
		 * current song it does nothing.
		 */
		public void updateLockscreenControls() {
			Song.SongKey currentSongKey = PlayQueue.getCurrentSongKey();

			if (currentSongKey != null) {
				String SONG;
				String ARTIST;
				String ALBUM;
				@SuppressWarnings("unused")
				String YEAR;
				Bitmap COVER;

				// A null album key marks a loose file: its tags are read through Mp3Song from the
				// song key instead of from the library.
				if (currentSongKey.ALBUM_KEY == null) {
					Mp3Song mp3Song = new Mp3Song(currentSongKey.SONG_KEY);
					// represents the song
					SONG = mp3Song.NAME;
					// represents the group artist (can be an album artist)
					ARTIST = mp3Song.ARTIST;
					// name of album
					ALBUM = mp3Song.ALBUM;
					// year of album
					YEAR = mp3Song.YEAR;
					//cover
					COVER = mp3Song.COVER;
				} else {
					Song song = Library.getSong(currentSongKey);
					Album album = Library.getAlbum(song.KEY);
					// represents the song
					SONG = song.NAME;
					// represents the group artist (can be an album artist)
					ARTIST = Library.getArtist(song.KEY).getName();
					// name of album
					ALBUM = album.getName();
					// year of album
					YEAR = album.getYear();
					COVER = album.getCover(CoverSize.MEDIUM);
				}

				// Requests audio focus and registers the media button receiver again on each call,
				// then sends key presses from the lock screen to that receiver as broadcasts.
				ComponentName myEventReceiver = new ComponentName(NicePlayer.getAppContext(), MediaButtonEventReceiver.class.getName());
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				audioManager.registerMediaButtonEventReceiver(myEventReceiver);
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(myEventReceiver);
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(NicePlayer.getAppContext(), 0, mediaButtonIntent, 0);
				// A new client is built and registered on every update, which replaces the
				// registration made by the previous call.
				RemoteControlClient mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
				mRemoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, SONG)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM)
					.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, COVER)
					.apply();
				// Any state other than PLAYING is shown as paused.
				if (Queue.STATE == QueueState.PLAYING)
					mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				else
					mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
						| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
				audioManager.registerRemoteControlClient(mRemoteControlClient);
			}
		}
		
		/**
		 * Builds or refreshes the player notification and makes the service foreground with it. It
		 * returns the notification, or null when notifications are switched off or no song is
		 * current.
		 */
		@SuppressLint("NewApi")
		public Notification updateNotification() {
			
			Song.SongKey currentSongKey = PlayQueue.getCurrentSongKey();

			// Checked before any lookup, so a disabled or empty state costs no library access.
			if (!_isNotificationEnable || currentSongKey == null) {
				return null;
			}
			
			String SONG;
			String ARTIST;
			String ALBUM;
			String YEAR;
			Bitmap COVER;

			// Same metadata choice as in updateLockscreenControls: loose files read their tags
			// through Mp3Song, and library songs take their album, artist and cover from Library.
			if (currentSongKey.ALBUM_KEY == null) {
				// mp3 case
				Mp3Song mp3Song = new Mp3Song(currentSongKey.SONG_KEY);
				// represents the song
				SONG = mp3Song.NAME;
				// represents the group artist (can be an album artist)
				ARTIST = mp3Song.ARTIST;
				// name of album
				ALBUM = mp3Song.ALBUM;
				// year of album
				YEAR = mp3Song.YEAR;
				//cover
				COVER = mp3Song.COVER;
			} else {
				Song song = Library.getSong(currentSongKey);
				Album album = Library.getAlbum(song.KEY);
				// represents the song
				SONG = song.NAME;
				// represents the group artist (can be an album artist)
				ARTIST = Library.getArtist(song.KEY).getName();
				// name of album
				ALBUM = album.getName();
				// year of album
				YEAR = album.getYear();

				COVER = album.getCover(CoverSize.MEDIUM);
			}

			// A new Notification object is made each call, while the views are reused.
			_notification = new Notification(R.drawable.icon_notif, "Nice Player", 0);

			// The views and their click intents are set up only once, on the first call; later
			// calls only change their images and text.
			if (_notificationView == null) {

				_notificationView = new RemoteViews(NicePlayer.getAppContext().getPackageName(), R.layout.notification);

				Intent previousIntent = new Intent(NicePlayer.getAppContext(), ControlsService.class);
				previousIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
				previousIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
				// The three service intents differ only in their extras, which do not count toward
				// PendingIntent identity, so distinct request codes (0, 1 and 2) keep each button
				// from replacing the others.
				PendingIntent pendingPreviousIntent = PendingIntent.getService(NicePlayer.getAppContext(), 0, previousIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				Intent nextIntent = new Intent(NicePlayer.getAppContext(), ControlsService.class);
				nextIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
				nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
				PendingIntent pendingNextIntent = PendingIntent.getService(NicePlayer.getAppContext(), 1, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				Intent playpauseIntent = new Intent(NicePlayer.getAppContext(), ControlsService.class);
				playpauseIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
				playpauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
				PendingIntent pendingPlaypauseIntent = PendingIntent.getService(NicePlayer.getAppContext(), 2, playpauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				_notificationView.setOnClickPendingIntent(R.id.previous, pendingPreviousIntent);
				_notificationView.setOnClickPendingIntent(R.id.next, pendingNextIntent);
				_notificationView.setOnClickPendingIntent(R.id.playpause, pendingPlaypauseIntent);

				// The close button opens NotifCloseActivity directly in a new task.
				Intent closeIntent = new Intent(NicePlayer.getAppContext(), NotifCloseActivity.class);
				closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
				_notificationView.setOnClickPendingIntent(R.id.close, PendingIntent.getActivity(NicePlayer.getAppContext(), 0, closeIntent, 0));
				// The large layout exists only on Jelly Bean or later, and it is created in the
				// same first-time block as the small one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && _notificationView_big == null) {

					_notificationView_big = new RemoteViews(NicePlayer.getAppContext().getPackageName(), R.layout.notification_big);

					Intent closeIntent_big = new Intent(NicePlayer.getAppContext(), NotifCloseActivity.class);
					closeIntent_big.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
					_notificationView_big.setOnClickPendingIntent(R.id.close, PendingIntent.getActivity(NicePlayer.getAppContext(), 0, closeIntent_big, 0));
					_notificationView_big.setOnClickPendingIntent(R.id.previous, pendingPreviousIntent);
					_notificationView_big.setOnClickPendingIntent(R.id.next, pendingNextIntent);
					_notificationView_big.setOnClickPendingIntent(R.id.playpause, pendingPlaypauseIntent);
				}
			}

			// The small layout first gets the small play or pause icon matching the state.
			if (Queue.STATE == QueueState.PLAYING)
				_notificationView.setImageViewResource(R.id.playpause, R.drawable.pause_dark_small);
			else
				_notificationView.setImageViewResource(R.id.playpause, R.drawable.play_dark_small);
			_notificationView.setImageViewBitmap(R.id.image, COVER);
			_notificationView.setTextViewText(R.id.title, SONG);
			_notificationView.setTextViewText(R.id.infos, ALBUM + " - " + ARTIST);

			// Tapping the notification body brings MainActivity to the front, reusing the existing
			// instance if there is one.
			Intent notificationIntent = new Intent(NicePlayer.getAppContext(), MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(NicePlayer.getAppContext(), 0, notificationIntent, 0);

			_notification.contentIntent = pendingIntent;
			_notification.contentView = _notificationView;

			// The large view is attached only on Jelly Bean or later when the user has not asked
			// for the small form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !NicePlayer.NotifAlwaysSmall) {
				if (Queue.STATE == QueueState.PLAYING)
					_notificationView_big.setImageViewResource(R.id.playpause, R.drawable.pause_dark);
				else
					_notificationView_big.setImageViewResource(R.id.playpause, R.drawable.play_dark);
				_notificationView_big.setImageViewBitmap(R.id.image, COVER);
				_notificationView_big.setTextViewText(R.id.title, SONG);
				_notificationView_big.setTextViewText(R.id.album, ALBUM + " (" + YEAR + ")");
				_notificationView_big.setTextViewText(R.id.artist, ARTIST);

				// In that case the small layout's play/pause icon is switched to the larger
				// drawables as well.
				if (Queue.STATE == QueueState.PLAYING)
					_notificationView.setImageViewResource(R.id.playpause, R.drawable.pause_dark);
				else
					_notificationView.setImageViewResource(R.id.playpause, R.drawable.play_dark);
				_notification.bigContentView = _notificationView_big;
				// Integer.MAX_VALUE sits above the highest priority level, which asks the system
				// to rank the notification as high as possible.
				_notification.priority = Integer.MAX_VALUE;
			}
			
			// Ongoing keeps the notification from being swiped away.
			_notification.flags |= Notification.FLAG_HIGH_PRIORITY;
			_notification.flags |= Notification.FLAG_ONGOING_EVENT;
			_notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Posting with notify and then with startForeground under the same id shows one
			// notification and keeps the service in the foreground.
			_notificationManager.notify(NicePlayer.NOTIFICATION_ID, _notification);
			startForeground(NicePlayer.NOTIFICATION_ID, _notification);

			return _notification;
		}
		
		/**
		 * Calls each widget provider's onUpdate directly, only when widgets of that size are
		 * placed, so no broadcast is involved.
		 */
		public void updateWidgets() {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, Widget4x1.class));
			if (appWidgetIds.length > 0)
				new Widget4x1().onUpdate(this, appWidgetManager, appWidgetIds);
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, Widget4x4.class));
			if (appWidgetIds.length > 0)
				new Widget4x4().onUpdate(this, appWidgetManager, appWidgetIds);
		}

		/**
		 * Audio focus changes are received but cause no action.
		 */
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			
		}

	}
	
	/**
	 * Tells doUpdateRemoteDisplays whether to refresh the notification (ALL) or leave it as it is
	 * (NO_NOTIFICATION).
	 */
	public static enum RemoteDisplays {
		ALL, NO_NOTIFICATION
	}

	//UPNP
	
	private RegistryListener registryListener = new BrowseRegistryListener();
	/**
	 * On connect it rebuilds the renderer list: clear it, add the devices already in the registry,
	 * subscribe to future changes, then start a search. A device can be reported both by the first
	 * pass and by the listener, and deviceAdded replaces such an entry at its position instead of
	 * adding it twice.
	 */
	private ServiceConnection _UPnpServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			UPnPService = (AndroidUpnpService) service;
			Log.v("UPnp", "ServiceConnected");
			
			// Clear the list
			UPnPRendererAdapter.clear();
			
			// Now add all devices to the list we already know about
			for (Device device : UPnPService.getRegistry().getDevices()) {
				((BrowseRegistryListener) registryListener).deviceAdded(device);
			}
			
			// Get ready for future device advertisements
			UPnPService.getRegistry().addListener(registryListener);
			
			// Search asynchronously for all devices, they will respond soon
			UPnPService.getControlPoint().search();
		}
		
		// Only drops the reference; the renderer list keeps its current entries.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			UPnPService = null;
		}
	};
	
	/**
	 * Maps each registry event to deviceAdded or deviceRemoved; a failed discovery removes the
	 * device.
	 */
	class BrowseRegistryListener extends DefaultRegistryListener
	{
		
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
		{
			deviceAdded(device);
		}
		
		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex)
		{
			deviceRemoved(device);
		}
		
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device)
		{
			deviceAdded(device);
		}
		
		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
		{
			Log.v("UPnP", "Device disconnected:" + device.getDetails().getFriendlyName());
			deviceRemoved(device);
		}
		
		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device)
		{
			deviceAdded(device);
		}
		
		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device)
		{
			deviceRemoved(device);
		}
		
		/**
		 * Keeps only devices that offer an AVTransport:1 service, which marks them as able to
		 * render playback. An entry equal to one already in the list is replaced at the same
		 * index, so the order shown stays stable.
		 */
		public void deviceAdded(final Device device)
		{
			Log.v("UPnp", "Device Detected!");
			Runnable run = new Runnable() {
				@Override
				public void run()
				{
					DeviceDisplay d = new DeviceDisplay(device);
					boolean haveAvTransport = false;
					// Loops over the service types and reads the services at the same index,
					// logging each one and setting the flag on a type match.
					for (int i = 0; i < d.device.findServiceTypes().length; i++) {
						Log.v("UPnp Service@" + d.device.getDetails().getFriendlyName(), d.device.findServices()[i].toString());
						if (d.device.findServices()[i].getServiceType().toString().equals("urn:schemas-upnp-org:service:AVTransport:1"))
							haveAvTransport = true;
					}
					if (haveAvTransport) {
						Log.v("UPnp:Adding Device..", "UPnp Service@" + d.device.getDetails().getFriendlyName());
						
						// DeviceDisplay equality follows the wrapped device, so a new wrapper
						// finds the old entry.
						int position = UPnPRendererAdapter.getPosition(d);
						if (position >= 0) {
							// Device already in the list, re-set new value at same position
							UPnPRendererAdapter.remove(d);
							UPnPRendererAdapter.insert(d, position);
						} else
							UPnPRendererAdapter.add(d);
					}
				}
			};
			// Adapter changes run on the UI thread while MainActivity exists; otherwise they run
			// on a new plain thread.
			if (MainActivity._instance != null)
				MainActivity._instance.runOnUiThread(run);
			else
				new Thread(run).start();
		}
		
		/**
		 * Removes the device from the list, and if it was the active renderer, stops playback and
		 * clears the renderer so output no longer goes to it.
		 */
		public void deviceRemoved(final Device device)
		{
			Runnable run = new Runnable() {
				@Override
				public void run()
				{
					UPnPRendererAdapter.remove(new DeviceDisplay(device));
					// A renderer is affected only when its Device equals the removed one.
					if (PlayQueue.Renderer != null && PlayQueue.Renderer.Device.equals(device)) {
						PlayQueue.stop();
						PlayQueue.setRenderer(null);
						Toast.makeText(getAppContext(), device.getDetails().getFriendlyName() + " disconnected", Toast.LENGTH_LONG).show();
					}
				}
			};
			// Posted to the main looper in both branches, so the Toast and the queue calls run on
			// the main thread.
			if (MainActivity._instance != null)
				MainActivity._instance.runOnUiThread(run);
			else
				new Handler(Looper.getMainLooper()).post(run);
		}
	}
	
	/**
	 * List entry for a renderer; it wraps a Device and holds an optional icon.
	 */
	public static class DeviceDisplay
	{
		Device device;
		public Bitmap icon;
		
		public DeviceDisplay(Device device)
		{
			this.device = device;
		}
		
		public Device getDevice()
		{
			return device;
		}
		
		/**
		 * Equality and hashCode follow the wrapped device alone, so two wrappers of one device
		 * count as the same entry in the adapter.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			
			DeviceDisplay that = (DeviceDisplay) o;
			
			return device.equals(that.device);
		}
		
		@Override
		public int hashCode()
		{
			return device.hashCode();
		}
		
		/**
		 * Returns the device's friendly name as the text for this entry.
		 */
		@Override
		public String toString()
		{
			return device.getDetails().getFriendlyName();
		}
	}

	/**
	 * Replaces the whole queue with one song and starts it at index 0.
	 */
	public static void playSong(Song.SongKey sk) {
		PlayQueue.clear();
		PlayQueue.add(sk);
		PlayQueue.setCurrent(0);
		PlayQueue.play(null, 0);
	}
	
	/**
	 * Appends to the end of the queue without changing what is playing.
	 */
	public static void addSongToQueue(Song.SongKey sk) {
		PlayQueue.add(sk);
	}
	
	/**
	 * Handles phone-state, media-key and headset-plug broadcasts and turns each into pause,
	 * resume, next or previous calls on the shared queue.
	 */
	public static class MediaButtonEventReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pauses on ringing only if playing, and resumes on idle only if this code did the
			// pausing.
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (Queue.STATE == QueueState.PLAYING && state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					PlayQueue.playPause();
					_pausedByCall = true;
				}
				else if (_pausedByCall && Queue.STATE != QueueState.PLAYING && state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					PlayQueue.playPause();
					_pausedByCall = false;
				}
			}	
			// Waits in 100 ms steps for startup to finish, then acts on the key and aborts the
			// broadcast so receivers of lower priority do not also act on it.
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				while (!NicePlayer.isInit())
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Key-up events are ignored, so one press counts once.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					// Play/pause and the headset hook are counted and not acted on right away, so
					// one, two or three presses can mean different things.
					if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode() ||
							KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode())  {
						// Only the first press of a window schedules timedTask, so the window runs
						// 500 ms from the first press, not from the last.
						if (_clickCount == 0)
							_clickHandler.postDelayed(timedTask, CLICK_DELAY);
						_clickCount++;
					}
					if (KeyEvent.KEYCODE_MEDIA_NEXT == keyEvent.getKeyCode()) {
						PlayQueue.next();
					}
					if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyEvent.getKeyCode()) {
						PlayQueue.previous();
					}
				}
				// Called on every media-button broadcast, including ignored key-up events.
				this.abortBroadcast();
			}
			else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
		        // The "state" extra is 0 when the headset is unplugged and 1 when it is plugged
		        // in; a missing extra gives -1 and matches neither case.
		        int state = intent.getIntExtra("state", -1); 
		        switch (state) { 
		        case 0:
		            if (Queue.STATE == QueueState.PLAYING) {
						PlayQueue.playPause();
						_pausedByHeadsetUnplug = true;
					}
		            break; 
		        case 1:
		        	if (Queue.STATE != QueueState.PLAYING && _pausedByHeadsetUnplug) {
						PlayQueue.playPause();
						_pausedByHeadsetUnplug = false;
					}
		            break; 
		        }
			}
		}
		
		// one click toggles play/pause, two skip to next, three go back to previous
		private Runnable timedTask = new Runnable() {
			
			@Override
			public void run() {
				// Example: presses at 0, 200 and 400 ms give a count of 3 when the task fires at
				// 500 ms, so previous() runs; four or more presses match no case and do nothing.
				switch (_clickCount) {
					case 1:
						PlayQueue.playPause();
						break;
					case 2:
						PlayQueue.next();
						break;
					case 3:
						PlayQueue.previous();
						break;
				}
				// Resetting here opens a new window, so the next press schedules the task again.
				_clickCount = 0;
			}
		};
		
	}
	
	/**
	 * Returns the style resource id of the current theme, or 0 before any theme has been set.
	 */
	public static int getThemeId() {
		return _ThemeId;
	}
	
	/**
	 * Converts density-independent pixels to pixels and truncates toward zero: 16 dp at density
	 * 2.0 gives 32, and 3 dp at 1.5 gives 4.5, returned as 4.
	 */
	public static int dipToPixels(float dipValue) {
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	
	/**
	 * Stores the bound ControlsService for the static helpers, and clears it on disconnect so that
	 * doUpdateRemoteDisplays waits again.
	 */
	private ServiceConnection controlServiceConnnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			_controlsService = ((ControlsService.LocalBinder) binder).getService();
			Log.v("NicePlayer", "ControlsService Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_controlsService = null;
			Log.v("NicePlayer", "ControlsService DISConnected");
		}
	};
	
}
