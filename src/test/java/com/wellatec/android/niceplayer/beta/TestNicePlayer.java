/*
 * Robolectric uses this subclass as the application: onCreate sets up Phone first, and afterTest
 * runs Phone.leave after each test; the other lifecycle hooks are empty.
 */
package com.wellatec.android.niceplayer.beta;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/** The application under Robolectric: the phone is set up (Phone) before NicePlayer starts; each test ends its process. */
public class TestNicePlayer extends NicePlayer implements TestLifecycleApplication {
	@Override
	public void onCreate() {
		Phone.setUp(this);
		super.onCreate();
	}

	public void beforeTest(Method method) {}

	public void prepareTest(Object test) {}

	public void afterTest(Method method) {
		Phone.leave();
	}
}
