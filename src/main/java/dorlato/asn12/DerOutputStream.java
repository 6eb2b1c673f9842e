/*
 * Collects DER encoding bytes in memory. It adds a helper that writes tag and length headers, plus
 * prebuilt encodings of object identifiers, algorithm identifiers and small integers that callers
 * can write directly. Callers write a header with writeTagAndLength and then the content bytes.
 * They can use encodedLengthSize to get a nested element's full size before writing its parent's
 * header. Everything written accumulates in the inherited ByteArrayOutputStream buffer.
 */
package dorlato.asn12;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DerOutputStream extends ByteArrayOutputStream {

  public DerOutputStream() {
  }

  public DerOutputStream(int size) {
    super(size);
  }

  /**
   * Long-form length markers hold 0x80 plus the number of length octets that follow, written as
   * signed byte values; for example, -127 is 0x81.
   */
  static final int LENGTH_FORM_1 = -128;
  static final int LENGTH_FORM_2 = -127;
  static final int LENGTH_FORM_3 = -126;
  static final int INTEGER_TAG = 2;
  static final int OCTET_STRING_TAG = 4;
  static final int SEQUENCE_TAG = '0';
  static final int LENGTH_FORM_4 = -125;
  static final int LENGTH_FORM_5 = -124;
  static final String ID_ENCRYPTED_DATA_NAME = "id-encryptedData";
  public static final String ID_SIGNED_ENVELOPED_NAME = "id-signAndEnvelopedData";
  public static final String ID_DATA_NAME = "id-data";
  public static final String SHA1_OID_NAME = "sha-1";
  public static final String SHA1_WITH_RSA_OID = "sha1WithRSAEncryption";
  public static final String RSA_ENCRYPTION_OID = "rsaEncryption";
  public static final String SEED_CBC_OID = "seedCBC";

  static final int SET_TAG = 0x31;
  static final int CONTEXT_0_TAG = -96;

  // Total size of a DER element: tag, length octets and content.
  static int encodedLengthSize(int length) {
    // For example, a length of 200 gives 203: the tag, the 0x81 marker, one length octet and 200
    // content bytes.
    if (length < 0x80) {
      return length + 2;
    } else if (length < 0x100) {
      return length + 3;
    } else if (length < 0x10000) {
      return length + 4;
    } else if (length < 0x1000000) {
      return length + 5;
    } else {
      return length + 6;
    }
  }

  /**
   * Complete encodings with tag and length included, ready to be written as they are.
   */
  static final byte[] DATA_OID = { 6, 9, 42, -122, 72, -122, -9, 13, 1, 7, 1 };

  static final byte[] SIGNED_ENVELOPED_OID = { 6, 9, 42, -122, 72, -122, -9,
                  13, 1, 7, 4 };

  static final byte[] ENCRYPTED_DATA_OID = { 6, 9, 42, -122, 72, -122, -9, 13,
                  1, 7, 6 };

  /**
   * Encoded INTEGER values 0 and 1, each made of the tag, a content length of one and the value
   * octet.
   */
  static final byte[] INTEGER_PREFIX = { INTEGER_TAG, 1, 0 };

  static final byte[] VERSION_ONE_ENCODED = { INTEGER_TAG, 1, 1 };

  /**
   * Holds only a prefix: it ends with an octet string tag and its length of 16, so the caller must
   * write exactly 16 more bytes for the declared lengths to hold.
   */
  static final byte[] SEED_CBC_ALGID = { SEQUENCE_TAG,
                  28,
                  6,
                  8,
                  42,
                  -125,
                  26,
                  -116,
                  -102,
                  68,
                  1,
                  4,
                  OCTET_STRING_TAG,
                  16 };

  static final byte[] SHA1_WITH_RSA_ALGID = { SEQUENCE_TAG,
                  13,
                  6,
                  9,
                  42,
                  -122,
                  72,
                  -122,
                  -9,
                  13,
                  1,
                  1,
                  1,
                  5,
                  0 };

  static final byte[] RSA_ENCRYPTION_ALGID = { SEQUENCE_TAG,
                  13,
                  6,
                  9,
                  42,
                  -122,
                  72,
                  -122,
                  -9,
                  13,
                  1,
                  1,
                  5,
                  5,
                  0 };

  static final byte[] SHA1_ALGID = { SEQUENCE_TAG, 9, 6, 5, 43, 14, 3, 2, 26,
                  5, 0 };

  /**
   * The same algorithm identifier as SHA1_ALGID, wrapped in a SET with 11 content bytes.
   */
  static final byte[] SHA1_ALGID_SET = { SET_TAG, 11, SEQUENCE_TAG, 9,
                  6, 5, 43, 14, 3,
                  2, 26, 5, 0 };

  // Writes a tag followed by its definite-form length octets.
  void writeTagAndLength(int contentTag, int contentLength) throws IOException {
    // ByteArrayOutputStream.write(int) keeps only the low eight bits, so each shifted value below
    // writes a single octet without masking.
    write(contentTag);

    if (contentLength < 0x80) {
      // no need to do anything
    } else if (contentLength < 0x100) {
      write(LENGTH_FORM_2);
    } else if (contentLength < 0x10000) {
      write(LENGTH_FORM_3);
      write(contentLength >>> 8);
    } else if (contentLength < 0x1000000) {
      write(LENGTH_FORM_4);
      write(contentLength >>> 16);
      write(contentLength >>> 8);
    } else {
      write(LENGTH_FORM_5);
      write(contentLength >>> 24);
      write(contentLength >>> 16);
      write(contentLength >>> 8);
    }

    // This is the last length octet in every form: the whole length when it is under 0x80,
    // otherwise its lowest byte. For example, 300 yields 82 01 2C after the tag.
    write(contentLength);
  }
}
