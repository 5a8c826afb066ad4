/*
 * Holds the ordered list of song keys the player works through, saves it to the default shared
 * preferences and restores it on construction, and drives playback either through the bound
 * MusicService or through a UPnP renderer fed with HTTP URIs from the app's file server. Play mode
 * and queue state are static fields. _nextList, _shuffleHistory and _shuffleNotPlayed store
 * positions in _playlist, so every move or removal must shift them too. next() and previous()
 * choose _currentIndex, then play() starts that song on a background thread and updates state,
 * listener, view and remote displays. When the service reports that a song ended, the callback
 * runs next() on the UI thread, and most mutations finish with save(), which writes in the
 * background.
 */
package com.wellatec.android.niceplayer.beta.object;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.UPnp.UPnPMediaRenderer;
import com.wellatec.android.niceplayer.beta.adapter.QueueAdapter;
import com.wellatec.android.niceplayer.beta.service.IMusicService;
import com.wellatec.android.niceplayer.beta.service.IMusicServiceCallBack;
import com.wellatec.android.niceplayer.beta.service.MusicService;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;
import com.wellatec.android.niceplayer.beta.ui.QueueView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.teleal.cling.model.meta.Device;

public class Queue {
	
	/**
	 * Shuffle and repeat are independent toggles folded into four values; the activate and
	 * desactivate methods move between the matching pairs.
	 */
	public enum PlayMode { NORMAL, SHUFFLE, REPEAT, SHUFFLE_REPEAT };
	/**
	 * Starts as PLAYLIST_EMPTY and leaves it only when a song is added or a non-empty list is
	 * restored; as static fields, STATE and PREVIOUS_STATE are shared by every Queue instance.
	 */
	public enum QueueState { STOPED, PAUSED, PLAYING, PLAYLIST_EMPTY };
	public enum PlayAction { NEXT, PREVIOUS };
	public enum TimerMode { NONE, CHRONO, TIME };
	 


	/**
	 * Set by registerQueueView; play() passes it the started song and the action that chose it.
	 */
	private static QueueView _queueView;
	/**
	 * Built when the class loads; structural changes call update(_playlist), while index-only
	 * changes call notifyDataSetChanged.
	 */
	public static final QueueAdapter ADAPTER = new QueueAdapter(NicePlayer.getAppContext());
	private ArrayList<Song.SongKey> _playlist;
	
	private static boolean _mIsBound= false;
	/**
	 * Position in _playlist of the song playing or to play; -1 marks a list emptied while playing,
	 * and SaveTask writes that case as 0.
	 */
	private int _currentIndex = 0;
	/**
	 * Positions pinned to play next, in order; next() takes the head before any mode rule applies.
	 */
	private ArrayList<Integer> _nextList = new ArrayList<Integer>();
	
	public static QueueState STATE = QueueState.PLAYLIST_EMPTY;
	public static QueueState PREVIOUS_STATE = QueueState.PLAYLIST_EMPTY;

	public static PlayMode MODE = PlayMode.NORMAL;
	public static Boolean TIMER = false;
	public static TimerMode TIMER_MODE = TimerMode.NONE;
	private static int _timerDuration = 0; // in minutes
	private static int _timerRemaining = 0; //in minutes
	private CountDownTimer _countDownTimer;
	/**
	 * Positions played in shuffle, oldest first; previous() walks back through it using
	 * _shufflePreviousIndex.
	 */
	private ArrayList<Integer> _shuffleHistory = new ArrayList<Integer>();
	/**
	 * Positions not yet played in the current shuffle round; next() draws from it at random.
	 */
	private ArrayList<Integer> _shuffleNotPlayed = new ArrayList<Integer>(0);
	/**
	 * Steps back from the newest history entry; 0 means the current song is the newest, so next()
	 * draws a fresh random song.
	 */
	private int _shufflePreviousIndex = 0;
	
	public interface QueueStateListener{
		void notify(QueueState state);
	}
	
	private QueueStateListener _queueStateListener;
	
	private Song.SongKey _currentSong;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; play() waits for it, other
	 * methods check it or call it directly.
	 */
	private static IMusicService _musicService;
	/**
	 * Binding completes asynchronously, so the service is still null while load() runs; load()
	 * comes before ADAPTER.update so the adapter shows the restored list.
	 */
	public Queue(){
			this.doBindService();
		
		
		
		_playlist = new ArrayList<Song.SongKey>();
		load();
		ADAPTER.update(_playlist);
		

		
	}
	
	/**
	 * The task reads the live list and index when it runs, not a copy taken at this call.
	 */
	private void save(){
		new SaveTask().execute();
	}
	
