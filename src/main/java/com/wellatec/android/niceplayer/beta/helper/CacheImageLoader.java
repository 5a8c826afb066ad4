/*
 * Loads album art from file paths into image views and text views, off the UI thread, and keeps
 * the decoded bitmaps in one shared memory cache limited by byte size. Plain views and text views
 * go through different routes: plain views start one task per cache miss, while text views and
 * circle views join queues that background tasks drain in order. A text view's result is shown at
 * once unless beginTransaction has been called, in which case it waits in a completed list until
 * commit shows the whole batch. Every decode comes from getBitmapFromPath, which subsamples and
 * then scales to a square of the requested size. Cache keys are the path plus the cover size, or
 * plus "_circle" for round covers.
 */
package com.wellatec.android.niceplayer.beta.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.Album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

public class CacheImageLoader implements ComponentCallbacks2 {
  /**
   * Filled on the calling thread and drained by LoadTextViewTask, so the list is synchronized.
   */
  private List<WaitingTextView> _waitingTextView = Collections.synchronizedList(new ArrayList<WaitingTextView>());
  /**
   * Holds results finished while _hold is set; all access to it locks on this list, so the
   * worker's check of _hold and commit's drain cannot interleave.
   */
  private ArrayList<WaitingTextView> _completedTextView = new ArrayList<WaitingTextView>();
  private List<WaitingImageView> _waitingCircleImageView = Collections.synchronizedList(new ArrayList<WaitingImageView>());
  private ArrayList<WaitingImageView> _completedCircleImageView = new ArrayList<WaitingImageView>();
  /**
   * Maps each view to the last path asked for it; weak keys let views that are gone be dropped
   * from the map.
   */
  private WeakHashMap<ImageView, String> _imageViewList = new WeakHashMap<ImageView, String>();
  private LoadTextViewTask _loadTextViewTask;
  /**
   * Static, so every instance shares one cache, and each new instance replaces it with an empty
   * one.
   */
  private static TCLruCache cache;

  private boolean _hold = false;
  private static BitmapDrawable _cardAlbumCoverDefaultDrawable;
  private static int _cardAlbumCoverSize = Album.CoverSize.LARGE;
  private static ColorDrawable _cardAlbumCoverDefaultDrawableAlpha;

  private static int _queueViewTrackSize = Album.CoverSize.SMALL;
  private static Bitmap _queueViewTrackDefaultBitmap;

  private static Bitmap _circleAlbumCoverDefaultBitmap;

  private AlphaAnimation _fadeInAnim = new AlphaAnimation(0, 1);
  private Resources _resources;

