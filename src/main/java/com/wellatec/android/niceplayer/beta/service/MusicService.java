/*
 * Wraps one MediaPlayer in a small state machine (IDLE, PREPARING, PLAYING, PAUSED) exposed
 * through a binder. The binder methods that change state are synchronized on the stub, and
 * onDestroy and onCompletion lock the same object, so one thread at a time drives the player. The
 * only call back out is notifySongEnded, made after the lock is released.
 */
package com.wellatec.android.niceplayer.beta.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Plays the songs in the ":playservice" process. The queue drives it through IMusicService and
 * hears of each song's end through the registered callback.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener
{
	private static final int IDLE = 0, PREPARING = 1, PLAYING = 2, PAUSED = 3;

	private MediaPlayer _player;
	private volatile int _state = IDLE;
	private volatile IMusicServiceCallBack _callback;

	@Override
	public void onCreate()
	{
		super.onCreate();
		_player = new MediaPlayer();
		_player.setOnCompletionListener(this);
	}

	@Override
	public void onDestroy()
	{
		synchronized (_binder)
		{
			_state = IDLE;
			_player.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return _binder;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		synchronized (_binder)
		{
			// A completion that comes after a stop or a failed playSong finds the state not
			// PLAYING and is ignored, so the callback fires only for a song that played to its
			// end.
			if (_state != PLAYING)
				return;
			_state = IDLE;
		}
		IMusicServiceCallBack cb = _callback;
		if (cb != null)
		{
			try {
				cb.notifySongEnded();
			} catch (RemoteException e) {
				// A RemoteException means the other side is gone; dropping the callback stops
				// further calls to it.
				_callback = null;
			}
		}
	}

	private final IMusicService.Stub _binder = new IMusicService.Stub()
	{
		@Override
		public synchronized void playSong(String path, int msec)
		{
			try {
				_state = PREPARING;
				// reset brings the player back to its idle state from any state, which
				// setDataSource requires.
				_player.reset();
				_player.setDataSource(path);
				_player.prepare();
				if (msec > 0)
					_player.seekTo(msec);
				_player.start();
				_state = PLAYING;
			} catch (Exception e) {
				Log.e("MusicService", "Cannot play " + path, e);
				_player.reset();
				_state = IDLE;
			}
		}

		@Override
		public synchronized void pauseMusic()
		{
			if (_state == PLAYING)
			{
				_player.pause();
				_state = PAUSED;
			}
		}

		@Override
		public synchronized void resumeMusic()
		{
			if (_state == PAUSED)
			{
				_player.start();
				_state = PLAYING;
			}
		}

		@Override
		public synchronized void stopMusic()
		{
			if (_state == PLAYING || _state == PAUSED)
				_player.stop();
			_state = IDLE;
		}

		@Override
		public synchronized void seekTo(int msec)
		{
			if (_state == PLAYING || _state == PAUSED)
				_player.seekTo(msec);
		}

		@Override
		public int getCurrentPosition()
		{
			// Read without the lock: playSong holds the lock through prepare, so a caller gets -1
			// at once instead of waiting.
			if (_state == PREPARING)
				return -1;
			synchronized (this)
			{
				return _state == PLAYING || _state == PAUSED ? _player.getCurrentPosition() : 0;
			}
		}

		@Override
		public int getAudioSessionId()
		{
			return _player.getAudioSessionId();
		}

		@Override
		public void registerCallBack(IMusicServiceCallBack callback)
		{
			_callback = callback;
		}
	};
}
