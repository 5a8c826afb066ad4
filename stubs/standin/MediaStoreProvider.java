/* Stand-in for Android's media scanner and media provider: scans a music folder (tags read with jaudiotagger) into SQLite and answers content://media/external/audio/... */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MediaStoreProvider extends ContentProvider {

	private static final String[] SCHEMA = {
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER, year INTEGER, duration INTEGER, is_music INTEGER)",
		"CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)",
		"CREATE TABLE album_info (_id INTEGER PRIMARY KEY, album_key TEXT UNIQUE, album TEXT, artist TEXT)",
		"CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
		"CREATE TRIGGER playlist_cleanup AFTER DELETE ON playlists BEGIN DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END",
		"CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN DELETE FROM audio_playlists_map WHERE audio_id = old._id; END",
		"CREATE VIEW albums AS SELECT album_info._id AS _id, album_info.album AS album, album_info.artist AS artist, albumart._data AS album_art, MIN(audio.year) AS minyear, MAX(audio.year) AS maxyear, COUNT(audio._id) AS numsongs"
			+ " FROM album_info JOIN audio ON audio.album_id = album_info._id LEFT JOIN albumart ON albumart.album_id = album_info._id GROUP BY album_info._id",
		"CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data, a.title AS title, a.title_key AS title_key, a.artist AS artist,"
			+ " a.artist_id AS artist_id, a.album AS album, a.album_id AS album_id, a.track AS track, a.year AS year, a.duration AS duration, a.is_music AS is_music FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id"
	};

	private static File sFolder;
	private static MediaStoreProvider sInstance;
	private SQLiteDatabase _db;

	/** Sets the folder the scanner reads and rescans it in the registered provider. */
	public static void setMusicFolder(File folder) {
		sFolder = folder;
		if (sInstance != null) sInstance.scan();
	}

	@Override
	public boolean onCreate() {
		// An in-memory database, so the library starts empty each time the provider is created,
		// where Android's media provider keeps its database on disk across restarts.
		_db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) _db.execSQL(sql);
		sInstance = this;
		return true;
	}

	private synchronized void scan() {
		if (sFolder == null) return;
		List<String> found = new ArrayList<String>();
		List<File> lists = new ArrayList<File>();
		walk(sFolder, found, lists);
		Cursor c = _db.query("audio", new String[] { "_data" }, null, null, null, null, null);
		while (c.moveToNext())
			if (!found.contains(c.getString(0))) _db.delete("audio", "_data=?", new String[] { c.getString(0) });
		c.close();
		for (File m3u : lists) importPlaylist(m3u);
	}

	private void walk(File dir, List<String> found, List<File> lists) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			// Hidden names are skipped, but a folder holding a .nomedia file is still scanned,
			// where Android's scanner leaves such folders out.
			if (f.getName().startsWith(".")) continue;
			if (f.isDirectory()) walk(f, found, lists);
			else if (f.getName().toLowerCase().endsWith(".m3u")) lists.add(f);
			else if (scanFile(f) != null) found.add(canonical(f));
		}
	}

	private synchronized Uri scanFile(File f) {
		String path = canonical(f);
		AudioFile af = null;
		try { af = AudioFileIO.read(f); } catch (Exception e) {}
		if (af == null) {
			_db.delete("audio", "_data=?", new String[] { path });
			return null;
		}
		Tag tag = af.getTag();
		String name = f.getName().replaceFirst("\\.[^.]*$", "");
		String title = field(tag, FieldKey.TITLE, name);
		String artist = field(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING);
		String album = field(tag, FieldKey.ALBUM, f.getParentFile().getName());
		String albumArtist = field(tag, FieldKey.ALBUM_ARTIST, null);

		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("title", title);
		// Plain lower case here; Android builds title_key with MediaStore.Audio.keyFor, which also
		// drops leading articles and punctuation.
		v.put("title_key", title.toLowerCase());
		v.put("artist", artist);
		v.put("artist_id", id("artists", "artist", artist, new ContentValues()));
		ContentValues a = new ContentValues();
		a.put("album", album);
		a.put("artist", albumArtist != null ? albumArtist : artist);
		long albumId = id("album_info", "album_key", album + "\n" + (albumArtist != null ? albumArtist : f.getParent()), a);
		v.put("album", album);
		v.put("album_id", albumId);
		v.put("track", number(field(tag, FieldKey.TRACK, "0")));
		v.put("year", number(field(tag, FieldKey.YEAR, "0")));
		v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
		// Always 1 here; Android clears is_music for files under its ringtone, notification and
		// alarm folders.
		v.put("is_music", 1);
		if (_db.update("audio", v, "_data=?", new String[] { path }) == 0) _db.insert("audio", null, v);

		File art = new File(f.getParentFile(), "AlbumArt.jpg");
		if (art.exists()) {
			ContentValues r = new ContentValues();
			r.put("album_id", albumId);
			r.put("_data", art.getAbsolutePath());
			_db.insertWithOnConflict("albumart", null, r, SQLiteDatabase.CONFLICT_IGNORE);
		}
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id("audio", "_data", path, null));
	}

	private void importPlaylist(File m3u) {
		String path = m3u.getAbsolutePath();
		if (DatabaseUtils.queryNumEntries(_db, "playlists", "_data=?", new String[] { path }) > 0) return;
		ContentValues v = new ContentValues();
		v.put("name", m3u.getName().replaceFirst("\\.[^.]*$", ""));
		v.put("_data", path);
		v.put("date_added", m3u.lastModified());
		v.put("date_modified", m3u.lastModified());
		long playlist = _db.insert("playlists", null, v);
		int order = 1;
		try {
			for (String line : Files.readAllLines(m3u.toPath())) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				File f = new File(line.trim());
				if (!f.isAbsolute()) f = new File(m3u.getParentFile(), line.trim());
				long audio = id("audio", "_data", canonical(f), null);
				if (audio < 0) continue;
				ContentValues m = new ContentValues();
				m.put("playlist_id", playlist);
				m.put("audio_id", audio);
				m.put("play_order", order++);
				_db.insert("audio_playlists_map", null, m);
			}
		} catch (IOException e) {}
	}

	/** The row id whose column col equals key; with values, a missing row is inserted. */
	private long id(String table, String col, String key, ContentValues values) {
		Cursor c = _db.query(table, new String[] { "_id" }, col + "=?", new String[] { key }, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (id < 0 && values != null) {
			values.put(col, key);
			id = _db.insert(table, null, values);
		}
		return id;
	}

	private static String field(Tag tag, FieldKey key, String fallback) {
		String s = tag == null ? null : tag.getFirst(key);
		return s == null || s.trim().isEmpty() ? fallback : s.trim();
	}

	private static int number(String s) {
		String digits = s.replaceFirst("^\\D*(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static String canonical(File f) {
		try { return f.getCanonicalPath(); } catch (IOException e) { return f.getAbsolutePath(); }
	}

	/** Table (or view), id column and id for external/audio/{media,albums,artists,albumart,playlists}[/#][/members]. */
	private static String[] target(Uri uri, boolean write) {
		List<String> s = uri.getPathSegments();
		// The volume segment is never checked, so a URI for the internal volume reaches the same
		// tables, where Android keeps internal and external volumes apart.
		if (s.size() < 3 || !"audio".equals(s.get(1))) throw new IllegalArgumentException("Unknown URI " + uri);
		String kind = s.get(2), id = s.size() > 3 ? s.get(3) : null;
		// A longer path such as playlists/#/members/#, which Android takes as one member row, does
		// not match here and falls through to the playlists table with the playlist id.
		if (kind.equals("playlists") && s.size() == 5 && s.get(4).equals("members"))
			return new String[] { write ? "audio_playlists_map" : "members", "playlist_id", id };
		String table = kind.equals("media") ? "audio" : kind.equals("albums") ? (write ? "album_info" : "albums")
				: kind.equals("artists") || kind.equals("albumart") || kind.equals("playlists") ? kind : null;
		if (table == null) throw new IllegalArgumentException("Unknown URI " + uri);
		return new String[] { table, kind.equals("albumart") ? "album_id" : "_id", id };
	}

	private static String where(String selection, String[] t) {
		if (t[2] == null) return selection;
		return selection == null ? t[1] + "=?" : "(" + selection + ") AND " + t[1] + "=?";
	}

	private static String[] args(String[] selectionArgs, String[] t) {
		if (t[2] == null) return selectionArgs;
		String[] a = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		a[a.length - 1] = t[2];
		return a;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri, false);
		return _db.query(t[0], projection, where(selection, t), args(selectionArgs, t), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri, true);
		values = new ContentValues(values);
		if (t[0].equals("audio_playlists_map")) values.put("playlist_id", Long.parseLong(t[2]));
		if (t[0].equals("playlists")) {
			if (!values.containsKey("_data"))
				values.put("_data", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + values.getAsString("name") + ".m3u");
			if (!values.containsKey("date_added")) values.put("date_added", System.currentTimeMillis());
		}
		long row = _db.insertWithOnConflict(t[0], null, values, SQLiteDatabase.CONFLICT_IGNORE);
		return row < 0 ? null : ContentUris.withAppendedId(uri, row);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri, true);
		return _db.update(t[0], values, where(selection, t), args(selectionArgs, t));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri, true);
		return _db.delete(t[0], where(selection, t), args(selectionArgs, t));
	}

	/** MediaScannerConnection.scanFile and MediaStore.scanFile call "scan_file" with the file's path. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) return null;
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; Android's media provider returns MIME types such as
		// vnd.android.cursor.dir/audio.
		return null;
	}
}
