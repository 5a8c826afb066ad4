/* Stand-in for Cling: the AVTransport Play action. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;

public abstract class Play extends ActionCallback {
	public Play(Service service) {
		super(service, "Play");
		getActionInvocation().getInput().put("Speed", "1");
	}
}
