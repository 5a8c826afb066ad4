/* Stand-in for Cling: the AVTransport variables our code reads from LastChange. */
package org.teleal.cling.support.avtransport.lastchange;

import java.net.URI;

import org.teleal.cling.support.lastchange.EventedValue;

/**
 * Holds only three of the many AVTransport variables Cling defines.
 */
public class AVTransportVariable {
	public static class TransportState extends EventedValue<org.teleal.cling.support.model.TransportState> {
		public TransportState(org.teleal.cling.support.model.TransportState value) {
			super(value);
		}
	}

	public static class AVTransportURI extends EventedValue<URI> {
		public AVTransportURI(URI value) {
			super(value);
		}
	}

	public static class CurrentTrackURI extends EventedValue<URI> {
		public CurrentTrackURI(URI value) {
			super(value);
		}
	}
}