  /**
   * The cache budget is a quarter of the large memory class, in bytes: a class of 256 MB gives
   * 1024 * 1024 * 256 / 4 = 67108864 bytes.
   */
  public CacheImageLoader(Context context) {
    // Get memory class of this device, exceeding this amount will throw an
    // OutOfMemory exception.
    int memClass = ((ActivityManager) context
            .getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();

    // Use 1/4th of the available memory for this memory cache.
    final int cacheSize = 1024 * 1024 * memClass / 4;

    cache = new TCLruCache(cacheSize);

    // default drawable
    _cardAlbumCoverDefaultDrawable = new BitmapDrawable(
            _resources,
            Album.getDefaultArtBitmap(_cardAlbumCoverSize)
    );

    _cardAlbumCoverDefaultDrawable.setBounds(
            0,
            0,
            Album.CoverSize.LARGE,
            Album.CoverSize.LARGE
    );

    _circleAlbumCoverDefaultBitmap = BitmapFactory.decodeResource(
            NicePlayer.getAppContext().getResources(),
            R.drawable.cover_circle
    );

    _fadeInAnim.setDuration(200);
  }

  /**
   * sizeOf returns the bitmap's byte count, so maxSize counts bytes rather than entries.
   */
  private class TCLruCache extends LruCache<String, Bitmap> {
    public TCLruCache(int maxSize) {
      super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      return bitmap.getByteCount();
    }
  }

  /**
   * Until commit runs, finished text view results go into _completedTextView and are not shown.
   */
  public void beginTransaction() {
    _hold = true;
  }

  /**
   * Clearing _hold and draining under the same lock that the worker uses means a result finished
   * meanwhile is either already in the list or is published directly, never left behind.
   */
  public void commit() {
    synchronized (_completedTextView) {
      _hold = false;

      while (_completedTextView.size() > 0) {
        diplayTextView(_completedTextView.get(0));
        _completedTextView.remove(0);
      }
    }
  }

  public void loadImageView(String path, ImageView imageview) {
    // Plain image views always use the small cover size, so their entries never share a key with
    // text view entries of the same path.
    String coverkey = path + "_" + _queueViewTrackSize;
    Bitmap img = cache.get(coverkey);

    // The view now shows this path, so a task still decoding the view's earlier path leaves it.
    _imageViewList.put(imageview, path);

    if (img != null) {
      imageview.setImageBitmap(img);
    } else {
      if (_queueViewTrackDefaultBitmap == null) {
        _queueViewTrackDefaultBitmap = Album.getDefaultArtBitmap(_queueViewTrackSize);
      }

      imageview.setImageBitmap(_queueViewTrackDefaultBitmap);
      // A new task is started on every miss, even when another task is decoding the same path.
      new loadImageViewTask(imageview).execute(path);
    }
  }

  private class loadImageViewTask extends AsyncTask<String, Void, Integer> {
    private Bitmap bmp;
    private ImageView imageview;
    private String path;

    public loadImageViewTask(ImageView imageview) {
      this.imageview = imageview;
    }

    @Override
    protected Integer doInBackground(String... params) {
      path = params[0];

      try {
        bmp = getBitmapFromPath(path, _queueViewTrackSize);

        if (bmp == null) {
          return 0;
        }

        cache.put(
                path + "_" + _queueViewTrackSize,
                bmp
        );
      } catch (Exception e) {
        e.printStackTrace();
        return 0;
      }

      return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
      // A failed or null decode returns 0 and leaves the default bitmap in place.
      if (result == 1 && path.equals(_imageViewList.get(imageview))) {
        imageview.setImageBitmap(bmp);
      }

      super.onPostExecute(result);
    }
  }

  /**
   * A null path shows the large default cover at once; a cache hit wraps the cached bitmap in a
   * new drawable with large bounds.
   */
  public void loadTextview(String path, TextView textview) {
    if (_resources == null) {
      _resources = NicePlayer.getAppContext().getResources();
    }

    if (path == null) {
      textview.setCompoundDrawables(null, _cardAlbumCoverDefaultDrawable, null, null);
      textview.setAlpha(1);
    } else if (cache.get(path + "_" + _cardAlbumCoverSize) != null) {
      BitmapDrawable img = new BitmapDrawable(
              _resources,
              cache.get(path + "_" + _cardAlbumCoverSize)
      );

      img.setBounds(0, 0, Album.CoverSize.LARGE, Album.CoverSize.LARGE);
      textview.setCompoundDrawables(null, img, null, null);
      textview.setAlpha(1);
    } else {
      _waitingTextView.add(new WaitingTextView(textview, path));

      // One worker drains the whole queue, so a new task starts only when none exists or the last
      // one has finished. A running task picks up entries added here, or starts a new one as it ends.
      if (_loadTextViewTask == null
              || _loadTextViewTask.getStatus() == AsyncTask.Status.FINISHED) {
        _loadTextViewTask = (LoadTextViewTask) new LoadTextViewTask().execute();
      }
    }
  }

  /**
   * Round covers are decoded at the large card size and cached under path + "_circle"; each miss
   * queues the view and starts another task on the shared queue.
   */
  public void loadCircleImageview(String path, ImageView imageview, Activity parent) {
    if (_resources == null) {
      _resources = NicePlayer.getAppContext().getResources();
    }

    if (path == null) {
      imageview.setImageBitmap(_circleAlbumCoverDefaultBitmap);
    } else {
      String key = path + "_circle";

      if (cache.get(key) != null) {
        imageview.setImageBitmap(cache.get(key));
      } else {
        _waitingCircleImageView.add(new WaitingImageView(imageview, path));
        new LoadCircleImageViewTask().execute();
      }
    }
  }

  /**
   * Carries a queued text view and its path; Drawable stays null until a decode succeeds, which
   * diplayTextView uses to choose the default cover.
   */
  public static class WaitingTextView {
    public TextView TextView;
    public String Path;
    public BitmapDrawable Drawable;

    public WaitingTextView(TextView tv, String path) {
      TextView = tv;
      Path = path;
    }
  }

  public static class WaitingImageView {
    public ImageView ImageView;
    public String Path;
    public BitmapDrawable Drawable;

    public WaitingImageView(ImageView iv, String path) {
      ImageView = iv;
      Path = path;
    }
  }

  private class LoadTextViewTask extends AsyncTask<Void, Object, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Raises this worker's thread priority slightly so queued covers appear sooner.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

      while (!_waitingTextView.isEmpty()) {
        // Removes the head before decoding, so an entry that throws is still taken off the queue
        // and is shown with the default cover.
        WaitingTextView textview = _waitingTextView.get(0);
        _waitingTextView.remove(0);

        try {
          Bitmap bmp = getBitmapFromPath(textview.Path, _cardAlbumCoverSize);

          if (bmp != null) {
            textview.Drawable = new BitmapDrawable(
                    _resources,
                    bmp
            );

            textview.Drawable.setBounds(0, 0, Album.CoverSize.LARGE, Album.CoverSize.LARGE);
            cache.put(textview.Path + "_" + _cardAlbumCoverSize, bmp);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Locking here pairs with commit: _hold is read and the entry stored or published as one
        // step.
        synchronized (_completedTextView) {
          if (_hold) {
            _completedTextView.add(textview);
          } else {
            publishProgress(textview);
          }
        }
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      diplayTextView((WaitingTextView) values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      // Entries added after the loop found the queue empty, while this task still counted as
      // running, get a new task.
      if (!_waitingTextView.isEmpty()) {
        _loadTextViewTask = (LoadTextViewTask) new LoadTextViewTask().execute();
      }
    }
  }

  /**
   * Shows the decoded drawable with a fade-in, or the large default cover when no drawable was
   * made.
   */
  private void diplayTextView(WaitingTextView waitingTextView) {
    if (waitingTextView.Drawable != null) {
      waitingTextView.TextView.startAnimation(_fadeInAnim);
      waitingTextView.TextView.setCompoundDrawables(null, waitingTextView.Drawable, null, null);
      waitingTextView.TextView.setAlpha(1);

    } else {
      waitingTextView.TextView.setCompoundDrawables(null, _cardAlbumCoverDefaultDrawable, null, null);
      waitingTextView.TextView.setAlpha(1);
    }
  }

  private class LoadCircleImageViewTask extends AsyncTask<Void, Object, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

      // The head entry is published before it is removed, so the entry passed to onProgressUpdate
      // is the one just decoded.
      while (_waitingCircleImageView.size() > 0) {
        try {
          Bitmap bmp = getCircleBitmapFromPath(_waitingCircleImageView.get(0).Path, _cardAlbumCoverSize);

          if (bmp != null) {
            cache.put(_waitingCircleImageView.get(0).Path + "_circle", bmp);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        publishProgress(_waitingCircleImageView.get(0));
        _waitingCircleImageView.remove(0);
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      // The result is read back from the cache by key; an entry whose decode failed or threw finds
      // nothing and gets the default round cover.
      String key = ((WaitingImageView) values[0]).Path + "_circle";

      if (cache.get(key) != null) {
        ((WaitingImageView) values[0]).ImageView.setImageBitmap(cache.get(key));
      } else {
        ((WaitingImageView) values[0]).ImageView.setImageBitmap(_circleAlbumCoverDefaultBitmap);
      }
    }
  }

  /**
   * Paints an opaque circle of radius width / 2 on a transparent bitmap, then draws the cover over
   * it.
   */
  private Bitmap getCircleBitmapFromPath(String path, int size) {
    Bitmap bitmap = getBitmapFromPath(path, size);
    Bitmap circleBitmap = Bitmap.createBitmap(
            bitmap.getWidth(),
            bitmap.getHeight(),
            Bitmap.Config.ARGB_8888
    );

    Canvas c = new Canvas(circleBitmap);
    Paint paint = new Paint();
    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

    paint.setAntiAlias(true);
    c.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);

    c.drawCircle(
            bitmap.getWidth() / 2,
            bitmap.getHeight() / 2,
            bitmap.getWidth() / 2,
            paint
    );

    // With SRC_IN, cover pixels are kept only where the circle was drawn, so the corners stay
    // transparent.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    c.drawBitmap(bitmap, rect, rect, paint);

    return circleBitmap;
  }

  /**
   * Reads only the image bounds first to choose a sample size, then decodes the subsampled pixels
   * as ARGB_8888.
   */
  private Bitmap getBitmapFromPath(String path, int size) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    Bitmap bitmap;

    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, opt);
    opt.inSampleSize = calculateInSampleSize(opt, size);
    opt.inJustDecodeBounds = false;
    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    bitmap = BitmapFactory.decodeFile(path, opt);

    if (bitmap == null) {
      return null;
    }

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Each axis is scaled on its own to reach exactly size x size; a 500 x 300 decode with size
    // 300 scales by 0.6 and 1.0, giving 300 x 300 with the aspect ratio not kept.
    float scaleWidth = ((float) size) / width;
    float scaleHeight = ((float) size) / height;

    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);

    Bitmap resizedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            width,
            height,
            matrix,
            false
    );

    if (resizedBitmap == null) {
      return null;
    }

    return resizedBitmap;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

  }

  @Override
  public void onLowMemory() {
  }

  @Override
  public void onTrimMemory(int level) {
    // From TRIM_MEMORY_MODERATE upward the whole cache is dropped; lower levels keep it.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
      cache.evictAll();
    }
  }

  /**
   * Subsampling starts only when the height is above reqSize, and then divides by the shorter
   * side: 1000 wide by 600 high with reqSize 300 takes ceil(600 / 300) = 2.
   */
  public int calculateInSampleSize(BitmapFactory.Options options,
                                   int reqSize) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int sampleSize = 1;

    if (height > reqSize) {
      if (width > height) {
        sampleSize = (int) Math.ceil((double) height / (double) reqSize);
      } else {
        sampleSize = (int) Math.ceil((double) width / (double) reqSize);
      }
    }

    return sampleSize;
  }

}
