package com.wellatec.android.niceplayer.beta.service;

/** MusicService reports to the queue through this. */
oneway interface IMusicServiceCallBack {
	void notifySongEnded();
}
