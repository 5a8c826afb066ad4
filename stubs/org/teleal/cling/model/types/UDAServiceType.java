/* Stand-in for Cling: a standard UPnP forum service type, version 1. */
package org.teleal.cling.model.types;

public class UDAServiceType extends ServiceType {
	public UDAServiceType(String type) {
		super("schemas-upnp-org", type, 1);
	}
}