	/**
	 * Reads PLAYLIST_SIZE entries in order; an entry missing from the preferences is looked up
	 * with the fallback path instead.
	 */
	private void load(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
	    
	    int playlist_size = settings.getInt("PLAYLIST_SIZE", 0);

		for (int i =0; i < playlist_size;i++){
			this._playlist.add(NicePlayer.Library.getSongKeyFromPath(settings.getString("PLAYLIST_"+i, " ")));
		}

		
		this._currentIndex = settings.getInt("CURRENT_SONG", 0);
		// Compared with the enum names SaveTask writes; any other string falls through to NORMAL.
		String mode = settings.getString("MODE", PlayMode.NORMAL.toString());
		Log.v("Queue/load()", mode);
		if(mode.equals(PlayMode.REPEAT.toString())){
			MODE = PlayMode.REPEAT;
		}else if(mode.equals(PlayMode.SHUFFLE.toString())){
			// The playlist must already be loaded because initShuffle fills the pool with its
			// indexes; false avoids saving during load, and the assignment that follows settles
			// the mode whatever activateShuffle picked.
			activateShuffle(false);
			MODE = PlayMode.SHUFFLE;
		}else if (mode.equals(PlayMode.SHUFFLE_REPEAT.toString())){
			activateShuffle(false);
			MODE = PlayMode.SHUFFLE_REPEAT;
		}else{ //to handle any false String
			MODE = PlayMode.NORMAL;
		}
		// Relies on the saved index lying within the restored list, since SaveTask writes both
		// together.
		if(_playlist.size()>0){
		PREVIOUS_STATE = STATE;
		STATE = QueueState.STOPED;
		_currentSong =  _playlist.get(_currentIndex);
		}
	}
	
	/**
	 * Null means local playback; when set, play, playPause and seekTo address this UPnP device
	 * instead of the service.
	 */
	public UPnPMediaRenderer Renderer = null;
	
