/* Stand-in for Cling: the AVTransport Seek action to a relative time, H:MM:SS.d. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;

public abstract class Seek extends ActionCallback {
	public Seek(Service service, String relativeTimeTarget) {
		super(service, "Seek");
		getActionInvocation().getInput().put("Unit", "REL_TIME");
		getActionInvocation().getInput().put("Target", relativeTimeTarget);
	}
}
