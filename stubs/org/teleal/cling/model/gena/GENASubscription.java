/* Stand-in for Cling: a live event subscription holding the sequence and values of the last event. */
package org.teleal.cling.model.gena;

import java.util.Collections;
import java.util.Map;

import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

public class GENASubscription {
	private final Service service;
	private UnsignedIntegerFourBytes currentSequence;
	private Map<String, StateVariableValue> currentValues = Collections.emptyMap();

	public GENASubscription(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}

	public UnsignedIntegerFourBytes getCurrentSequence() {
		return currentSequence;
	}

	public Map<String, StateVariableValue> getCurrentValues() {
		return currentValues;
	}

	/**
	 * Unlike Cling, this stub numbers events itself from 0 and stores only the LastChange value.
	 */
	public void receive(String lastChange) {
		currentSequence = new UnsignedIntegerFourBytes(currentSequence == null ? 0 : currentSequence.getValue() + 1);
		currentValues = Collections.singletonMap("LastChange", new StateVariableValue(lastChange));
	}
}
