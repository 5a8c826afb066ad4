/* Stand-in for Cling: a device found on the network, known by the URL of its descriptor. */
package org.teleal.cling.model.meta;

import java.net.URL;

public class RemoteDevice extends Device {
	public static class Identity {
		private final URL descriptorURL;

		public Identity(URL descriptorURL) {
			this.descriptorURL = descriptorURL;
		}

		public URL getDescriptorURL() {
			return descriptorURL;
		}
	}

	private final Identity identity;

	public RemoteDevice(URL descriptorURL, String udn, String friendlyName, Icon[] icons, Service[] services) {
		super(udn, friendlyName, icons, services);
		identity = new Identity(descriptorURL);
	}

	public Identity getIdentity() {
		return identity;
	}
}
