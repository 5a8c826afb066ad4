/*
 * Holds one album's metadata and ordered song keys, and serves its cover as square bitmaps cached
 * per pixel size. When there is no cover file, or it fails to decode, a shared resized default
 * image is used instead. updateTags changes the album's fields at once and hands the edit to a
 * background task. That task may first download a new cover, then writes tags and artwork into
 * every song file and asks the media scanner to rescan each one. It waits until every scan reports
 * back through a shared synchronized list, then reloads the library and refreshes the activity.
 */
package com.wellatec.android.niceplayer.beta.object;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.adapter.ID3EditorTracksAdapter;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;

public class Album{
	/*
	 * Members
	 */
	
	private static LinkedHashMap<Integer, Bitmap> _defaultCover = new LinkedHashMap<Integer, Bitmap>();
	/**
	 * Only the SMALL size is kept as a drawable; other sizes get a new drawable on each call,
	 * wrapping the cached default bitmap.
	 */
	private static BitmapDrawable _defaultSmallDrawable;
	
	private boolean _isCompilation = false;
	private int _id;
	/**
	 * Decoded covers keyed by edge length in pixels; downloading a new cover empties this map.
	 */
	private LinkedHashMap<Integer, Bitmap> _cover = new LinkedHashMap<Integer, Bitmap>();
	private String _coverPath;
	private String _name;
	private String _year;
	private String _albumArtist;
	/**
	 * Order matters: index i pairs with row i of the tracks adapter during a tag update, and index
	 * 0 picks the folder for downloaded art.
	 */
	private ArrayList<Song.SongKey> _songs = new ArrayList<Song.SongKey>();
	public String KEY;
	public final String SEARCHABLE;
	// Filled by the tag task and emptied by scanner callbacks on another thread.
	private List<String> _filesNotScanned = Collections.synchronizedList(new ArrayList<String>());
	/*
	 * Constructor
	 */
	
	public Album(int id, String key, String name, String album_artist, String art, String year, boolean b_compil){
		_id = id;
		KEY = key;
		_name = name;
		_coverPath = art;
		_year = year;
		_albumArtist = album_artist;
		_isCompilation = b_compil;
		// A null name yields an empty search key rather than failing.
		if (name != null) SEARCHABLE = name.toLowerCase();
		else SEARCHABLE = "";
	}
	
	public Album(int id, String key, String name, String album_artist, String art, String year){
		this(id, key, name, album_artist, art, year, false);
	}
	
	/*
	 * Methods
	 */
	
	public void addSong(Song.SongKey song){
		_songs.add(song);
	}
	
	public String getName(){
		return _name;
	}
	
	public String getYear(){
		return _year;
	}
	
	public String getArtist(){
		return _albumArtist;
	}
	
	public boolean isCompilation(){
		return _isCompilation;
	}
	
	/**
	 * The first call for a size decodes and stores the bitmap, so repeat calls return the same
	 * object; a missing or unreadable cover stores the shared default.
	 */
	public Bitmap getCover(int scale){
		if(!_cover.containsKey(scale)){
			_cover.put(scale, decodeSampledBitmapFromUri(_coverPath,scale));
		}
		return _cover.get(scale);
	}
	
