/* Stand-in for Cling: the value of an evented state variable. */
package org.teleal.cling.model.state;

public class StateVariableValue {
	private final Object value;

	public StateVariableValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
