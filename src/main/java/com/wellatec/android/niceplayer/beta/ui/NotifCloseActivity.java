/*
 * Shows a confirmation screen that closes either the player notification or the floating controls.
 * An intent action of "FloatingControls" selects floating-controls mode; any other or missing
 * action selects notification mode. If the queue is not playing, the activity finishes at once,
 * closing the notification in notification mode. While music plays, it shows Stop and Keep
 * buttons, and both apply the checkbox: when ticked, it turns the feature off in memory and in the
 * default shared preferences.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.Queue;

public class NotifCloseActivity extends Activity
{
	private CheckBox _checkBox;
	/**
	 * true means notification mode and false means floating-controls mode; this decides the
	 * checkbox text and which setting gets turned off.
	 */
	private boolean _notif = true;
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		String action = getIntent().getAction();
		if (action != null)
		{
			// Matching ignores case, so "floatingcontrols" also selects floating-controls mode.
			if (action.equalsIgnoreCase("FloatingControls"))
				_notif = false;
		}
		if (Queue.STATE != Queue.QueueState.PLAYING)
		{	
			super.onCreate(savedInstanceState);
			if (_notif)
				NicePlayer.closeNotif();
			finish();
		}
		else
		{
			// The theme is set before super.onCreate so the window is built with it.
			setTheme(MainActivity.NOTIF_ACT_CLOSE);
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.notif_close_activity);
	        _checkBox = (CheckBox)findViewById(R.id.disable);
	        if (_notif)
	        	NicePlayer.closeNotif();
	        else
	        	_checkBox.setText("Permanently Disable Floating Controls?");
	        // Touching outside does not dismiss the screen, so the user must press Stop or Keep.
	        setFinishOnTouchOutside(false);
	        
	        Button stop = (Button)findViewById(R.id.stop);
	        Button keep = (Button)findViewById(R.id.keep);
	        
	        stop.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					// Playback stops first; the checkbox choice is then saved in either case.
					NicePlayer.PlayQueue.stop();
					manageCheckBox();
					finish();
				}
	        });
	        keep.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					manageCheckBox();
					finish();
				}
	        });
		}
    }
	
	private void manageCheckBox()
	{
		if (_checkBox.isChecked())
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
			SharedPreferences.Editor editor = settings.edit();
			if (_notif)
			{
				NicePlayer.NotifEnabled = false;
				editor.putBoolean("NotifEnabled", false);
			}
			else
			{
				NicePlayer.FloatingEnabled = false;
				editor.putBoolean("FloatingEnabled", false);
			}
			// commit writes the change synchronously, so it is stored before finish runs.
			editor.commit();
		}
	}
}
