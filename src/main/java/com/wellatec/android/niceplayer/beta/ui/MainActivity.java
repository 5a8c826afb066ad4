/*
 * Runs the player's main screen: a pager whose front page switches between the artist collection,
 * a filesystem browser, party mode and preferences, and whose back page holds the queue view, plus
 * a left navigation drawer and a right sliding menu of queue settings. onCreate shows only a
 * loading page. onStart launches WaitingLoadingTask, which reads theme attributes, wires the
 * drawer and pager on the UI thread, and polls until the library and player are ready before
 * onPostExecute swaps in the real pages. Each later front-page switch follows the same order:
 * showLoading(true), a task that installs the new front fragment, then showLoading(false). The
 * static fields are shared with the nested fragments, which return views the activity built
 * beforehand.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.JazzyViewPager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.helper.LastFm;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Artist;
import com.wellatec.android.niceplayer.beta.object.FastLibrairy;
import com.wellatec.android.niceplayer.beta.object.Playlist;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import wei.mark.standout.StandOutWindow;

/**
 * The activity is its own listener for back-stack changes, the action-bar search view and
 * preference changes; the search listeners are attached in onPrepareOptionsMenu and the preference
 * listener by PreferencesFragment.
 */
public class MainActivity extends FragmentActivity implements
		FragmentManager.OnBackStackChangedListener, SearchView.OnQueryTextListener,
		SearchView.OnCloseListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private DrawerLayout _drawerLayout;
	private SlidingMenu _slidingMenu;
	/**
	 * Static so that MainAdapter, the static fragments and the pager callbacks can all reach the
	 * same pager and adapter.
	 */
	private static JazzyViewPager _viewpager;
	private static MainAdapter _pagerAdapter;
	/** Contains the queue view */
	private static BackFragment _backFragment;
	/** Contains artist collection */
	private static CollectionFragment _collectionFragment;

	/**
	 * Created on the background thread of WaitingLoadingTask once the library has loaded, then
	 * returned as the view of every CollectionFragment; the search callbacks filter through its
	 * Adapter.
	 */
	public static ArtistStack _artistStack;
	/**
	 * Inflated in WaitingLoadingTask.onPreExecute and returned by BackFragment; methods that can
	 * run before that null-check it.
	 */
	private static QueueView _queueView;

	/**
	 * Created inside WaitingLoadingTask's UI runnable, so it is null until that runs; onPostCreate
	 * checks for that.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private RelativeLayout mDrawerList;

	/**
	 * The android.app fragment manager, which the v13 FragmentPagerAdapter and the android.app
	 * fragments below work with; assigned in onCreate before the adapter is built.
	 */
	private static FragmentManager _FragmentManager;

	/**
	 * Cache flag for the "open playlist" submenu: cleared when the menu is recreated or a playlist
	 * is saved or deleted, so onPrepareOptionsMenu rebuilds the submenu only after such a change.
	 */
	private boolean MENU_PLAYLIST_UPTODATE = false;
	/**
	 * Group id given to each playlist submenu item; onOptionsItemSelected recognises a playlist
	 * pick by this group and reads the playlist index from the item's order.
	 */
	private static final int MENU_PLAYLIST = 1607;
	/**
	 * Set in onCreate; the static fragments use it as inflater context, preference listener and
	 * owner of FetchArtTask.
	 */
	public static MainActivity _instance = null;

	private Handler mHandler = new Handler();

	/**
	 * True while the pager shows page 1 (the queue); it decides the menu contents, the drawer lock
	 * and what back does.
	 */
	private boolean mShowingBack = false;
	/**
	 * True while PreferencesFragment is the front page; ShowCollection and ShowFilesystem clear it
	 * and remove the background colour ShowPreferences painted.
	 */
	private boolean _showingPrefs = false;

	/**
	 * Set through registerID3EditorView; while non-null, back and flipping first close the editor.
	 */
	private static ID3EditorView _id3EditorView = null;

	/**
	 * The colours and drawables below are read from the current theme's attributes in
	 * WaitingLoadingTask and stay at their defaults until it runs; a missing colour attribute
	 * yields -1.
	 */
	public static int PRIMARY_BG_COLOR;
	public static int PRIMARY_COLOR;
	public static int SECONDARY_COLOR;
	public static int NOTIF_ACT_CLOSE = -1;

	public static Drawable PIN;
	public static Drawable NO_PIN;
	public static Drawable CARD_SHADOW;
	public static Drawable WINDOWN_BACKGROUND;
	public static Drawable FS_PLAY;
	public static Drawable FS_QUEUE;

	/**
	 * The "download_art" preference, kept so FetchArtTask can show progress in its title and
	 * summary while preferences are visible.
	 */
	private static Preference _prefsArtButton;

	/**
	 * Null only before the first onStart; onResume starts a new task if onStop cancelled this one.
	 */
	private WaitingLoadingTask _waitingLoadingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the layout and
		// the attributes read later resolve against it.
		setTheme(NicePlayer.getThemeId());
		// Passing null instead of the saved state means no fragments from an earlier instance are
		// restored, so the pager always starts again from the loading page.
		super.onCreate(null);

		_instance = this;
		// Window features have to be requested before setContentView; these enable the progress
		// indicators that RefreshTask later hides.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		_FragmentManager = this.getFragmentManager();

		setContentView(R.layout.main_activity);

		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);
		_viewpager = (JazzyViewPager) findViewById(R.id.viewpager);

		// The adapter starts in loading mode, so the pager holds a single LoadingFragment until
		// WaitingLoadingTask finishes.
		_pagerAdapter = new MainAdapter();
		_pagerAdapter.showLoading(true);
		_viewpager.setAdapter(_pagerAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Setting the framework's private static permanent-menu-key flag to false makes the action
		// bar show its overflow button even on devices with a hardware menu key; any reflection
		// failure is ignored and the default behaviour stays.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}

		// The floating controls are closed while this screen is visible; onPause shows them again
		// when playback is running.
		if (FloatingControls.isOpen()) {
			StandOutWindow.closeAll(NicePlayer.getAppContext(),
					FloatingControls.class);
		}

		// Runs only on the first start: the task reference stays non-null afterwards, even when
		// cancelled, so the sliding menu is attached once per activity.
		if (_waitingLoadingTask == null) {
			_waitingLoadingTask = new WaitingLoadingTask();
			_waitingLoadingTask.execute();

			// Opens from the right and ignores swipes over the content, so it only opens through
			// the queue-settings action; it leaves a 90-pixel strip of content visible and does
			// not fade.
			_slidingMenu = new SlidingMenu(this);
			_slidingMenu.setMode(SlidingMenu.RIGHT);
			_slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			_slidingMenu.setShadowWidth(16);
			_slidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
			_slidingMenu.setBehindOffset(90);
			_slidingMenu.setFadeDegree(0f);
			_slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW,
					true);
		}

		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set true here and false in onPause, so it follows whether this activity is in the
		// foreground.
		NicePlayer.InActivity = true;
		
		// onStop cancels a task still running, and a cancelled AsyncTask never reaches
		// onPostExecute, so a fresh task is started to finish loading.
		if (_waitingLoadingTask.isCancelled()) {
			_waitingLoadingTask = new WaitingLoadingTask();
			_waitingLoadingTask.execute();
		}
		
		// The queue view is only reactivated when it is the page on screen and the queue is
		// playing.
		if (_queueView != null && mShowingBack
				&& Queue.STATE == Queue.QueueState.PLAYING)
			_queueView.setIsActive(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NicePlayer.InActivity = false;

		// When the user leaves this screen during playback and floating controls are enabled, the
		// floating window is shown unless it is already open.
		if (NicePlayer.FloatingEnabled && Queue.STATE == Queue.QueueState.PLAYING
				&& !(FloatingControls.isOpen()))
			StandOutWindow.show(NicePlayer.getAppContext(),
					FloatingControls.class, StandOutWindow.DEFAULT_ID);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

		// cancel(true) interrupts the background thread; the sleeps in doInBackground catch the
		// interruption and return early.
		if (_waitingLoadingTask.getStatus() == AsyncTask.Status.RUNNING)
			_waitingLoadingTask.cancel(true);

		// The queue view stays inactive while the activity is stopped; onResume or manageViewState
		// turn it back on.
		if (_queueView != null)
			_queueView.setIsActive(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The preferences page registered this activity; a relaunched one registers itself.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		// Clears the callbacks from background drawables to their views across the whole pager
		// tree and empties its view groups, then asks for a collection.
		unbindDrawables(findViewById(R.id.viewpager));
		Runtime.getRuntime().gc();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Walks the tree depth first, children before their parent, clearing each background
	 * drawable's callback and then removing the group's children.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// View groups such as AdapterView throw UnsupportedOperationException from
			// removeAllViews; that is ignored and the walk goes on.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {

			}
		}
	}

	/* OPTION MENU CODE */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before the library is loaded most actions are hidden and the method returns early, so no
		// branch below touches NicePlayer.Library or the search view.
		if (NicePlayer.Library == null || !NicePlayer.Library.isLoaded()) {
			menu.findItem(R.id.menu_playlist).setVisible(false);
			menu.findItem(R.id.menu_queue_clear).setVisible(false);
			menu.findItem(R.id.menu_queue_settings).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.menu_done).setVisible(false);
			return true;
		}

		// The cases are checked in priority order: an open drawer first, then the queue page, then
		// preferences, and otherwise the collection state.
		if ((_drawerLayout != null && _drawerLayout != null
				&& mDrawerList != null && _drawerLayout
					.isDrawerVisible(mDrawerList))) {
			menu.findItem(R.id.menu_playlist).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.menu_done).setVisible(false);
			menu.findItem(R.id.menu_queue_clear).setVisible(false);
			menu.findItem(R.id.menu_queue_settings).setVisible(false);
			menu.findItem(R.id.menu_save_playlist).setVisible(false);
		}

		else if (mShowingBack) {
			menu.findItem(R.id.menu_playlist).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);

			menu.findItem(R.id.menu_queue_clear).setVisible(true);
			menu.findItem(R.id.menu_queue_settings).setVisible(true);
			menu.findItem(R.id.menu_save_playlist).setVisible(true);
			menu.findItem(R.id.menu_done).setVisible(false);

			MenuItem open = menu.findItem(R.id.menu_open_playlist);
			open.setVisible(true);
			Menu sub = open.getSubMenu();
			// The submenu is rebuilt only when the flag is cleared; each item's order is the
			// playlist index and its label reads, for example, "Rock - 12 songs".
			if (!MENU_PLAYLIST_UPTODATE) {
				sub.clear();
				ArrayList<Playlist> playlists = NicePlayer.Library
						.getPlaylists();
				for (int i = 0; i < playlists.size(); i++) {
					Playlist pl = playlists.get(i);
					sub.add(MENU_PLAYLIST, Menu.NONE, i, pl.NAME + " - "
							+ pl.getSongs().size() + " songs");
				}
				MENU_PLAYLIST_UPTODATE = true;
			}
		}

		else if (_showingPrefs) {
			menu.findItem(R.id.menu_playlist).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.menu_queue_clear).setVisible(false);
			menu.findItem(R.id.menu_queue_settings).setVisible(false);
			menu.findItem(R.id.menu_open_playlist).setVisible(false);
			menu.findItem(R.id.menu_save_playlist).setVisible(false);
			menu.findItem(R.id.menu_done).setVisible(true);
		}

		else {
			menu.findItem(R.id.menu_playlist).setVisible(true);
			menu.findItem(R.id.action_search).setVisible(true);
			// The search listeners are attached each time the default state is prepared, since the
			// action view comes from the current menu.
			SearchView mSearchView = (SearchView) menu.findItem(
					R.id.action_search).getActionView();
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setOnCloseListener(this);

			menu.findItem(R.id.menu_queue_clear).setVisible(false);
			menu.findItem(R.id.menu_queue_settings).setVisible(false);
			menu.findItem(R.id.menu_open_playlist).setVisible(false);
			menu.findItem(R.id.menu_save_playlist).setVisible(false);
			menu.findItem(R.id.menu_done).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// A freshly inflated menu has an empty playlist submenu, so the flag is cleared to force a
		// rebuild in onPrepareOptionsMenu.
		MENU_PLAYLIST_UPTODATE = false;
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null)
			return false;

		// Drawer toggle
		if (!mShowingBack && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// quit preference view
		else if (item.getItemId() == R.id.menu_done) {
			ShowCollection();
			return true;
		}

		// Arrow back to collection or close sliding panel
		else if (item.getItemId() == android.R.id.home && mShowingBack) {
			if (_slidingMenu.isMenuShowing())
				_slidingMenu.showContent();
			else
				flipCard();
			return true;
		}

		// Go to queue view
		else if (item.getItemId() == R.id.menu_playlist) {
			// This action only flips towards the queue; it does nothing when the queue is already
			// showing.
			if (!mShowingBack)
				flipCard();
			return true;
		}

		// Show queue settings
		else if (item.getItemId() == R.id.menu_queue_settings) {
			// Toggles the right-hand settings panel, the only way it opens since swipes over the
			// content are disabled.
			if (_slidingMenu.isMenuShowing())
				_slidingMenu.showContent();
			else
				_slidingMenu.showMenu();
			return true;
		}

		// Clear Queue
		else if (item.getItemId() == R.id.menu_queue_clear) {
			NicePlayer.PlayQueue.clear();
			return true;
		}

		// Save Queue to playlist
		else if (item.getItemId() == R.id.menu_save_playlist) {

			// The save dialog has two modes switched by the arrow or its label: closed, the user
			// types a new name; open, the name field is disabled and filled from the chosen
			// existing playlist, the delete button shows, and Ok passes that playlist's index.
			AlertDialog.Builder alertSave = new AlertDialog.Builder(this);
			alertSave.setTitle("New Playlist");
			alertSave.setMessage("Playlist name :");

			final View infosView = View.inflate(this, R.layout.playlist_save_dialog,
					null);
			alertSave.setView(infosView);

			final ImageView more = (ImageView) infosView.findViewById(R.id.more);
			final TextView moreText = (TextView) infosView
					.findViewById(R.id.more_text);
			final EditText input = (EditText) infosView.findViewById(R.id.name);
			final Spinner spinner = (Spinner) infosView
					.findViewById(R.id.spinner);
			final ImageButton delete = (ImageButton) infosView
					.findViewById(R.id.delete);

			// The mode is stored as a tag on the dialog view so that the toggle listener and the
			// Ok handler read the same value.
			infosView.setTag(R.id.isOpen, false);

			final ArrayList<String> playlistsString = new ArrayList<String>();
			ArrayList<Playlist> playlists = NicePlayer.Library.getPlaylists();
			for (int i = 0; i < playlists.size(); i++) {
				Playlist pl = playlists.get(i);
				playlistsString.add(pl.NAME);
			}
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, playlistsString);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Picking an existing playlist copies its name into the field, so saving in
					// open mode keeps that playlist's name.
					input.setText(playlistsString.get(pos));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertConfirm = new AlertDialog.Builder(
							MainActivity.this);
					alertConfirm.setTitle("Delete Playlist");
					alertConfirm
							.setMessage("Are you sure you want to delete this Playlist?");

					alertConfirm.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Deletes by spinner position, which matches the library order
									// because the adapter was filled from getPlaylists in the same
									// order; the adapter is then refilled and the submenu marked
									// stale.
									NicePlayer.Library.deletePlaylist(spinner
											.getSelectedItemPosition());
									ArrayList<Playlist> playlists = NicePlayer.Library
											.getPlaylists();
									adapter.clear();
									for (int i = 0; i < playlists.size(); i++) {
										Playlist pl = playlists.get(i);
										adapter.add(pl.NAME);
									}
									MENU_PLAYLIST_UPTODATE = false;
								}
							});

					alertConfirm.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					alertConfirm.show();
				}
			});

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Closing the mode re-enables and empties the name field and rotates the arrow
					// from 90 back to 0 degrees about its centre over 100 ms; fillAfter keeps the
					// final angle after the animation.
					if ((Boolean) infosView.getTag(R.id.isOpen) == true) {
						infosView.setTag(R.id.isOpen, false);
						input.setEnabled(true);
						RotateAnimation ra = new RotateAnimation(90, 0,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						ra.setDuration(100);
						ra.setFillAfter(true);
						more.startAnimation(ra);
						input.setText("");
						spinner.setVisibility(View.GONE);
						delete.setVisibility(View.GONE);
					} else {
						infosView.setTag(R.id.isOpen, true);
						input.setEnabled(false);
						RotateAnimation ra = new RotateAnimation(0, 90,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						ra.setDuration(100);
						ra.setFillAfter(true);
						more.startAnimation(ra);
						spinner.setVisibility(View.VISIBLE);
						delete.setVisibility(View.VISIBLE);
					}
				}
			};

			more.setOnClickListener(listener);
			moreText.setOnClickListener(listener);

			alertSave.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Stays -1 unless the dialog is in open mode, where it becomes the
							// selected playlist's position; both values go to
							// saveCurrentQueueAsM3u with the typed name.
							int eraseIndex = -1;
							if ((Boolean) infosView.getTag(R.id.isOpen) == true)
								eraseIndex = spinner.getSelectedItemPosition();
							NicePlayer.Library.saveCurrentQueueAsM3u(
									input.getText().toString(), eraseIndex);
							MENU_PLAYLIST_UPTODATE = false;
						}
					});

			alertSave.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alertSave.setCancelable(true);
			alertSave.show();
		}

		// Open Playlist from list
		if (item.getGroupId() == MENU_PLAYLIST) {
			NicePlayer.PlayQueue.loadPlaylist(item.getOrder());
		}

		// Reached by the save dialog, by playlist picks and by any unhandled item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in order: close the ID3 editor, close the settings panel, then close an
		// open drawer and, on the queue page, return to the front page; only on the front page
		// does the default back behaviour run, even when a drawer was just closed.
		if (_id3EditorView != null)
			_id3EditorView.Close();
		else if (_slidingMenu.isMenuShowing())
			_slidingMenu.showContent();
		else {
			if (_drawerLayout.isDrawerOpen(mDrawerList))
				_drawerLayout.closeDrawers();

			if (mShowingBack) {
				if (_id3EditorView != null)
					_id3EditorView.Close();
				// Jumps to the front page without a smooth scroll, then updates the drawer, queue
				// view and menu to match.
				_viewpager.setCurrentItem(0);
				mShowingBack = false;
				manageViewState();
			} else
				super.onBackPressed();
		}
	}

	@Override
	public void onBackStackChanged() {
		// The back page is taken to be showing whenever the fragment back stack is not empty;
		// returning to an empty stack unlocks the drawer and restores its indicator.
		mShowingBack = (_FragmentManager.getBackStackEntryCount() > 0);
		if (!mShowingBack) {
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.syncState();
			invalidateOptionsMenu();
		}
	}

	/**
	 * The editor view is inflated and initialised with this activity and the album key, then added
	 * on top of the container's existing children.
	 */
	public void openID3Editor(String albumKey) {
		FrameLayout container = (FrameLayout) findViewById(R.id.container);
		ID3EditorView view = (ID3EditorView) LayoutInflater.from(this).inflate(
				R.layout.id3_editor_view, null);
		view.init(this, albumKey);
		container.addView(view);
	}

	/**
	 * Brings the drawer lock, toggle indicator, queue-view activity and menu into line with
	 * mShowingBack; it needs mDrawerToggle and _queueView, so it only works once
	 * WaitingLoadingTask has set them up.
	 */
	public void manageViewState() {
		if (mShowingBack) {
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			_queueView.setIsActive(true);
		} else {
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			_queueView.setIsActive(false);
		}

		mDrawerToggle.syncState();
		invalidateOptionsMenu();
	}

	/**
	 * Flips between the two pages with a smooth scroll; leaving the queue closes any open ID3
	 * editor and deactivates the queue view before the state update.
	 */
	private void flipCard() {
		if (mShowingBack) {
			if (_id3EditorView != null)
				_id3EditorView.Close();
			_queueView.setIsActive(false);
			_viewpager.setCurrentItem(0, true);
			mShowingBack = false;
			manageViewState();
		} else {
			mShowingBack = true;
			_viewpager.setCurrentItem(1, true);
			manageViewState();
		}
	}

	/**
	 * Party mode uses a separate loading overlay instead of the pager's loading page;
	 * LoadingPartyModeTask hides it when done.
	 */
	public void ShowPartyMode() {
		findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		new LoadingPartyModeTask().execute();
	}

	/**
	 * The pager background is painted with the theme colour while preferences are shown;
	 * showLoading(true) runs first so the current front fragment is removed before the task
	 * replaces it.
	 */
	public void ShowPreferences() {
		_showingPrefs = true;
		_pagerAdapter.showLoading(true);
		findViewById(R.id.viewpager).setBackgroundColor(MainActivity.PRIMARY_BG_COLOR);
		new LoadingPreferencesTask().execute();
	}

	/**
	 * Leaving preferences clears the flag and the painted background before the usual loading,
	 * install and show sequence.
	 */
	public void ShowFilesystem() {

		if (_showingPrefs) {
			_showingPrefs = false;
			findViewById(R.id.viewpager).setBackgroundDrawable(null);
		}

		_pagerAdapter.showLoading(true);
		new LoadingFilesytemTask().execute();
	}

	public void ShowCollection() {

		if (_showingPrefs) {
			_showingPrefs = false;
			findViewById(R.id.viewpager).setBackgroundDrawable(null);
		}

		_pagerAdapter.showLoading(true);
		new LoadingCollectionTask().execute();
	}

	public void registerID3EditorView(ID3EditorView v) {
		_id3EditorView = v;
	}

	/**
	 * Runs the library reload off the UI thread; RefreshTask then refreshes the queue and
	 * collection views.
	 */
	public void updateViews() {
		new RefreshTask().execute();
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Narrows the artist list as the user types; returning false leaves the search view's
		// default handling in place.
		_artistStack.Adapter.getFilter().filter(query);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		// Closing the search view filters with an empty query, restoring the artist list.
		_artistStack.Adapter.getFilter().filter("");
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A theme change stores the new theme and relaunches the app's launch intent with
		// CLEAR_TOP and the "THEME" action, so the new activity's WaitingLoadingTask opens
		// preferences straight away; the theme value is stored as a string and parsed to an int.
		if (key.equals("Theme")) {
			NicePlayer.SetTheme(Integer.parseInt(sharedPreferences.getString(
					"Theme", "0")));
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setAction("THEME");
			startActivity(i);
		} else if (key.equals("FloatingEnabled")) {
			// Each remaining key copies its preference into the matching NicePlayer field, using
			// the same default as the lookup.
			NicePlayer.FloatingEnabled = sharedPreferences.getBoolean(
					"FloatingEnabled", true);
		} else if (key.equals("NotifEnabled")) {
			NicePlayer.NotifEnabled = sharedPreferences.getBoolean(
					"NotifEnabled", true);
		} else if (key.equals("NotifAlwaysSmall")) {
			NicePlayer.NotifAlwaysSmall = sharedPreferences.getBoolean(
					"NotifAlwaysSmall", false);
		} else if (key.equals("EqualizerEnabled")) {
			NicePlayer.EqualizerEnabled = sharedPreferences.getBoolean(
					"EqualizerEnabled", false);
		} else if (key.equals("EqualizerPreset")) {
			NicePlayer.EqualizerPreset = sharedPreferences.getInt(
					"EqualizerPreset", 0);
		} else if (key.equals("HideTrackNumber")) {
			NicePlayer.HideTrackNumber = sharedPreferences.getBoolean(
					"HideTrackNumber", false);
			// The queue list is redrawn so track numbers appear or disappear at once.
			Queue.ADAPTER.notifyDataSetChanged();
		} else if (key.equals("AlwaysExpandCard")) {
			NicePlayer.AlwaysExpandCard = sharedPreferences.getBoolean(
					"AlwaysExpandCard", false);
		} else if (key.equals("WidgetTheme")) {
			NicePlayer.WidgetTheme = Integer.parseInt(sharedPreferences
					.getString("WidgetTheme", "0"));
			// Widget appearance is refreshed on the remote displays without touching the
			// notification.
			NicePlayer.updateRemoteDisplays(NicePlayer.RemoteDisplays.NO_NOTIFICATION);
		}
	}

	/* FRAGMENT TASKS */

	/** Pager adapter holding the front and back fragments or the loading view */
	private class MainAdapter extends FragmentPagerAdapter {
		private Fragment _frontFragment;
		private Fragment _loadingFragment;
		private boolean _showLoading = false;

		public MainAdapter() {
			// Depends on _FragmentManager, which onCreate assigns before building the adapter.
			super(_FragmentManager);
		}

		public Object instantiateItem(ViewGroup container, int position) {
			// Registers each page object with the pager for its position, which the pager's
			// transition effect uses.
			Object obj = super.instantiateItem(container, position);
			_viewpager.setObjectForPosition(obj, position);
			return obj;
		}

		/**
		 * Called if the main ArtistStack is loading
		 */
		public void showLoading(boolean show) {
			// FragmentPagerAdapter reattaches a cached fragment for a position if one is still in
			// the manager, so the fragment being replaced is removed first; that makes the pager
			// call getItem again for position 0.
			_showLoading = show;
			if (show) {
				if (_frontFragment != null)
					_FragmentManager
							.beginTransaction()
							.remove(_frontFragment)
							.disallowAddToBackStack()
							.commit();

			} else {
				if (_loadingFragment != null)
					_FragmentManager
							.beginTransaction()
							.remove(_loadingFragment)
							.disallowAddToBackStack()
							.commit();
			}
			// notifyDataSetChanged makes the pager consult getItemPosition; the menu is refreshed
			// for the new state and the pager returns to the front page.
			notifyDataSetChanged();
			invalidateOptionsMenu();
			_viewpager.setCurrentItem(0);
		}

		@Override
		public int getItemPosition(Object object) {
			// Only the outgoing fragment gets POSITION_NONE: after showLoading(false) the
			// LoadingFragment at 0 is dropped and position 0 is rebuilt from _frontFragment, while
			// the back fragment stays unchanged.
			if (!_showLoading && object instanceof LoadingFragment)
				return POSITION_NONE;
			else if (_showLoading && object == _frontFragment)
				return POSITION_NONE;
			else
				return POSITION_UNCHANGED;
		}

		/**
		 * Only stores the fragment; it appears at the next showLoading(false), and
		 * showLoading(true) must run before this so the previous front fragment is still the one
		 * removed.
		 */
		public void setFrontFragment(Fragment frag) {
			_frontFragment = frag;
		}

		@Override
		public int getCount() {
			return _showLoading ? 1 : 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (_showLoading) {
				// A new loading fragment is made for each loading phase; the media-scanner flag is
				// set now, before the manager runs onCreate, where it is read.
				_loadingFragment = new LoadingFragment();
				((LoadingFragment) _loadingFragment).manageMediaScanner();
				fragment = _loadingFragment;
			} else
				// 0 = front, 1 = back
				fragment = (position == 1) ? _backFragment : _frontFragment;

			return fragment;
		}
	}

	/**
	 * Has no state of its own and returns the shared queue view.
	 */
	public static class BackFragment extends android.app.Fragment {
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/** Called when Android try to create the fragment view */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			return _queueView;
		}
	}

	/** Simple Fragment which contains the artist collection stack */
	@SuppressLint("ValidFragment")
	public static class CollectionFragment extends android.app.Fragment {
		private View _view;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/** Called when Android try to create the fragment view */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Returns the shared artist stack built by WaitingLoadingTask.
			return _artistStack;
		}

		public void onDestroy() {
			super.onDestroy();
		}
	}

	@SuppressLint("ValidFragment")
	public static class LoadingFragment extends android.app.Fragment {
		private View _view;
		private boolean _mediaScannerMessage = false;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The splash is inflated in onCreate with the activity as context, and the scanner
			// message is chosen then because manageMediaScanner runs before this.
			_view = LayoutInflater.from(MainActivity._instance).inflate(
					R.layout.loading_splash, null, false);

			if (_mediaScannerMessage)
				((TextView) _view.findViewById(R.id.loading_text))
						.setText("Android is Scanning your files \nIt's can take several minutes");
		}

		/** Called when Android try to create the fragment view */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return _view;
		}

		public void manageMediaScanner() {
			// Only ever sets the flag; each loading phase gets a new fragment, so it starts false.
			if (FastLibrairy.IsWaitingMediaScanner)
				_mediaScannerMessage = true;
		}
	}

	@SuppressLint("ValidFragment")
	public class FilesystemFragment extends android.app.Fragment {
		private FilesystemView _view;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getActivity().getApplicationContext();
			_view = (FilesystemView) LayoutInflater.from(MainActivity.this)
					.inflate(R.layout.filesystem_view, null);
			_view.init();
		}

		/** Called when Android try to create the fragment view */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return _view;
		}

	}

	@SuppressLint("ValidFragment")
	public class PartyModeFragment extends android.app.Fragment {
		private View _view;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The party mode view is built with the application context in onCreate and returned
			// unchanged afterwards.
			_view = new PartyModeView(getActivity().getApplicationContext());
		}

		/** Called when Android try to create the fragment view */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return _view;
		}
	}

	/**
	 * Loads the preference screen, hooks the artwork preference to a FetchArtTask that downloads
	 * art for every album and artist, and registers the activity for preference changes, which
	 * onDestroy undoes.
	 */
	public static class PreferencesFragment extends PreferenceFragment {
		public static final String TAG = "PreferenceFragment";

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences);
			_prefsArtButton = getPreferenceManager()
					.findPreference("download_art");
			_prefsArtButton
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							_instance.new FetchArtTask(false)
									.execute(new Boolean[] { false });
							return true;
						}
					});

			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(_instance);
		}
	}

	private class WaitingLoadingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Inflated on the UI thread before the background work so the queue view exists before
			// BackFragment, onResume or the pager callbacks use it.
			_queueView = (QueueView) LayoutInflater.from(MainActivity.this)
					.inflate(R.layout.queue_view, null);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The order of this attribute array fixes the indexes 0 to 9 read below; changing one
			// means changing the other.
			TypedArray ta = getTheme().obtainStyledAttributes(
					new int[] { R.attr.primaryBackgroundColor,
							R.attr.primaryColor, R.attr.secondaryColor,
							R.attr.pinDrawable, R.attr.noPinDrawable,
							R.attr.cardShadowColor, R.attr.windowBackground,
							R.attr.dialogTheme, R.attr.playNowIcon,
							R.attr.queueNowIcon });

			PRIMARY_BG_COLOR = ta.getColor(0, -1);
			PRIMARY_COLOR = ta.getColor(1, -1);
			SECONDARY_COLOR = ta.getColor(2, -1);
			PIN = ta.getDrawable(3);
			NO_PIN = ta.getDrawable(4);
			CARD_SHADOW = ta.getDrawable(5);
			WINDOWN_BACKGROUND = ta.getDrawable(6);
			// Keeps the attribute's resource id, with 0 if it is missing, instead of resolving a
			// value.
			NOTIF_ACT_CLOSE = ta.getResourceId(7, 0);
			FS_PLAY = ta.getDrawable(8);
			FS_QUEUE = ta.getDrawable(9);

			// The typed array must be recycled once its values are read.
			ta.recycle();

			// The views are set up on the UI thread; only the waits below stay in the background.
			runOnUiThread(new Runnable() {
				public void run() {
					// The drawer toggle redraws the menu on open and close so onPrepareOptionsMenu
					// can hide the actions while the drawer is visible; its indicator stays
					// disabled until onPostExecute.
					mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this,
							_drawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
							R.string.drawer_close) {

						/**
						 * Called when a drawer has settled in a completely closed
						 * state.
						 */
						public void onDrawerClosed(View view) {
							invalidateOptionsMenu();
						}

						/**
						 * Called when a drawer has settled in a completely open state.
						 */
						public void onDrawerOpened(View drawerView) {
							invalidateOptionsMenu();
						}
					};

					_drawerLayout.setDrawerListener(mDrawerToggle);
					mDrawerToggle.setDrawerIndicatorEnabled(false);

					TextView collection_item = (TextView) findViewById(R.id.collection);
					collection_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_drawerLayout.closeDrawers();
							ShowCollection();
						}
					});

					TextView filesystem_item = (TextView) findViewById(R.id.filesystem);
					filesystem_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_drawerLayout.closeDrawers();
							ShowFilesystem();
						}
					});

					TextView partymode_item = (TextView) findViewById(R.id.partymode);
					partymode_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_drawerLayout.closeDrawers();
							ShowPartyMode();
						}
					});

					TextView preferences_item = (TextView) findViewById(R.id.preferences);
					preferences_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_drawerLayout.closeDrawers();
							ShowPreferences();
						}
					});

					Button downloadCover = (Button) findViewById(R.id.art_button);
					downloadCover.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new FetchArtTask(true).execute();
						}
					});

					// The back fragment and the first collection front fragment are prepared here,
					// but the pager keeps showing the loading page until showLoading(false).
					_backFragment = new BackFragment();
					_pagerAdapter.setFrontFragment(new CollectionFragment());

					_viewpager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
					_viewpager
							.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

								@Override
								public void onPageScrollStateChanged(int state) {
									// When a swipe settles, mShowingBack follows the page index, 0
									// for the front and 1 for the queue, so swiping updates the
									// state the same way flipCard does.
									if (state == ViewPager.SCROLL_STATE_IDLE) {
										if (_viewpager.getCurrentItem() == 0)
											mShowingBack = false;
										else
											mShowingBack = true;

										manageViewState();
									}
								}

								@Override
								public void onPageScrolled(int position,
										float positionOffset, int positionOffsetPixels) {
									// The queue view is deactivated while the pages move;
									// manageViewState reactivates it once the pager settles on
									// page 1.
									if (_queueView.Active)
										_queueView.setIsActive(false);
								}

								@Override
								public void onPageSelected(int position) {
								}
							});
				}
			});

			// Polls every 100 ms until the library has loaded; an interruption from onStop's
			// cancel ends the task early and leaves _artistStack unset.
			while (NicePlayer.Library == null || !NicePlayer.Library.isLoaded()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}

			// Built only after the library is loaded.
			_artistStack = new ArtistStack();

			ArtistView.resetColor();

			// Force wait player init
			while (!NicePlayer.isInit()) {
				try {
					System.gc();
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}	
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Start preferences when theme was changed
			String action = getIntent().getAction();
			// After a theme relaunch the preferences page opens directly; otherwise the collection
			// fragment prepared in the runnable replaces the loading page.
			if (action != null && action.equalsIgnoreCase("THEME"))
				ShowPreferences();
			else
				_pagerAdapter.showLoading(false);
			((TextView) findViewById(R.id.version)).setText("Version "
					+ NicePlayer.VERSION);
			

			// The settings panel content and the queue view's initialisation wait until loading is
			// complete.
			_slidingMenu.setMenu(new QueueSettingsView(MainActivity.this,
					MainActivity.this));
			_queueView.init(MainActivity.this);
			mDrawerToggle.syncState();

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			// The drawer indicator is only enabled once the real pages are in place.
			mDrawerToggle.setDrawerIndicatorEnabled(true);

			RateMeMaybe rmm = new RateMeMaybe(MainActivity.this);
			rmm.setPromptMinimums(5, 0, 10, 3);
			rmm.run();
		}
	}

	/**
	 * This class display a loading view to wait the collection loading
	 */
	private class LoadingCollectionTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Installs a new collection front fragment, waits in 100 ms steps until the drawer has
		 * closed, then swaps out the loading page on the UI thread.
		 */
		Fragment _fragment;

		@Override
		protected Void doInBackground(Void... params) {
			_pagerAdapter.setFrontFragment(new CollectionFragment());
			while (_drawerLayout.isDrawerOpen(mDrawerList))
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			_pagerAdapter.showLoading(false);
		}
	}

	/**
	 * This class display a loading view to wait the filesystem loading
	 */
	private class LoadingFilesytemTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Waits for the drawer to close before creating the filesystem fragment and making it the
		 * front fragment.
		 */
		FilesystemFragment _fragment;

		@Override
		protected Void doInBackground(Void... params) {
			while (_drawerLayout.isDrawerOpen(mDrawerList))
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			_fragment = new FilesystemFragment();
			_pagerAdapter.setFrontFragment(_fragment);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			_pagerAdapter.showLoading(false);
		}
	}

	private class LoadingPreferencesTask extends AsyncTask<Void, Void, Void> {
		private Fragment _fragment;

		@Override
		protected void onPreExecute() {
			// The preferences fragment is created on the UI thread before the background wait.
			_fragment = new PreferencesFragment();
		}

		@Override
		protected Void doInBackground(Void... params) {
			_pagerAdapter.setFrontFragment(_fragment);

			while (_drawerLayout.isDrawerOpen(mDrawerList))
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			_pagerAdapter.showLoading(false);
		}
	}

	/**
	 * Builds the party-mode fragment in the background, then swaps it in on the UI thread and
	 * hides the overlay.
	 */
	private class LoadingPartyModeTask extends
			AsyncTask<Void, Void, PartyModeFragment> {

		@Override
		protected PartyModeFragment doInBackground(Void... params) {
			return new PartyModeFragment();
		}

		@Override
		protected void onPostExecute(PartyModeFragment fragment) {
			// showLoading(true) removes the current front fragment while it is still referenced,
			// then the new fragment is stored and showLoading(false) replaces the loading page
			// with it.
			_pagerAdapter.showLoading(true);
			_pagerAdapter.setFrontFragment(fragment);
			_pagerAdapter.showLoading(false);
			findViewById(R.id.loading_view).setVisibility(View.GONE);
		}
	}

	/**
	 * Downloads covers and artist art through LastFm; onlyMissing is true from the drawer button,
	 * limiting the work to items without art, and false from preferences, covering everything.
	 */
	class FetchArtTask extends AsyncTask<Boolean, Integer, Void> {
		private boolean _onlyMissing = false;
		private TextView _updateTv;
		private ArrayList<Album> _albums;
		private ArrayList<Artist> _artists;

		public FetchArtTask(boolean onlyMissing) {
			_onlyMissing = onlyMissing;
		}

		@Override
		protected void onPreExecute() {
			_updateTv = (TextView) findViewById(R.id.art_progress);
			_updateTv.setVisibility(View.VISIBLE);
			findViewById(R.id.art_button).setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			int i;
			// This first update can arrive before the lists below exist, which is why
			// onProgressUpdate checks for null.
			publishProgress(0);
			ArrayList<Album> allAlbums = new ArrayList<Album>(NicePlayer.Library
					.getAlbums().values());
			_albums = new ArrayList<Album>();
			// Takes every album, or with onlyMissing only albums that have no cover path.
			for (i = 0; i < allAlbums.size(); i++)
				if (!_onlyMissing || allAlbums.get(i).getCoverPath() == null)
					_albums.add(allAlbums.get(i));

			ArrayList<Artist> allArtists = new ArrayList<Artist>(NicePlayer.Library
					.getArtists().values());
			_artists = new ArrayList<Artist>();
			// Because && binds tighter than ||, every artist is taken without onlyMissing; with
			// it, only artists without art whose searchable name is none of the three placeholder
			// names.
			for (i = 0; i < allArtists.size(); i++)
				if (!_onlyMissing
						|| allArtists.get(i).getArtPath() == null
						&& !allArtists.get(i).SEARCHABLE.equals("various artists")
						&& !allArtists.get(i).SEARCHABLE.equals("<unknown>")
						&& !allArtists.get(i).SEARCHABLE.equals("compilation"))
					_artists.add(allArtists.get(i));

			try {
				for (i = 0; i < _albums.size(); i++) {
					publishProgress(i);
					// A failure for one album is logged by exception class and the loop moves on
					// to the next.
					try {
						Album album = _albums.get(i);
						String artUrl = LastFm.getFirstAlbumCover(
								album.getName(), album.getArtist());
						if (artUrl != null) {
							_albums.get(i).downloadNewArt(artUrl);
						}
					} catch (Exception e) {
						Log.v("FetchMissingCoverTask",
								"Error:" + e.getClass() + "");
					}
				}
			} catch (Exception e) {
				Log.v("FetchMissingCoverTask", "Error:" + e.getClass() + "");
			}

			for (i = 0; i < _artists.size(); i++) {
				// Artist progress continues after the albums: with 3 albums and 2 artists the
				// indexes run 0 to 4 and are shown as "1/5" to "5/5".
				publishProgress(_albums.size() + i);
				try {
					String artUrl = LastFm.getFirstArtitArtUrl(_artists.get(i)
							.getName());

					if (artUrl != null) {
						_artists.get(i).downloadNewArt(artUrl);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reloads the library so the new art paths are picked up; onPostExecute then runs
			// updateViews to refresh the screens.
			NicePlayer.Library.reload();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (_albums == null || _artists == null)
				return;

			// The shown count is the index plus one over the total number of albums and artists
			// queued.
			String progress = (values[0] + 1) + "/"
					+ (_albums.size() + _artists.size());
			_updateTv.setText("Downloading Artworks " + progress);

			// The preference's title and summary are only changed while the preferences page is
			// showing.
			if (MainActivity.this._showingPrefs && _prefsArtButton != null) {
				_prefsArtButton.setTitle("Downloading Artworks..");
				_prefsArtButton.setSummary("Progress: " + progress);
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			// Puts back the preference's normal title and summary, shows the drawer's art button
			// again and starts a refresh.
			if (MainActivity.this._showingPrefs && _prefsArtButton != null) {
				_prefsArtButton.setTitle("Redownload all Artist Arts and Album Covers");
				_prefsArtButton.setSummary("Click here to redownload all arts");
			}

			if (_updateTv != null)
				_updateTv.setVisibility(View.GONE);

			View artButton = findViewById(R.id.art_button);
			if (artButton != null)
				artButton.setVisibility(View.VISIBLE);
			updateViews();
		}
	}

	/**
	 * Reloads the library and artist art off the UI thread, then refreshes the queue keys and
	 * view, clears the artist grids, reloads the collection adapter and hides the progress
	 * indicators.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			NicePlayer.Library.reload();
			NicePlayer.Library.initArtistArt();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the reload so the queue matches the reloaded library
			// before its view updates.
			NicePlayer.PlayQueue.reloadKey();

			if (_queueView != null)
				_queueView.update();
			ArtistView.clearGrids();
			_artistStack.Adapter.reload();
			_artistStack.Adapter.notifyDataSetChanged();

			setProgressBarIndeterminateVisibility(false);
			setProgressBarVisibility(false);
		}
	}
}
