/* Stand-in for Cling: a device hosted in this process. */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {
	public LocalDevice(String udn, String friendlyName, Icon[] icons, Service[] services) {
		super(udn, friendlyName, icons, services);
	}
}
