/*
 * Decides at each start whether to show a rating dialog. It keeps its state in the "rate_me_maybe"
 * preferences: the first start time, the start count, and the "later" and "done" flags.
 * setPromptMinimums should be called before run, since with the default zeros the very first run
 * shows the dialog.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

/**
 * Counts the app's starts and, once enough starts and days have passed, asks the user to rate
 * the app. "Later" starts a new count against the next minimums; "Never" and "Rate" end it.
 */
public class RateMeMaybe
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final FragmentActivity _activity;
	private final SharedPreferences _prefs;
	private int _minLaunches, _minDays, _minLaunchesNext, _minDaysNext;

	public RateMeMaybe(FragmentActivity activity)
	{
		_activity = activity;
		_prefs = activity.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
	}

	public void setPromptMinimums(int minLaunchesInitial, int minDaysInitial, int minLaunchesNext, int minDaysNext)
	{
		_minLaunches = minLaunchesInitial;
		_minDays = minDaysInitial;
		_minLaunchesNext = minLaunchesNext;
		_minDaysNext = minDaysNext;
	}

	public void run()
	{
		if (_prefs.getBoolean("done", false))
			return;
		long now = System.currentTimeMillis();
		long first = _prefs.getLong("since", 0);
		// A stored 0 means no start has been counted yet.
		if (first == 0)
			first = now;
		int launches = _prefs.getInt("launches", 0) + 1;
		// The count is saved before the check, so the start that shows the dialog is counted too.
		_prefs.edit().putLong("since", first).putInt("launches", launches).commit();
		boolean later = _prefs.getBoolean("later", false);
		// Days become milliseconds as a long: 3 days need 259,200,000 ms since the first start.
		if (launches >= (later ? _minLaunchesNext : _minLaunches) && now - first >= (later ? _minDaysNext : _minDays) * DAY)
			showDialog();
	}

	private void showDialog()
	{
		// Closing the dialog without a button saves nothing, so the next start asks again.
		new AlertDialog.Builder(_activity)
			.setTitle("Rate this app")
			.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// done is saved before the store is opened, so a device without a store app
					// still never asks again.
					_prefs.edit().putBoolean("done", true).commit();
					try {
						_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _activity.getPackageName())));
					} catch (ActivityNotFoundException e) {
					}
				}
			})
			.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Starts a new period: the next run counts as launch 1 from now and is
					// measured against the next minimums.
					_prefs.edit().putBoolean("later", true).putInt("launches", 0).putLong("since", System.currentTimeMillis()).commit();
				}
			})
			.setNegativeButton("Never", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_prefs.edit().putBoolean("done", true).commit();
				}
			})
			.show();
	}
}
