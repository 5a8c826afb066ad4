/*
 * Runs a small HTTP server on a system-chosen port that streams audio files from the device.
 * startServer must run before IP and PORT are read; with encodeUri they form the URL handed out.
 * serve maps each GET or HEAD back to a file, checks its extension against the audio types and
 * answers with the whole file or one byte range. Requests share nothing but the constant tables.
 */
package com.wellatec.android.niceplayer.beta.UPnp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.wellatec.android.niceplayer.beta.NicePlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the phone's audio files over HTTP so a UPnP renderer can fetch them. The request path is
 * the file's absolute path, percent-encoded by encodeUri.
 */
public class AndroidHTTPD extends NanoHTTPD {
	/**
	 * Matches a single "bytes=first-last" range. Either number may be empty, and anything after a
	 * comma is captured and ignored, so only the first range of a multi-range request is served.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)(,.*)?");
	/**
	 * Extension (lower case, no dot) to Content-Type. A file whose extension is missing here gets
	 * 404 even when it exists, so this map also limits what the server hands out.
	 */
	private static final Map<String, String> AUDIO_TYPES = new HashMap<String, String>();
	static {
		AUDIO_TYPES.put("mp3", "audio/mpeg");
		AUDIO_TYPES.put("m4a", "audio/mp4");
		AUDIO_TYPES.put("aac", "audio/aac");
		AUDIO_TYPES.put("ogg", "audio/ogg");
		AUDIO_TYPES.put("flac", "audio/flac");
		AUDIO_TYPES.put("wav", "audio/x-wav");
	}

	/** The phone's Wi-Fi IPv4 address, dotted; set by startServer. */
	public String IP;
	/** The listening port; set by startServer. */
	public int PORT;

	public AndroidHTTPD() throws IOException {
		// Port 0 lets the system pick a free port when the server starts; getListeningPort later
		// reports it.
		super(0);
	}

	/** Starts listening unless already running, and refreshes IP and PORT. */
	public void startServer() throws IOException {
		WifiManager wifi = (WifiManager) NicePlayer.getAppContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifi.getConnectionInfo().getIpAddress();
		// The Wi-Fi address int holds the first octet in its lowest byte, so it is taken low byte
		// first. The top byte uses >>> so an octet such as 200 stays positive.
		IP = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
		if (!isAlive())
			start();
		PORT = getListeningPort();
	}

	/** Percent-encodes the UTF-8 bytes of the path, keeping "/" and A-Za-z0-9-._~. */
	public String encodeUri(String absPath) {
		StringBuilder sb = new StringBuilder();
		for (byte b : absPath.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			// Works on unsigned byte values, so each byte of a multi-byte UTF-8 character is
			// escaped on its own: "é" becomes "%C3%A9" and a space becomes "%20".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-._~".indexOf(c) >= 0)
				sb.append((char) c);
			else
				sb.append(String.format("%%%02X", c));
		}
		return sb.toString();
	}

	@Override
	public Response serve(IHTTPSession session) {
		Method method = session.getMethod();
		if (method != Method.GET && method != Method.HEAD)
			return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed");
		String path = session.getUri();
		String mime = path == null ? null : AUDIO_TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		File file = mime == null ? null : new File(path);
		if (file == null || !file.isFile())
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");

		// end is inclusive. For an empty file it is -1, so a plain request sends 0 bytes and any
		// range request gets 416.
		long length = file.length(), start = 0, end = length - 1;
		Response.Status status = Response.Status.OK;
		String range = session.getHeaders().get("range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				// Suffix form "bytes=-N" asks for the last N bytes: with length 1000 and N 300,
				// start is 700. An N larger than the file starts at 0.
				start = Math.max(0, length - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start > end) {
				Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
				r.addHeader("Content-Range", "bytes */" + length);
				return r;
			}
			status = Response.Status.PARTIAL_CONTENT;
		}

		InputStream in;
		try {
			// HEAD gets an empty body but the same status and headers, including the length a GET
			// would send.
			if (method == Method.HEAD) {
				in = new ByteArrayInputStream(new byte[0]);
			} else {
				in = new FileInputStream(file);
				in.skip(start);
			}
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
		Response r = newFixedLengthResponse(status, mime, in, end - start + 1);
		r.addHeader("Accept-Ranges", "bytes");
		if (status == Response.Status.PARTIAL_CONTENT)
			r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
		return r;
	}
}
