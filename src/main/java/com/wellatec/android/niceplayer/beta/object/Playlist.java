/*
 * Holds a named playlist's MediaStore id, file path and ordered list of SongKeys, plus an open
 * flag kept for callers.
 */
package com.wellatec.android.niceplayer.beta.object;

import com.wellatec.android.niceplayer.beta.object.Song.SongKey;

import java.util.ArrayList;

public class Playlist
{
    public final String NAME ;
    public final String ID  ;
    public final String PATH ;
    private boolean _isOpen = false ;



    /**
     * May hold null entries when FastLibrairy finds a member path that is not in the library;
     * duplicates are kept.
     */
    private ArrayList<SongKey> _songs = new ArrayList<SongKey>() ;

    public Playlist(String id, String name, String path)
    {
        this.NAME = name ;
        this.ID = id ;
        this.PATH = path ;
    }

    public void addSong(SongKey key)
    {
        this._songs.add(key) ;
    }


    public ArrayList<SongKey> getSongs() {return _songs ;}

    public boolean isOpen() {return this._isOpen ;}
    public void setOpen(boolean isOpen) {this._isOpen = isOpen ;}






}
