/* Stand-in for Cling: the status of a failed UPnP request. */
package org.teleal.cling.model.message;

/**
 * Lacks Cling's getStatusCode and getStatusMessage.
 */
public class UpnpResponse {
	private final int statusCode;
	private final String statusMessage;

	public UpnpResponse(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return statusCode + " " + statusMessage;
	}
}
