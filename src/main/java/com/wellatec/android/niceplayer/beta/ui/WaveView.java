/*
 * Draws a sound file's loudness as one mirrored bar per pixel column, stretched so the whole file
 * spans the view's width. setSoundFile decodes the file on a background thread and hands the
 * result to the UI thread through mHandler. finishOpeningSoundFile then reads the sample rate and
 * frame size and has initializeValues turn per-frame gains into normalized heights in _heights,
 * which onDraw averages per column. Touches, flings, each completed draw and the end of loading go
 * to a WaveViewListener, which must be set before loading or touching. The time and pixel
 * conversions use the frames-per-pixel ratio that onDraw stores, so they hold only after a draw.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.soundfile.CheapSoundFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class WaveView extends View {

	/**
	 * Frame count set by initializeValues; onDraw's inner loop stops at it so no column reads past
	 * the end of _heights.
	 */
	private int _numFrames = 0;
	/**
	 * One height per frame in the range 0 to 1, squared after normalizing. It is null until
	 * initializeValues runs, and onDraw takes null as the cue to finish a lazy load.
	 */
	private double[] _heights;

	private Paint mGridPaint;
	private Paint mSelectedLinePaint;
	private Paint mUnselectedLinePaint;
	private Paint mUnselectedBkgndLinePaint;
	private Paint mBorderLinePaint;
	private Paint mPlaybackLinePaint;
	private Paint mTimecodePaint;

	private CheapSoundFile mSoundFile;
	private String mLoadingPath;
	private int[] mLenByZoomLevel;

	private int mZoomLevel;
	private int mSampleRate;
	private int mSamplesPerFrame;
	private int mOffset;
	private int mSelectionStart;
	private int mSelectionEnd;
	private int mPlaybackPos;
	private float mDensity;
	private int mEndPos;
	private boolean mLoadingKeepGoing;
	private long mLoadingLastUpdateTime;
	private WaveViewListener mListener;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private float mInitialScaleSpan;

	private Handler mHandler;

	/**
	 * Set true when heights are built or when a load ends without a file, and cleared by
	 * setSoundFile; isInitialized returns it.
	 */
	private boolean _initialized;
	/**
	 * Frames per pixel column, recomputed by every onDraw and zero until the first draw.
	 */
	private float _zoomRatio;
	private int _measuredWidth;
	private int _viewWidth;
	private int _viewHeight;

	public interface WaveViewListener {
		public void waveformTouchStart(float x);

		public void waveformTouchMove(float x);

		public void waveformTouchEnd();

		public void waveformFling(float x);

		public void waveformDraw();

		public void waveformLoaded();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);

		mGridPaint = new Paint();
		mGridPaint.setAntiAlias(false);
		mGridPaint.setColor(getResources().getColor(R.drawable.grid_line));
		mSelectedLinePaint = new Paint();
		mSelectedLinePaint.setAntiAlias(false);
		mSelectedLinePaint.setColor(getResources().getColor(
				R.drawable.waveform_selected));
		mUnselectedLinePaint = new Paint();
		mUnselectedLinePaint.setAntiAlias(false);
		mUnselectedLinePaint.setColor(getResources().getColor(
				R.drawable.waveform_unselected));
		mUnselectedBkgndLinePaint = new Paint();
		mUnselectedBkgndLinePaint.setAntiAlias(false);
		mUnselectedBkgndLinePaint.setColor(getResources().getColor(
				R.drawable.waveform_unselected_bkgnd_overlay));
		mBorderLinePaint = new Paint();
		mBorderLinePaint.setAntiAlias(true);
		mBorderLinePaint.setStrokeWidth(1.5f);
		mBorderLinePaint.setPathEffect(new DashPathEffect(new float[] { 3, 2 },
				0));
		mBorderLinePaint.setColor(getResources().getColor(
				R.drawable.selection_border));
		mPlaybackLinePaint = new Paint();
		mPlaybackLinePaint.setAntiAlias(false);
		mPlaybackLinePaint.setColor(getResources().getColor(
				R.drawable.playback_indicator));
		mTimecodePaint = new Paint();
		mTimecodePaint.setTextSize(12);
		mTimecodePaint.setAntiAlias(true);
		mTimecodePaint.setColor(getResources()
				.getColor(R.drawable.timecode));
		mTimecodePaint.setShadowLayer(2, 1, 1, getResources().getColor(
				R.drawable.timecode_shadow));

		mSoundFile = null;
		mLenByZoomLevel = null;
		mOffset = 0;
		mPlaybackPos = -1;
		mSelectionStart = 0;
		mSelectionEnd = -1;
		mDensity = 1.0f;

		_initialized = false;

		mZoomLevel = 5;

		mHandler = new Handler();

		// The fling callback forwards only the horizontal velocity, in pixels per second. Because
		// it returns true, onTouchEvent treats the up event that ends a fling as consumed, so no
		// waveformTouchEnd follows a fling.
		mGestureDetector = new GestureDetector(NicePlayer.getAppContext(),
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float vx, float vy) {
						mListener.waveformFling(vx);
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v("WaveView/onTouchEvent", "Touch");
		if (mGestureDetector.onTouchEvent(event)) {
			Log.v("WaveView/onTouchEvent", "mGestureDetector");
			return true;
		}
		if (mListener != null) {
			Log.v("WaveView/onTouchEvent", "else..");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mListener.waveformTouchStart(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				mListener.waveformTouchMove(event.getX());
				break;
			case MotionEvent.ACTION_UP:
				mListener.waveformTouchEnd();
				break;
			}
		}
		// Returning true for every event, ACTION_DOWN included, keeps the framework sending the
		// move and up events of the same gesture to this view. Other actions such as cancel reach
		// no listener method.
		return true;
	}

	public void setSoundFile(final String path,
			final boolean lazy) throws FileNotFoundException, IOException {
		// Clearing _heights and the previous sound file leaves nothing to draw until the new file
		// is loaded, so no draw meanwhile rebuilds the old file's heights.
		_initialized = false;
		mLoadingLastUpdateTime = System.currentTimeMillis();
		mLoadingKeepGoing = true;
		mLoadingPath = path;
		mSoundFile = null;
		_heights = null;
		mSelectionStart = 0;
		// An end of 0 makes the selection empty, so every column draws unselected until
		// setParameters sets a selection.
		mSelectionEnd = 0;
		mOffset = 0;

		// Decoding runs off the UI thread; the sound file is handed to the UI thread, unless a
		// later call has asked for another file. When lazy, the heights are built by the first
		// onDraw that finds a sound file. A file that can't be read ends the load at once.
		final Thread thread = new Thread() {
			public void run() {
				CheapSoundFile soundFile = null;
				try {
					// An exception leaves soundFile null, and the posted task passes that on as a
					// failed load.
					soundFile = CheapSoundFile.create(path, null);

				} catch (final Exception e) {
					e.printStackTrace();
				}
				final CheapSoundFile loaded = soundFile;
				// mHandler was created along with the view, so this task runs on that thread, the
				// same one that runs onDraw.
				mHandler.post(new Runnable() {
					public void run() {
						// Paths are compared by value, so two requests for the same path both pass
						// and the later result replaces the earlier one.
						if (!path.equals(mLoadingPath))
							return;
						mSoundFile = loaded;
						if (!lazy || loaded == null)
							finishOpeningSoundFile();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Runs on the UI thread, after loading or from onDraw. It calls the listener without a check,
	 * so setListener must come first. Without a sound file the load ends with no waveform.
	 */
	private void finishOpeningSoundFile() {

		if (mSoundFile != null) {
			// Sample rate and samples per frame are the inputs of the time and pixel conversions
			// at the end of the class.
			mSampleRate = mSoundFile.getSampleRate();
			mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
			// This fills _heights, so later draws don't finish the load again.
			initializeValues();
			recomputeHeights(mDensity);
			mListener.waveformLoaded();
		} else {
			Log.v("mSoundFile", "null");
			// Here _initialized means the load has finished, not that it succeeded.
			_initialized = true;
			mListener.waveformLoaded();
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mSoundFile == null) {
			return;
		}

		// A lazy load ends here, on the first draw after the file arrives.
		if (_heights == null) {
			finishOpeningSoundFile();
		}
		_viewWidth = this.getMeasuredWidth();
		_viewHeight = this.getMeasuredHeight();
		final int _viewHeightCtr = _viewHeight / 2;
		final int _soundFrame = mSoundFile.getNumFrames();
		// Frames per pixel column, so the whole sound spans the width. For example, 10000 frames
		// over 400 px gives 25, and 200 frames over 400 px gives 0.5, each frame then filling two
		// columns.
		_zoomRatio = (float) _soundFrame / _viewWidth;

		_measuredWidth = getMeasuredWidth();

		final int width = _measuredWidth;

		final int height = getMeasuredHeight();

		final int ctr = height / 2;

		Paint paint;

		int i, j;
		for (i = 0; i < width; i++) {
			// Selection bounds are compared with the column index, so they are pixel columns:
			// start inclusive, end exclusive.
			if (i >= mSelectionStart && i < mSelectionEnd) {
				paint = mSelectedLinePaint;
			} else {
				paint = mUnselectedLinePaint;
			}
			// Average the frames covered by this pixel column
			int m = 0;
			// Column i starts at frame (int)(i*ratio) and keeps reading while j < ratio. With
			// ratio 2.5, column 2 reads frames 5, 6 and 7. With ratio 0.5 it reads only frame
			// (int)(i*0.5). Each height is scaled by ctr-1 and truncated as it is added, because m
			// is an int.
			for (j = 0; j < _zoomRatio && (int) (i * _zoomRatio + j) < _numFrames; j++) {
				m += _heights[(int) (i * _zoomRatio + j)] * (ctr - 1);
			}
			// j stays 0 when the column starts past the last frame or there are no frames. m is
			// then 0, and a one-pixel stub is drawn at the center.
			if (j > 0)
				m = m / j;

			// With a view 200 high, ctr is 100, and a full height gives m = 99, so the bar spans y
			// 1 to 200.
			drawWaveformLine(canvas, i, _viewHeightCtr - m, _viewHeightCtr + 1
					+ m, paint);
		}

		for (i = width; i < _measuredWidth; i++) {
			drawWaveformLine(canvas, i, 0, height, mUnselectedBkgndLinePaint);
		}

		if (mListener != null) {
			// A draw with no sound file returns early and skips this call.
			mListener.waveformDraw();
		}
	}

	public void setListener(final WaveViewListener listener) {
		mListener = listener;
	}

	public boolean isInitialized() {
		return _initialized;
	}

	/**
	 * Smooths the per-frame gains, scales them into 0 to 255, and finds the 5% and 99% points from
	 * a histogram. It then maps each frame to 0 to 1 between those points and squares the result.
	 * mSoundFile must be set before this runs.
	 */
	private void initializeValues() {
		_numFrames = mSoundFile.getNumFrames();
		final int[] frameGains = mSoundFile.getFrameGains();
		final double[] smoothedGains = new double[_numFrames];
		if (_numFrames == 1) {
			smoothedGains[0] = frameGains[0];
		} else if (_numFrames == 2) {
			smoothedGains[0] = frameGains[0];
			smoothedGains[1] = frameGains[1];
		} else if (_numFrames > 2) {
			// Three-point moving average, with two-point averages at each end. For example, gains
			// 3, 6, 9 become 4.5, 6, 7.5.
			smoothedGains[0] = (frameGains[0] / 2.0) + (frameGains[1] / 2.0);
			for (int i = 1; i < _numFrames - 1; i++) {
				smoothedGains[i] = (frameGains[i - 1] / 3.0)
						+ (frameGains[i] / 3.0) + (frameGains[i + 1] / 3.0);
			}
			smoothedGains[_numFrames - 1] = (frameGains[_numFrames - 2] / 2.0) + (frameGains[_numFrames - 1] / 2.0);
		}

		// Make sure the range is no more than 0 - 255
		double maxGain = 1.0;
		for (int i = 0; i < _numFrames; i++) {
			if (smoothedGains[i] > maxGain) {
				maxGain = smoothedGains[i];
			}
		}
		double scaleFactor = 1.0;
		// Only large gains are scaled down: a maximum of 510 gives a factor of 0.5, while a
		// maximum within 255 keeps a factor of 1.
		if (maxGain > 255.0) {
			scaleFactor = 255 / maxGain;
		}

		// Build histogram of 256 bins and figure out the new scaled max
		maxGain = 0;
		final int gainHist[] = new int[256];
		for (int i = 0; i < _numFrames; i++) {
			int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
			// Clamping keeps each gain a valid index into the 256 bins.
			if (smoothedGain < 0) {
				smoothedGain = 0;
			}
			if (smoothedGain > 255) {
				smoothedGain = 255;
			}

			if (smoothedGain > maxGain) {
				maxGain = smoothedGain;
			}

			gainHist[smoothedGain]++;
		}

		// Re-calibrate the min to be 5%
		double minGain = 0;
		int sum = 0;
		// Counts bins upward from 0 until they hold a twentieth of the frames; minGain ends one
		// past the bin that reached the target. With 1000 frames the target is 50. With fewer than
		// 20 frames it is 0, and minGain stays 0.
		while (minGain < 255 && sum < _numFrames / 20) {
			sum += gainHist[(int) minGain];
			minGain++;
		}

		// Re-calibrate the max to be 99%
		sum = 0;
		// Counts down from the top bin until a hundredth of the frames is reached, stopping early
		// at 2. maxGain ends one below the bin that reached the target. With fewer than 100 frames
		// it stays at the highest filled bin.
		while (maxGain > 2 && sum < _numFrames / 100) {
			sum += gainHist[(int) maxGain];
			maxGain--;
		}

		// Compute the heights
		_heights = new double[_numFrames];
		final double range = maxGain - minGain;
		for (int i = 0; i < _numFrames; i++) {
			// Frames at or below minGain map to 0, and frames at or above maxGain map to 1.
			double value = (smoothedGains[i] * scaleFactor - minGain) / range;
			if (value < 0.0)
				value = 0.0;
			if (value > 1.0)
				value = 1.0;
			// Squaring favours loud frames over quiet ones: a value of 0.5 is drawn at a quarter
			// of full height.
			_heights[i] = value * value;
		}
		_initialized = true;

	}

	/**
	 * Draws one vertical line at column x from y0 to y1; every bar in onDraw goes through here.
	 */
	protected void drawWaveformLine(final Canvas canvas, final int x,
			final int y0, final int y1, final Paint paint) {
		canvas.drawLine(x , y0, x , y1, paint);
	}

	/**
	 * Start and end are pixel columns, as onDraw compares them; offset is only stored.
	 */
	public void setParameters(final int start, final int end, final int offset) {
		mSelectionStart = start;
		mSelectionEnd = end;
		mOffset = offset;
	}

	public void setPlayback(final int pos) {
		mPlaybackPos = pos;
	}

	/**
	 * Records the density and sets the timecode text to 12 px times it, so density 2 gives 24;
	 * _heights is left as it is.
	 */
	public void recomputeHeights(final float density) {
		mDensity = density;
		int _contextScale = 1;
		mTimecodePaint.setTextSize((int) (12 * density * _contextScale));
	}

	/**
	 * Converts milliseconds to frames, then frames to columns through _zoomRatio. At 44100 Hz with
	 * 1152 samples per frame, 1000 ms is about 38.3 frames, which casts to 19 px at ratio 2.
	 */
	public int millisecsToPixels(final int msecs) {
		return (int) ((msecs * 1.0 * mSampleRate) / ((1000.0
				* mSamplesPerFrame + 0.5) * _zoomRatio));
	}

	/**
	 * Here the 0.5 is added to the samples per frame. At 44100 Hz with 1152 samples per frame, 1 s
	 * is about 38.3 frames, which is 19 px at ratio 2.
	 */
	public int secondsToPixels(final double seconds) {
		return (int) (mSampleRate * seconds / ((mSamplesPerFrame + 0.5) * _zoomRatio));
	}

	/**
	 * The inverse, without the 0.5: 19 px at ratio 2, with 1152 samples per frame and 44100 Hz, is
	 * about 0.99 s.
	 */
	public double pixelsToSeconds(final int pixels) {
		return (double) pixels * mSamplesPerFrame * _zoomRatio / mSampleRate;
	}

	public int maxPos() {
		return mLenByZoomLevel[mZoomLevel];
	}

}
