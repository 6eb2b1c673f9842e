/*
 * Enum-like pair of encryption types, each holding a label for toString and an int code, which
 * XSync20Api sends to native reads and decryption.
 */
package com.talsara.xsync20.android.api;

public final class EncryptionType {
	public final static EncryptionType PARTIAL_ENCRYPTED = new EncryptionType("E_PARTIAL_ENCRYPTED");
	public final static EncryptionType ENTIRE_ENCRYPTED = new EncryptionType("E_ENTIRE_ENCRYPTED");

	private static EncryptionType[] VALUES = { PARTIAL_ENCRYPTED, ENTIRE_ENCRYPTED };
	private static int nextOrdinal = 0;
	private final String label;
	private final int value;

	private EncryptionType(String label) {
		this.label = label;
		// Codes follow declaration order from the counter's default 0, so PARTIAL_ENCRYPTED is 0
		// and ENTIRE_ENCRYPTED is 1.
		this.value = nextOrdinal++;
	}

	private EncryptionType(String label, int value) {
		this.label = label;
		this.value = value;
		nextOrdinal = value+1;
	}

	private EncryptionType(String label, EncryptionType entry) {
		this.label = label;
		this.value = entry.value;
		nextOrdinal = this.value+1;
	}

	public static EncryptionType fromValue(int value) {
		// Short-circuiting keeps VALUES[value] from being read out of range: fromValue(1) returns
		// ENTIRE_ENCRYPTED directly, while fromValue(-1) scans, finds nothing and throws.
		if ((value >= VALUES.length) || (value < 0) || (VALUES[value].value != value)) {
			for (int i = 0; i < VALUES.length; i++)
				if (VALUES[i].value == value)
					return VALUES[i];

			throw new IllegalArgumentException("No enum "+EncryptionType.class+" with value "+value);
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
