/*
 * Drives a UPnP renderer's AVTransport service through the Cling control point and keeps
 * NicePlayer.PlayQueue in step with what the renderer reports. The constructor subscribes to the
 * service, and eventReceived turns each LastChange event into the State and _currentUri fields,
 * telling the queue when a song ended, was stopped or was paused. playUri stops the renderer,
 * waits for a STOPPED event, sets the new URI, then waits on a new thread until an event reports
 * that URI before calling commandPlay, which seeks when a start position is asked. Those waits end
 * only through fields that eventReceived writes. getCurrentPosition queues a position request and
 * returns whatever value the reply handler has stored so far.
 */
package com.wellatec.android.niceplayer.beta.UPnp;

import android.util.Log;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.net.URI;

import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.teleal.cling.support.avtransport.lastchange.AVTransportVariable;
import org.teleal.cling.support.lastchange.LastChange;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportState;

/**
 * One instance exists per Device, and only the instance held in NicePlayer.PlayQueue.Renderer lets
 * its events change the queue.
 */
public class UPnPMediaRenderer implements Runnable{
	public Device Device;
	
	
	/**
	 * Elapsed milliseconds from the last position reply taken while _playing. playUri sets it to
	 * 0, and commandSeek sets it to -1 until a later reply arrives; getCurrentPosition returns -1
	 * while it is -1.
	 */
	public int _currentSongPosition = -1;
	/**
	 * Seconds left in the track, from the last position reply. playUri resets it to 5, so a
	 * PLAYING to STOPPED event counts as a song end only if a reply has since shown 4 or fewer
	 * seconds left. For example, 3 gives a song end, while 120 is treated as a stop.
	 */
	private int _lastRemainingSeconds = 5;
	/**
	 * Set once the renderer plays the song playUri handed it: after Play, or after the Seek to the
	 * asked position. Until then getCurrentPosition stores no elapsed time and a STOPPED event
	 * does not stop the queue.
	 */
	public boolean _playing = false;
	/**
	 * Last CurrentTrackURI or AVTransportURI reported by an event; playUri's waiting thread
	 * compares against it.
	 */
	private URI _currentUri;
	private boolean _rendererStopped = true;
	private Runnable _nextCommand = null;
	public Thread thread;
	private boolean pause;
	/**
	 * Written by eventReceived, so every wait loop that reads it depends on the subscription
	 * delivering events. A failed subscription sets it to STOPPED, as no event will come.
	 */
	private TransportState State;
	
