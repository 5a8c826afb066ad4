/* Stand-in for Cling: an action to run on a service, answered through success or failure. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

public abstract class ActionCallback {
	private final Service service;
	private final ActionInvocation invocation;

	/**
	 * Unlike Cling's ActionCallback, which is given a ready ActionInvocation, this builds one from
	 * a name and always sets InstanceID to 0.
	 */
	protected ActionCallback(Service service, String actionName) {
		this.service = service;
		invocation = new ActionInvocation(actionName);
		invocation.getInput().put("InstanceID", "0");
	}

	public Service getService() {
		return service;
	}

	public ActionInvocation getActionInvocation() {
		return invocation;
	}

	public void success(ActionInvocation invocation) {
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