	/**
	 * The first pass reads only the bounds into options and the second decodes with a subsample
	 * factor. The result is then stretched to exactly scale by scale pixels, ignoring the aspect
	 * ratio.
	 */
	private Bitmap decodeSampledBitmapFromUri(String path, int scale) {
		Bitmap bitmap;
		if (path == null){
			bitmap = getDefaultArtBitmap(scale);
		}
		else {
			// First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
		
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, scale);
		
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    Bitmap sampledBitmap = BitmapFactory.decodeFile(path, options);
		    if (sampledBitmap == null){
		    	bitmap = getDefaultArtBitmap(scale); 
		    }else{
		    	int width = sampledBitmap.getWidth();
		        int height = sampledBitmap.getHeight();
		        // Example: a 300x200 sampled image at scale 200 gives factors 0.667 and 1.0, so
		        // the output is 200x200 with the width squeezed.
		        float scaleWidth = ((float) scale) / width;
		        float scaleHeight = ((float) scale) / height;
		        // CREATE A MATRIX FOR THE MANIPULATION
		        Matrix matrix = new Matrix();
		        // RESIZE THE BIT MAP
		        matrix.postScale(scaleWidth, scaleHeight);
		
		        // "RECREATE" THE NEW BITMAP
		        bitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, width, height, matrix, false);
		        // A failed step falls back to the default art at the same size.
		        if(bitmap == null){
		        	bitmap = getDefaultArtBitmap(scale);
		        }
		    }
		}
		return bitmap;
	}
	
	
	
	public static BitmapDrawable getDefaultArtBitmapDrawable(int scale){
		BitmapDrawable defaut;
		if (scale == CoverSize.SMALL){
			if (_defaultSmallDrawable == null){
				_defaultSmallDrawable = new BitmapDrawable(getDefaultArtBitmap(scale));
			}
			defaut = _defaultSmallDrawable;
		}
		else {
			defaut = new BitmapDrawable(getDefaultArtBitmap(scale));
		}
		return defaut;
	}
	
	
	/**
	 * Static cache shared by every Album: the bundled cover resource is decoded and resized to a
	 * scale-by-scale square once per size, which needs the NicePlayer application context.
	 */
	public static Bitmap getDefaultArtBitmap(int scale){
		if(!_defaultCover.containsKey(scale)){
			BitmapFactory.Options cover_ops = new BitmapFactory.Options();
			cover_ops.inJustDecodeBounds = false;
			cover_ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
		    Bitmap bitmap = BitmapFactory.decodeResource(NicePlayer.getAppContext().getResources(),
		    														  R.drawable.cover, cover_ops);
		    
		    int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        float scaleWidth = ((float) scale) / width;
	        float scaleHeight = ((float) scale) / height;
	        // CREATE A MATRIX FOR THE MANIPULATION
	        Matrix matrix = new Matrix();
	        // RESIZE THE BIT MAP
	        matrix.postScale(scaleWidth, scaleHeight);

	        // "RECREATE" THE NEW BITMAP
	        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		    _defaultCover.put(scale, resizedBitmap); 
		}
	    return _defaultCover.get(scale);
	    
	}
	
	 /**
	  * Divides the shorter side by scale and rounds up. Example: 1200x800 at scale 200 takes
	  * height 800, and ceil(800/200) = 4 gives 300x200. When the height is not above scale, the
	  * factor stays 1 whatever the width.
	  */
	 public int calculateInSampleSize(BitmapFactory.Options options, int scale) {
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;
	
	        if (height > scale) {
	        	if(width > height){
	        		inSampleSize = (int) Math.ceil((double) height / scale);
	        	}
	        	else{
	        		inSampleSize = (int) Math.ceil((double) width / scale);
	        	}
	        }
	        
	        return inSampleSize;
	    }
	
	/**
	 * Edge lengths as fractions of the screen width in pixels, fixed when the class first loads;
	 * on a 1080-pixel-wide screen, SMALL is 108, MEDIUM 216, LARGE 270 and XXL 1080.
	 */
	public static class CoverSize{
		public static final int SMALL = NicePlayer.getAppContext().getResources().getDisplayMetrics().widthPixels/10;
		public static final int MEDIUM = NicePlayer.getAppContext().getResources().getDisplayMetrics().widthPixels/5;
		public static final int LARGE = NicePlayer.getAppContext().getResources().getDisplayMetrics().widthPixels/4;
		public static final int XXL = NicePlayer.getAppContext().getResources().getDisplayMetrics().widthPixels/1;
	}
	
	/**
	 * Inner, not static, so creating one needs an enclosing Album instance.
	 */
	public class AlbumKey{
		public final String artistID;
		public final String albumID;
		
		public AlbumKey(String artist, String album){
			artistID = artist;
			albumID = album;
		}
	}
	
	public String getCoverPath(){
		return _coverPath;
	}
	
	/**
	 * The old album artist goes to the task before the fields are overwritten. The fields change
	 * at once on the calling thread, while the file writes run later in the background. The
	 * activity must be a MainActivity, because the task casts it.
	 */
	public void updateTags(String albumTitle, String albumArtist, String albumYear,
			ID3EditorTracksAdapter _tracks_adapter, String coverURL, Activity activity) {
		activity.setProgressBarIndeterminateVisibility(true);
        activity.setProgressBarVisibility(true);
		new UpdateId3Task().execute(albumTitle, albumArtist, albumYear, _tracks_adapter, coverURL, activity, _albumArtist);
		_name = albumTitle;
		_albumArtist = albumArtist;
		_year = albumYear;
	}
	
	/**
	 * Parameters arrive by position: title, artist, year, tracks adapter, cover URL or null,
	 * activity, old album artist.
	 */
	private class UpdateId3Task extends AsyncTask<Object, Void, Void>{

		MainActivity activity;
		@Override
		protected Void doInBackground(Object... params) {
			String albumTitle =  (String) params[0];
			String albumArtist =  (String) params[1];
			String albumYear =  (String) params[2];
			Log.v("UpdateId3Task",albumTitle + "/" + albumArtist + "/" + albumYear);
			ID3EditorTracksAdapter _tracks_adapter = (ID3EditorTracksAdapter) params[3];
			String coverURL = (String)  params[4];
			String oldArtist = (String) params[6];
			activity = (MainActivity) params[5]; 
			// The download runs first so _coverPath already names the new file when the artwork is
			// read below; a download that fails before writing keeps the previous cover path.
			if(coverURL != null){
				try {
					downloadNewArt(coverURL);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Stays null when there is no cover or it cannot be read, so no empty artwork is written.
			AndroidArtwork artwork = null;
			try{
				if (_coverPath != null){
					artwork = new AndroidArtwork();	
					artwork = AndroidArtwork.createArtworkFromFile(new File(_coverPath));
				}
			}catch (Exception e){artwork = null;}
			try{
				for(int i = 0; i < _songs.size(); i++){
					Song song = NicePlayer.Library.getSong(_songs.get(i));
					Log.v("ID3 Update",song.PATH);
					File src = new File(song.PATH);
				    // Any format the library holds; a file without a tag gets a new one.
				    AudioFile f = AudioFileIO.read(src);
				    Tag tag = f.getTagOrCreateAndSetDefault();
				    // A lone track takes the album artist as its artist too.
				    if(_songs.size() == 1){
					    tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
						tag.setField(FieldKey.ARTIST, albumArtist);
				    }else{
					    tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
					    // With several tracks, a track credited to the old album artist follows
					    // the rename; any other track keeps the artist entered in its editor row.
					    if(oldArtist != albumArtist && oldArtist.equals(_tracks_adapter.getTrackArtist(i))){
							tag.setField(FieldKey.ARTIST, albumArtist);
					    }
					    else{
							tag.setField(FieldKey.ARTIST, _tracks_adapter.getTrackArtist(i));
					    }
				    }
					tag.setField(FieldKey.ALBUM,albumTitle);
					tag.setField(FieldKey.TITLE, _tracks_adapter.getTrackTitle(i));
					tag.setField(FieldKey.TRACK, String.valueOf(_tracks_adapter.getTrackNum(i)));
					tag.setField(FieldKey.YEAR, albumYear);
				    // Existing artwork is always removed and only re-added when the cover was
				    // read, so files lose their art when the album has none.
				    tag.deleteArtworkField();
					if (artwork != null){
						tag.setField(artwork);
					}
				    f.commit();
				    // The path is queued before the scan is requested, so the completion callback
				    // cannot remove it before it is added.
				    _filesNotScanned.add(song.PATH);
				    new MyMediaScannerConnectionClient(NicePlayer.getAppContext(), song.PATH, null);
				}
				
				// Wait until the media scanner has processed every updated file
				while (_filesNotScanned.size() > 0){
					Thread.sleep(100);
				}
			}catch(Exception e){
				Log.v("Error:","Printing exception");
			    e.printStackTrace();
			}
			// Reached even when a file write throws, which skips the remaining songs and the scan
			// wait.
			NicePlayer.Library.reload();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// Runs on the UI thread after the library reload.
			activity.updateViews();
		}
	}
	
	/**
	 * One instance per file: connecting starts the scan, and completion removes the file from
	 * _filesNotScanned, which is what releases the task's wait loop.
	 */
	final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient{

	    private MediaScannerConnection mConn ;
	    private String mFilename ;
	    private String mMimetype ;

	    public MyMediaScannerConnectionClient(Context ctx, String file, String mimetype)
	    {
	        mFilename = file ;
	        mConn = new MediaScannerConnection(ctx, this) ;
	        mConn.connect() ;
	    }

	    @Override
	    public void onMediaScannerConnected() {
	        mConn.scanFile(mFilename, mMimetype);
	    }

	    @Override
	    public void onScanCompleted(String path, Uri uri) {
	        Log.v("Done Scanning:", mFilename);
	        _filesNotScanned.remove(mFilename);
	        mConn.disconnect();
	    }
	}
	
	/**
	 * Needs at least one song. The image is saved as AlbumArt.jpg in the first song's folder, and
	 * an existing file there is first renamed with an .old suffix.
	 */
	public void downloadNewArt(String artURL) throws IOException{
		Song.SongKey songKey = _songs.get(0);
		Song s = NicePlayer.Library.getSong(songKey);
		String dir = new File(s.PATH).getParent();
		String art_path =  new StringBuilder().append(dir).append("/AlbumArt.jpg").toString();
		File file = new File(art_path);
		if(file.exists()){
			file.renameTo(new File(new StringBuilder().append(art_path).append(".old").toString()));
		}
        URL url = new URL(artURL);
        InputStream is = url.openConnection().getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        // The whole response is held in memory, read a byte at a time, before any file is written.
        ByteArrayBuffer baf = new ByteArrayBuffer(50);
        int current = 0;
        try{
        while((current = bis.read()) != -1){
                 baf.append((byte) current);
        }
        }finally{
        	bis.close();
        }
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(baf.toByteArray());
        fos.close();
        // Set before the media store update so that the update records the new path.
        _coverPath = file.getAbsolutePath();
        
        ContentResolver res = NicePlayer.getAppContext().getContentResolver();
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, _id);

        ContentValues values = new ContentValues();
        values.put("album_id", _id);
        values.put("_data", _coverPath);
        // Inserts an album art row for this album id; when the insert returns null, the existing
        // row is updated with the new path instead.
        if (res.insert(sArtworkUri, values) == null) {
            values.remove("album_id");
            res.update(uri, values, "album_id = " + _id, null);
        }

        // Drops every cached size so getCover decodes the new file on its next call.
        _cover.clear();
	}
	
	public ArrayList<Song.SongKey> getSongs(){
		return _songs;
	}
}
