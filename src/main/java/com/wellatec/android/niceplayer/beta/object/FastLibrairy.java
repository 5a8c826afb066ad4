/*
 * Builds an in-memory music library from Android's MediaStore and keeps it in three
 * insertion-ordered maps plus a playlist list. reload first reads album art paths and first years
 * by album id. It then walks all music tracks sorted by album id and track, turning each album
 * id's group into Album, Artist and Song objects. Last, it reads MediaStore playlists and maps
 * their members back to songs by path. Songs are keyed by path, albums by artist plus "||" plus
 * album name, and artists by the artist name's hash code as text; a SongKey carries all three.
 */
package com.wellatec.android.niceplayer.beta.object;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.helper.InfosDB;
import com.wellatec.android.niceplayer.beta.object.Song.SongKey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class FastLibrairy
{
    /**
     * Static but assigned in the constructor, so every new FastLibrairy replaces the context and
     * database that all instances see.
     */
    private static Context _context ;
    private static InfosDB _infosDB ;
    /**
     * False while reload runs and set true only after songs and playlists have been read; isLoaded
     * reports it.
     */
    private boolean _isLoaded = false ;

    /**
     * Public and static so other code can tell that reload is polling for the media scanner; it is
     * true only during that polling loop.
     */
    public static boolean IsWaitingMediaScanner = false ;
    /**
     * Keyed by String.hashCode of the artist name as decimal text, so two names with the same hash
     * share one entry.
     */
    private LinkedHashMap<String, Artist> _artists ;
    /**
     * Keyed by artist, "||" and album name, so MediaStore albums that produce the same key are
     * merged into one Album.
     */
    private LinkedHashMap<String, Album> _albums ;
    /**
     * Keyed by file path, which is also each song's SongKey.SONG_KEY.
     */
    private LinkedHashMap<String, Song> _songs ;
    private ArrayList<Playlist> _playlists = new ArrayList<Playlist>() ;

    public FastLibrairy()
    {

        this._context = NicePlayer.getAppContext();
        this._infosDB = new InfosDB(_context) ;
        // Loads the whole library synchronously, so construction blocks for the MediaStore
        // queries, any scanner polling and any tag reads.
        this.reload() ;

    }

    public InfosDB getInfosDB()
    {
        return _infosDB  ;
    }

    public void reload()
    {
        // Fresh collections on each call, so maps handed out earlier by the getters keep the old
        // data.
        _artists = new LinkedHashMap<String, Artist>() ;
        _albums = new LinkedHashMap<String, Album>() ;
        _songs = new LinkedHashMap<String, Song>() ;
        _playlists = new ArrayList<Playlist>() ;
        _isLoaded = false ;

        // Album id to first year and to art path; later lookups give null for an id that has no
        // album row.
        LinkedHashMap<Integer, String> albums_year = new LinkedHashMap<Integer, String>() ;
        LinkedHashMap<Integer, String> albums_art = new LinkedHashMap<Integer, String>() ;
        Log.v("FastLibrary", "Loading Album Art path") ;
        String[] projection = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.FIRST_YEAR};

        ContentResolver cr = _context.getContentResolver() ;
        Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,null, null, "minyear ASC");

        // The query returns null while the media scanner is busy, so poll until it is done. It
        // also returns null while the storage is unavailable, which leaves an empty library.
        if (cursor == null)
        {
            Log.v("FastLibrairy", "Query MediaScanner status");
            do
            {
                Log.v("FastLibrairy", "MediaScanner is scanning..") ;
                IsWaitingMediaScanner = true ;
                try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
                cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,null, null, "minyear ASC");
            }
            while((cursor == null) && isMediaScannerRunning()) ;
            IsWaitingMediaScanner = false ;

        }
        // Only the two maps are filled here, so the order of album rows does not matter; they are
        // looked up by id later.
        if ((cursor != null) && (cursor.moveToFirst()))
            do
            {
                albums_year.put(cursor.getInt(0), cursor.getString(2)) ;
                albums_art.put(cursor.getInt(0), cursor.getString(1)) ;
            }
            while (cursor.moveToNext());

        if (cursor != null) cursor.close();




        Log.v("FastLibrary", "Loading track infos");
        // Only rows flagged as music; the same selection is reused for playlist members below.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] projSongs = new String[] { MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST_ID};

        // Sorting by album id, then track, lets one pass gather each album's tracks together: a
        // change of album id means the previous group is complete.
        Cursor curSongs = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projSongs, selection,null, MediaStore.Audio.Media.ALBUM_ID + " ASC, " + MediaStore.Audio.Media.TRACK + " ASC");

        String artist = null, album_name = null ;
        int album_id = -1 ;
        // Songs of the current album, each as: title, duration, artist, track, year, path, id
        ArrayList<ArrayList<String>> songs = new ArrayList<ArrayList<String>>() ;

        // Counts artist changes between consecutive tracks of the current group, not distinct
        // artists: artists A, B, A give 3. Any value above 1 marks a compilation.
        int artistCount = 1 ;

        if ((curSongs != null) && (curSongs.moveToFirst()))
        {
            do
            {
                // The first row of a new album id flushes the group gathered so far. The very
                // first row (album_id still -1) only starts a group, and the last group is flushed
                // after the loop.
                if ((album_id != -1) && (album_id != curSongs.getInt(5)))
                {
                    boolean isCompil = artistCount > 1 ;
                    // For a compilation, the album artist tag of the group's first file (slot 5 is
                    // its path) names the album; otherwise artist still holds the last track's
                    // artist, which is the same for all tracks.
                    if (isCompil) artist = compilationArtist(songs.get(0).get(5), songs.get(0).get(2)) ;
                    if ((artist == null) || (artist.isEmpty()))	artist = "<Unknown Artist>" ;

                    // Example: artist "X" and album "Y" give key "X||Y"; the same album name under
                    // another artist becomes a separate Album.
                    String albumKey = artist + "||" + album_name;

                    Album album ;
                    if (_albums.containsKey(albumKey))
                        album = this._albums.get(albumKey) ;
                    else
                        album = new Album(album_id, albumKey, album_name, artist, albums_art.get(album_id), albums_year.get(album_id), isCompil) ;


                    // Matches the ARTIST_KEY stored in every song built below.
                    String artist_key = String.valueOf(artist.hashCode()) ;
                    if (_artists.containsKey(artist_key))
                    {
                        // Avoids listing one album twice when two MediaStore album ids were merged
                        // into one key.
                        if (!_artists.get(artist_key).getAlbumsKeys().contains(albumKey))
                            _artists.get(artist_key).addAlbum(album.KEY);
                    }
                    else
                    {
                        Artist arti = new Artist(artist) ;
                        arti.addAlbum(album.KEY);
                        this._artists.put(artist_key, arti);
                    }

                    for (int i=0 ; i<songs.size() ;i++) {
                        ArrayList<String> array = songs.get(i) ;
                        // Maps the group's list slots to the constructor: id 6, title 0, artist 2,
                        // duration 1, track 3, path 5, year 4. Each song keeps its own track
                        // artist, while its keys point to the album's artist.
                        Song realSong = new Song(array.get(6),  array.get(0), array.get(2), array.get(1), array.get(3), array.get(5),array.get(4),  artist_key, albumKey);
                        album.addSong(realSong.KEY);
                        // A path seen again replaces the earlier Song.
                        this._songs.put(array.get(5), realSong);
                    }

                    this._albums.put(albumKey, album) ;

                    // Reset for the new album; artist is then set from the current row below.
                    songs = new ArrayList<ArrayList<String>>() ;
                    artistCount = 1 ;
                    artist = null ;
                }

                ArrayList<String> song = new ArrayList<String>() ;
                song.add(curSongs.getString(1)) ;
                song.add(curSongs.getString(2)) ;
                song.add(curSongs.getString(3)) ;
                song.add(curSongs.getString(6)) ;
                song.add(curSongs.getString(7)) ;
                song.add(curSongs.getString(8)) ;
                song.add(curSongs.getString(9)) ;
                // Compared before artist is overwritten with this row's value.
                if ((artist != null) && (!artist.equals(curSongs.getString(3))))
                    artistCount++ ;
                songs.add(song) ;

                artist = curSongs.getString(3) ;
                album_name = curSongs.getString(4) ;
                album_id = curSongs.getInt(5) ;

            } while (curSongs.moveToNext());
        }
        Log.v("FastLib", "closing song Cursor") ;
        if (curSongs != null) curSongs.close() ;

        // Flushes the last album group, which the loop never reaches because no later album id
        // follows it. Same steps as the in-loop flush, except that the artist is first taken from
        // the group's first track.
        if (songs.size()>0)
        {
            artist = songs.get(0).get(2) ;

            boolean isCompil = false ;
            if (artistCount>1)
            {
                isCompil = true ;
                artist = compilationArtist(songs.get(0).get(5), artist) ;
            }
            if ((artist == null) || (artist.isEmpty()))	artist = "<Unknown Artist>" ;


            String albumKey = artist + "||" + album_name;
            Album album ;
            if (_albums.containsKey(albumKey))
                album = this._albums.get(albumKey) ;
            else
                album = new Album(album_id, albumKey, album_name, artist, albums_art.get(album_id), albums_year.get(album_id), isCompil) ;

            String artist_key =  String.valueOf(artist.hashCode()) ;
            if (this._artists.containsKey(artist_key))
            {
                if (!_artists.get(artist_key).getAlbumsKeys().contains(albumKey))
                    _artists.get(artist_key).addAlbum(album.KEY);
            }
            else
            {
                Artist arti = new Artist(artist) ;
                arti.addAlbum(album.KEY);
                this._artists.put(artist_key, arti);
            }

            for (int i = 0; i < songs.size(); i++)
            {
                ArrayList<String> array = songs.get(i) ;
                Song realSong = new Song(array.get(6), array.get(0), array.get(2), array.get(1), array.get(3), array.get(5),array.get(4),  artist_key, albumKey);
                album.addSong(realSong.KEY);
                this._songs.put(array.get(5), realSong);
            }

            this._albums.put(albumKey, album) ;
        }


        Log.v("FastLibrary", "Loading playlists") ;
        String[] PROJECTION_PLAYLIST = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA	} ;

        Cursor curPlaylist = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PROJECTION_PLAYLIST,null, null, MediaStore.Audio.Playlists.NAME + " ASC");

        if ((curPlaylist != null) && (curPlaylist.moveToFirst()))
            do
            {
                Playlist pl = new Playlist(curPlaylist.getString(0), curPlaylist.getString(1), curPlaylist.getString(2)) ;
                String[] projSongsPlaylist = new String[] { MediaStore.Audio.Media.DATA,};

                // Members are looked up by playlist id, in their saved play order, and mapped to
                // SongKeys through the library. A path not in the library adds null to the playlist.
                final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", curPlaylist.getLong(0));
                curSongs = cr.query(uri, projSongsPlaylist, selection,null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
                if (curSongs.moveToFirst())
                    do
                    {
                        pl.addSong(this.getSongKeyFromPath(curSongs.getString(0)));
                    } while (curSongs.moveToNext());
                curSongs.close() ;

                _playlists.add(pl) ;
            }
            while (curPlaylist.moveToNext());



        // Set once every collection has been filled.
        _isLoaded = true ;

        Log.v("FastLib", "closing songs & playlist Cursor") ;
        if (curPlaylist != null) curPlaylist.close() ;
        if (curSongs != null) curSongs.close() ;
        Log.v("FastLibrary", "END OF init()");


        System.gc();


    }

    /**
     * More than one artist in an album's group marks a compilation. The first track's album
     * artist tag then names it, or "Compilation" when the tag lacks that field. If the file
     * cannot be read, the track artist is kept.
     */
    private String compilationArtist(String path, String artist)
    {
        try
        {
            Log.v("FastLibrary", "Trying to read ID3 tag");
            AudioFile audioFile = AudioFileIO.read(new File(path));
            // A file without a tag gets a default one here, which lacks ALBUM_ARTIST and so takes
            // the "Compilation" branch.
            Tag tag = audioFile.getTagOrCreateAndSetDefault() ;
            if ((tag != null) &&(tag.hasField(FieldKey.ALBUM_ARTIST)))
            {
                String album_artist = tag.getFirst(FieldKey.ALBUM_ARTIST) ;
                if (album_artist != artist) artist = album_artist ;
            }
            else
            {
                artist = "Compilation" ;
            }

            System.gc();

        }
        catch (CannotReadException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
        catch (TagException e) {e.printStackTrace();}
        catch (ReadOnlyFileException e) {e.printStackTrace();}
        catch (InvalidAudioFrameException e) {e.printStackTrace();}
        return artist ;
    }

    /**
     * Not part of reload; it asks each loaded Artist to load its art, so call it after reload has
     * filled _artists.
     */
    public void initArtistArt() {


        Log.v("FastLibrary", "initArtistArt") ;
        for (String key : this._artists.keySet())
            _artists.get(key).loadArt() ;
        Log.v("FastLibrary", "END OF: initArtistArt");
    }


    public ArrayList<Playlist> getPlaylists()
    {
        return _playlists ;
    }


    /**
     * Each getter returns the live collection, so callers see and can change library state; a
     * later reload swaps in new collections.
     */
    public LinkedHashMap<String, Artist> getArtists()
    {
        return this._artists ;
    }

    public LinkedHashMap<String, Album> getAlbums()
    {
        return this._albums ;
    }
    public LinkedHashMap<String, Song> getSongs()
    {
        return this._songs ;
    }


    public Album getAlbum(String key)
    {
        return this._albums.get(key) ;
    }


    /**
     * SONG_KEY is the path, so this is a path lookup; a key kept from before a reload may give
     * null.
     */
    public Song getSong(SongKey key)
    {
        return this._songs.get(key.SONG_KEY) ;
    }

    public Album getAlbum(SongKey key)
    {
        return this._albums.get(key.ALBUM_KEY) ;
    }

    public Artist getArtist(SongKey key)
    {
        return this._artists.get(key.ARTIST_KEY) ;
    }


    /**
     * Null for a path that is not loaded; reload passes that null straight into playlists.
     */
    public SongKey getSongKeyFromPath(String path)
    {
        if (_songs.containsKey(path))
            return _songs.get(path).KEY ;

        return null ;
    }

    public boolean isInLibrary(String path)
    {
        return _songs.containsKey(path) ;
    }



    /**
     * An index of 0 or above replaces that existing playlist. Its file path is reused, and its file
     * and MediaStore row are deleted first.
     */
    public boolean saveCurrentQueueAsM3u(String name, int eraseIndex)
    {
        String path = null;
        // Replacing deletes that index first, so later playlist indexes shift down by one; the new
        // playlist is appended at the end.
        if (eraseIndex >= 0)
        {
            path = this._playlists.get(eraseIndex).PATH;
            this.deletePlaylist(eraseIndex);
        }

        ArrayList<SongKey> queue = NicePlayer.PlayQueue.getPlaylist() ;


        // New playlists go to the public Music directory as name.m3u, with the name used as given.
        if (path == null) path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + name + ".m3u" ;

        try
        {
            File file =  new File(path) ;
            // Opened in append mode. A replaced playlist's file was just deleted, so it starts
            // empty, but an existing file at a new path gets the queue appended to it.
            BufferedWriter bwriter = new BufferedWriter(new FileWriter(file, true));

            for (int i=0; i < queue.size() ; i++)
            {
                // Each line is a song path (SONG_KEY).
                bwriter.write(queue.get(i).SONG_KEY);
                bwriter.newLine();
            }
            bwriter.flush();
            bwriter.close();
        }
        catch (FileNotFoundException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}


        final String[] PROJECTION_PLAYLIST = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATA} ;
        final String[] PROJECTION_PLAYLISTMEMBERS_PLAYORDER = new String[] { MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER} ;
        final String[] PROJECTION_PLAYLISTMEMBERS_ID = new String[] {MediaStore.Audio.Playlists.Members._ID} ;

        ContentValues mInserts = new ContentValues();
        mInserts.put(MediaStore.Audio.Playlists.NAME, name);
        mInserts.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
        mInserts.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
        final ContentResolver cr = NicePlayer.getAppContext().getContentResolver() ;
        // Creates the MediaStore playlist row. On a null Uri no members are added and no Playlist
        // is recorded.
        Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);


        if (uri != null)
        {

            Cursor curPlaylist = cr.query(uri, PROJECTION_PLAYLIST, null, null, null);


            // Stays -1 when the query gives no cursor; members are then addressed to playlist id
            // -1.
            int playlistId = -1 ;
            if (curPlaylist != null)
            {
                curPlaylist.moveToFirst();
                playlistId = curPlaylist.getInt(curPlaylist.getColumnIndex(MediaStore.Audio.Playlists._ID)) ;
                curPlaylist.close();
            }
            Playlist pl = new Playlist(String.valueOf(playlistId), name, path) ;


            try
            {
                ContentValues[] mInsertList = new ContentValues[1];
                mInsertList[0] = new ContentValues();
                Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                Cursor curPlayOrder = cr.query(mUri, PROJECTION_PLAYLISTMEMBERS_PLAYORDER, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC ");
                // Play order continues after the highest existing one: a highest value of 4 gives
                // the first new member 5, and an empty playlist starts at 1.
                int mPlayOrder = 1;
                if (curPlayOrder != null)
                {
                    if (curPlayOrder.moveToFirst())
                    {
                        mPlayOrder = curPlayOrder.getInt(curPlayOrder.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) + 1;
                    }
                    curPlayOrder.close();
                }

                ContentProviderClient mCRC = cr.acquireContentProviderClient(mUri);
                for (int i=0 ; i<queue.size() ; i++)
                {
                    // Any exception in this block, such as a queued key whose path is no longer in
                    // the library, ends the inserts and skips adding pl, while rows already
                    // inserted stay.
                    Song song = getSong(queue.get(i)) ;


                    // One ContentValues is reused; both keys are overwritten on each pass before
                    // the insert.
                    mInsertList[0].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.ID);
                    mInsertList[0].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, mPlayOrder++);
                    cr.insert(mUri, mInsertList[0]);
                    pl.addSong(queue.get(i));
                }
                mCRC.release();

                _playlists.add(pl) ;


            }
            catch (Throwable e) {e.printStackTrace();}
        }
        // Returns true in every case, whether or not the file write or the inserts succeeded.
        return true ;

    }



    /**
     * The index must be valid for _playlists. Removes the playlist's file, then its MediaStore row
     * by id, then the list entry, and shows a toast, which needs a thread with a Looper.
     */
    public void deletePlaylist(int playlistIndex)
    {

        Playlist pl = this._playlists.get(playlistIndex) ;
        final File file = new File(pl.PATH);
        file.delete();

        ContentResolver resolver = NicePlayer.getAppContext().getContentResolver();
        final String selection = MediaStore.Audio.Playlists._ID + "=?";
        final String[] selectionArgs = new String[] { pl.ID } ;
        resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, selection, selectionArgs);

        Toast toast = Toast.makeText(NicePlayer.getAppContext(), pl.NAME + " Deleted", Toast.LENGTH_SHORT);
        toast.show() ;

        this._playlists.remove(playlistIndex) ;

    }

    /**
     * Divides by the smaller side's ratio, rounded: for a 1000x500 image and a 36x36 request,
     * width exceeds height, so the result is round(500/36) = 14. An image within both bounds keeps
     * 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {

            if (width > height)
                inSampleSize = Math.round((float)height / (float)reqHeight);
            else
                inSampleSize = Math.round((float)width / (float)reqWidth);
        }

        return inSampleSize;
    }


    public boolean isLoaded()
    {
        return this._isLoaded ;
    }




    /**
     * Gives the lower-case hex MD5 of the string's UTF-8 bytes, always 32 characters because each
     * of the 16 bytes becomes two digits.
     */
    public static String md5(String string)
    {
        byte[] hash;
        try
        {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash)
        {
            // Pads bytes below 0x10, so 0x0a gives "0a" rather than "a".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();

    }


    /**
     * True only when the scanner URI returns a row with a non-null volume name. A null cursor or
     * an empty result counts as not running, which ends reload's polling.
     */
    private boolean isMediaScannerRunning() {
        ContentResolver cr  = _context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.getMediaScannerUri(),
                new String[]{ MediaStore.MEDIA_SCANNER_VOLUME },
                null,
                null,
                null);

        if (cursor != null)  {
            Log.v("Query !=null", "") ;
            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
                final String volumeName = cursor.getString(columnIndex);
                if (volumeName != null) { cursor.close(); return true ; }
                else Log.v("Query !=null", "volumeName == null") ;
            }
            cursor.close();
        }
        else Log.v("Query == null", "Query == null") ;
        return false;
    }


}
