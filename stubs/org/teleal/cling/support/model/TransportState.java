/* Stand-in for Cling: AVTransport transport states. */
package org.teleal.cling.support.model;

public enum TransportState {
	/**
	 * Cling also has TRANSITIONING, NO_MEDIA_PRESENT and other states.
	 */
	STOPPED, PLAYING, PAUSED_PLAYBACK;

	public String getValue() {
		return name();
	}
}
