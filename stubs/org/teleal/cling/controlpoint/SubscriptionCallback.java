/* Stand-in for Cling: a subscription to a service's events, reported through these callbacks. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

public abstract class SubscriptionCallback {
	private final Service service;

	/**
	 * requestedDurationSeconds is ignored here, whereas Cling uses it for the subscription's
	 * timeout.
	 */
	protected SubscriptionCallback(Service service, int requestedDurationSeconds) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}

	protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg);

	protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

	protected abstract void established(GENASubscription subscription);

	protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);

	protected abstract void eventReceived(GENASubscription subscription);
}
