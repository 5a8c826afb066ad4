/*
 * Shows the play queue's now-playing panel and keeps it in step with the shared
 * NicePlayer.PlayQueue. After inflation, init must be called once: it looks up the child views,
 * registers with the queue as view and state listener, wires the buttons, the drag-sort track list
 * and the waveform, then fills the panel. update(songKey, action) fills one of two info
 * containers, main and spare, and, when the view is active, slides the visible one out and the
 * other in; _isSpare records which one is on screen. The queue reports state through notify, which
 * swaps the play/pause icon and starts or stops a self-reposting timer runnable via
 * manageTimerThread. That runnable polls the playback position, formats the timer and moves the
 * waveform marker, while waveform touches turn an x position into milliseconds and seek or start
 * playback; both rely on _currentSong and _durationMilli as set by update.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.helper.InfosDB;
import com.wellatec.android.niceplayer.beta.object.Album;
import com.wellatec.android.niceplayer.beta.object.Mp3Song;
import com.wellatec.android.niceplayer.beta.object.Queue;
import com.wellatec.android.niceplayer.beta.object.Queue.PlayAction;
import com.wellatec.android.niceplayer.beta.object.Queue.PlayMode;
import com.wellatec.android.niceplayer.beta.object.Queue.QueueState;
import com.wellatec.android.niceplayer.beta.object.Queue.QueueStateListener;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.object.Song.SongKey;
import com.wellatec.android.niceplayer.beta.ui.VerticalRatingBar.OnRatingBarChangeListener;
import com.wellatec.android.niceplayer.beta.ui.WaveView.WaveViewListener;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DragListener;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;

/**
 * Listens to the waveform for touch seeking, to the queue for play-state changes and to the track
 * list for taps.
 */
public class QueueView extends LinearLayout implements WaveViewListener, QueueStateListener, OnItemClickListener
{
	/**
	 * Set by init; its theme supplies the play and pause icons, and it is cast to MainActivity
	 * when the cover is long-pressed.
	 */
	private Activity 					_parent;

	DragSortListView	 				_track_list;
	private ImageView 					_cover;
	/**
	 * The Spare fields are a second copy of the info views inside _infosContainerSpare; the two
	 * copies take turns being the visible one.
	 */
	private ImageView 					_coverSpare;
	private TextView 					_trackName;
	private TextView 					_tvArtist;
	private TextView 					_tvAlbum;
	private TextView					_trackNameSpare;
	private TextView 					_tvArtistSpare;
	private TextView 					_tvAlbumSpare;
	private TextView 					_timer;
	private ProgressBar					_timerLoading;
	private TextView 					_playcount;
	private TextView 					_song_duration;
	private TextView 					_playcountSpare;
	ImageButton 						_button_play;

	private RelativeLayout				_infosContainer;
	private RelativeLayout				_infosContainerSpare;
	private WaveView					_waveView;
	private VerticalRatingBar 			_ratingBar;
	private VerticalRatingBar 			_ratingBarSpare;

	private Drawable					_playDrawable;
	private Drawable					_pauseDrawable;

	/**
	 * Queue index at the end of the previous update; its distance to the new index chooses between
	 * smooth scrolling and jumping the list.
	 */
	private int 		_lastpos		= 0;
	/**
	 * Set through setIsActive; when false, update refills labels without animation and the timer
	 * runs only while a renderer is set.
	 */
	public boolean 		Active 			= false;
	/**
	 * True from the start of a slide until the incoming container finishes, so the timer runnable
	 * does not update during the animation.
	 */
	private boolean					_transitioning 		= false;

	/**
	 * Created with the view, so the timer runnable is posted to the thread that built it, normally
	 * the UI thread.
	 */
	private Handler					_timerHandler		= new Handler();
	/**
	 * Reposts itself on every run; only removeCallbacks in manageTimerThread stops it.
	 */
	private Runnable				_timerRunnable	= new Runnable()
	{
		public void run()
	    {
			// While a slide runs, the shown file has no library song, or the waveform is not
			// loaded, it only retries after a second without touching any view.
			if(_transitioning || _waveView == null || _currentSong == null || !_waveView.isInitialized())
			{
				_timerHandler.postDelayed(this, 1000);
			}
			else
			{
				updateTimer();
				if(NicePlayer.PlayQueue.Renderer != null)						// Slower refresh while a renderer is set
					_timerHandler.postDelayed(this, 1000);
				else
					_timerHandler.postDelayed(this, 100);

			}
	    }
	};

