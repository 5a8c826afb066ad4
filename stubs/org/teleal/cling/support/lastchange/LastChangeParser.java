/* Stand-in for Cling: turns a LastChange variable into its typed value (null for unknown variables). */
package org.teleal.cling.support.lastchange;

public abstract class LastChangeParser {
	protected abstract EventedValue createValue(String name, String value) throws Exception;
}
