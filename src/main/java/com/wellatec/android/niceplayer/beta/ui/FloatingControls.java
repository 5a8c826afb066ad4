/*
 * Runs a floating window through the StandOut library that shows the current track, its cover and
 * play/pause, next and previous buttons. The window has two sizes: a small docked bubble and a
 * wider expanded bar; a short tap toggles them, and losing focus while expanded docks it again.
 * Dragging moves the window and opens a FloatingControlsDeleteZone window; releasing above
 * DELETE_ZONE_Y closes the controls. createAndAttachView inflates and wires the views, then update
 * fills track text, cover and the play icon, and any data sent to the window runs update again.
 * Screen size and docking positions are computed lazily once and kept in fields shared by dock,
 * expand and the touch handler.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Mp3Song;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Song;

import java.util.Calendar;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class FloatingControls extends StandOutWindow {
	
	/**
	 * Set at the end of createAndAttachView; update does nothing before then because the views are
	 * not yet found.
	 */
	private boolean _isInit = false;
	
	private View _view;
	private View _expandContainer;
	private View _bubble;
	private ImageView _cover;
	private TextView _track, _trackInfos;
	private ImageButton _playPause;
	
	/**
	 * Raw screen coordinates of the touch-down and touch-up points, used to tell a tap from a
	 * drag.
	 */
	private float x1,x2;
	private float y1,y2;
	private float dx, dy;
	private long startClickTime;
	
	private Drawable _playDrawable, _pauseDrawable;
	private Animation _shakeAnim;
	
	private boolean _docked = true;
	private int SCREEN_X = 0;
	private int SCREEN_Y = 0;
	/**
	 * Remembered x of the docked bubble; 0 means none, and dock then derives x from the current
	 * position.
	 */
	private int LAST_DOCKED_X;
	/**
	 * Screen y below which a drag counts as over the delete zone.
	 */
	private int DELETE_ZONE_Y;
	
	/**
	 * Window sizes in pixels for the docked and expanded states.
	 */
	private int DOCKED_X = NicePlayer.dipToPixels(70);
	private int DOCKED_Y = NicePlayer.dipToPixels(95);
	private int EXPAND_X = NicePlayer.dipToPixels(350);
	private int EXPAND_Y = NicePlayer.dipToPixels(95);
	
	private boolean _moving = false;

	/**
	 * A touch shorter than 200 ms that moved under 5 px on each axis counts as a tap.
	 */
	private final int MAX_CLICK_DURATION = 200;
	private final int MAX_CLICK_DISTANCE = 5;

	@Override
	public String getAppName() {
		return "FloatingControls";
	}

	@Override
	public int getAppIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}
	
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
        TypedArray ta = MainActivity._instance.getTheme().obtainStyledAttributes(new int[] { R.attr.playIcon, R.attr.pauseIcon });

	    _playDrawable = ta.getDrawable(0);
	    _pauseDrawable = ta.getDrawable(1);
	    ta.recycle();
	    
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_view = inflater.inflate(R.layout.floating_controls, frame, true);
		_cover = (ImageView) _view.findViewById(R.id.cover);
		_bubble = _view.findViewById(R.id.bubble);
		_expandContainer = _view.findViewById(R.id.expand_container);
		
        // Tapping the track text opens the main activity; NEW_TASK is needed to start an activity
        // from a service context, and CLEAR_TOP with SINGLE_TOP reuses an existing instance.
        View.OnClickListener clickListener = new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent mainActivity = new Intent(NicePlayer.getAppContext(), MainActivity.class);
		    	mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(mainActivity);
		    }
		};
		
		_track = (TextView) _view.findViewById(R.id.track_name);
		_trackInfos = (TextView) _view.findViewById(R.id.trackInfos);
		_track.setOnClickListener(clickListener);
		_trackInfos.setOnClickListener(clickListener);
		
		_playPause = (ImageButton) _view.findViewById(R.id.play);
		_playPause.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	NicePlayer.PlayQueue.playPause();
		    }
		});
		
		ImageButton nextButton = (ImageButton) _view.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	NicePlayer.PlayQueue.next();
		    }
		});
		
		ImageButton previousButton = (ImageButton) _view.findViewById(R.id.previous);
		previousButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	NicePlayer.PlayQueue.previous();
		    }
		});
		
		_shakeAnim = AnimationUtils.loadAnimation(NicePlayer.getAppContext(), R.anim.shake);
		// SCREEN_X of 0 means the sizes have not been computed yet.
		if(SCREEN_X == 0)
			computeScreenSize();
		
		_isInit = true;
		update();
	}
	
	private void computeScreenSize(){
        WindowManager wm = (WindowManager) NicePlayer.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        SCREEN_X = size.x;
        SCREEN_Y = size.y;
        
		// Leaves about three quarters of the docked width on screen; e.g. DOCKED_X 210 and
		// SCREEN_X 1080 give 1080 - 52 * 3 = 924, since the integer division runs before the
		// multiply.
		LAST_DOCKED_X = SCREEN_X - DOCKED_X/4*3;
		
	    // The zone spans the system status bar plus 50 dp; without that resource a fixed 30 px
	    // stands in for the bar.
	    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	    	DELETE_ZONE_Y = getResources().getDimensionPixelSize(resourceId) +  NicePlayer.dipToPixels(50);
	    } else {
	    	DELETE_ZONE_Y = NicePlayer.dipToPixels(50) + 30;
	    }
	}
	
	/**
	 * Shrinks to the bubble and returns it to LAST_DOCKED_X, or else shifts x right by the width
	 * difference so the right edge stays where it was.
	 */
	private void dock(){
		_docked = true;
		_expandContainer.setVisibility(View.GONE);
		Window window = this.getWindow(StandOutWindow.DEFAULT_ID);
        StandOutLayoutParams params = window.getLayoutParams();
        
        params.width = DOCKED_X;
        params.height = DOCKED_Y;
        if (LAST_DOCKED_X!=0)
        	params.x = LAST_DOCKED_X;
        else {
	        // Example: with EXPAND_X 1050, DOCKED_X 210 and SCREEN_X 1080, x 100 becomes 940, but
	        // x 300 would pass 1060 and is set to 1080 - 140 = 940.
	        if (params.x + (EXPAND_X - DOCKED_X) > SCREEN_X - 20)
	        	params.x = SCREEN_X - (DOCKED_X/3*2);
	        else
	        	params.x = params.x + (EXPAND_X - DOCKED_X);
        }
        this.updateViewLayout(StandOutWindow.DEFAULT_ID, params);
	}
	
	
	/**
	 * Saves the docked x, then grows leftward by the width difference so the right edge stays put,
	 * clamped to the screen.
	 */
	private void expand(){
		_docked = false;
		_expandContainer.setVisibility(View.VISIBLE);
		Window window = this.getWindow(StandOutWindow.DEFAULT_ID);
        StandOutLayoutParams params = window.getLayoutParams();
        LAST_DOCKED_X = params.x;
        
        params.width = EXPAND_X;
        params.height = EXPAND_Y;
        // A bubble partly past the right edge expands flush with the right edge; one that would
        // cross 0 when grown left is pinned at 0.
        if (params.x > SCREEN_X - DOCKED_X)
        	params.x = SCREEN_X - EXPAND_X;
        else if (params.x - (EXPAND_X - DOCKED_X) < 0)
        	params.x = 0;
        else
        	params.x = params.x - (EXPAND_X - DOCKED_X);
        this.updateViewLayout(StandOutWindow.DEFAULT_ID, params);
        
	}

	
	@Override
	public void onMove(int id, final Window window, View view, MotionEvent event) {
	    
	    switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			startClickTime = Calendar.getInstance().getTimeInMillis();
			
		    x1 = event.getRawX();
		    y1 = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move becomes a drag only 200 ms after touch-down; _moving makes the bubble shrink
			// and the delete zone open once per drag.
			if (!_moving && Calendar.getInstance().getTimeInMillis() - startClickTime > 200){
				_moving = true;
				if(_docked)
					_bubble.animate().scaleX(0.85f).scaleY(0.85f).setDuration(200);
				StandOutWindow.show(NicePlayer.getAppContext(), FloatingControlsDeleteZone.class, StandOutWindow.DISREGARD_ID);
		    }
			
			// Request code 1 is sent while the pointer is above DELETE_ZONE_Y and 0 otherwise, on
			// every move event.
			if (event.getRawY() < DELETE_ZONE_Y){
				StandOutWindow.sendData(NicePlayer.getAppContext(), FloatingControlsDeleteZone.class, StandOutWindow.DISREGARD_ID, 1, null, null, 0);
			} else
				StandOutWindow.sendData(NicePlayer.getAppContext(), FloatingControlsDeleteZone.class, StandOutWindow.DISREGARD_ID, 0, null, null, 0);
			break;
		case MotionEvent.ACTION_UP:
			long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
		    x2 = event.getRawX();
		    y2 = event.getRawY();
		    dx = x2-x1;
		    dy = y2-y1;
	        
	        // A short touch that barely moved toggles between docked and expanded
	        if(clickDuration < MAX_CLICK_DURATION && Math.abs(dx) < MAX_CLICK_DISTANCE && Math.abs(dy) < MAX_CLICK_DISTANCE) {
	        	if (_docked)
		        	expand();
		        else
		        	dock();
	        } else {
	        	// End of a drag: restores the bubble scale, closes the delete zone and clears the
	        	// drag state.
	        	_bubble.animate().scaleX(1f).scaleY(1f).setDuration(200);
	        	StandOutWindow.closeAll(NicePlayer.getAppContext(), FloatingControlsDeleteZone.class);
	        	_moving = false;
	        	// After dragging the expanded bar, the saved dock x is dropped so dock derives x
	        	// from the new position.
	        	if(!_docked){
	        		LAST_DOCKED_X = 0;
	        	}
	        	// Dropped on the delete zone: close the controls
	        	if (event.getRawY() < DELETE_ZONE_Y){
	        		closeAll();
			    	// Playback in progress opens NotifCloseActivity with the action
			    	// "FloatingControls" after the window closes.
			    	if(NicePlayer.PlayQueue!=null && Queue.STATE == Queue.QueueState.PLAYING){
				        
				    	Intent dialogIntent = new Intent(getBaseContext(), NotifCloseActivity.class);
				        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        dialogIntent.setAction("FloatingControls");
				        getApplication().startActivity(dialogIntent);
			    	}
	           }
	        	
				
	        }
            break;
	    }	
		
	}
	
	@Override
	public boolean onFocusChange(int id, Window window, boolean focus) {
		// Returns false after the check, so focus changes are never reported as consumed.
		if (!_moving && !focus && !_docked)
			dock();
		return false;
	}


	@Override
	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		// Any data from any sender refreshes the display; the request code and bundle are ignored.
		update();
	}
	
	/**
	 * Three cases: no current key shows "Playlist Empty"; a key without an album key reads an
	 * Mp3Song from the song key; otherwise the song and album come from the library, which also
	 * gives the cover path. Text and cover change only when the play queue exists, while the
	 * play/pause icon follows the queue state on every call.
	 */
	private void update(){
		String title = "";
		String infos = "";
		String cover = null;

		if (_isInit){
			if(NicePlayer.PlayQueue != null){
				Song.SongKey key = NicePlayer.PlayQueue.getCurrentSongKey();
				

            	if (key!=null){
            		if (key.ALBUM_KEY==null){
            			Mp3Song maSong = new Mp3Song(key.SONG_KEY);
						title = maSong.NAME;
            			infos = maSong.ALBUM + " / " + maSong.ARTIST;

            		}else {
	            		Song song = NicePlayer.Library.getSong(key);
	            		Album a = NicePlayer.Library.getAlbum(song.KEY);
	            		
	            		title = song.NAME;
	            		
            			infos = a.getName() + " / " + a.getArtist();
            			cover = a.getCoverPath();
            		}
            	}else {
            		title = "Playlist Empty";
            	}
            	
				_track.setText(title);
				_trackInfos.setText(infos);
				
        		// cover stays null for the empty and Mp3Song cases and is passed to the loader as
        		// is.
        		NicePlayer.ImageLoader.loadCircleImageview(cover,_cover,MainActivity._instance);
		    	_cover.startAnimation(_shakeAnim);
        	} 
		}
		
    	if(_isInit){
    		if(Queue.STATE == Queue.QueueState.PLAYING)
				_playPause.setImageResource(R.drawable.pause);
    		else
				_playPause.setImageResource(R.drawable.play);
    	}

		
	}

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
    	Log.v("FloatingControls", "SCREEN_X:" + SCREEN_X);
    	Log.v("FloatingControls", "DOCKED_X:" + DOCKED_X);
    	
    	if(SCREEN_X == 0)
			computeScreenSize();
    	
        // computeScreenSize runs first so LAST_DOCKED_X is set; the window starts docked at that x
        // and 50 dp from the top.
        return new StandOutLayoutParams(id, DOCKED_X, DOCKED_Y,
                LAST_DOCKED_X, NicePlayer.dipToPixels(50));
    }
    
    // move the window by dragging the view
    @Override
    public int getFlags(int id) {
        return super.getFlags(id)
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
    }

    // the window description shown in the persistent notification
    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Click to close the SimpleWindow";
    }

    // the intent which closes this window
    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return StandOutWindow.getCloseIntent(this, FloatingControls.class, id);
    }
    
    public static boolean isOpen(){
		ActivityManager manager = (ActivityManager) NicePlayer.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
	    // Scans every running service for one whose class name is this class.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (FloatingControls.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
