/*
 * Holds an artist's name, album keys and an optional art image, with lowercased search and sort
 * keys derived from the name. Albums are resolved through the library and sorted by year once, on
 * first request. Art is found or downloaded as a file named from the name's hash code. That file
 * sits in the common folder of the artist's albums, each album taken from its first song. The art
 * is decoded into square bitmaps cached per size, and a default image shared across artists is
 * used when no art is known.
 */
package com.wellatec.android.niceplayer.beta.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class Artist{

	/**
	 * Filled from the application context by the first Artist constructed.
	 */
	private static Context _context;
	private String _name;
	private ArrayList<String> _albums;
	private String _artPath;
	/**
	 * Default art per size, shared by all artists and kept apart from Album's cache, though
	 * decoded from the same resource.
	 */
	private static LinkedHashMap<Integer,Bitmap> _defaultArt = new LinkedHashMap<Integer,Bitmap>();
	private LinkedHashMap<Integer,Bitmap> _arts;
	/**
	 * Built on the first getSortedAlbums call and never rebuilt, so albums added later do not
	 * appear in it.
	 */
	private ArrayList<Album> _sortedAlbums;
	private int _id;
	public final String SEARCHABLE;
	public final String SORTABLE;
	
	public Artist(String name){
		_albums = new ArrayList<String>();
		_arts = new LinkedHashMap<Integer,Bitmap>();
		if(_context == null){
			_context = NicePlayer.getAppContext();
		}
		_name = name;
		// The name must be non-null. Example: "The Beatles" gives the search key "the beatles" and
		// the sort key "beatles".
		SEARCHABLE = name.toLowerCase();
		// replaceFirst removes the first "the " anywhere in the key, not only at the start.
		SORTABLE = SEARCHABLE.replaceFirst("the ", "");
	}
	
	public String getName(){
		return _name;
	}
	public ArrayList<String> getAlbumsKeys(){
		return _albums;
	}
	
	public ArrayList<Album> getSortedAlbums(){
		if(_sortedAlbums == null){
			_sortedAlbums = new ArrayList<Album>();
			List<String> albums_key = new ArrayList<String>(_albums);
			
			for(int i = 0; i < albums_key.size(); i++){
				_sortedAlbums.add(NicePlayer.Library.getAlbum(albums_key.get(i)));
			}
			
			// Years compare as strings, so "1999" sorts before "2005"; albums with no year come
			// first.
			Collections.sort( _sortedAlbums, new Comparator<Album>() {
	            @Override
	            public int compare(Album a1, Album a2){
	            	if(a1.getYear() == null && a2.getYear() == null){
	            		return 0;
	            	}
	            	if(a1.getYear() == null){
	            		return -1;
	            	}
	            	if(a2.getYear() == null){
	            		return 1;
	            	}
	            	
	            	return a1.getYear().compareTo(a2.getYear());
	            }
	        } );	
		}
		
		return _sortedAlbums; 
	}
	
	public String getAlbum(int i){
		return _albums.get(i);
	}
	
	public void addAlbum(String album_key){
		_albums.add(album_key);
	}
	
	/**
	 * Caches one bitmap per size; with no art path, the shared default fills the slot.
	 */
	public Bitmap getArt(int scale){
		if (!_arts.containsKey(scale)){
			_arts.put(scale,decodeSampledBitmapFromUri(_artPath, scale));
		}
		return _arts.get(scale);
	}
	
	/**
	 * Same steps as Album covers: a bounds pass, a subsampled decode, then a stretch to a
	 * scale-by-scale square, with default art on failure.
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
		        float scaleWidth = ((float) scale) / width;
		        float scaleHeight = ((float) scale) / height;
		        // CREATE A MATRIX FOR THE MANIPULATION
		        Matrix matrix = new Matrix();
		        // RESIZE THE BIT MAP
		        matrix.postScale(scaleWidth, scaleHeight);
		
		        // "RECREATE" THE NEW BITMAP
		        bitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, width, height, matrix, false);
		        if(bitmap == null){
		        	bitmap = getDefaultArtBitmap(scale);
		        }
		    }
		}
		return bitmap;
	}
	
	
	public static Bitmap getDefaultArtBitmap(int scale){
		if(!_defaultArt.containsKey(scale)){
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
		    _defaultArt.put(scale, resizedBitmap); 
		}
	    return _defaultArt.get(scale);
	}
	
	 /**
	  * Divides the shorter side by scale and rounds up: 800x1200 at scale 200 uses width 800 and
	  * gives 4. A height at or below scale leaves the factor at 1.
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
	 
	 public String getArtPath(){
		 return _artPath;
	 }

	/**
	 * The target name comes from the albums' shared folder, so the artist needs albums that have
	 * songs. An existing file is renamed with an .old suffix first.
	 */
	public void downloadNewArt(String artURL) throws IOException{
		String art_path = findArtPath();
		File file = new File(art_path);
		if(file.exists()){
			file.renameTo(new File(new StringBuilder().append(art_path).append(".old").toString()));
		}
        URL url = new URL(artURL);
        System.currentTimeMillis();
        URLConnection ucon = url.openConnection();
        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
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
        try{
        fos.write(baf.toByteArray());
        }finally{
        	fos.close();
        }
        // The new path and an emptied cache make getArt decode the downloaded image next.
        _artPath = file.getAbsolutePath();
        _arts.clear();
	}
	
	/**
	 * Works character by character, so it can stop inside a folder name: "/m/rock/" and "/m/rap/"
	 * give "/m/r".
	 */
	public String greatestCommonPrefix(String a, String b) {
        int minLength = Math.min(a.length(), b.length());
        for (int i = 0; i < minLength; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return a.substring(0, i);
            }
        }
        return a.substring(0, minLength);
    }
	/**
	 * Adopts the computed path only when that file exists; otherwise _artPath stays as it was.
	 */
	public void loadArt() {
		String art_path = findArtPath();
		File file = new File(art_path);
		if(file.exists()){
			_artPath = art_path;
		}
	}
	
	// Art file lives in the deepest directory shared by all of the artist's albums
	private String findArtPath(){
		// dir stays null without albums, so at least one album is required, and each album needs a
		// first song.
		String dir = null;
		for(int i = 0; i < _albums.size(); i++){
			Album album = NicePlayer.Library.getAlbums().get(_albums.get(i));
			Song.SongKey songKey = album.getSongs().get(0);
			Song s = NicePlayer.Library.getSong(songKey);
			if(dir == null){
				dir = new StringBuilder().append(new File(s.PATH).getParent()).append("/").toString();
			}else{
				dir = greatestCommonPrefix(dir, new StringBuilder().append(new File(s.PATH).getParent()).append("/").toString());
			}
			
		}
		// Trims a prefix cut mid-name back to its last slash: "/m/r" becomes "/m/".
		if(dir.lastIndexOf("/")!= dir.length()-1){
			dir = dir.substring(0, dir.lastIndexOf("/")+1);
		}
		// The file name is the name's hashCode, possibly negative, followed by .jpg.
		return new StringBuilder().append(dir).append(_name.hashCode()).append(".jpg").toString();
	}
}
