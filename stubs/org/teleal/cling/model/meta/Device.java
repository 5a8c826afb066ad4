/* Stand-in for Cling: a UPnP device with its details, icons and services; devices are equal by UDN. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceType;

public abstract class Device {
	public static class Details {
		private final String friendlyName;

		public Details(String friendlyName) {
			this.friendlyName = friendlyName;
		}

		public String getFriendlyName() {
			return friendlyName;
		}
	}

	private final String udn;
	private final Details details;
	private final Icon[] icons;
	private final Service[] services;

	protected Device(String udn, String friendlyName, Icon[] icons, Service[] services) {
		this.udn = udn;
		this.details = new Details(friendlyName);
		this.icons = icons;
		this.services = services;
	}

	public Details getDetails() {
		return details;
	}

	public Icon[] getIcons() {
		return icons;
	}

	/**
	 * Searches only this device's own services, whereas Cling's find methods also search embedded
	 * devices.
	 */
	public Service[] findServices() {
		return services.clone();
	}

	public ServiceType[] findServiceTypes() {
		ServiceType[] types = new ServiceType[services.length];
		for (int i = 0; i < types.length; i++)
			types[i] = services[i].getServiceType();
		return types;
	}

	public Service findService(ServiceType type) {
		for (Service s : services)
			if (s.getServiceType().equals(type))
				return s;
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && udn.equals(((Device) o).udn);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}
}
