/*
 * Builds a settings panel that writes the user's choices straight into the shared
 * NicePlayer.PlayQueue: the output renderer, a smart-playlist rule and a timer. The timer has two
 * modes. CHRONO takes a minute count picked as hours and minutes. TIME takes an "HH:MM" clock time
 * that TimeStringToMinute turns into minutes from now. The switch, both radio buttons and both
 * text fields each re-read the others' state, so whichever control changes last starts the timer,
 * and only while the switch is on and the matching radio is checked.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.Queue;

public class QueueSettingsView extends LinearLayout {

	private Context _context;
	private Activity _parent;
	private Switch _timerSwitch;
	private RadioButton _chronoRadio;
	private RadioButton _timeRadio;
	
	private EditText _chronoTimer;
	private EditText _timeTimer;
	
	public QueueSettingsView(Context context, Activity parent) {
		super(context);
		_context = context;
		_parent = parent;

		// The layout is inflated through MainActivity._instance, not the constructor's context,
		// and it must come first because every findViewById below reads from it.
		LayoutInflater.from(MainActivity._instance).inflate(R.layout.queue_settings, this);
		
		Spinner _UPnpSpinner = (Spinner) findViewById(R.id.outputSpinner);		
		_UPnpSpinner.setAdapter(NicePlayer.UPnPRendererAdapter);
		_UPnpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Position 0 of the renderer adapter stands for no renderer and passes null. Any
				// other position passes that item's device.
				if (position==0)
					NicePlayer.PlayQueue.setRenderer(null);
				else
					NicePlayer.PlayQueue.setRenderer( 
							NicePlayer.UPnPRendererAdapter.getItem(position).getDevice());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{}
		});
		
		//Smart Playlist
		final Spinner _smartSpinner = (Spinner) findViewById(R.id.smartSpinner);
		final ImageButton _smartButton = (ImageButton) findViewById(R.id.smartAdd);
		_smartButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

					// Positions 0 to 3 set a smart random count of 0, 100, 250 or 500. Positions 4
					// to 6 set a smart rate of 4, 3 or 2. Any other position changes nothing but
					// is still logged.
					switch(_smartSpinner.getSelectedItemPosition()){
					case 0:
						NicePlayer.PlayQueue.setSmartRandom(0);
						break;
					case 1:
						NicePlayer.PlayQueue.setSmartRandom(100);
						break;
					case 2:
						NicePlayer.PlayQueue.setSmartRandom(250);
						break;
					case 3:
						NicePlayer.PlayQueue.setSmartRandom(500);
						break;
					case 4:
						NicePlayer.PlayQueue.setSmartRate(4);
						break;
					case 5:
						NicePlayer.PlayQueue.setSmartRate(3);
						break;
					case 6:
						NicePlayer.PlayQueue.setSmartRate(2);
						break;
					}
					Log.v("Smart Playlist","Selected:"+_smartSpinner.getSelectedItemPosition());
			}
		});
		
		//Timer Settings
		_timerSwitch = (Switch) findViewById(R.id.timer_switch);
		// This listener reads _chronoRadio, _timeRadio and both text fields, which are assigned
		// further down. That works because the listener only runs after the constructor has
		// finished.
		_timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean state) {
				if(state){
					// The CHRONO branch needs a positive minute count. The TIME branch below has
					// no such check.
					if (_chronoRadio.isChecked() && 0 < Integer.decode(_chronoTimer.getText().toString()))
					{
						NicePlayer.PlayQueue.setTimer(Integer.decode(_chronoTimer.getText().toString()), Queue.TimerMode.CHRONO);
						NicePlayer.PlayQueue.startTimer();
					}
					else if (_timerSwitch.isChecked() && _timeRadio.isChecked())
					{
						NicePlayer.PlayQueue.setTimer(TimeStringToMinute(_timeTimer.getText().toString()), Queue.TimerMode.TIME);
						NicePlayer.PlayQueue.startTimer();
					}
				}
				else{
					// Turning the switch off cancels the timer whichever mode is selected.
					NicePlayer.PlayQueue.cancelTimer();
				}
			}
		});
		_chronoRadio = (RadioButton) findViewById(R.id.chrono_radio);
		_timeRadio = (RadioButton) findViewById(R.id.time_radio);

		_chronoRadio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The two radios are kept exclusive by hand, so clicking one clears the other.
				if(_timeRadio.isChecked()) _timeRadio.setChecked(false);
				int chrono = Integer.decode(_chronoTimer.getText().toString());
				if (_timerSwitch.isChecked() && _chronoRadio.isChecked() && 0 < chrono)
				{
					NicePlayer.PlayQueue.setTimer(chrono, Queue.TimerMode.CHRONO);
					NicePlayer.PlayQueue.startTimer();
				}
				
			}
		});
		
		_timeRadio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(_chronoRadio.isChecked()) _chronoRadio.setChecked(false);
				int minutes = TimeStringToMinute(_timeTimer.getText().toString());
				if (_timerSwitch.isChecked() && _timeRadio.isChecked() && 0 < minutes)
				{
					NicePlayer.PlayQueue.setTimer(minutes, Queue.TimerMode.TIME);
					NicePlayer.PlayQueue.startTimer();
				}
				
			}
		});
		
		_chronoTimer = (EditText) findViewById(R.id.chrono_timer);
		_chronoTimer.setClickable(true);
		// TYPE_NULL stops the soft keyboard from opening, so the value can only come from the
		// picker dialog.
		_chronoTimer.setInputType(InputType.TYPE_NULL);
		_chronoTimer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The picked hours and minutes become one minute count. For example, 1:30
						// stores "90" and starts a 90-minute CHRONO timer.
						_chronoTimer.setText(String.valueOf(hour*60+minute));
						if (_timerSwitch.isChecked() && _chronoRadio.isChecked() && 0 < hour*60+minute)
						{
							NicePlayer.PlayQueue.setTimer(hour*60+minute, Queue.TimerMode.CHRONO);
							NicePlayer.PlayQueue.startTimer();
						}
					}

				};

				// The picker opens at 0:00 in 24-hour mode, so the user picks a duration rather
				// than a clock time.
				TimePickerDialog timePickerDialog = new TimePickerDialog(_parent, callBack,0,0, true);
				timePickerDialog.show();

			}
		});
		

		_timeTimer = (EditText) findViewById(R.id.time_timer);
		_timeTimer.setClickable(true);
		_timeTimer.setInputType(InputType.TYPE_NULL);
		_timeTimer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timePicker, int hour, int minute) {
						// Zero-padding gives the "HH:MM" shape that TimeStringToMinute parses. For
						// example, hour 7 and minute 5 give "07:05".
						_timeTimer.setText(twoDigitString(timePicker.getCurrentHour()) + ":" + twoDigitString(timePicker.getCurrentMinute()));
						if (_timerSwitch.isChecked() && _timeRadio.isChecked())
						{
							NicePlayer.PlayQueue.setTimer(TimeStringToMinute(_timeTimer.getText().toString()), Queue.TimerMode.TIME);
							NicePlayer.PlayQueue.startTimer();
						}
					}

				};
				Time t = new Time();
				t.setToNow();
				// The picker opens at the current local time.
				TimePickerDialog timePickerDialog = new TimePickerDialog(_parent, callBack, t.hour, t.minute, true);
				timePickerDialog.show();
			}
		});
		
	}
	
	/**
	 * Pads 0 to 9 with a leading zero, so 0 gives "00" and 7 gives "07". Values of 10 or more are
	 * returned unchanged.
	 */
	private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }
	 
	// Minutes from now until the given "HH:MM" time, rolling over to the next day if already past
	private int TimeStringToMinute(String s){

		Time t = new Time();
		t.setToNow();
		
		Time start = new Time();
		// Time.month is 0-based, hence the +1. The string joins today's date with the given
		// "HH:MM" and zero seconds in RFC 3339 form.
		String strTime = t.year + "-" + twoDigitString(t.month + 1) + "-" + twoDigitString(t.monthDay) + "T" 
				+ s + ":00.000";
		start.parse3339(strTime);
		if( start.before(t) ){
			// A time already past today is moved to the same time tomorrow.
			start.monthDay++;
		}
		// Partial minutes round up. For example, at 23:50 the input "00:10" is before now, so it
		// moves to tomorrow and returns 20, while a 90-second gap returns 2.
		return  (int) Math.ceil((start.toMillis(false)-t.toMillis(false)) / (60*1000.0));
	}
	
}
