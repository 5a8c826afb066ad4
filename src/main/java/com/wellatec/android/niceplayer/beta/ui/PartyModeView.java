/*
 * Shows a party mode screen listing the users a PartyModeHub reports. The constructor creates the
 * hub with a fixed name and number and this view as its listener, inflates the layout, and then
 * starts the hub's receiver. The refresh button sends this device's model name through the hub on
 * a background thread. When the hub reports a change, onListChange rebuilds the list with one text
 * line per user.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.networking.PartyModeHub;

import java.util.ArrayList;

public class PartyModeView extends LinearLayout implements PartyModeHub.PartyModeHubListener
{
	private PartyModeHub _partyModeHub;
	private LinearLayout _linearLayout;
	
	public PartyModeView(Context context)
	{
		super(context);
		_partyModeHub = new PartyModeHub(context, "NicePlayer", 1607, this);
		
		LayoutInflater.from(context).inflate(R.layout.partymode_view, this);
		
		_linearLayout = (LinearLayout) findViewById(R.id.container);
		Button refresh = (Button) findViewById(R.id.refresh);
		
		refresh.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Sending runs on a new thread so that the hub's network I/O stays off the UI
				// thread, where Android does not allow it.
				new Thread(new Runnable()
				{	
					@Override
					public void run()
					{
						_partyModeHub.sendMessage(Build.MODEL);
						Log.v("PartyModeView", "Sending Message");
					}
				}).start();
			}
		});
		
		// The receiver starts only after _linearLayout has been looked up, so a list-change
		// callback finds the container in place.
		_partyModeHub.startMessageReceiver();
	}

	
	protected void onDestroy()
	{
	}
	
	
	@Override
	public void	onListChange()
	{
		Log.v("PartyModeView", "ListChanger");
		ArrayList<String> users = _partyModeHub.getUsers();
		// The list is cleared and rebuilt from the hub's current users, so names are not appended
		// twice.
		_linearLayout.removeAllViews();
		for (int i = 0; i < users.size(); i++)
		{
			// Each row is created with MainActivity's static instance as its context, not this
			// view's context.
			TextView tv = new TextView(MainActivity._instance);
			tv.setText(users.get(i));
			_linearLayout.addView(tv);
		}
	}
}
