/* Stand-in for Cling: reads AVTransport LastChange variables. */
package org.teleal.cling.support.avtransport.lastchange;

import java.net.URI;

import org.teleal.cling.support.lastchange.EventedValue;
import org.teleal.cling.support.lastchange.LastChangeParser;
import org.teleal.cling.support.model.TransportState;

public class AVTransportLastChangeParser extends LastChangeParser {
	@Override
	protected EventedValue createValue(String name, String value) throws Exception {
		// Only three variables are read and the rest dropped, where Cling's parser reads them all.
		switch (name) {
		case "TransportState":
			return new AVTransportVariable.TransportState(TransportState.valueOf(value));
		case "AVTransportURI":
			return new AVTransportVariable.AVTransportURI(new URI(value));
		case "CurrentTrackURI":
			return new AVTransportVariable.CurrentTrackURI(new URI(value));
		default:
			return null;
		}
	}
}
