/* Stand-in for Last.fm's web service: answers album.getinfo, artist.getimages and album.search on loopback from lastfm-catalog.txt and serves its placeholder images. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastFmServer {

	private static final String[] SIZES = { "small", "medium", "large", "extralarge", "mega" };

	private final File _dir;
	private final HttpServer _server;
	private final List<String[]> _albums = new ArrayList<String[]>();
	private final List<String[]> _artists = new ArrayList<String[]>();

	/** Starts a server on a free loopback port over stubs/standin (paths relative to the project directory). */
	public static LastFmServer start() throws IOException {
		return new LastFmServer(new File("stubs/standin"));
	}

	public LastFmServer(File dir) throws IOException {
		_dir = dir;
		for (String line : Files.readAllLines(new File(dir, "lastfm-catalog.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("album")) _albums.add(f);
			else if (f[0].equals("artist")) _artists.add(f);
		}
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	/** http://host:port/ of this server. */
	public String baseUrl() {
		InetSocketAddress a = _server.getAddress();
		return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
	}

	/** The API root to give LastFm.API_ROOT. */
	public String apiRoot() {
		return baseUrl() + "2.0/";
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body;
		if (path.startsWith("/images/")) {
			File f = new File(_dir, new File(path).getName());
			type = "image/png";
			if (f.getName().endsWith(".png") && f.isFile()) body = Files.readAllBytes(f.toPath());
			else {
				code = 404;
				body = new byte[0];
			}
		} else {
			body = answer(params(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
			}
		return p;
	}

	private String answer(Map<String, String> p) {
		// The api_key parameter is never checked here, where Last.fm rejects a missing or bad key
		// with error 10.
		String method = String.valueOf(p.get("method")), artist = p.get("artist"), album = p.get("album");
		StringBuilder x = new StringBuilder();
		if (method.equals("album.getinfo")) {
			// Matches only on artist and album name; an mbid parameter, which Last.fm accepts in
			// their place, is ignored.
			String[] a = find(_albums, artist, String.valueOf(album));
			if (a == null) return error(6, "Album not found");
			x.append("<album><name>").append(esc(a[2])).append("</name><artist>").append(esc(a[1])).append("</artist>");
			images(x, a[4]);
			x.append("<releasedate>").append(esc(a[3])).append("</releasedate><tracks>");
			String[] tracks = a[5].split(";");
			for (int i = 0; i < tracks.length; i++)
				x.append("<track rank=\"").append(i + 1).append("\"><name>").append(esc(tracks[i]))
					.append("</name><artist><name>").append(esc(a[1])).append("</name></artist></track>");
			x.append("</tracks></album>");
		} else if (method.equals("artist.getimages")) {
			String[] a = find(_artists, artist, null);
			if (a == null) return error(6, "The artist you supplied could not be found");
			String url = baseUrl() + "images/" + a[2];
			x.append("<images artist=\"").append(esc(a[1])).append("\" page=\"1\" totalPages=\"1\" total=\"1\"><image><title>")
				.append(esc(a[1])).append("</title><sizes><size name=\"original\" width=\"64\" height=\"64\">").append(esc(url))
				.append("</size><size name=\"large\" width=\"64\" height=\"64\">").append(esc(url)).append("</size></sizes></image></images>");
		} else if (method.equals("album.search")) {
			if (album == null || album.isEmpty()) return error(6, "Invalid parameters - Your request is missing a required parameter");
			x.append("<results for=\"").append(esc(album)).append("\"><albummatches>");
			// Every match goes into one response with no limit, page or opensearch totals, unlike
			// Last.fm, which pages search results 30 at a time by default.
			for (String[] a : _albums)
				if (a[2].toLowerCase().contains(album.toLowerCase())) {
					x.append("<album><name>").append(esc(a[2])).append("</name><artist>").append(esc(a[1])).append("</artist>");
					images(x, a[4]);
					x.append("</album>");
				}
			x.append("</albummatches></results>");
		} else {
			return error(3, "Invalid Method - No method with that name in this package");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + x + "</lfm>\n";
	}

	/** The catalog row whose artist (and album name, when given) match, ignoring case. */
	private static String[] find(List<String[]> rows, String artist, String album) {
		for (String[] r : rows)
			if (r[1].equalsIgnoreCase(String.valueOf(artist)) && (album == null || r[2].equalsIgnoreCase(album))) return r;
		return null;
	}

	/** One image element per size; an image field "file:small,medium" gives only the sizes listed. */
	private void images(StringBuilder x, String file) {
		String[] f = file.split(":");
		for (String size : f.length > 1 ? f[1].split(",") : SIZES)
			x.append("<image size=\"").append(size).append("\">").append(esc(baseUrl() + "images/" + f[0])).append("</image>");
	}

	private static String error(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"" + code + "\">" + esc(message) + "</error></lfm>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
