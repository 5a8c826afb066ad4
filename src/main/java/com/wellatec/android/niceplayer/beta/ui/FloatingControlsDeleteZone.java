/*
 * Runs a StandOut floating window drawn as a strip across the full screen width and 35 dp tall,
 * used as a drop target for floating controls. Once createAndAttachView has inflated its layout,
 * other windows send it data to change its look: request code 1 highlights the gradient at full
 * opacity and code 0 dims it to 0.65. The _activated flag makes each change apply only when the
 * state actually flips. Tapping its persistent notification closes the window.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class FloatingControlsDeleteZone extends StandOutWindow
{
	private View _view;
	private RelativeLayout _gradient;
	private ImageView _icon;
	/**
	 * _isInit is set only after the layout and _gradient exist; _activated records whether the
	 * strip is currently highlighted.
	 */
	private boolean _isInit = false, _activated = false;
	
	@Override
	public String getAppName()
	{
		return "FloatingControls";
	}
	
	@Override
	public int getAppIcon()
	{
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		_view = inflater.inflate(R.layout.floating_controls_trash, frame, true);
		_gradient = (RelativeLayout) _view.findViewById(R.id.gradient);
		
		_icon = (ImageView) _view.findViewById(R.id.icon);
		_isInit = true;
	}
	
	@Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) 
	{
		// Data that arrives before the view is inflated is ignored, because _gradient would still
		// be null.
		if(_isInit)
		{
			// Only codes 0 and 1 act, and a repeated code is ignored: a second 1 while already
			// active changes nothing.
			if(requestCode == 0 && _activated)
			{
				_gradient.setAlpha(0.65f);
				_activated = false;
			}
			else if (requestCode == 1 && !_activated)
			{
				_gradient.setAlpha(1.0f);
				_activated = true;
			}
		}
	}
	
	@Override
	public StandOutLayoutParams getParams(int id, Window window) 
	{
		// Full width, height of 35 dp converted to pixels, placed at x 0, y 0.
		return new StandOutLayoutParams(id, StandOutLayoutParams.MATCH_PARENT, NicePlayer.dipToPixels(35), 0, 0);
	}
	
	@Override
	public int getFlags(int id) 
	{
		// Keeps the default flags and adds the one that turns off the focus indicator.
		return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
	}
	
	@Override
	public String getPersistentNotificationMessage(int id) 
	{
		return "Click to close the SimpleWindow";
	}
	
	@Override
	public Intent getPersistentNotificationIntent(int id) 
	{
		// Tapping the notification sends the close intent for this window's id.
		return StandOutWindow.getCloseIntent(this, FloatingControlsDeleteZone.class, id);
	}
}
