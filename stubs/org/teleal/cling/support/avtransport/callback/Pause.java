/* Stand-in for Cling: the AVTransport Pause action. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;

public abstract class Pause extends ActionCallback {
	public Pause(Service service) {
		super(service, "Pause");
	}
}
