/* Stand-in for Cling: an event sequence number. */
package org.teleal.cling.model.types;

public class UnsignedIntegerFourBytes {
	private final long value;

	public UnsignedIntegerFourBytes(long value) {
		// Keeps only the low 32 bits here; Cling throws for a value outside the unsigned 32-bit
		// range.
		this.value = value & 0xffffffffL;
	}

	public Long getValue() {
		return value;
	}
}