	/**
	 * Library song on display; null for tag-read files, which turns off the timer's waveform
	 * marker and waveform seeking.
	 */
	private Song							_currentSong;

	/**
	 * True when the spare container is the visible one; each animated update flips it.
	 */
	private boolean							_isSpare = false;
	/**
	 * Song length in milliseconds, used to map between playback positions and waveform pixels; it
	 * is only changed when a library song is set.
	 */
	private int								_durationMilli = 0;
	/**
	 * Last position written to the timer, in milliseconds.
	 */
	private int 							_lastTimer = 0;

	/**
	 * Fade from transparent to opaque; init sets its duration to 100 ms.
	 */
	final AlphaAnimation _waveViewAnim = new AlphaAnimation(0.0f, 1.0f);

	//---------------------------------------------------------------------
	// Changing order of songs in the queue
	//---------------------------------------------------------------------

	private DropListener onDrop = new DropListener()
	{
		// from and to are list positions reported when a dragged row is dropped; the queue behind
		// Queue.ADAPTER is reordered rather than the list itself.
		@Override
		public void drop(int from, int to)
		{
			Queue.ADAPTER.getItem(from);

			NicePlayer.PlayQueue.moveTrack(from, to);
			_track_list.setFloatAlpha(0.5f);

		}
	};

