/*
 * Builds display fields for one audio file from its tag via jaudiotagger, and falls back to fixed
 * placeholder text when the file cannot be read. The cover is the bundled cover drawable, not art
 * from the file. Durations are formatted as clock text from whole seconds.
 */
package com.wellatec.android.niceplayer.beta.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class Mp3Song
{

    public final String NAME ;
    public final String ALBUM ;
    public final String ARTIST ;
    public final String YEAR ;
    public final String TRACK_NB ;
    /**
     * Set to "n/a" on both paths; no duration is read from the file.
     */
    public final String DURATION ;

    public final Bitmap COVER ;

    public Mp3Song(String filepath)
    {
        File file = new File(filepath) ;
        AudioFile audioFile = null;
        try
        {
            audioFile = AudioFileIO.read(new File(filepath));

        }
        catch (CannotReadException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
        catch (TagException e) {e.printStackTrace();}
        catch (ReadOnlyFileException e) {e.printStackTrace();}
        catch (InvalidAudioFrameException e) {e.printStackTrace();}


        // audioFile stays null after any read exception, which selects the placeholder values.
        if (audioFile != null)
        {
            Tag tag = audioFile.getTagOrCreateAndSetDefault() ;


            this.NAME = tag.getFirst(FieldKey.TITLE) ;
            this.ALBUM = tag.getFirst(FieldKey.ALBUM) ;
            this.ARTIST = tag.getFirst(FieldKey.ARTIST) ;
            this.YEAR = tag.getFirst(FieldKey.YEAR) ;
            this.TRACK_NB = tag.getFirst(FieldKey.TRACK) ;
            this.DURATION = "n/a" ;

        }
        else
        {
            this.NAME = "unknown title" ;
            this.ALBUM = "unknown album" ;
            this.ARTIST= "unknown artist" ;
            this.YEAR = "n/a" ;
            this.TRACK_NB = "n/a" ;
            this.DURATION =  "n/a" ;
        }


        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options have not decoded any bounds, so outWidth and outHeight are 0 and the
        // sample size comes out 1: the drawable is decoded at full size.
        options.inSampleSize = this.calculateInSampleSize(options, 36, 36);

        options.inJustDecodeBounds = false ;


        this.COVER = BitmapFactory.decodeResource(NicePlayer.getAppContext().getResources(), R.drawable.cover, options) ;


    }


    /**
     * Uses the same rule as FastLibrairy.calculateInSampleSize: the smaller side's ratio to the
     * request, rounded, or 1 when the image is within both bounds.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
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


    /**
     * Takes whole seconds: 3725 gives 1 h, 2 min and 5 s, so "01:02:05". Under an hour the hour
     * part is dropped, so 65 gives "01:05".
     */
    public String getDurationString(long total)
    {
        long hours = total / 3600 ;
        long mins = (total%3600) / 60 ;
        long secs = (total%60) ;

        String res = this.twoDigitString(mins) +":"+this.twoDigitString(secs) ;
        if (hours > 0) res = this.twoDigitString(hours) + ":" + res ;

        return res ;
    }


    /**
     * Pads to two digits, so 7 gives "07"; 100 or more keeps all its digits.
     */
    private String twoDigitString(Long number) {
        if (number == 0) return "00";
        if (number / 10 == 0) return "0" + number;
        return String.valueOf(number);
    }


}
