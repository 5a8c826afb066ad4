package com.wellatec.android.niceplayer.beta;

/** The application under Robolectric: the phone is set up (Phone) before NicePlayer starts. */
public class TestNicePlayer extends NicePlayer {
	@Override
	public void onCreate() {
		Phone.setUp(this);
		super.onCreate();
	}
}
