/* Stand-in for Cling: the AVTransport:1 service of the in-process renderer. It fetches the URI it is
 * given to learn the track length, keeps time while playing, stops at the track's end and sends
 * LastChange events to its subscribers. */
package org.teleal.cling.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jaudiotagger.audio.AudioFileIO;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.TransportState;

public class LoopbackAVTransport extends Service {
	private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(ControlPoint.daemon("renderer-clock"));
	private final List<Consumer<String>> subscribers = new ArrayList<Consumer<String>>();
	private TransportState state = TransportState.STOPPED;
	private String uri;
	private long durationMs, positionMs, startedNanos;
	private ScheduledFuture<?> end;

	public LoopbackAVTransport() {
		super(new UDAServiceType("AVTransport"));
	}

	@Override
	public void invoke(ActionInvocation invocation) throws Exception {
		Map<String, String> in = invocation.getInput();
		String action = invocation.getActionName();
		if (action.equals("SetAVTransportURI")) {
			String u = in.get("CurrentURI");
			long duration = fetchDurationMs(u);
			synchronized (this) {
				stopClock(0);
				uri = u;
				durationMs = duration;
				boolean changed = state != TransportState.STOPPED;
				state = TransportState.STOPPED;
				send(lastChange(changed, true));
			}
			return;
		}
		synchronized (this) {
			switch (action) {
			case "Play":
				if (uri == null)
					throw new IllegalStateException("Transition not available");
				if (state != TransportState.PLAYING) {
					state = TransportState.PLAYING;
					startClock();
					send(lastChange(true, false));
				}
				break;
			case "Pause":
				if (state != TransportState.PLAYING)
					throw new IllegalStateException("Transition not available");
				stopClock(elapsed());
				state = TransportState.PAUSED_PLAYBACK;
				send(lastChange(true, false));
				break;
			case "Stop":
				stopClock(0);
				if (state != TransportState.STOPPED) {
					state = TransportState.STOPPED;
					send(lastChange(true, false));
				}
				break;
			case "Seek":
				long target = ModelUtil.fromTimeString(in.get("Target"));
				// Only REL_TIME seeks are accepted; any other seek unit the AVTransport standard
				// defines is rejected as an illegal target.
				if (uri == null || !"REL_TIME".equals(in.get("Unit")) || target > durationMs)
					throw new IllegalArgumentException("Illegal seek target");
				boolean playing = state == TransportState.PLAYING;
				stopClock(target);
				if (playing)
					startClock();
				break;
			case "GetPositionInfo":
				// Only TrackDuration, TrackURI and RelTime are filled in; the other
				// GetPositionInfo outputs the standard defines are left unset.
				Map<String, String> out = invocation.getOutput();
				out.put("TrackDuration", ModelUtil.toTimeString(durationMs));
				out.put("TrackURI", uri == null ? "" : uri);
				out.put("RelTime", ModelUtil.toTimeString(elapsed()));
				break;
			default:
				throw new UnsupportedOperationException("Invalid Action");
			}
		}
	}

	@Override
	public synchronized void subscribe(Consumer<String> subscriber) {
		subscribers.add(subscriber);
		subscriber.accept(lastChange(true, uri != null));
	}

	public synchronized void shutdown() {
		stopClock(0);
		send(null);
		subscribers.clear();
	}

	private long elapsed() {
		if (state != TransportState.PLAYING)
			return positionMs;
		return Math.min(durationMs, positionMs + (System.nanoTime() - startedNanos) / 1000000);
	}

	private void startClock() {
		startedNanos = System.nanoTime();
		end = CLOCK.schedule(new Runnable() {
			public void run() {
				trackEnded();
			}
		}, durationMs - positionMs, TimeUnit.MILLISECONDS);
	}

	private void stopClock(long position) {
		if (end != null)
			end.cancel(false);
		end = null;
		positionMs = position;
	}

	private synchronized void trackEnded() {
		if (state == TransportState.PLAYING && elapsed() >= durationMs) {
			stopClock(0);
			state = TransportState.STOPPED;
			send(lastChange(true, false));
		}
	}

	private void send(String lastChange) {
		for (Consumer<String> s : subscribers)
			s.accept(lastChange);
	}

	private String lastChange(boolean withState, boolean withUri) {
		StringBuilder x = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">");
		if (withState)
			variable(x, "TransportState", state.getValue());
		if (withUri) {
			variable(x, "AVTransportURI", uri);
			variable(x, "CurrentTrackURI", uri);
		}
		return x.append("</InstanceID></Event>").toString();
	}

	private static void variable(StringBuilder x, String name, String value) {
		String v = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		x.append('<').append(name).append(" val=\"").append(v).append("\"/>");
	}

	private static long fetchDurationMs(String u) throws Exception {
		String path = new URI(u).getPath();
		int dot = path.lastIndexOf('.');
		File file = File.createTempFile("renderer", dot > path.lastIndexOf('/') ? path.substring(dot) : null);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Resource not found (HTTP " + c.getResponseCode() + ")");
			InputStream in = c.getInputStream();
			try {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			return Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
		} finally {
			file.delete();
		}
	}
}