	public UPnPMediaRenderer(Device device){
		Device = device;
		
		// The thread is created here but not started; resume starts it on its first call.
		thread = new Thread(this);
		pause = true;
    	
    	//Subscribes us to the service
    	SubscriptionCallback sc = new SubscriptionCallback( getAVTransportService(), 600) {
    		
        	protected void failed(GENASubscription subscription,
                    			  UpnpResponse responseStatus,
                    			  Exception exception,
                    			  String defaultMsg) {
        		// No event will come, so the renderer is taken as stopped and playUri does not wait.
        		State = TransportState.STOPPED;
        	}
        	protected void ended(GENASubscription subscription,
       					 CancelReason reason,
       					 UpnpResponse responseStatus) {
        		Log.v("UPnPMediaRenderer/ended!",reason.name());
    			
        	}
        	protected void established(GENASubscription subscription) {
        	}
        	
        	protected void eventsMissed(GENASubscription subscription,
        								int numberOfMissedEvents) {
        	}
        	


			// Fields are updated on the thread that delivers the event, while playUri and
			// commandPlay poll them from other threads.
			protected void eventReceived(final GENASubscription subscription) {
				
				Log.v("UPnPMediaRenderer/eventReceived","Event: " + subscription.getCurrentSequence().getValue());
				
				String lastChange = (String)((StateVariableValue)subscription.getCurrentValues().get("LastChange")).getValue();	
				Log.v("UPnPMediaRenderer/eventReceived", lastChange);
				try{
					if(lastChange!=null){
						
						// Values are read for AVTransport instance 0.
						LastChange lc = new LastChange(new AVTransportLastChangeParser(),
															lastChange);
																
						if(lc.getEventedValue(0, AVTransportVariable.TransportState.class)!=null)
						{
							// The old state is kept before State is overwritten, so the transition
							// can be judged.
							String lastState = null;
							if(State!=null)
								lastState = State.getValue();
							
							State = 
								lc.getEventedValue(0, AVTransportVariable.TransportState.class)
								.getValue();
    						Log.v("UPnPMediaRenderer/eventReceived","NEW STATE:"+ State);
							// The first event only reports the state found on subscribing, and a renderer
							// that another one or the phone has replaced no longer acts on the queue.
							if(lastState == null || NicePlayer.PlayQueue.Renderer != UPnPMediaRenderer.this)
								return;
							if( lastState!=null && lastState.equals("PLAYING") && 
								State.getValue().equals("STOPPED") &&
								_lastRemainingSeconds < 5)
							{
    							Log.v("UPnPMediaRenderer/eventReceived","Song Ended, notify Queue");
    							// NotifySongEnded is posted to the UI thread through
    							// MainActivity._instance, while the stop and pause branches below
    							// call the queue directly on the event thread.
    							MainActivity._instance.runOnUiThread(new Runnable(){
    	 							@Override
    	 							public void run() {
    	 								NicePlayer.PlayQueue.NotifySongEnded();
    	 							}
    							});

							}
							else if(_playing && Queue.STATE==Queue.QueueState.PLAYING && State.getValue().equals("STOPPED")){// renderer was stopped, set queue stop too
								// playUri clears _playing before its own commandStop, so the
								// STOPPED event caused by changing songs does not stop the queue.
								NicePlayer.PlayQueue.stop();
							}
								
							else if( Queue.STATE==Queue.QueueState.PLAYING && State.getValue().equals("PAUSED_PLAYBACK")){ // we just got paused, notify the queue
								// A pause made on the renderer itself is mirrored into the queue
								// through this branch.
								NicePlayer.PlayQueue.pause();
								
							}
							else if( Queue.STATE==Queue.QueueState.PAUSED && State.getValue().equals("PLAYING")){
								// action when player started playing
								
							}
								
										
							Log.v("UPnPMediaRenderer/State", State.getValue());
						}
						// If an event carries both URI variables, AVTransportURI is read second
						// and wins.
						if(lc.getEventedValue(0, AVTransportVariable.CurrentTrackURI.class)!=null)
						{
							_currentUri=lc.getEventedValue(0, AVTransportVariable.CurrentTrackURI.class).getValue();
    						Log.v("UPnPMediaRenderer/eventReceived","NEW URI:"+ _currentUri);
						}
						if(lc.getEventedValue(0, AVTransportVariable.AVTransportURI.class)!=null)
						{
							_currentUri=lc.getEventedValue(0, AVTransportVariable.AVTransportURI.class).getValue();
    						Log.v("UPnPMediaRenderer/eventReceived","NEW URI:"+ _currentUri);
						}
					}
				}
				catch(Exception e){
					// A parse error drops the event, and State keeps its previous value.
					e.printStackTrace();
				}			
			}
			
        };
        
		NicePlayer.UPnPService.getControlPoint().execute(sc);
	}
	
    /**
     * Interrupts the worker thread and sets the pause flag when the object is collected.
     */
    public void finalize()
    {
    	this.pause();
    }
	
	/**
	 * Sets the flag first, then interrupts, so the thread sees the flag when it wakes.
	 */
	public void pause()
	{
		pause = true;
		thread.interrupt();
	}
	
	/**
	 * A Thread can be started only once, so later calls interrupt the running thread instead.
	 */
	public void resume()
	{
		pause = false;
		if(!thread.isAlive())
			thread.start();
		else
			thread.interrupt();
	}
	
