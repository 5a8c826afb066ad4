/* Stand-in for Cling: a device icon, its URI relative to the device's host. */
package org.teleal.cling.model.meta;

import java.net.URI;

public class Icon {
	private final URI uri;

	public Icon(URI uri) {
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}
}
