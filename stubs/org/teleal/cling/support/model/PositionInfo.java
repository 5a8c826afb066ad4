/* Stand-in for Cling: a renderer's track duration and elapsed time. */
package org.teleal.cling.support.model;

import org.teleal.cling.model.ModelUtil;

public class PositionInfo {
	private final long durationMs;
	private final long elapsedMs;

	public PositionInfo(String trackDuration, String relTime) {
		durationMs = ModelUtil.fromTimeString(trackDuration);
		elapsedMs = ModelUtil.fromTimeString(relTime);
	}

	public long getTrackElapsedSeconds() {
		return elapsedMs / 1000;
	}

	public long getTrackRemainingSeconds() {
		return Math.max(0, durationMs - elapsedMs) / 1000;
	}
}
