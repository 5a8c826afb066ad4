/* Stand-in for Cling: one call of a named action with its input and output arguments. */
package org.teleal.cling.model.action;

import java.util.HashMap;
import java.util.Map;

public class ActionInvocation {
	private final String actionName;
	private final Map<String, String> input = new HashMap<String, String>();
	private final Map<String, String> output = new HashMap<String, String>();

	public ActionInvocation(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}

	/**
	 * Plain string maps here, unlike Cling's typed ActionArgumentValue arguments.
	 */
	public Map<String, String> getInput() {
		return input;
	}

	public Map<String, String> getOutput() {
		return output;
	}
}
