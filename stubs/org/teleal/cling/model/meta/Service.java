/* Stand-in for Cling: a device's service. A service implemented in this process overrides invoke and
 * subscribe; any other refuses actions and subscriptions. */
package org.teleal.cling.model.meta;

import java.util.function.Consumer;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.types.ServiceType;

public class Service {
	private final ServiceType serviceType;

	public Service(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	/** Runs the action, filling its output; throws with the error message on failure. */
	public void invoke(ActionInvocation invocation) throws Exception {
		throw new UnsupportedOperationException("Invalid Action");
	}

	/** Sends the subscriber the current LastChange, then each change; null when the service goes away. */
	public void subscribe(Consumer<String> subscriber) {
		throw new UnsupportedOperationException("Subscription not supported");
	}

	@Override
	public String toString() {
		return "(Service) " + serviceType;
	}
}
