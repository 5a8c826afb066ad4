/* Stand-in for Cling: a service type, written urn:<namespace>:service:<type>:<version>. */
package org.teleal.cling.model.types;

public class ServiceType {
	private final String urn;

	public ServiceType(String namespace, String type, int version) {
		urn = "urn:" + namespace + ":service:" + type + ":" + version;
	}

	@Override
	public String toString() {
		return urn;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ServiceType && urn.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return urn.hashCode();
	}
}
