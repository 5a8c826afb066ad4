/* Stand-in for Cling: the AVTransport SetAVTransportURI action. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {
	public SetAVTransportURI(Service service, String uri, String metadata) {
		super(service, "SetAVTransportURI");
		getActionInvocation().getInput().put("CurrentURI", uri);
		getActionInvocation().getInput().put("CurrentURIMetaData", metadata == null ? "" : metadata);
	}
}
