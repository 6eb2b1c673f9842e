package dorlato.cmp;

/**
 * Byte strings the client puts around a PKIMessage: the protection field's tag, the outer SEQUENCE
 * header rebuilt after the protection is appended (definite length in one or two octets), and the
 * TCP transport frame (RFC 2510 5.2: a four-octet length, then the message type, 0 = pkiMsg).
 */
class DerTags {
	/** protection [0] */
	static final byte[] PROTECTION_TAG = {(byte) 0xA0};
	/** SEQUENCE with a length of one octet (128 to 255) */
	static final byte[] SHORT_PROTECTION_TAG = {0x30, (byte) 0x81};
	/** SEQUENCE with a length of two octets */
	static final byte[] LONG_PROTECTION_TAG = {0x30, (byte) 0x82};
	/** leading zeros of a frame length given in one octet */
	static final byte[] LENGTH_1_TAG = {0, 0, 0};
	/** leading zeros of a frame length given in two octets */
	static final byte[] LENGTH_2_TAG = {0, 0};
	/** one zero octet: the leading zero of a three-octet frame length, and the message type pkiMsg */
	static final byte[] SEQUENCE_TAG = {0};
}
