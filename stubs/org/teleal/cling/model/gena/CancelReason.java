/* Stand-in for Cling: why a subscription ended. */
package org.teleal.cling.model.gena;

public enum CancelReason {
	/**
	 * Cling also has EXPIRED and RENEWAL_FAILED.
	 */
	DEVICE_WAS_REMOVED
}
