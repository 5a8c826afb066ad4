/* Stand-in for Cling: what a bound UPnP service offers, its registry and its control point. */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Unlike Cling's interface, this one has no get() or getConfiguration().
 */
public interface AndroidUpnpService {
	Registry getRegistry();

	ControlPoint getControlPoint();
}
