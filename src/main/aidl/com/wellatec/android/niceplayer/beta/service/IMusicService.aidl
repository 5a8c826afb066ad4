package com.wellatec.android.niceplayer.beta.service;

import com.wellatec.android.niceplayer.beta.service.IMusicServiceCallBack;

/** What the queue asks of MusicService, which plays in its own process. */
interface IMusicService {
	void playSong(String path, int msec);
	void pauseMusic();
	void resumeMusic();
	void stopMusic();
	void seekTo(int msec);
	int getCurrentPosition();
	int getAudioSessionId();
	void registerCallBack(IMusicServiceCallBack callback);
}
