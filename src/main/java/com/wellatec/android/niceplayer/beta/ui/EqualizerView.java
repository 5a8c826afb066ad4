/*
 * Builds an equalizer panel with an on/off switch, a preset spinner and one seek bar per band, all
 * driving an android.media.audiofx.Equalizer attached to the player's audio session. The view
 * polls once a second until the play queue has a session, then iniPresetSpin creates the
 * Equalizer, fills the spinner and calls updateBands to draw the rows. Spinner choices
 * (onItemSelected) and user drags (onProgressChanged) both change the live levels and save the
 * choice to the default SharedPreferences, sharing five custom band levels kept in fields. The
 * Equalizer is released when the view leaves its window.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;

public class EqualizerView extends LinearLayout implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener{

	private Context _context;
	private Equalizer _equalizer;
	private Switch _switch;
	private Spinner _preset;

	/**
	 * Custom levels in millibels, loaded from the keys CustomBand0 to CustomBand4 (default 0);
	 * only bands 0 to 4 have a stored custom level.
	 */
	private short _customBand0, _customBand1, _customBand2, _customBand3, _customBand4;
	/** Set when a drag moves the spinner to "Custom..", which then keeps the levels the drag left. */
	private boolean _customByDrag = false;
	
	// Waits until the player has an audio session before building the equalizer
	private Handler _initHandler = new Handler();
	private Runnable _initRunnable = new Runnable() {
	   public void run() {
		   // A session id of 0 counts as no session yet; the runnable re-posts itself every 1000
		   // ms until both checks pass.
		   if(NicePlayer.PlayQueue!=null && NicePlayer.PlayQueue.getAudioSessionId()!=0)
			   iniPresetSpin();
		   else
			   _initHandler.postDelayed(this , 1000);
	   }
	};

	public EqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context=  context;
		init();
	}
	
	public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context=  context;
		init();
	}
	
	public EqualizerView(Context context) {
		super(context);
		_context=  context;
		init();
	}
	

	/**
	 * The switch starts from NicePlayer.EqualizerEnabled, and the spinner stays disabled while the
	 * equalizer is off.
	 */
	private void init(){
		LayoutInflater.from(_context).inflate(R.layout.equalizer_view, this);

		_preset = (Spinner)findViewById(R.id.preset);
		_switch = (Switch)findViewById(R.id.equalizer_switch);
		if (NicePlayer.EqualizerEnabled){
			_switch.setChecked(true);
			_preset.setEnabled(true);
		} else {
			_preset.setEnabled(false);
		}
		
		_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					_preset.setEnabled(true);
					// The preset chosen while it was off is applied now.
					if (_equalizer!=null){
						_equalizer.setEnabled(true);
						// Enabling comes first because onItemSelected applies levels only to an
						// enabled equalizer; the null view is never read there.
						onItemSelected(_preset, null, _preset.getSelectedItemPosition(), 0);
					}
				} else {
					_preset.setEnabled(false);
					if (_equalizer!=null)
						_equalizer.setEnabled(false);
				}
				
				NicePlayer.EqualizerEnabled = isChecked;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("EqualizerEnabled", isChecked);
				// commit writes synchronously, so the flag is on storage before the listener
				// returns.
				editor.commit();
			}
		});
		
		_initHandler.postDelayed(_initRunnable , 1000);

	}

	// The equalizer lives while the view is in a window: it is released when the view leaves and
	// made again if the view comes back.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (_equalizer == null){
			// Removing first leaves at most one pending poll, since init has usually posted one
			// already.
			_initHandler.removeCallbacks(_initRunnable);
			_initHandler.postDelayed(_initRunnable , 1000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a pending poll so a detached view never builds an equalizer.
		_initHandler.removeCallbacks(_initRunnable);
		if (_equalizer != null){
			_equalizer.release();
			_equalizer = null;
			// Reset so the next build's spinner selection applies presets normally instead of
			// copying live levels.
			_customByDrag = false;
		}
	}

	/**
	 * Any exception here, such as the Equalizer constructor failing, disables the switch and
	 * replaces the band rows with a message.
	 */
	private void iniPresetSpin() {
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
			_customBand0 = (short)settings.getInt("CustomBand0", 0);
			_customBand1 = (short)settings.getInt("CustomBand1", 0);
			_customBand2 = (short)settings.getInt("CustomBand2", 0);
			_customBand3 = (short)settings.getInt("CustomBand3", 0);
			_customBand4 = (short)settings.getInt("CustomBand4", 0);
			
			// Priority 0 on the player's audio session.
			_equalizer = new Equalizer(0, NicePlayer.PlayQueue.getAudioSessionId());

			// When the switch is off the Equalizer still exists but stays disabled until the
			// switch listener enables it.
			if(_switch.isChecked() )
				_equalizer.setEnabled(true);
			
			short presetCount = _equalizer.getNumberOfPresets();
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(MainActivity._instance, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// Position 1 is the custom preset, so equalizer presets from 1 on are shifted by one
			adapter.add(_equalizer.getPresetName((short) 0));
			adapter.add("Custom..");
			// Example: with 10 presets the spinner gets 11 rows: row 0 is preset 0, row 1 is
			// "Custom..", rows 2 to 10 are presets 1 to 9.
			for (int k=1 ; k<presetCount ; k++){
				adapter.add(_equalizer.getPresetName((short)k));
			}
			_preset.setAdapter(adapter);
			// A stored position of -1 or lower means no choice has been saved, so the spinner
			// keeps its first row.
			if (NicePlayer.EqualizerPreset>-1){
				_preset.setSelection(NicePlayer.EqualizerPreset);
			}
			_preset.setOnItemSelectedListener(this);

			updateBands();

		} catch ( Exception e ){
			TextView tv = new TextView(_context);
			_switch.setEnabled(false);
			tv.setText("Equalizer not available");
			LinearLayout bandLayout = (LinearLayout)findViewById(R.id.band_layout);
			bandLayout.removeAllViews();
			bandLayout.addView(tv );
		}
	}

	private short[] _bandLevelRange;
	/**
	 * Clears and rebuilds every band row from the equalizer's current levels; needs _equalizer to
	 * be set.
	 */
	public void updateBands(){
		LinearLayout bandLayout = (LinearLayout)findViewById(R.id.band_layout);
		bandLayout.removeAllViews();

		// Kept in a field so onProgressChanged can map progress back to millibels.
		_bandLevelRange = _equalizer.getBandLevelRange();
		for (short i=0 ; i<_equalizer.getNumberOfBands() ; i++){

			RelativeLayout layout = (RelativeLayout)View.inflate(_context, R.layout.equalizer_band, null);
			SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
			TextView tv_min = (TextView)layout.findViewById(R.id.min_freq);
			TextView gain = (TextView)layout.findViewById(R.id.gain);

			seekBar.setProgress(bandLevelToPercent(_bandLevelRange[0], _bandLevelRange[1], _equalizer.getBandLevel(i)));
		    seekBar.setMax(100);
		    seekBar.setOnSeekBarChangeListener(this);
		    // The plain tag holds the band index and the keyed tag holds the gain label, so the
		    // shared listener can find both.
		    seekBar.setTag(Short.valueOf(i));
		    seekBar.setTag(R.id.gain, gain);
		    
		    _equalizer.getBandFreqRange(i);
		    
		    // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
		    tv_min.setText(_equalizer.getCenterFreq(i)/1000 + "Hz");
		    
		    String sign = "";
		    if (_equalizer.getBandLevel(i)>0)
		    	sign = "+";
		    // Levels are millibels; integer division by 100 gives whole dB, e.g. 1550 shows
		    // "+15db" and -150 shows "-1db". Only positive values get a "+"; negatives keep their
		    // own minus.
		    gain.setText(sign+_equalizer.getBandLevel(i)/100 + "db");
	    
		    bandLayout.addView(layout);
		}
	}
	
	/**
	 * Linear map to 0..100, truncated; e.g. range -1500..1500 and value 0 give 50. If min equals
	 * max the quotient is NaN and the cast yields 0.
	 */
	public int bandLevelToPercent(int min, int max, int value){
		return (int)(((double)(value - min) / (double)(max - min)) * 100);
	}
	
	/**
	 * Inverse of bandLevelToPercent; e.g. progress 75 on -1500..1500 gives -1500 + 0.75 * 3000 =
	 * 750. Truncation on both sides can drift a level by up to one percent step.
	 */
	public short percentToBandLevel(int min, int max, int progress){
		return (short)(min + (progress/100.0) * (max - min));
	}
	

	/* Listeners */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
		// Any failure while applying or saving only shows a toast; the spinner keeps the new row.
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
			SharedPreferences.Editor editor = settings.edit();
			
			// Position 0 applies preset 0, position 1 applies the five stored custom levels, and
			// higher positions apply preset pos-1. A drag that chose "Custom.." keeps the levels it
			// left, which become the custom ones, and keeps its rows until another preset is chosen.
			if (pos != 1)
				_customByDrag = false;
			// Copies the live levels of bands 0 to 4 into the custom fields and preferences
			// instead of applying stored ones.
			if (_customByDrag){
				_customBand0 = _equalizer.getBandLevel((short)0);
				_customBand1 = _equalizer.getBandLevel((short)1);
				_customBand2 = _equalizer.getBandLevel((short)2);
				_customBand3 = _equalizer.getBandLevel((short)3);
				_customBand4 = _equalizer.getBandLevel((short)4);
				for (short b=0 ; b<5 ; b++)
					editor.putInt("CustomBand" + b, _equalizer.getBandLevel(b));
			} else if (_equalizer.getEnabled()){
				if (pos>1)
					_equalizer.usePreset((short)(pos-1));
				else if (pos == 0) {
					_equalizer.usePreset((short)(0));
				} else {
					_equalizer.setBandLevel((short)0, _customBand0);
					_equalizer.setBandLevel((short)1, _customBand1);
					_equalizer.setBandLevel((short)2, _customBand2);
					_equalizer.setBandLevel((short)3, _customBand3);
					_equalizer.setBandLevel((short)4, _customBand4);
				}
			}
			NicePlayer.EqualizerPreset = pos;
			editor.putInt("EqualizerPreset", pos);
			editor.commit();
			
			// Rebuilding during a drag would remove the seek bar the user is still holding.
			if (!_customByDrag)
				updateBands();

		} catch (Exception e){
			Toast.makeText(NicePlayer.getAppContext(), "Can't configure Equalizer", Toast.LENGTH_SHORT).show();
		}
	}




	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}




	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
		// Band index stored as a Short tag by updateBands.
		final short i = (Short)seekBar.getTag();
		final short level = percentToBandLevel(_bandLevelRange[0], _bandLevelRange[1], progress);
		// Applied on each change, whether it came from a drag or from code.
		_equalizer.setBandLevel(i, level);

		String sign = "";
	    if (level>0)
	    	sign = "+";
		((TextView)seekBar.getTag(R.id.gain)).setText(sign+level/100 + "db");
		
		// Only user drags move the spinner to "Custom.." and save the level.
		if(fromUser){
			if (_preset.getSelectedItemPosition() != 1){
				_customByDrag = true;
				// The flag makes the resulting onItemSelected keep the dragged levels rather than
				// load the saved custom ones.
				_preset.setSelection(1);
			}

			// Each change starts a new thread that writes the level to preferences and to the
			// matching custom field.
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NicePlayer.getAppContext());
					SharedPreferences.Editor editor = settings.edit();
					// Bands beyond index 4 match no case, so only the preset position is saved for
					// them.
					switch (i) {
					case 0:
						editor.putInt("CustomBand0", level);
						_customBand0 = level;
						break;
					case 1:
						editor.putInt("CustomBand1", level);
						_customBand1 = level;
						break;
					case 2:
						editor.putInt("CustomBand2", level);
						_customBand2 = level;
						break;
					case 3:
						editor.putInt("CustomBand3", level);
						_customBand3 = level;
						break;
					case 4:
						editor.putInt("CustomBand4", level);
						_customBand4 = level;
						break;

					default:
						break;
					}

					// Saving position 1 makes "Custom.." the selected row when the panel is
					// rebuilt.
					editor.putInt("EqualizerPreset", 1);
					editor.commit();
				}
				
			};

			thread.start();	
		}
	}




	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}




	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/* !Listeners */
	
}
