/*
 * Wraps a payload in an encoded ContentInfo and unwraps it again. wrapContent builds a context [0]
 * tag and a definite length header around the payload by hand, stores header plus payload as the
 * raw value of the content field, and encodes the whole structure. unwrapContent decodes the
 * structure, reads the same header back, and returns a two-element array holding the content type
 * string and the payload bytes. The two methods must agree on the header layout, so changing the
 * length forms in one needs the same change in the other.
 */
package dorlato.asn12;

import dorlato.asn1.Asn1Any;
import dorlato.cms.ContentInfo;
import dorlato.cms.ObjectIdentifierType;

public abstract class ContentInfoUtil {

  public static byte[] wrapContent(String contentInfoType, byte[] content) {
    ContentInfo contentInfo = new ContentInfo("contentInfo");
    contentInfo.setContentType(new ObjectIdentifierType("contentType",
                    contentInfoType));
    int contentLength = content.length;
    byte[] contentArray;
    // Picks the shortest definite length form. Below 0x80 the length fits in the single octet
    // after the tag; above that, the octet after the tag says how many length octets follow. For
    // example, a 300-byte payload takes the third branch, giving header A0 82 01 2C and a 304-byte
    // array.
    if (contentLength < 0x80) {
      contentArray = new byte[contentLength + 2];
      // -96 is the tag byte 0xA0, the same value DerOutputStream names CONTEXT_0_TAG.
      contentArray[0] = (byte) -96;
      contentArray[1] = (byte) contentLength;
    } else if (contentLength < 0x100) {
      contentArray = new byte[contentLength + 3];
      contentArray[0] = (byte) -96;
      contentArray[1] = (byte) -127;
      contentArray[2] = (byte) contentLength;
    } else if (contentLength < 0x10000) {
      contentArray = new byte[contentLength + 4];
      contentArray[0] = (byte) -96;
      contentArray[1] = (byte) -126;
      contentArray[2] = (byte) (contentLength >>> 8);
      contentArray[3] = (byte) (contentLength >>> 0);
    } else if (contentLength < 0x1000000) {
      contentArray = new byte[contentLength + 5];
      contentArray[0] = (byte) -96;
      contentArray[1] = (byte) -125;
      contentArray[2] = (byte) (contentLength >>> 16);
      contentArray[3] = (byte) (contentLength >>> 8);
      contentArray[4] = (byte) (contentLength >>> 0);
    } else {
      contentArray = new byte[contentLength + 6];
      contentArray[0] = (byte) -96;
      contentArray[1] = (byte) -124;
      contentArray[2] = (byte) (contentLength >>> 24);
      contentArray[3] = (byte) (contentLength >>> 16);
      contentArray[4] = (byte) (contentLength >>> 8);
      contentArray[5] = (byte) (contentLength >>> 0);
    }
    // The payload fills the last contentLength bytes, after a header of whatever size the branch
    // chose, so one copy serves all five header sizes.
    System.arraycopy(content, 0, contentArray, contentArray.length
                    - contentLength, contentLength);

    Asn1Any x = new Asn1Any("content");
    x.setValue(contentArray);
    contentInfo.setContent(x);
    return contentInfo.getEncoded();
  }

  public static Object[] unwrapContent(byte[] contentInfoArray) {
    ContentInfo contentInfo = new ContentInfo("contentInfo");
    contentInfo.decode(contentInfoArray);

    String contentType = (String) contentInfo.getContentType().getValue();
    byte[] contentArray = (byte[]) contentInfo.getContent().getValue();
    // Offset 1 skips the tag byte; the next octet is either a short-form length or 0x81 to 0x84,
    // giving the count of big-endian length octets that follow.
    int contentOffset = 1;
    int contentLength = contentArray[contentOffset++] & 0xff;
    switch (contentLength) {
      case 0x81:
	contentLength = contentArray[contentOffset++] & 0xff;
	break;
      case 0x82:
	contentLength = contentArray[contentOffset++] & 0xff;
	contentLength = contentLength << 8 | contentArray[contentOffset++]
                        & 0xff;
	break;
      case 0x83:
	contentLength = contentArray[contentOffset++] & 0xff;
	contentLength = contentLength << 8 | contentArray[contentOffset++]
                        & 0xff;
	contentLength = contentLength << 8 | contentArray[contentOffset++]
                        & 0xff;
	break;
      case 0x84:
	contentLength = contentArray[contentOffset++] & 0xff;
	contentLength = contentLength << 8 | contentArray[contentOffset++]
                        & 0xff;
	contentLength = contentLength << 8 | contentArray[contentOffset++]
                        & 0xff;
	contentLength = contentLength << 8 | contentArray[contentOffset++]
                        & 0xff;
	break;
      default:
	// Short-form lengths pass through unchanged; more than four length octets would not fit in an
	// int and are rejected.
	if (contentLength > 0x84) {
	  throw new UnsupportedOperationException("length too big");
	}
        break;
    }

    byte[] result = new byte[contentLength];
    // The payload is copied from the end of the array rather than from contentOffset, so this
    // relies on the content value holding exactly the header followed by the payload.
    System.arraycopy(contentArray, contentArray.length - contentLength, result,
                    0, contentLength);
    return new Object[] { contentType, result };
  }
}
