/*
 * Immutable record of one library track built by FastLibrairy. Its SongKey leads back to the
 * artist, album and song entries, and its lower-cased title supports searching.
 */
package com.wellatec.android.niceplayer.beta.object;

public class Song
{
    public final String ID ;
    public final String NAME ;
    public final String ARTIST ;
    public final String DURATION;
    public final String YEAR ;
    public final String NB ;
    public final String PATH ;

    public final SongKey KEY ;

    public final String SEARCHABLE ;


    /**
     * Three map keys into FastLibrairy: ARTIST_KEY for artists, ALBUM_KEY for albums, SONG_KEY
     * (the file path) for songs.
     */
    public static class SongKey
    {
        public final String ARTIST_KEY;
        public final String ALBUM_KEY;
        public final String SONG_KEY; // PATH==SONG_KEY


        public SongKey(String artist, String album, String song)
        {
            this.ARTIST_KEY = artist ;
            this.ALBUM_KEY = album ;
            this.SONG_KEY = song ;

        }
    }


    public Song(String id, String name, String artist, String duration, String nb, String path, String year, String artist_key, String album_key)
    {
        this.ID = id ;
        this.NAME = name ;
        this.ARTIST = artist ;
        this.DURATION =duration ;
        this.YEAR= year ;
        this.NB = nb ;
        this.PATH = path ;

        this.KEY = new SongKey(artist_key, album_key, path) ;

        // The name must not be null, or construction throws.
        this.SEARCHABLE = name.toLowerCase() ;
    }



    /**
     * DURATION holds milliseconds as text: "245000" gives 245 s, so "04:05". A null or non-numeric
     * value gives an empty string.
     */
    public String getDurationString()
    {
        try
        {
            Long totalSeconds = Long.parseLong(DURATION)/1000 ;
            Long hours = totalSeconds / 3600;
            Long mins = (totalSeconds % 3600) / 60;
            Long secs = (totalSeconds % 60);

            String res = this.twoDigitString(mins) + ":" + this.twoDigitString(secs);
            if (hours > 0) res = this.twoDigitString(hours) + ":" + res;
            return res;
        }catch (Exception e)
        {
             return "" ;
        }
    }

    /**
     * Pads to two digits, so 5 gives "05"; 0 gives "00".
     */
    private String twoDigitString(Long number) {
        if (number == 0) return "00";
        if (number / 10 == 0) return "0" + number;
        return String.valueOf(number);
    }






}