	/**
	 * With a device, starts the file server, pauses any previous renderer and, if a song is
	 * playing or paused, resends it to the new device at the same position and stops the phone's
	 * player. With null, hands a playing or paused song back to the phone and stops the server.
	 */
	public void setRenderer(Device d){
	
		
		
		if(d != null){
			try{
			if (NicePlayer.FileServer == null)
				NicePlayer.initHTTPD();
			NicePlayer.FileServer.startServer();
			Log.v("Queue", "Starting Fileserver");
			if (Renderer != null)
			Renderer.commandPause();
			// Read before Renderer is replaced, so the position comes from the output in use until
			// now.
			int position = getCurrentSongPosition();
			this.Renderer = new UPnPMediaRenderer(d);
			if (STATE == QueueState.PAUSED || STATE == QueueState.PLAYING  ){
				// The renderer fetches the file from the phone over HTTP, using the server's IP,
				// port and the encoded song key path.
				String uri = "http://" + NicePlayer.FileServer.IP + ":" + NicePlayer.FileServer.PORT + NicePlayer.FileServer.encodeUri(this._playlist.get(this._currentIndex).SONG_KEY);
				this.Renderer.playUri(uri, position);

				try {
					this._musicService.stopMusic();
				} catch (RemoteException e) {
					e.printStackTrace();
				}


			}
			}catch(IOException e){
				e.printStackTrace();
			}
		}else{
			// Only an active renderer needs a handover; otherwise the field is simply cleared.
			if (Renderer != null){
				if (STATE == QueueState.PAUSED || STATE == QueueState.PLAYING  ){
					try {
						// The phone's player takes the song back at the renderer's position.
						this._musicService.playSong(this._playlist.get(this._currentIndex).SONG_KEY, getCurrentSongPosition());
						if (STATE == QueueState.PAUSED)
							this._musicService.pauseMusic();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Dropped before it is paused, so its pause event leaves the queue and the phone playing.
				UPnPMediaRenderer renderer = Renderer;
				this.Renderer = null;
				renderer.commandPause();
				NicePlayer.FileServer.stop();

			}
			
			this.Renderer = null;
		}
	
	}
	
	/**
	 * Picks howmuch distinct random library paths, with 0 meaning the whole library. Each pick is
	 * removed from the candidate list, so there are no duplicates. With 3 songs and howmuch 5, the
	 * loop stops after 3 picks once the list is empty.
	 */
	public void setSmartRandom(int howmuch){
		ArrayList<String> songs = new ArrayList<String>(NicePlayer.Library.getSongs().keySet());
		if(howmuch == 0){
			howmuch = songs.size();
		}
		// clear() also saves and resets the shuffle lists before the new songs go in.
		this.clear();
		Random r = new Random();
		for(int i = 0; i<howmuch && songs.size()>0;i++){
			int index = r.nextInt(songs.size());
			_playlist.add(NicePlayer.Library.getSongKeyFromPath(songs.get(index)));
			songs.remove(index);
		}
		// Songs were added straight to _playlist rather than through add(), so the shuffle pool is
		// rebuilt from the full list here.
		if(MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT){
			initShuffle();
		}
		_currentIndex=0;
		save();
		play(PlayAction.NEXT,0);
	}
	/**
	 * Fills the queue with the paths getSongByRate returns for the threshold; on a null result the
	 * queue stays cleared and nothing plays.
	 */
	public void setSmartRate(int above){
		ArrayList<String> songs = NicePlayer.Library.getInfosDB().getSongByRate(above);
		this.clear();
		if (songs !=null){
			for (int i = 0; i< songs.size(); i++){
				_playlist.add(NicePlayer.Library.getSongKeyFromPath(songs.get(i)));
			}
			if(MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT){
				initShuffle();
			}
			_currentIndex=0;
			save();
			play(PlayAction.NEXT,0);
		}
	}
	
	public void clear(){
		_playlist.clear();
		_nextList.clear();

		_shuffleHistory.clear();
		_shufflePreviousIndex = 0;
		_shuffleNotPlayed.clear();
		if (STATE == QueueState.PLAYING)
			_currentIndex = -1; //to get back to Current position with the highlighted view;
		else
			_currentIndex = 0;
		ADAPTER.notifyDataSetChanged();
		save();
	}
	
	/**
	 * Only moves the index and saves; nothing starts playing here.
	 */
	public void setCurrent(int i) {
		
		_currentIndex = i;
		ADAPTER.notifyDataSetChanged();
		save();
	}
	/**
	 * Asks the renderer first, then the service; returns 0 when neither is available or the remote
	 * call fails.
	 */
	public int getCurrentSongPosition(){
		int currentUPosition=0;
		if (Renderer != null){
			currentUPosition = Renderer.getCurrentPosition();
		}else if (_musicService != null){

			try {
				currentUPosition = _musicService.getCurrentPosition();
			} catch (RemoteException e) {

			}
		}
		return currentUPosition;
	}
	public int getCurrent(){
		return this._currentIndex;
	}
	public Song.SongKey getCurrentSongKey(){
		return this._currentSong;
	}
	
	/**
	 * Returns the live list itself, so changes made through it skip saving and index shifting.
	 */
	public ArrayList<Song.SongKey> getPlaylist(){
		return this._playlist;
	}
	
	/**
	 * The new position joins the shuffle pool only while shuffle is on; activating shuffle later
	 * rebuilds the pool from the whole list.
	 */
	public void add(Song.SongKey songKey){
		_playlist.add(songKey);
		ADAPTER.update(_playlist);
		if (STATE == QueueState.PLAYLIST_EMPTY){
			PREVIOUS_STATE = STATE;
			STATE = QueueState.STOPED;
			}
		if (MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT)
			_shuffleNotPlayed.add(_playlist.size()-1);
		save();
	}
	
	/**
	 * Appends every song of the album, each joining the shuffle pool in shuffle modes, then leaves
	 * PLAYLIST_EMPTY if needed.
	 */
	public void addAlbum(String key){
		
		ArrayList<Song.SongKey> album = NicePlayer.Library.getAlbum(key).getSongs();
		for (int i =0; i < album.size();i++){
			_playlist.add(album.get(i));
			if (MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT)
				_shuffleNotPlayed.add(_playlist.size()-1);
		}
		ADAPTER.update(_playlist);
		if (STATE == QueueState.PLAYLIST_EMPTY){
			PREVIOUS_STATE = STATE;
			STATE = QueueState.STOPED;
			}
		save();
	}
	
	public void playAlbum(String key){
		// Emptied through clear(), so no up-next or shuffle entry points into the old queue.
		clear();
		// clear() leaves -1 when playing, so the index is set to the album's first track before
		// play().
		_currentIndex=0;
		addAlbum(key);
		play(null,0);
	}
	
	/**
	 * Replaces the queue with the stored playlist at that position without starting playback.
	 */
	public void loadPlaylist(int index){
		Playlist pl = NicePlayer.Library.getPlaylists().get(index);
		clear();
		_currentIndex=0;
		addPlaylist(pl);
		ADAPTER.notifyDataSetChanged();
	}
	
	public void playPlaylist(Playlist pl){
		clear();
		_currentIndex=0;
		addPlaylist(pl);
		play(null,0);
	}
	
	/**
	 * Unlike add, this appends without touching STATE. Like addAlbum, each new index joins the
	 * shuffle pool.
	 */
	public void addPlaylist(Playlist pl){
		ArrayList<Song.SongKey> PlSongs = pl.getSongs();
		for(int i =0; i <PlSongs.size();i++){
			_playlist.add(PlSongs.get(i));
			if (MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT)
				_shuffleNotPlayed.add(_playlist.size()-1);
		}
		save();
	}

	/**
	 * Appends the song at the end and pins its new position as the last entry of _nextList. It
	 * plays after songs pinned earlier, then normal order resumes.
	 */
	public void addNext(Song.SongKey songKey) {
		_playlist.add(songKey);
		if (STATE == QueueState.PLAYLIST_EMPTY){
			PREVIOUS_STATE= STATE;
			STATE = QueueState.STOPED;
			}
		if (MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT)
			_shuffleNotPlayed.add(_playlist.size()-1);
		
		_nextList.add(_playlist.size()-1);
		ADAPTER.update(_playlist);
		save();
	}
	
	/**
	 * Writes the song keys one per line to a .m3u file in the public Music directory, then creates
	 * a MediaStore playlist of the same name and inserts each song as a member. Errors are
	 * printed, and the method returns true in every case.
	 */
	public boolean saveAsM3u(String name){
		
			String mPlaylistPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/"+name+".m3u";
			
			Log.v("Saving Playlist", mPlaylistPath);
		
			File playlistFile;
		
			try{
				playlistFile = new File(mPlaylistPath);
				// The true flag opens the file in append mode, so an existing file of that name
				// gets these lines added at its end.
				BufferedWriter bwriter = new BufferedWriter(new FileWriter(playlistFile, true));
				
			    for(int i =0; i < _playlist.size(); i++){
			    	bwriter.write(_playlist.get(i).SONG_KEY);
			    	bwriter.newLine(); 
			    	
			    }
			    bwriter.flush();
			    bwriter.close();
			}catch(FileNotFoundException e){
			    e.printStackTrace();
				}catch(IOException e){
				e.printStackTrace();
			}
		
			String[] PROJECTION_PLAYLIST =  { MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME,MediaStore.Audio.Playlists.DATA };
			String[] PROJECTION_PLAYLISTMEMBERS_PLAYORDER =  {MediaStore.Audio.Playlists.Members._ID,MediaStore.Audio.Playlists.Members.PLAY_ORDER };
			String[] PROJECTION_PLAYLISTMEMBERS_ID =  { MediaStore.Audio.Playlists.Members._ID };

			ContentValues mInserts = new ContentValues();
			mInserts.put(MediaStore.Audio.Playlists.NAME, name);
			mInserts.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
			mInserts.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
			ContentResolver cr = NicePlayer.getAppContext().getContentResolver();
			Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);
			if(uri != null) {
			    int playlistId = -1;
			    // This should(?) return the playlist we have just inserted
			    Cursor curPlaylist = cr.query(uri,PROJECTION_PLAYLIST, null, null, null);
			    if (curPlaylist != null) {

			    curPlaylist.moveToFirst();
			    // playlistId stays -1 if the query returns no cursor.
			    playlistId = curPlaylist.getInt(curPlaylist.getColumnIndex(MediaStore.Audio.Playlists._ID));
			    curPlaylist.close();
			    }
			    Log.v("Adding Playlist","ID="+playlistId);
			    try{
			    	// Each playlist has its own members URI: 'external/audio/playlists/#/members'
			    	ContentValues[] mInsertList = new ContentValues[1];
			        mInsertList[0] = new ContentValues();
			        Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external",playlistId);
			        Cursor curMembers = cr.query(mUri,PROJECTION_PLAYLISTMEMBERS_PLAYORDER,null, null, "play_order DESC ");
			        // Play order continues after the highest existing member, so a fresh playlist
			        // starts at 1.
			        int mPlayOrder = 1;
			        if(curMembers != null){
			        	if(curMembers.moveToFirst())
			        		mPlayOrder = curMembers.getInt(curMembers.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) + 1 ;
			        	curMembers.close();
			            }
			    	ContentProviderClient mCRC = cr.acquireContentProviderClient(mUri);
			    	
			    
			    	// One ContentValues is reused, and each pass overwrites AUDIO_ID with the
			    	// library song's ID and PLAY_ORDER with the next number.
			    	for(int i = 0; i < _playlist.size();i++){
			        	Song song = NicePlayer.Library.getSong(_playlist.get(i));
				    	mInsertList[0].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.ID);
						mInsertList[0].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, mPlayOrder++);
						cr.insert(mUri, mInsertList[0]);
				    
				    }mCRC.release();
			    }catch(Throwable e){
			    	e.printStackTrace();
			    }
			    
			}
		