	// Plays URI ! Will stop the current queue !!
	public void playUri(final String uri,final int position)  // position=-1 when no specific position needed
	{
		// These resets make the position and song-end logic ignore values left from the previous
		// song until the new one plays.
		_currentSongPosition = 0;
		_playing = false;
		_lastRemainingSeconds = 5;
		// Stop is sent unless the last event already reported STOPPED; a null State, meaning no
		// event yet, also sends it.
		if(State==null||!State.getValue().equals("STOPPED"))
			commandStop();
		
		
		
		
		// Blocks the caller, polling every 100 ms, until an event reports STOPPED or the
		// subscription fails.
		while(State==null||!State.getValue().equals("STOPPED"))
		{
			try {
				Thread.sleep(100);
				Log.v("Queue","While dans playURI");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// we stop, if we don't have a state it's okay.
		SetAVTransportURI setUri = new SetAVTransportURI(getAVTransportService(),uri,null){

			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				Log.v("UPnp/setUri()","URI successfully set !");
				// Polling runs on its own thread so that success returns without waiting for the
				// URI event.
				new Thread(){
					public void run(){
						
						final URI requiredUri = URI.create(uri);
			    	    
			    		// A compareTo result of 0 means the URIs are equal. The loop polls every
			    		// 500 ms with no time limit until an event reports the URI just set.
			    		while(_currentUri==null
			    				|| _currentUri.compareTo(requiredUri)!=0) // wait
			    		{
			    			Log.v("UPnpMediaRenderer/playUri","Waiting for the uri to be set..");
			    			if(_currentUri != null)
			    				if(_currentUri.compareTo(requiredUri) != 0)
			    					Log.v("UPnpMediaRenderer/playUri",requiredUri + "!=" + _currentUri);
			    			Log.v("UPnpMediaRenderer/playUri","STATE:" + State.getValue());
			    			try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
			    		}
				    	// The position given to playUri is passed on unchanged; -1 and 0 both play
				    	// from the start.
				    	commandPlay(position);
			    						    	
					}
				}.start();
			}
			
    		@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation,
					String defaultMsg) {
				// Only logged: nothing plays, and _playing stays false.
				Log.v("UPnp/setUri()","Fail to set URI ! " + defaultMsg);
			}
    	};
    	
		NicePlayer.UPnPService.getControlPoint().execute(setUri);
	} 
	
	
	/**
	 * The Play request runs asynchronously, and its callback decides whether a Seek follows.
	 */
	public void commandPlay(final int position)
	{
		
		if(getAVTransportService()!=null)
		{
		
			Play play = new Play(getAVTransportService()){
	    		@Override
	    		public void success(ActionInvocation invocation) {
	        		Log.v("UPnpRenderer.commandPlay()","Success playing ! ");
	        		// For a position above 0, _playing is set only by the Seek's success, so
	        		// positions are not stored from the track start before the seek lands. With 0
	        		// or -1, _playing is set at once.
	        		if(position > 0){
	        			// wait until the renderer is playing before seeking
	        			while(State==null||!State.getValue().equals("PLAYING"))
	        			{
	        				try {
	        					Thread.sleep(100);
	        					Log.v("Queue","While dans commandPlay");
	        				} catch (InterruptedException e) {
	        					e.printStackTrace();
	        				}
	        			}
	        			commandSeek(position);
	        		}
	        		else
	        			_playing = true;
	    			
	    		}

		    	@Override
	    		public void failure(ActionInvocation invocation,
			                            UpnpResponse operation,
			                            String defaultMsg) {
	    			// _playing stays false, so position replies are not stored and STOPPED events
	    			// do not stop the queue.
	    			Log.v("UPnpRenderer.commandPlay()","command play failure " + defaultMsg);
	    		}
	    	};
	    	
			NicePlayer.UPnPService.getControlPoint().execute(play);
		}
	}
	
	/**
	 * Only the request is sent; the queue's paused state follows from the PAUSED_PLAYBACK event,
	 * not from this callback.
	 */
	public void commandPause()
	{
		if(getAVTransportService()!=null)
		{
					Pause pause  = new Pause(getAVTransportService()){
		        		@Override
		        		public void success(ActionInvocation invocation) {
		            		Log.v("UPnpRenderer.commandPausing()","Success pausing ! ");
		        		}

				    	@Override
		        		public void failure(ActionInvocation invocation,
					                            UpnpResponse operation,
					                            String defaultMsg) {
		        			Log.w("UPnpRenderer.commandPause()","Fail to pause ! " + defaultMsg);
		        		}
		        	};
		        	
					NicePlayer.UPnPService.getControlPoint().execute(pause);	
		}		
	}
	
	/**
	 * playUri waits on the STOPPED event in State, not on _rendererStopped set below.
	 */
	public void commandStop()
	{
		if(getAVTransportService()!=null)
		{
				Stop stop  = new Stop(getAVTransportService()){
	        		@Override
	        		public void success(ActionInvocation invocation) {
	            		Log.v("UPnpRenderer.commandStop()","Success stopping ! ");
	            		_rendererStopped=true;
	        		}

			    	@Override
	        		public void failure(ActionInvocation invocation,
				                            UpnpResponse operation,
				                            String defaultMsg) {
	        			Log.w("UPnpRenderer.commandStop()","Fail to stop ! " + defaultMsg);
	        		}
	        	};
	        	
				NicePlayer.UPnPService.getControlPoint().execute(stop);
		}
	}
	
