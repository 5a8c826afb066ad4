/* Stand-in for Cling: one variable's value in a LastChange event. */
package org.teleal.cling.support.lastchange;

public abstract class EventedValue<V> {
	private final V value;

	protected EventedValue(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}
}