	private RemoveListener onRemove = new RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			// which is the position of the row flung away; removal goes through the queue, as with
			// drops.
			NicePlayer.PlayQueue.removeTrack(which);
			_track_list.setFloatAlpha(0.5f);
		}
	};

    /**
     * Takes no action while a row moves; the order changes only on drop.
     */
    private DragListener onDrag = new DragListener()
    {
        @Override
        public void drag(int start, int end) {
        }
    };

    //---------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------

	public QueueView(Context context, AttributeSet attrs)
	{
        // No child views are looked up here; init does that once the layout exists and an Activity
        // is known.
        super(context, attrs);
        _context = context;
	}

	//---------------------------------------------------------------------
	// Initialisation
	//---------------------------------------------------------------------

	public void init(Activity parent)
	{
		_parent	= parent;

		// Icons come from theme attributes so they follow the current theme; index 0 is play and 1
		// is pause, by order in the array, and the array is recycled once both are read.
		final TypedArray styledAttributes = _parent.getTheme().obtainStyledAttributes(new int[] { R.attr.playIcon, R.attr.pauseIcon });

		_playDrawable = styledAttributes.getDrawable(0);
		_pauseDrawable = styledAttributes.getDrawable(1);
		styledAttributes.recycle();
        // Registration lets the queue call back into this view, and the state listener routes
        // play-state changes to notify.
        NicePlayer.PlayQueue.registerQueueView(this);

        NicePlayer.PlayQueue.setQueueStateListener(this);
		_infosContainer					= (RelativeLayout) findViewById(R.id.infosContainer);

		_trackName = (TextView) findViewById(R.id.track_name);
		_tvArtist = (TextView) findViewById(R.id.artist);
		_tvAlbum = (TextView) findViewById(R.id.album);

		_timer					= (TextView) findViewById(R.id.timer);
		_timerLoading			= (ProgressBar) findViewById(R.id.loading);

		_playcount					= (TextView) findViewById(R.id.counter);
		_song_duration					= (TextView) findViewById(R.id.song_duration);


		_cover			= (ImageView) findViewById(R.id.cover);
		_ratingBar	= (VerticalRatingBar) findViewById(R.id.rating);

		_infosContainerSpare	= (RelativeLayout) findViewById(R.id.infosContainerSpare);

		_trackNameSpare = (TextView) findViewById(R.id.track_nameSpare);
		_tvArtistSpare = (TextView) findViewById(R.id.artistSpare);
		_tvAlbumSpare = (TextView) findViewById(R.id.albumSpare);

		_playcountSpare					= (TextView) findViewById(R.id.counterSpare);
		_coverSpare					= (ImageView) findViewById(R.id.coverSpare);
		_ratingBarSpare				= (VerticalRatingBar) findViewById(R.id.ratingSpare);

		// Default art stays until update sets a cover.
		_cover.setImageBitmap(Album.getDefaultArtBitmap(Album.CoverSize.MEDIUM));

		_waveView	= (WaveView) findViewById(R.id.waveview);
		_waveView.setListener(this);

		_waveViewAnim.setDuration(100);

		_track_list = (DragSortListView) findViewById(R.id.track_list);
		// Rows start dragging on long press and are removed by a fling on views with the cover id;
		// the controller must also be the touch listener to see the list's touches.
		DragSortController controller = new DragSortController(_track_list);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		controller.setRemoveEnabled(true);
		controller.setFlingHandleId(R.id.cover);
		_track_list.setOnTouchListener(controller);

		// The adapter is the static one owned by Queue, so list contents always mirror the queue.
		_track_list.setAdapter(Queue.ADAPTER);
		_track_list.setDropListener(onDrop);
		_track_list.setDragListener(onDrag);
		_track_list.setRemoveListener(onRemove);
		_track_list.setOnItemClickListener(this);
		_track_list.setFloatAlpha(0.5f);

		_button_play = (ImageButton) findViewById(R.id.play_button);

		// Shows the pause icon only while playing; every other state, known or not, shows play.
		switch(Queue.STATE)
		{
			case STOPED:		_button_play.setImageDrawable(_playDrawable);
								break;

			case PAUSED:		_button_play.setImageDrawable(_playDrawable);
								break;

			case PLAYING:		_button_play.setImageDrawable(_pauseDrawable);
								break;

			default:			_button_play.setImageDrawable(_playDrawable);
								break;
		}

		_button_play.setOnClickListener(new OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
				// playPause returns the resulting state; any value other than the three handled
				// ones is treated as an empty playlist. The icon itself changes later through
				// notify.
				switch(NicePlayer.PlayQueue.playPause())
				{
					case STOPED:
					case PAUSED:
                    case PLAYING:
                        break;
					default:
						Toast.makeText(NicePlayer.getAppContext(), "Playlist Empty", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});

		ImageButton button_previous = (ImageButton) findViewById(R.id.previous_button);
		button_previous.setOnClickListener(new OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
				NicePlayer.PlayQueue.previous();
			}
		});

		ImageButton button_repeat = (ImageButton) findViewById(R.id.repeat_button);
		// Full opacity marks repeat as on, for REPEAT and SHUFFLE_REPEAT alike; half opacity marks
		// it off.
		if(Queue.MODE == PlayMode.REPEAT || Queue.MODE == PlayMode.SHUFFLE_REPEAT)
			button_repeat.setAlpha(1.0f);
		else
			button_repeat.setAlpha(0.5f);

		button_repeat.setOnClickListener(new OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
				// Toggles by reading Queue.MODE at click time and sets the alpha directly instead
				// of waiting for a callback.
				if(Queue.MODE == PlayMode.REPEAT || Queue.MODE == PlayMode.SHUFFLE_REPEAT)
				{
					NicePlayer.PlayQueue.desactivateRepeat();
					v.setAlpha(0.5f);
				}
				else
				{
					NicePlayer.PlayQueue.activateRepeat();
					v.setAlpha(1.0f);
				}
			}
		});

		ImageButton button_shuffle = (ImageButton) findViewById(R.id.shuffle_button);
		// Same opacity rule as repeat, for SHUFFLE and SHUFFLE_REPEAT.
		if(Queue.MODE == PlayMode.SHUFFLE || Queue.MODE == PlayMode.SHUFFLE_REPEAT)
			button_shuffle.setAlpha(1.0f);
		else
			button_shuffle.setAlpha(0.5f);

		button_shuffle.setOnClickListener(new OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
				if(Queue.MODE == PlayMode.SHUFFLE || Queue.MODE == PlayMode.SHUFFLE_REPEAT)
				{
					NicePlayer.PlayQueue.desactivateShuffle();
					v.setAlpha(0.5f);
				}
				else
				{
					NicePlayer.PlayQueue.activateShuffle(true);
					v.setAlpha(1.0f);
				}
			}
		});

		ImageButton button_next = (ImageButton) findViewById(R.id.next_button);
		button_next.setOnClickListener(new OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
				NicePlayer.PlayQueue.next();
			}
		});

		// Only changes flagged as from the user are stored, keyed by the queue's current song;
		// with no current song nothing is written. The float is truncated, so 3.5 is saved as 3.
		_ratingBar.setOnVerticalRatingBarChangeListener(new OnRatingBarChangeListener()
		{
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
                    {
                        if(fromUser)
                        {
                            SongKey key = NicePlayer.PlayQueue.getCurrentSongKey();

                            if(key != null)
                                NicePlayer.Library.getInfosDB().setSongRating(key, (int)rating);
                        }
                    }
		});

		// Same handling for the spare bar, since either container may be the visible one.
		_ratingBarSpare.setOnVerticalRatingBarChangeListener(new OnRatingBarChangeListener()
		{
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
		{
                        if(fromUser)
                        {
                            SongKey key = NicePlayer.PlayQueue.getCurrentSongKey();

                            if(key != null)
                		NicePlayer.Library.getInfosDB().setSongRating(key, (int)rating);
                        }
		}
		});

		// Fills the panel for the current queue song, if any.
		update();
	}

    /**
     * Activating removes the view's layer type, jumps the list to the current index 75 pixels from
     * the top, and starts or stops the timer.
     */
    public void setIsActive(boolean active)
    {
            Active = active;
            if (Active)
                setLayerType(LAYER_TYPE_NONE, null);

            // _track_list is only set by init, so this is skipped before then.
            if(NicePlayer.PlayQueue != null && _track_list != null)
                _track_list.setSelectionFromTop(NicePlayer.PlayQueue.getCurrent(), 75);

            manageTimerThread();
    }

    /**
     * Runs the timer while playing if the view is active or a renderer is set; in every other case
     * it stops it.
     */
    private void manageTimerThread()
    {
	if((Active && Queue.STATE == Queue.QueueState.PLAYING) || (Queue.STATE == Queue.QueueState.PLAYING && NicePlayer.PlayQueue.Renderer != null))
	{
		// Pending runs are removed before posting, so at most one instance is queued; a delay of 0
		// runs it on the next pass of the message loop.
		if(_timerHandler != null)
		    _timerHandler.removeCallbacks(_timerRunnable);

		_timerHandler.postDelayed(_timerRunnable, 0);
	}
	else
	{
		if (_timerHandler != null)
		    _timerHandler.removeCallbacks(_timerRunnable);
	}
    }

	//---------------------------------------------------------------------
	// Update content
	//---------------------------------------------------------------------

    public void update()
    {
        // Does nothing when the queue has no current song; a null action slides the same way as
        // any action other than PREVIOUS.
        if(NicePlayer.PlayQueue.getCurrentSongKey() != null)
            update(NicePlayer.PlayQueue.getCurrentSongKey(), null);
    }


	//---------------------------------------------------------------------
	// Update / play something here
	//---------------------------------------------------------------------

    public void update(SongKey songKey, PlayAction action)
    {
        // Gathers metadata from file tags or the library, skips the visual refresh when the same
        // library song is already shown, and otherwise fills and shows the hidden or visible
        // container.
        String name = null;
        String trackNb = null;
        String artist = null;
        String album = null;
        String year = null;
        String duration = null;
        Bitmap coverBitmap = null;

        boolean dontUpdate = false;
        String albumKey = null;

        // Songs with no album key are read from the file's tags. No Song stands for the file, so
        // _currentSong is cleared: the timer and the wave's seek wait for a library song.
        if(songKey.ALBUM_KEY == null)
        {
            _currentSong = null;
            Mp3Song mp3 = new Mp3Song(songKey.SONG_KEY);

            name = mp3.NAME;
            trackNb = mp3.TRACK_NB;
            artist = mp3.ARTIST;
            album = mp3.ALBUM;
            year = mp3.YEAR;
            coverBitmap = mp3.COVER;
            duration = mp3.DURATION;
        }
        else
        {
            // Compared by reference: asking again for the song already shown sets dontUpdate, yet
            // _durationMilli and _lastpos are still refreshed below.
            if(_currentSong != NicePlayer.Library.getSong(songKey))
            {
                _currentSong = NicePlayer.Library.getSong(songKey);
                Album albumObj = NicePlayer.Library.getAlbum(_currentSong.KEY);

                name = _currentSong.NAME;
                trackNb = _currentSong.NB;
                artist = NicePlayer.Library.getArtist(_currentSong.KEY).getName();
                album = albumObj.getName();
                year = albumObj.getYear();
                coverBitmap = albumObj.getCover(Album.CoverSize.MEDIUM);
                duration = _currentSong.getDurationString();
                albumKey = albumObj.KEY;
            }
            else
            {
                dontUpdate = true;
            }
        }

        // Parsed as milliseconds, the unit of the positions it is divided against in updateTimer.
        if(_currentSong != null && _currentSong.DURATION != null)
            _durationMilli = Integer.parseInt(_currentSong.DURATION);

        // Read on every call, including when dontUpdate is set.
        InfosDB.SongInfos infos = NicePlayer.Library.getInfosDB().getSongInfo(songKey);
        final int scroll;

        if(!dontUpdate)
        {
            if(Active)
            {
                _transitioning = true;

                int transOutEnd = 0;
                int transInStart = 0;

                // PREVIOUS slides the old container right and brings the new one from the left;
                // any other action does the opposite. With width 480: PREVIOUS moves out 0 to 480
                // and in -480 to 0, else out 0 to -480 and in 480 to 0, each over 300 ms.
                if(action == PlayAction.PREVIOUS)
                {
                    transOutEnd = _infosContainer.getWidth();
                    transInStart = -_infosContainer.getWidth();
                }
                else
                {
                    transOutEnd = -_infosContainer.getWidth();
                    transInStart = _infosContainer.getWidth();
                }

                TranslateAnimation transOut = new TranslateAnimation(
                        0,
                        transOutEnd,
                        0,
                        0);

                transOut.setDuration(300);


                TranslateAnimation transIn = new TranslateAnimation(
                        transInStart,
                        0,
                        0,
                        0);

                transIn.setDuration(300);

                // _lastpos still holds the index from the previous update here, as it is only
                // rewritten at the end. Going from 3 to 5 gives 2, a smooth scroll; from 3 to 20
                // gives 17, an immediate jump.
                scroll = Math.abs(QueueView.this._lastpos - NicePlayer.PlayQueue.getCurrent());

                transIn.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Clearing the flag lets the timer runnable update again, and the waveform
                        // is shown once the new container is in place.
                        QueueView.this._transitioning = false;

                        QueueView.this._waveView.setVisibility(View.VISIBLE);

                        Log.v("QueueView/update()", "" + QueueView.this._lastpos + "-" + NicePlayer.PlayQueue.getCurrent() + "|" + Math.abs(QueueView.this._lastpos - NicePlayer.PlayQueue.getCurrent()));
                        if(scroll < 10)
                        {
                            QueueView.this._track_list.smoothScrollToPositionFromTop(NicePlayer.PlayQueue.getCurrent(), 75);
                        }
                        else
                            QueueView.this._track_list.setSelectionFromTop(NicePlayer.PlayQueue.getCurrent(), 75);
                    }
                });

                // Spare is visible: the main views get the new song, the spare slides out and is
                // hidden when done, the main slides in, and the flag flips.
                if(_isSpare)
                {
                    Log.v("Queue/play()-->Queue.update", "_isSpare == true");
                    transOut.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            _infosContainerSpare.setVisibility(View.GONE);
                            QueueView.this._track_list.smoothScrollToPosition(NicePlayer.PlayQueue.getCurrent());
                        }
                    });
                    _trackName.setText(name);
                    _tvArtist.setText(artist);
                    _tvAlbum.setText(album);
                    _ratingBar.setRating(infos.RATING);
                    _playcount.setText("played: " + infos.PLAYCOUNT);
                    _cover.setImageBitmap(coverBitmap);
                    _infosContainer.setVisibility(View.VISIBLE);
                    // Builds the container's layer, if it has one, before the slide starts.
                    _infosContainer.buildLayer();

                    Log.v("Queue/play()-->Queue.update", "Starting animation");

                    _infosContainerSpare.startAnimation(transOut);
                    _infosContainer.startAnimation(transIn);
                    _isSpare = false;
                }
                else
                {
                    // Main is visible: the mirror case, filling the spare and hiding the main once
                    // it has slid out.
                    transOut.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            QueueView.this._infosContainer.setVisibility(View.GONE);
                        }
                    });

                    _trackNameSpare.setText(name);
                    _tvArtistSpare.setText(artist);
                    _tvAlbumSpare.setText(album);
                    _ratingBarSpare.setRating(infos.RATING);
                    _playcountSpare.setText("played: " + infos.PLAYCOUNT);
                    _coverSpare.setImageBitmap(coverBitmap);
                    _infosContainerSpare.setVisibility(View.VISIBLE);
                    _infosContainerSpare.buildLayer();
                    _infosContainer.startAnimation(transOut);
                    _infosContainerSpare.startAnimation(transIn);
                    _isSpare = true;
                }
            }
            else
            {
                // Inactive: no animation. The container already on screen is refilled.
                if(!_isSpare)
                {
                    _trackName.setText(name);
                    _tvArtist.setText(artist);
                    _tvAlbum.setText(album);
                    _ratingBar.setRating(infos.RATING);
                    _playcount.setText("played: " + infos.PLAYCOUNT);
                    _cover.setImageBitmap(coverBitmap);
                }
                else
                {
                    _trackNameSpare.setText(name);
                    _tvArtistSpare.setText(artist);
                    _tvAlbumSpare.setText(album);
                    _ratingBarSpare.setRating(infos.RATING);
                    _playcountSpare.setText("played: " + infos.PLAYCOUNT);
                    _coverSpare.setImageBitmap(coverBitmap);
                }

                // Asks for a new layout pass so the refilled labels are measured again.
                QueueView.this.requestLayout();

            }

            // The duration label exists only once, so it is set outside the container swap.
            _song_duration.setText(duration);
            try
            {
                // Exceptions while loading the waveform are caught so the rest of update still
                // runs.
                _waveView.setSoundFile(songKey.SONG_KEY, false);
            }
            catch (Exception ex)
            {
            }

            // Null for tag-read songs; the listener is replaced on each refresh, so a long press
            // on the main cover uses the album key of the song shown last.
            final String finalAlbumKey = albumKey;

            _cover.setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ((MainActivity)_parent).openID3Editor(finalAlbumKey);
                    return true;
                }
            });
        }

        // Recorded even when dontUpdate is set, so the next scroll distance starts from here.
        _lastpos = NicePlayer.PlayQueue.getCurrent();
    }

	//---------------------------------------------------------------------
	// Call this to update timer
	//---------------------------------------------------------------------

	public void updateTimer()
	{
		// -1 means no position is available yet: the spinner replaces the timer until a real value
		// arrives. Visibility changes only when the view is currently gone.
		int milliseconds = NicePlayer.PlayQueue.getCurrentSongPosition();

        if(milliseconds == -1)
        {
        	if(_timerLoading.getVisibility() == View.GONE)
        	{
        		_timerLoading.setVisibility(View.VISIBLE);
        		_timer.setVisibility(View.GONE);
        	}
        }
        else
        {
	        if(_timer.getVisibility() == View.GONE)
	        {
	    		_timer.setVisibility(View.VISIBLE);
	    		_timerLoading.setVisibility(View.GONE);
	        }

	        // 3725000 ms gives 3725 s, then 1 hour, 2 minutes and 5 seconds, shown as 01:02:05;
	        // under an hour only mm:ss appears, so 65000 ms is 01:05.
	        Long seconds = (long) milliseconds / 1000;

			Long hours = seconds / 3600;
			Long minutes = (seconds % 3600) / 60;
			seconds = seconds % 60;

			String timeText = "" + twoDigitString(minutes) + ":" + twoDigitString(seconds);

			if(hours > 0)
			{
				timeText = "" + twoDigitString(hours) + ":" + timeText;
			}

			_timer.setText(timeText);
			_lastTimer = milliseconds;
        }

        if(milliseconds != -1 && _waveView != null && _currentSong != null && _waveView.isInitialized() && _durationMilli > 0)
        {
            Log.v("Updating waveView", "setTo: " +milliseconds);
            // The marker x is width times position over duration, computed as long so the product
            // cannot overflow int: width 1080 at 3000000 ms is 3.24 billion. Width 800, 90000 ms
            // into 180000 ms gives 400.
            _waveView.setParameters(0, (int) ((long) _waveView.getWidth() * milliseconds / _durationMilli), 0);
            _waveView.invalidate();
        }
	}

	/**
	 * Pads values below 10 with a zero: 0 gives 00, 7 gives 07, 42 gives 42; 100 or more keeps all
	 * digits.
	 */
	private String twoDigitString(Long number)
	{
		if(number == 0)
			return "00";

		if(number / 10 == 0)
			return "0" + number;

		return String.valueOf(number);
	}

	@Override
	public void waveformTouchStart(float x)
	{
		if(_currentSong != null)
		{
			_waveView.setParameters(0, (int)x, 0);
			_waveView.invalidate();

			// Maps the touched pixel back to a position: duration 240000 ms, width 800 and x 200
			// give 60000 ms, shown as 01:00. The product is taken as float and cast to int before
			// dividing.
			int millisec = ((int)((float)_durationMilli * x)) / _waveView.getWidth();

			Long seconds = (long) (millisec / 1000);

			Long hours = seconds / 3600;
			Long minutes = (seconds % 3600) / 60;
			seconds = seconds % 60;

			String timeText = "" + twoDigitString(minutes) + ":" + twoDigitString(seconds);

			if(hours > 0)
			{
				timeText = "" + twoDigitString(hours) + ":" + timeText;
			}

			_timer.setText(timeText);
			_lastTimer = millisec;

			// When not playing, playback starts at the touched position; otherwise the current
			// playback seeks there.
			if(Queue.STATE != QueueState.PLAYING)
			{
				NicePlayer.PlayQueue.play(null, millisec);
			}
			else
			{
				NicePlayer.PlayQueue.seekTo(millisec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Same mapping as a touch start, repeated on every move, so dragging along the waveform seeks
	 * continuously.
	 */
	@Override
	public void waveformTouchMove(float x)
	{
		if(_currentSong != null)
		{
			_waveView.setParameters(0, (int)x, 0);
			_waveView.invalidate();

			int millisec = ((int)((float)_durationMilli * x)) / _waveView.getWidth();

			Long seconds = (long) (millisec / 1000);

			Long hours = seconds / 3600;
			Long minutes = (seconds % 3600) / 60;
			seconds = seconds % 60;

			String timeText = "" + twoDigitString(minutes) + ":" + twoDigitString(seconds);

			if(hours > 0)
			{
				timeText = "" + twoDigitString(hours) + ":" + timeText;
			}

			_timer.setText(timeText);
			_lastTimer = millisec;

			if(Queue.STATE != QueueState.PLAYING)
			{
				NicePlayer.PlayQueue.play(null, millisec);
			}
			else
			{
				NicePlayer.PlayQueue.seekTo(millisec);
			}
		}
	}

	/**
	 * Lifting, flinging and drawing the waveform need no action here.
	 */
	@Override
	public void waveformTouchEnd()
	{
	}

	@Override
	public void waveformFling(float x)
	{
	}

	@Override
	public void waveformDraw()
	{
	}

	/**
	 * Any state not listed leaves the icon as it is; the timer is then started for PLAYING and
	 * stopped for any other state.
	 */
	@Override
	public void notify(QueueState state)
	{
		switch(state)
		{
		case STOPED: _button_play.setImageDrawable(_playDrawable);
						break;
		case PAUSED: _button_play.setImageDrawable(_playDrawable);
						break;
		case PLAYING: _button_play.setImageDrawable(_pauseDrawable);
						break;
		default:
						break;
		}

		manageTimerThread();
	}

	/**
	 * Makes the tapped row the current queue entry and plays it from 0 ms with the NEXT action.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		NicePlayer.PlayQueue.setCurrent(position);
		NicePlayer.PlayQueue.play(PlayAction.NEXT, 0);
	}
	/**
	 * Context passed to the constructor.
	 */
	private Context _context;

	/**
	 * Once the waveform is loaded the runnable can move its marker, so the timer check runs again
	 * while the view is active.
	 */
	@Override
	public void waveformLoaded()
	{
		if(Active)
			manageTimerThread();			
	}
}
