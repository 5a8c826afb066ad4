/*
 * Queries the Last.fm web API for album covers, artist images, album search results and album
 * details. Each method builds a GET request under API_ROOT, fetches it with Jsoup and a 20 second
 * timeout, and parses the response as XML. Results are read only when the root lfm element reports
 * status "ok"; otherwise the method returns null or an empty list. Network failures reach the
 * caller as IOException.
 */
package com.wellatec.android.niceplayer.beta.helper;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class LastFm {

  /**
   * One album search hit: album name, artist name and the text of the large cover image element.
   */
  public static class LastFmResult {
    public String Artist;
    public String Album;
    public String CoverUrl;

    public LastFmResult(String album, String artist, String cover){
      Artist = artist;
      Album = album;
      CoverUrl = cover;
    }
  }

  /**
   * Rank holds the raw rank attribute text of a track element.
   */
  public static class LastFmTrackInfos {
    public String Rank;
    public String Title;
    public String Artist;

    public LastFmTrackInfos(String rank, String title, String artist){
      Rank = rank;
      Title = title;
      Artist = artist;
    }
  }

  public static class LastFmAlbumInfos {
    public String Title;
    public String Artist;
    public String CoverUrl;
    public String Year;
    public ArrayList<LastFmTrackInfos> Tracks;

    public LastFmAlbumInfos(String album, String artist, String cover, String year, ArrayList<LastFmTrackInfos> tracks){
      Artist = artist;
      Title = album;
      CoverUrl = cover;
      Tracks = tracks;
      Year = year;
    }
  }

  private static String LASTFM_API = "YOUR_LASTFM_API_KEY";
  /**
   * Root of every request; the system property lastfm.root or an assignment points it elsewhere.
   */
  public static String API_ROOT = System.getProperty("lastfm.root", "http://ws.audioscrobbler.com/2.0/");
  private static String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/28.0.1500.71 Chrome/28.0.1500.71 Safari/537.36";

  /**
   * Returns the text of the first image element sized "mega", or null when the status is not ok or
   * no such image exists.
   */
  public static String getFirstAlbumCover(String album, String artist) throws IOException {
    String coverUrl = null;
    Document doc;
    Elements images;

    doc = Jsoup.connect(
            API_ROOT + "?method=album.getinfo&" +
                    "artist=" +
                    URLEncoder.encode(artist) +
                    "&album=" +
                    URLEncoder.encode(album) +
                    "&api_key=" +
                    LASTFM_API +
                    "&limit=1" +
                    "&page=0")
            .timeout(20000)
            .parser(Parser.xmlParser())
            .get();

    if (doc.select("lfm").attr("status").equals("ok")) {
      images = doc.select("image");

      if (images.select("[size=mega]").size() > 0) {
        coverUrl = images.select("[size=mega]").first().text();
      }
    }

    return coverUrl;
  }

  /**
   * Takes the text of the first size element inside a sizes element; null when the status is not
   * ok or no image element is present.
   */
  public static String getFirstArtitArtUrl(String artistName) throws IOException {
    String artUrl = null;
    Document doc;
    Elements images;

    Log.v("Searching Art for ", artistName);

    String apiUrl =
            API_ROOT + "?method=artist.getimages&artist=" +
                    URLEncoder.encode(artistName) + "&api_key=" +
                    LASTFM_API + "&limit=1&page=0";

    Log.v("Last.fm API url", apiUrl);

    doc = Jsoup.connect(apiUrl)
            .timeout(20000)
            .parser(Parser.xmlParser())
            .get();

    if (doc.select("lfm").attr("status").equals("ok")) {
      images = doc.select("image");

      if (images.size() > 0) {
        artUrl = images.select("sizes").select("size").first().text();
      }
    }

    return artUrl;
  }

  /**
   * Both names are URL-encoded into the album.search request; an empty list means the status was
   * not ok or no album element came back.
   */
  public static ArrayList<LastFmResult> searchAlbum(String albumName, String artistName) throws IOException {
    ArrayList<LastFmResult> results = new ArrayList<LastFmResult>();
    Document doc;
    Elements albums;
    Element album;

    Log.v("Searching Art for ", albumName + "@" + artistName);

    String apiUrl =
            API_ROOT + "?method=album.search&artist=" +
                    URLEncoder.encode(artistName) + "&album=" + URLEncoder.encode(albumName) + "&api_key=" +
                    LASTFM_API;

    Log.v("Last.fm API url", apiUrl);

    doc = Jsoup.connect(apiUrl)
            .timeout(20000)
            .parser(Parser.xmlParser())
            .get();

    // One result per album element, in response order. The cover is the "large" image, empty when
    // there is none.
    if (doc.select("lfm").attr("status").equals("ok")) {
      albums = doc.select("album");

      for (int i=0; i<albums.size(); i++) {
        album = albums.get(i);
        results.add(
                new LastFmResult(
                        album.select("name").first().text(),
                        album.select("artist").first().text(),
                        album.select("image[size=large]").text()
                )
        );
      }
    }

    return results;
  }

  /**
   * Returns null when the status is not ok; otherwise the cover stays null unless a "mega" image
   * exists.
   */
  public static LastFmAlbumInfos getAlbumInfos(String artistName, String albumName) throws IOException {
    LastFmAlbumInfos results;
    ArrayList<LastFmTrackInfos> tracks = new ArrayList<LastFmTrackInfos>();
    Document doc;
    Elements trackElements;
    Element track;
    String cover;
    String title;
    String artist;
    String year;

    String apiUrl =
            API_ROOT + "?method=album.getinfo" +
                    "&artist=" + URLEncoder.encode(artistName) +
                    "&album=" + URLEncoder.encode(albumName) +
                    "&api_key=" + LASTFM_API +
                    "&limit=1&page=0";

    Log.v("LastFM url", apiUrl);

    doc = Jsoup.connect(apiUrl)
            .timeout(20000)
            .parser(Parser.xmlParser())
            .get();

    if (doc.select("lfm").attr("status").equals("ok")) {

      cover = null;

      if (doc.select("image[size=mega]").size() > 0) {
        cover = doc.select("image[size=mega]").first().text();
      }

      // Each of these takes the first matching element anywhere in the document.
      title = doc.select("name").first().text();
      artist = doc.select("artist").first().text();
      // The replace keeps the first run of four digits in the release date text; text with no four
      // digits is left unchanged, and the check below then turns it into null.
      year = doc.select("releasedate").first().text().replaceFirst("^.*?(\\d{4}).*$", "$1");
      if (!year.matches("\\d{4}")) year = null;
      trackElements = doc.select("track");

      // Tracks keep response order; each artist is the name inside the track's first artist
      // element.
      for (int i=0; i<trackElements.size(); i++) {
        track = trackElements.get(i);
        tracks.add(new LastFmTrackInfos(
                        track.attr("rank"),
                        track.select("name").first().text(),
                        track.select("artist").first().select("name").first().text()
                )
        );
      }

      results = new LastFmAlbumInfos(
              title,
              artist,
              cover,
              year,
              tracks
      );
    } else {
      results = null;
    }

    return results;
  }
}