	/**
	 * time is in milliseconds. Setting the position to -1 first makes getCurrentPosition return -1
	 * until the seek succeeds and a new reply is stored.
	 */
	public void commandSeek(int time)
	{
		if(getAVTransportService()!=null)
		{
			_currentSongPosition = -1;
			String seekString = formatSeekString(time);
				
				Seek seek = new Seek(getAVTransportService()
									,seekString) {
					
	        		@Override
	        		public void success(ActionInvocation invocation) {
	            		Log.v("UPnpMediaRenderer/commandSeek()","Success seeking !");
	            		_playing = true;
	        		}

			    	@Override
	        		public void failure(ActionInvocation invocation,
				                            UpnpResponse operation,
				                            String defaultMsg) {
	        			Log.v("UPnpMediaRenderer/commandSeek()","Fail to seek ! " + defaultMsg);
	        		}
	        	};
	        	
				NicePlayer.UPnPService.getControlPoint().execute(seek);
		}
	}
	
	/**
	 * A request is made only while the renderer reports PLAYING or PAUSED_PLAYBACK; in any other
	 * state, or with no event yet, the result is -1.
	 */
	public int getCurrentPosition()
	{
		
		if(State!=null&&(State.getValue().equals("PLAYING")||State.getValue().equals("PAUSED_PLAYBACK")))
		{
			// A missing AVTransport service gives 0, not -1.
			if(getAVTransportService()==null)
				return 0;
				GetPositionInfo posInfo = new GetPositionInfo(getAVTransportService()) {

	        		@Override
	        		public void received(ActionInvocation invocation,
	        				PositionInfo positionInfo){
	        			if(_playing == true )
	            		{
	        				// Elapsed seconds are truncated to a whole number before being scaled,
	        				// so the stored value moves in whole seconds. For example, 42 seconds
	        				// is stored as 42000, and a later call returns 43000.
	        				_currentSongPosition = ((int)positionInfo.getTrackElapsedSeconds())
	        										* 1000;
	            		}
	            		// Remaining seconds are stored even when _playing is false, so they feed
	            		// the song-end test in eventReceived.
	            		_lastRemainingSeconds=(int)positionInfo.getTrackRemainingSeconds();
	        		}
	        		
			    	@Override
	        		public void failure(ActionInvocation invocation,
				                            UpnpResponse operation,
				                            String defaultMsg) {
	        		}
	        	};
	 			
				NicePlayer.UPnPService.getControlPoint().execute(posInfo);
	    		
	        		Log.v("UPnpMediaRenderer/getCurrentPosition","returning " + _currentSongPosition + "1000");
	        		// The stored value is read right after the request is queued, so it may still
	        		// come from an earlier reply.
	        		if(_currentSongPosition!=-1)
	        			return _currentSongPosition + 1000;
	        		else
	        			return -1;
		}
		return -1;
	}

	   /**
	    * Returns null when the device has no AVTransport service, which is why each command checks
	    * it first.
	    */
	   private Service getAVTransportService(){
	    	return this.Device.findService(new UDAServiceType("AVTransport"));
	    }
	    
	   public Service getRenderingControlService(){
	    	return this.Device.findService(new UDAServiceType("RenderingControl"));
	    }
	    
	    /**
	     * Example: 3725450 ms gives hours 1, minutes 2, seconds 5, and the tenths digit (3725450 / 100) %
	     * 10 = 4, so the result is "1:02:05.4". Hours are not zero-padded and wrap at 24.
	     */
	    private String formatSeekString(int time){
	    	// Each unit is derived from the full total before the modulo steps below reduce them,
	    	// so the two blocks must stay in this order.
	    	long tenths = time / 100;
	    	long seconds = time / 1000;
	    	long minutes = seconds / 60;
	    	long hours = minutes / 60;
	    	
	    	tenths = tenths % 10;
	    	seconds = seconds % 60;
	    	minutes = minutes % 60;
	    	hours = hours % 24;
	    	
	    	String tenthsString = String.valueOf(tenths);
	    	String secondsString = String.valueOf(seconds);
	    	String minutesString = String.valueOf(minutes);
	    	String hoursString = String.valueOf(hours);

	    	// Seconds and minutes are zero-padded to two digits, and tenths are always a single
	    	// digit, giving H:MM:SS.T as the Seek target.
	    	if(seconds < 10) secondsString = "0"+seconds;
	    	if(minutes < 10) minutesString = "0"+minutes;
	    	
	    	return hoursString+":"+minutesString+":"+secondsString+"."+tenthsString;
	    }

	   
		@Override
		public void run(){
		}

	
	
}
