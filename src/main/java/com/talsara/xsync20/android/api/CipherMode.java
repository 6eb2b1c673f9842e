/*
 * Two fixed cipher-mode constants, each with a printable label and an int code; fromValue turns a
 * code back into its constant.
 */
package com.talsara.xsync20.android.api;

public final class CipherMode {
	public final static CipherMode ENCRYPT_MODE = new CipherMode("E_ENCRYPT_MODE");
	public final static CipherMode DECRYPT_MODE = new CipherMode("E_DECRYPT_MODE");

	private static CipherMode[] VALUES = { ENCRYPT_MODE, DECRYPT_MODE };
	private static int nextOrdinal = 0;
	private final String label;
	private final int value;

	private CipherMode(String label) {
		this.label = label;
		// The constants are built before nextOrdinal's own initializer runs, so the counter starts
		// from its default 0: ENCRYPT_MODE gets 0, DECRYPT_MODE gets 1, and the later "= 0" then
		// resets the counter.
		this.value = nextOrdinal++;
	}

	private CipherMode(String label, int value) {
		this.label = label;
		this.value = value;
		nextOrdinal = value+1;
	}

	private CipherMode(String label, CipherMode entry) {
		this.label = label;
		this.value = entry.value;
		nextOrdinal = this.value+1;
	}

	public static CipherMode fromValue(int value) {
		// Indexes VALUES directly when the code equals its position, otherwise scans every entry
		// and throws IllegalArgumentException if none matches.
		if ((value >= VALUES.length) || (value < 0) || (VALUES[value].value != value)) {
			for (int i = 0; i < VALUES.length; i++)
				if (VALUES[i].value == value)
					return VALUES[i];

			throw new IllegalArgumentException("No enum "+CipherMode.class+" with value "+value);
		}

		return VALUES[value];
	}

	public final int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}

}