		return true;
	}
	/**
	 * The current index follows the moved track. With current 3, moving 1 to 5
	 * gives 2, moving 6 to 2 gives 4, and moving 3 anywhere gives the target index.
	 */
	public void moveTrack(int from,int to){
		Song.SongKey track = _playlist.get(from);
		// The shuffle lists are only shifted in shuffle modes, the pins always.
		if(MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT){
			moveIndexes(_shuffleHistory, from, to);
			moveIndexes(_shuffleNotPlayed, from, to);
		}
		moveIndexes(_nextList, from, to);
		if(from < _currentIndex && to >= _currentIndex){
			_currentIndex--;
		}else if(_currentIndex==from){
			_currentIndex=to;
		}else if(from > _currentIndex && to <= _currentIndex){
			_currentIndex++;
		}
		// Removing first and then inserting at to leaves the track exactly at index to in the
		// final list.
		_playlist.remove(from);
		_playlist.add(to, track);
		
		ADAPTER.update(_playlist);
		save();

	}
	/**
	 * Removes the song and shifts every stored index above it down by one. With current 4,
	 * removing 2 gives 3. Removing the current song 3 gives 2, so next() moves to the song that
	 * followed it. The guard keeps current 0 at 0.
	 */
	public void removeTrack(int index){
		
		if(MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT){
			// Walked from the end so remove(i) does not skip the next entry.
			for(int i = _shuffleHistory.size()-1; i >= 0;i--){
				if(_shuffleHistory.get(i) > index){
					_shuffleHistory.set(i,_shuffleHistory.get(i)-1);
				}else if(_shuffleHistory.get(i) == index){
					_shuffleHistory.remove(i);
                         // A removed entry later than the current history position was one of the
                         // steps back, so the count drops by one and keeps pointing at the same
                         // entry.
                         if(i>(_shuffleHistory.size()-_shufflePreviousIndex))
                         	_shufflePreviousIndex--;
					
					
				}
				
			}
			removeIndex(_shuffleNotPlayed, index);
		}
		removeIndex(_nextList, index);
		if(index <= _currentIndex && _currentIndex >0)
			_currentIndex--;
		_playlist.remove(index);
		// An emptied list keeps PLAYING with index -1 while a song still plays; otherwise the
		// queue becomes PLAYLIST_EMPTY.
		if(_playlist.size()==0){
			if(STATE==QueueState.PLAYING)
				_currentIndex=-1;
			else{
				PREVIOUS_STATE = STATE;
				STATE = QueueState.PLAYLIST_EMPTY;
			}
		}
		ADAPTER.update(_playlist);
		save();
	}
	
	/** Shifts stored queue indexes (shuffle lists, pins) as moveTrack moves the song at from to to. */
	private static void moveIndexes(ArrayList<Integer> indexes, int from, int to){
		for(int i = 0; i < indexes.size();i++){
			if(indexes.get(i)==from){
				indexes.set(i,to);
			}else if(from < to){
				if(indexes.get(i)>from && indexes.get(i)<=to)
					indexes.set(i,indexes.get(i)-1);
			}else if(to < from){
				if(indexes.get(i)<from && indexes.get(i)>=to)
					indexes.set(i,indexes.get(i)+1);
			}
		}
	}

	/** Shifts stored queue indexes as removeTrack removes the song at index, whose own entry goes. */
	private static void removeIndex(ArrayList<Integer> indexes, int index){
		// Walked backwards so removing an entry does not skip its successor.
		for(int i = indexes.size()-1; i >= 0;i--){
			if(indexes.get(i) > index){
				indexes.set(i,indexes.get(i)-1);
			}else if(indexes.get(i)==index){
				indexes.remove(i);
			}
		}
	}

	public boolean isEmpty(){
		if (_playlist.size()>0)
			return false;
		return true;
	}
	
	/**
	 * An unpinned position is appended and its 1-based place returned. A pinned one moves one slot
	 * earlier and returns that 0-based slot, or is unpinned and returns -1 from slot 0. With
	 * [7,3]: upNext(5) gives [7,3,5] and 3, upNext(3) gives [3,7,5] and 0, and again gives [7,5]
	 * and -1.
	 */
	public int upNext(int position){
		//if _next list is not empty and includes the position ==> pull down position and return his upper position or if it's 0 remove it
		int order = _nextList.indexOf(position);
		if (order == -1){
			_nextList.add(position);
			order = _nextList.size();
		}else{
			int new_order = order-1;
			_nextList.remove(order);
			if (new_order>-1)
				_nextList.add(new_order,position);
			order = new_order;
		}
		return order;
	}
	
	/**
	 * Returns the 0-based slot in the pin list, or -1 when the position is not pinned.
	 */
	public int isNext(int position){
		return _nextList.indexOf(position);
	}
	
	/**
	 * Spins on the calling thread until the library has loaded, then rebuilds every key from its
	 * path, dropping entries the library returns null for or that throw.
	 */
	public void reloadKey(){
		while(!NicePlayer.Library.isLoaded()){
			
		}
		ArrayList<Song.SongKey> reloaded = new ArrayList<Song.SongKey>();
		for(int i = 0; i < _playlist.size(); i++){
			try{
				Song.SongKey key = NicePlayer.Library.getSongKeyFromPath(_playlist.get(i).SONG_KEY);
				if (key != null)
					reloaded.add(key);
			}catch(Exception e){}
		}
		_playlist = reloaded;
	}
	
	/**
	 * Cancels any running timer first so only one counts down. Each minute's tick stores the
	 * minutes left rounded up, so 90,000 ms gives ceil(1.5) = 2. On finish the app's queue is
	 * paused.
	 */
	public void startTimer(){
		if (_countDownTimer != null)
			_countDownTimer.cancel();
		_countDownTimer = new CountDownTimer(_timerDuration*60L*1000L,60*1000) {

		     public void onTick(long millisUntilFinished) {
		         _timerRemaining = (int) Math.ceil((double) millisUntilFinished/(60*1000));
		     }

		     public void onFinish() {
				 NicePlayer.PlayQueue.pause();
		     }
		  }.start();
	}
	
	public void cancelTimer(){
		if (_countDownTimer != null)
			_countDownTimer.cancel();
	}
	
	/**
	 * Only stores the settings; startTimer reads the duration.
	 */
	public void setTimer(int duration,TimerMode mode){
		TIMER_MODE = mode;
		_timerDuration=duration;	
	}
	
	public int getTimerDuration(){
		return _timerDuration;
	}
	public int getTimerRemainding(){
		return _timerRemaining;
	}
	
	/**
	 * Does nothing on an empty list. The backend call runs on a new thread, while the bookkeeping
	 * below runs at once on the calling thread.
	 */
	public void play(PlayAction action,int milliseconds){
		if (_playlist.size()>0){
		
		// A pinned head equal to the song being started is dropped, so next() does not play it a
		// second time.
		if (_nextList.size()>0){
			if(_nextList.get(0)==_currentIndex)
				_nextList.remove(0);
		}
		new Thread() {
	        public void run() {
	        	try {
	        		if (Renderer ==  null){
	            	// Binding is asynchronous, so the first play after construction may wait here
	            	// in 100 ms steps until the service connects.
	            	while(_musicService==null){
	            		try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}
	            		_musicService.playSong(_playlist.get(_currentIndex).SONG_KEY,milliseconds);
	            		
	        		}else{
	        			String uri = "http://" + NicePlayer.FileServer.IP + ":" + NicePlayer.FileServer.PORT + NicePlayer.FileServer.encodeUri(_playlist.get(_currentIndex).SONG_KEY);
	        			// The renderer path starts from the beginning; milliseconds applies only
	        			// to the phone service.
	        			Renderer.playUri(uri, 0);
	            	}
	            	
	            } catch (RemoteException e) {
	            	e.printStackTrace();
	            }
	        }
		}.start();
		
			_currentSong = _playlist.get(_currentIndex);
			NicePlayer.Library.getInfosDB().incrementSongPlaycount(_playlist.get(_currentIndex));
			// next() records its own shuffle picks, so this covers a start from STOPED, such as
			// the first song after load or playPause, which no pick has put into the history.
			if (STATE==QueueState.STOPED && ( MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT) ){ //avoid insert if user press previous
				_shuffleHistory.add(_currentIndex);
				_shuffleNotPlayed.remove(Integer.valueOf(_currentIndex));
			}
		
			Log.v("Queue/play()","before testing _queueStateListener");
			
			// The listener hears only the change into PLAYING; STATE is updated either way.
			if(_queueStateListener != null && STATE != QueueState.PLAYING){
				PREVIOUS_STATE = STATE;
				STATE=QueueState.PLAYING;
				_queueStateListener.notify(QueueState.PLAYING);
			}else{
				 PREVIOUS_STATE = STATE;
				STATE=QueueState.PLAYING;
			}
			if(_queueView != null){
				_queueView.update(_playlist.get(_currentIndex), action);
			}
			updateRemoteDisplays();
		}
	}
	
	/**
	 * Toggles by STATE and returns the new one; PLAYLIST_EMPTY matches no case and stays as it is,
	 * though the listener is still notified.
	 */
	public QueueState playPause(){	
		switch (STATE){
		
		case STOPED: // on stoped, play at current position
			play(PlayAction.NEXT, 0);
			PREVIOUS_STATE = STATE;
			STATE = QueueState.PLAYING;
		break;	
		case PLAYING: //on playing, pause
			try {
			// Pauses the phone's player when no renderer is set, otherwise the renderer.
			if (Renderer == null && _musicService != null){
				_musicService.pauseMusic();
			}else{
				Renderer.commandPause();
			}
			
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			PREVIOUS_STATE = STATE;
			STATE = QueueState.PAUSED;
			updateRemoteDisplays();
			break;
			
		case PAUSED: // on paused, resume playback at current position
			try {
				if (Renderer == null){
					_musicService.resumeMusic();
				}else{
					Renderer.commandPlay(-1);
				}
				
			
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			PREVIOUS_STATE = STATE;
			STATE = QueueState.PLAYING;
			updateRemoteDisplays();
			break;
		}
		
		if(_queueStateListener!=null){
			_queueStateListener.notify(this.STATE);
		}
	
		return STATE;
	}
	
	/**
	 * Used by the sleep timer; it pauses the phone service and changes nothing unless the state is
	 * PLAYING.
	 */
	public QueueState pause(){
		if (STATE == QueueState.PLAYING){
			try {
				_musicService.pauseMusic();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			PREVIOUS_STATE = STATE;
			STATE = QueueState.PAUSED;
		}
		if(_queueStateListener!=null){
			_queueStateListener.notify(this.STATE);
		}
		return STATE;
	}
	
	
	/**
	 * Chooses the next index by precedence: the head of the pin list, then the mode's rule. At the
	 * end of a non-repeating list it stops and returns without playing or saving.
	 */
	public void next(){
		if (_playlist.size()==0) return;
		
		if(_nextList.size()>0){
			_currentIndex = _nextList.get(0);
			_nextList.remove(0);
			if((MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT) ){
				_shuffleNotPlayed.remove(Integer.valueOf(_currentIndex));
				_shuffleHistory.add(_currentIndex);
			}
		}else{
		
			if (MODE == PlayMode.NORMAL || MODE == PlayMode.REPEAT){
				if(_currentIndex < _playlist.size()-1){
					_currentIndex++;
				}else{
					if (MODE == PlayMode.REPEAT){
						_currentIndex =0;
					}else {
						try {
							_musicService.stopMusic();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (_currentIndex == -1)
							_currentIndex =0; //so that the current position ringbutton stop on the last song
						PREVIOUS_STATE = STATE;
						STATE = QueueState.STOPED;
						
						if(_queueStateListener!= null){
							_queueStateListener.notify(this.STATE);
						}
						return;
					}
				}
			}else{//Shuffle || shuffleRepeat
				
				// After previous() steps back, next() walks forward through the same history
				// before drawing new songs.
				if(_shufflePreviousIndex>0){
						_shufflePreviousIndex--;
						_currentIndex = _shuffleHistory.get(_shuffleHistory.size()-1-_shufflePreviousIndex);
					
				}else{
					// SHUFFLE_REPEAT starts a new round once every song has played.
					if (_shuffleNotPlayed.size()==0 && MODE == PlayMode.SHUFFLE_REPEAT)
						initShuffle();
					// Each draw removes the position from the pool, so a round never repeats a
					// song.
					if (_shuffleNotPlayed.size()>0){
						Random r = new Random();
						int i = r.nextInt(_shuffleNotPlayed.size());
					
						_currentIndex = _shuffleNotPlayed.get(i);
						_shuffleNotPlayed.remove(i);
						_shuffleHistory.add(_currentIndex);		
					}else{
						try {
							_musicService.stopMusic();
						} catch (RemoteException e) {
							e.printStackTrace();
						}	
						PREVIOUS_STATE = STATE;
						STATE=QueueState.STOPED;
						if(_queueStateListener!= null){
							_queueStateListener.notify(this.STATE);
						}
						return;
					}
				}
			}
		}
		play(PlayAction.NEXT,0);
		ADAPTER.update(_playlist);
		save();
	}
	
	/**
	 * In shuffle it steps one further back in history; at the oldest entry the step is undone and
	 * the current song replays. With history [4,1,6], repeated calls play 1, then 4, then 4 again.
	 * Otherwise it decrements, wrapping to the last song only in REPEAT. Nothing is saved here.
	 */
	public void previous(){
		if (_playlist.size()==0) return;
		
		if (MODE == PlayMode.SHUFFLE || MODE == PlayMode.SHUFFLE_REPEAT){
						
				_shufflePreviousIndex++;
				if(_shufflePreviousIndex < _shuffleHistory.size()){
					_currentIndex = _shuffleHistory.get(_shuffleHistory.size()-1-_shufflePreviousIndex);
				}else{
					_shufflePreviousIndex--;
				}
			
		}else{	
			if(_currentIndex > 0)
				_currentIndex--;
			else if(MODE == PlayMode.REPEAT){
					_currentIndex = _playlist.size()-1;
			}
		}
		ADAPTER.update(_playlist);
		play(PlayAction.PREVIOUS,0);
	}

	
	public void stop(){
		
		try {
			_musicService.stopMusic();
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
		PREVIOUS_STATE = STATE;
		STATE=QueueState.STOPED;
		if(_queueStateListener!= null){
			_queueStateListener.notify(this.STATE);
		}

	}
	
	/**
	 * Ignored unless playing; goes to whichever output is active.
	 */
	public void seekTo(int millisec){
		if (STATE == QueueState.PLAYING){
			try {
				if (Renderer == null)
					_musicService.seekTo(millisec);
				else
					Renderer.commandSeek(millisec);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void registerQueueView(QueueView v){
		_queueView = v;
	}

	public void setQueueStateListener(QueueStateListener listener ){
		_queueStateListener=listener;
	}
	
	/**
	 * Always rebuilds the pool with every index and clears the history, even when shuffle was
	 * already on.
	 */
	public void activateShuffle(boolean save){
		Log.v("Queue", "Activate Shuffle");
		if(MODE == PlayMode.REPEAT){
			MODE = PlayMode.SHUFFLE_REPEAT;
		}else if (MODE == PlayMode.NORMAL){
			MODE = PlayMode.SHUFFLE;
		}
		initShuffle();
		
		if(save)
			save();
	}
	private void initShuffle(){
		_shuffleHistory = new ArrayList<Integer>();
		_shuffleNotPlayed = new ArrayList<Integer>(_playlist.size());
		for(int i = 0; i < _playlist.size();i++){
			_shuffleNotPlayed.add(i);
		}
	}
	
	
	
	/**
	 * Leaves the shuffle lists as they are; the next activation rebuilds them.
	 */
	public void desactivateShuffle(){
		Log.v("Queue", "Desactivate Shuffle");
		if(MODE == PlayMode.SHUFFLE_REPEAT){
			MODE = PlayMode.REPEAT;
		}else if (MODE == PlayMode.SHUFFLE){
			MODE = PlayMode.NORMAL;
		}
		save();
	}
	
	/**
	 * Any mode other than SHUFFLE_REPEAT ends as NORMAL.
	 */
	public void desactivateRepeat(){
		Log.v("Queue", "desactivate Repeat");
		if(MODE == PlayMode.SHUFFLE_REPEAT){
			MODE = PlayMode.SHUFFLE;
		}else{
			MODE = PlayMode.NORMAL;
		}
		save();
	}
	
	public void activateRepeat(){
		Log.v("Queue", "Activate Repeat");
		if(MODE==PlayMode.SHUFFLE){
			MODE = PlayMode.SHUFFLE_REPEAT;
		}else{
			MODE = PlayMode.REPEAT;
		}
		save();
	}
	
	private void updateRemoteDisplays(){
		NicePlayer.updateRemoteDisplays(NicePlayer.RemoteDisplays.ALL);
	}
	
    /**
     * Writes each key under PLAYLIST_ plus its index, with the size, index and mode. Keys above
     * the new size may remain, but load() reads only PLAYLIST_SIZE entries. commit() blocks, which
     * is fine here because this runs off the UI thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
    	    SharedPreferences.Editor editor = settings.edit();
            editor.putInt("PLAYLIST_SIZE", Queue.this._playlist.size());
            for (int i = 0 ; i < Queue.this._playlist.size();i++){
            	if (Queue.this._playlist.get(i) != null)
            		editor.putString("PLAYLIST_"+i, Queue.this._playlist.get(i).SONG_KEY);
            }
            if(Queue.this._currentIndex==-1){
            	editor.putInt("CURRENT_SONG", 0);
            }
            else{
            	editor.putInt("CURRENT_SONG", Queue.this._currentIndex);
            }
            
            editor.putString("MODE", Queue.MODE.toString());
            Log.v("Saving Playlist MODE",Queue.MODE.toString());
            editor.commit();
            
            return null;
        	
        }

        }
    
    /**
     * This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.  
     * We are communicating with our service through an IDL interface, so get a client-side representation of that from the raw service object (onServiceConnected)
     * Called when the connection with the service is disconnected. (onServiceDisconnected)
     * This can ONLY be called when the service has crashed.
     */
    private ServiceConnection Scon = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
		    // Registering the callback lets the service report song ends back to this queue.
		    _musicService = IMusicService.Stub.asInterface(iservice);
		    try {
				_musicService.registerCallBack(_callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		    // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
			_musicService = null;
		}
    };
    
    /**
     * Binder calls arrive off the UI thread, so the advance is posted through
     * MainActivity._instance and goes to the queue held in NicePlayer.PlayQueue.
     */
    private IMusicServiceCallBack _callback = new IMusicServiceCallBack.Stub() {
		@Override
		public void notifySongEnded() throws RemoteException {
			MainActivity._instance.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					NicePlayer.PlayQueue.next();
				}});
			
		}
	
	};
		
	/**
	 * BIND_AUTO_CREATE starts the service if needed; the interface arrives later through Scon.
	 */
	void doBindService() {
	    // Establish a connection with the service.
	    NicePlayer.getAppContext().bindService(new Intent(NicePlayer.getAppContext(), MusicService.class), Scon, Context.BIND_AUTO_CREATE);
	    _mIsBound=true;
	}
	
	/**
	 * The flag prevents unbinding a connection that is not bound.
	 */
	void doUnbindService() {
	    if (_mIsBound) {
	        // Detach our existing connection.
	    	NicePlayer.getAppContext().unbindService(Scon);
	        _mIsBound = false;
	    }
	}
	
	public void NotifySongEnded(){
		next();
	}

	

	/**
	 * Returns 0 when the service is unbound or the remote call fails.
	 */
	public int getAudioSessionId() {
		int id = 0;
		
		if(_musicService != null){
			try {
				id = _musicService.getAudioSessionId();
			} catch (RemoteException e) {
				
			}
		
		}
	return id;
	}
	
	/**
	 * Returns the longest shared start of both strings. For "music/a.mp3" and "music/b.mp3" the
	 * first mismatch is at 6, giving "music/"; if one string starts with the other, the shorter
	 * one is returned whole.
	 */
	public String greatestCommonPrefix(String a, String b) {
	    int minLength = Math.min(a.length(), b.length());
	    for (int i = 0; i < minLength; i++) {
	        if (a.charAt(i) != b.charAt(i)) {
	            return a.substring(0, i);
	        }
	    }
	    return a.substring(0, minLength);
	}
	
	
	
	
}
