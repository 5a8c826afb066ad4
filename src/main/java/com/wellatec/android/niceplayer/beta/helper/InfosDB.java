/*
 * Keeps each song's play count and rating in one SQLite table keyed by the song key string, and
 * mirrors it in an in-memory map that all reads use. The map is filled from the table on
 * construction. Every change updates the map at once and queues the matching database work on one
 * background thread, which inserts a zeros row first when the song was not known. The database,
 * the map and the writer are static, so every instance shares them.
 */
package com.wellatec.android.niceplayer.beta.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.wellatec.android.niceplayer.beta.object.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InfosDB extends SQLiteOpenHelper {
  // All Static variables
  // Database Version
  private static final int DATABASE_VERSION = 2;

  // Database Name
  private static final String DATABASE_NAME = "infos";

  // songs table name
  private static final String TABLE_SONGS = "songs";

  // Songs Table Columns names
  private static final String KEY_ID = "id";
  private static final String KEY_PATH = "path";
  private static final String KEY_PLAYCOUNT = "play_count";
  private static final String KEY_RATING = "rating";

  private static SQLiteDatabase _database;
  /**
   * Keyed by SONG_KEY; the linked map keeps insertion order, which getSongByRate's results follow.
   */
  private static Map<String, SongInfos> _cache = Collections.synchronizedMap(new LinkedHashMap<String, SongInfos>());
  // Runs the database writes one at a time, in the order they were asked for.
  private static ExecutorService _writer = Executors.newSingleThreadExecutor();

  /**
   * Immutable: a change replaces the map entry with a new SongInfos rather than editing the old
   * one.
   */
  public class SongInfos {
    public final int PLAYCOUNT;
    public final int RATING;

    public SongInfos(int playcount, int rating) {
      this.PLAYCOUNT = playcount;
      this.RATING = rating;
    }
  }

  public InfosDB(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    _database = this.getWritableDatabase();
    // Filled once at construction. Later changes update the map directly, and the database is
    // written from a background thread.
    buildCache();
  }

  /**
   * The projection order puts the path at column 2; if two rows share a path, the later row
   * overwrites the earlier one in the map.
   */
  public void buildCache() {
    Cursor cursor = _database.query(
            TABLE_SONGS,
            new String[] {KEY_PLAYCOUNT, KEY_RATING, KEY_PATH},
            null,
            null,
            null,
            null,
            null
    );

    if (cursor.moveToFirst()) {
      do {
        _cache.put(cursor.getString(2), new SongInfos(cursor.getInt(0), cursor.getInt(1)));
      } while (cursor.moveToNext());
    }

    cursor.close();
  }

  // Creating Tables
  @Override
  public void onCreate(SQLiteDatabase db) {
    String CREATE_SONG_TABLE =
            "CREATE TABLE " + TABLE_SONGS + "(" +
            KEY_ID +
            " INTEGER PRIMARY KEY," +
            KEY_PATH +
            " TEXT," +
            KEY_PLAYCOUNT +
            " INTEGER," +
            KEY_RATING +
            " INTEGER" +
            ")";

    db.execSQL(CREATE_SONG_TABLE);
  }

  // Upgrading database
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older table if existed
    Log.v("oldVersion/newVersion/DATABASE_VERSION",
            oldVersion + "/" + newVersion + "/" + DATABASE_VERSION);
    // Any upgrade drops the table, so stored play counts and ratings are lost and the table is
    // rebuilt empty.
    if (oldVersion < newVersion) {
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);
      // Creating tables again
      onCreate(db);
    }
  }

  public SongInfos getSongInfo(final Song.SongKey key) {
    // An unknown song gets zeros at once. Its row is inserted on a background thread, and only
    // then is the zeros entry added to the map, unless a rating or play has added one meanwhile.
    SongInfos si = _cache.get(key.SONG_KEY);

    if (si == null) {
      final SongInfos infos = new SongInfos(0, 0);
      si = infos;

      _writer.execute(new Runnable(){
        @Override
        public void run() {
          checkAndCreate(key);
          synchronized (_cache) {
            if (!_cache.containsKey(key.SONG_KEY)) {
              _cache.put(key.SONG_KEY, infos);
            }
          }
        }
      });
    }

    return si;
  }

  /**
   * A song missing from the map gets play count 0 with the new rating; the queued write creates
   * its row before updating, since the update matches no row otherwise.
   */
  public void setSongRating(final Song.SongKey key, final int rating) {
    final SongInfos infos = _cache.get(key.SONG_KEY);

    if (infos == null) {
      _cache.put(key.SONG_KEY, new SongInfos(0, rating));
    } else {
      _cache.put(key.SONG_KEY, new SongInfos(infos.PLAYCOUNT, rating));
    }

    _writer.execute(new Runnable() {
      @Override
      public void run() {
        if (infos == null) {
          checkAndCreate(key);
        }

        ContentValues values = new ContentValues();
        values.put(KEY_RATING, rating);
        _database.update(TABLE_SONGS, values, KEY_PATH + "=" + DatabaseUtils.sqlEscapeString(key.SONG_KEY), null);
      }
    });
  }

  /**
   * The count is raised by one from the map value, so a song at 4 goes to 5 in both the map and
   * the row; a song missing from the map is stored with 0.
   */
  public void incrementSongPlaycount(final Song.SongKey key) {
    final SongInfos infos = _cache.get(key.SONG_KEY);
    int playcount = 0;

    if (infos == null) {
      _cache.put(key.SONG_KEY, new SongInfos(0, 0));
    } else {
      playcount = infos.PLAYCOUNT + 1;
      _cache.put(key.SONG_KEY, new SongInfos(playcount, infos.RATING));
    }

    _writer.execute(new Runnable() {
      @Override
      public void run() {
        // The runnable computes the count again from the captured infos, giving the same value
        // that was put in the map.
        int playcount = 0;

        if (infos == null) {
          checkAndCreate(key);
        } else {
          playcount = infos.PLAYCOUNT + 1;
        }

        ContentValues values = new ContentValues();
        values.put(KEY_PLAYCOUNT, playcount);
        _database.update(TABLE_SONGS, values, KEY_PATH + "=" + DatabaseUtils.sqlEscapeString(key.SONG_KEY), null);
      }
    });
  }

  /**
   * Runs on the writer thread; it inserts a row with zeros only when no row matches the escaped
   * key, so repeated calls add at most one row.
   */
  public void checkAndCreate(Song.SongKey key) {
    Cursor cursor = _database.query(
            TABLE_SONGS,
            new String[] {KEY_PLAYCOUNT, KEY_RATING},
            KEY_PATH + "=" + DatabaseUtils.sqlEscapeString(key.SONG_KEY),
            null,
            null,
            null,
            null
    );

    if (cursor.moveToFirst()) {
      cursor.close();
    } else {
      cursor.close();
      ContentValues values = new ContentValues();
      values.put(KEY_PATH, key.SONG_KEY);
      values.put(KEY_PLAYCOUNT, 0);
      values.put(KEY_RATING, 0);
      _database.insert(TABLE_SONGS, null, values);
    }
  }

  /**
   * Returns keys whose rating is strictly above rate; a rate of 3 keeps only 4 and up. The map is
   * locked while iterating, as a synchronized map needs for iteration.
   */
  public ArrayList<String> getSongByRate(final int rate) {
    final ArrayList<String> results = new ArrayList<String>();
    SongInfos infos;

    synchronized (_cache) {
      for (Map.Entry<String, SongInfos> entry : _cache.entrySet()){
        infos = entry.getValue();

        if (infos.RATING > rate) {
          results.add(entry.getKey());
        }
      }
    }

    return results;
  }
}
