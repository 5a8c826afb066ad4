/*
 * Keeps a running list of the distinct hosts that have sent messages to the multicast group. The
 * inherited messenger runs the Runnable returned below for incoming traffic. Each run reads the
 * inherited incomingMessage, records a sender address not yet seen, and tells the listener that
 * the list grew.
 */
package com.wellatec.android.niceplayer.beta.networking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class PartyModeHub extends UDPMessenger{

	private PartyModeHubListener _listener;
	private ArrayList _users = new ArrayList();
	
	public PartyModeHub(Context context, String multiCastIp, int multiCastPort, PartyModeHubListener listener) throws IllegalArgumentException {
		super(context, multiCastIp, multiCastPort);
		_listener = listener;
	}

	@Override
	protected Runnable getIncomingMessageAnalyseRunnable() {
		Log.v("PartyModeHub", "getIncomingMessageAnalyseRunnable");
		return new Runnable()
	     {
			 @Override
			 public void run()
	         {
				 // Register each new sender address once
				 if (!_users.contains(incomingMessage.getSrcIp().getHostAddress())){  
					 _users.add(incomingMessage.getSrcIp().getHostAddress());
					 _listener.onListChange();
				 }
	         }
	     };
	}

	/**
	 * Returns the live list rather than a copy, so callers see later additions.
	 */
	public ArrayList getUsers() {
		return(_users);
	}

	public static interface PartyModeHubListener {
		public abstract void onListChange();
	}

}
