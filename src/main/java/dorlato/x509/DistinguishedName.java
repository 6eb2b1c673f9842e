package dorlato.x509;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Models X.509's DistinguishedName type as a sequence of relative
 * distinguished names. Without an explicit name the sequence is called
 * "undefined".
 */
public class DistinguishedName {

  static final String COUNTRY_LOWER = "c";
  static final String ORGANIZATION_LOWER = "o";
  static final String ORG_UNIT_LOWER = "ou";
  static final String COMMON_NAME_LOWER = "cn";
  static final String COUNTRY_UPPER = "C";
  static final String ORGANIZATION_UPPER = "O";
  static final String ORG_UNIT_UPPER = "OU";
  static final String COMMON_NAME_UPPER = "CN";

  String commonName;

  String[] organizationalUnits;

  String organization;

  String country;

  X500Name rdnSequence;

  public DistinguishedName() {
    // With no name given, the RDN sequence is built from the string "undefined".
    this("undefined");
  }

  /**
   * Renders the cn, ou, o, l, st and c attributes of the RDN sequence as a
   * comma-separated string, starting with the last attribute.
   */
  public static String toReversedString(X500Name xRdnSequence) {
    StringBuffer b = new StringBuffer();
    Vector elements = (Vector) xRdnSequence.getValue();
    Vector subBuffers = new Vector();
    Vector subElements;
    AttributeTypeAndValue element;
    StringBuffer subBuffer;
    String elementOid;
    dorlato.asn1.UTF8StringType elementValue;
    for (int j = 0; j < elements.size(); j++) {
      subElements = (Vector) (((RdnSequence) elements.elementAt(j)).getValue());
      for (int i = 0; i < subElements.size(); i++) {
        element = (AttributeTypeAndValue) subElements.elementAt(i);
        elementOid = (String) element.getAttributeType().getValue();
        elementValue = new dorlato.asn1.UTF8StringType("utf8str");
        // Each value's bytes are decoded through a UTF8StringType, whatever string type they were
        // written with.
        elementValue.decode((byte[]) element.getAttributeValue().getValue());
        // Attributes whose type is not one of these six OIDs are skipped. A multi-valued RDN
        // contributes one entry per attribute.
        if (elementOid.equalsIgnoreCase("2.5.4.3")) {
          subBuffer = new StringBuffer("cn=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.11")) {
          subBuffer = new StringBuffer("ou=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.10")) {
          subBuffer = new StringBuffer("o=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.7")) {
          subBuffer = new StringBuffer("l=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());

        } else if (elementOid.equalsIgnoreCase("2.5.4.8")) {
          subBuffer = new StringBuffer("st=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.6")) {
          // Only the country entry gets no trailing comma, so the output has no trailing comma
          // only when the country entry is written last.
          subBuffer = new StringBuffer("c=");
          subBuffer.append((String) elementValue.getValue());
          subBuffers.addElement(subBuffer.toString());
        }
      }
    }
    // Entries are walked backwards. For example, entries c=E, o=D, cn=A give "cn=A,o=D,c=E".
    for (int i = subBuffers.size() - 1; i >= 0; i--) {
      b.append((String) subBuffers.elementAt(i));
    }
    return b.toString();
  }

  /**
   * Renders the cn, ou, o, l, st and c attributes of the RDN sequence as a
   * comma-separated string, starting with the first attribute.
   */
  public static String toForwardString(X500Name xRdnSequence) {
    StringBuffer b = new StringBuffer();
    Vector elements = (Vector) xRdnSequence.getValue();
    Vector subBuffers = new Vector();
    Vector subElements;
    AttributeTypeAndValue element;
    StringBuffer subBuffer;
    String elementOid;
    dorlato.asn1.UTF8StringType elementValue;
    for (int j = 0; j < elements.size(); j++) {
      subElements = (Vector) (((RdnSequence) elements.elementAt(j)).getValue());
      for (int i = 0; i < subElements.size(); i++) {
        element = (AttributeTypeAndValue) subElements.elementAt(i);
        elementOid = (String) element.getAttributeType().getValue();
        elementValue = new dorlato.asn1.UTF8StringType("utf8str");
        elementValue.decode((byte[]) element.getAttributeValue().getValue());
        if (elementOid.equalsIgnoreCase("2.5.4.3")) {
          subBuffer = new StringBuffer("cn=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.11")) {
          subBuffer = new StringBuffer("ou=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.10")) {
          subBuffer = new StringBuffer("o=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.7")) {
          subBuffer = new StringBuffer("l=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());

        } else if (elementOid.equalsIgnoreCase("2.5.4.8")) {
          subBuffer = new StringBuffer("st=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        } else if (elementOid.equalsIgnoreCase("2.5.4.6")) {
          subBuffer = new StringBuffer("c=");
          subBuffer.append((String) elementValue.getValue());
          subBuffer.append(",");
          subBuffers.addElement(subBuffer.toString());
        }
      }
    }
    // Entries are taken in sequence order. For example, entries c=E, o=D, cn=A give "c=E,o=D,cn=A"
    // because every entry ends in a comma and the final comma is removed.
    for (int i = 0, j = subBuffers.size() - 1; i <= j; i++) {
      b.append((String) subBuffers.elementAt(i));
    }
    if (b.length() > 0 && b.charAt(b.length() - 1) == ',') {
      b.setLength(b.length() - 1);
    }
    return b.toString();
  }

  public DistinguishedName(String dn) {
    rdnSequence = new X500Name(dn);
  }

  public String getCommonName() {
    return commonName;
  }

  /**
   * Initializes the DistinguishedName from a comma-separated String of
   * attribute=value pairs. The country, the organization, the organizational
   * units (in reverse order of appearance, at most five) and finally the common
   * name are then added to the RDN sequence as printable strings (UTF8 strings for values with
   * characters outside the printable set).
   *
   * @param dn the input String
   */
  public void parse(String dn) {

    // Every comma starts a new attribute=value token, so values cannot contain commas. Spaces
    // around tokens are kept.
    StringTokenizer st = new StringTokenizer(dn, ",");
    int j;
    String sub;
    String iden;
    String value;
    // Holds at most five ou values, and a sixth throws ArrayIndexOutOfBoundsException. The array
    // is reset on each call, but the RDN sequence is not, so each call appends.
    organizationalUnits = new String[5];
    j = 0;
    while (st.hasMoreTokens()) {
      String subTemp = null;
      sub = st.nextToken();
      // For a token without '=', k is -1, and substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      int k = sub.indexOf("=");
      subTemp = sub.substring(k + 1);
      sub = sub.substring(0, k);
      iden = sub.toLowerCase();
      value = subTemp;
      // Matching is by containment, so the order of the tests matters: "cn" is tried before "c",
      // and "ou" before "o". A repeated cn, o or c keeps the last value, and identifiers such as l
      // or st are dropped.
      if (iden.indexOf("cn") != -1) {
        this.commonName = value;
      } else if (iden.indexOf("ou") != -1) {
        this.organizationalUnits[j] = value;
        j++;
      } else if (iden.indexOf(ORGANIZATION_LOWER) != -1) {
        this.organization = value;
      } else if (iden.indexOf(COUNTRY_LOWER) != -1) {
        this.country = value;
      }
    }
    // Attributes are added in a fixed order whatever the input order. For example,
    // "cn=A,ou=B,ou=C,o=D,c=E" adds c=E, o=D, ou=C, ou=B, cn=A, each as its own RDN.
    if (country != null) {
      addPrintableAttribute("2.5.4.6", country);
    }
    if (organization != null) {
      addPrintableAttribute("2.5.4.10", organization);
    }
    for (int i = j - 1; i >= 0; i--) {
      addPrintableAttribute("2.5.4.11", organizationalUnits[i]);
    }
    if (commonName != null) {
      addPrintableAttribute("2.5.4.3", commonName);
    }
  }

  /**
   * Each call appends a new single-attribute RDN. Only the common-name OID also updates
   * commonName, which getCommonName returns.
   */
  public void addAttribute(String oid, String value) {
    if (oid.equals("2.5.4.3")) {
      this.commonName = value;
    }
    AttributeType at = new AttributeType("at");
    at.setValue(oid);
    AttributeValue attributeValue = new AttributeValue("av");
    // The value is held as in addPrintableAttribute.
    dorlato.asn1.Asn1Element av = value.matches("[A-Za-z0-9 '()+,./:=?-]*") ? new dorlato.asn1.PrintableStringType("utf8str") : new dorlato.asn1.UTF8StringType("utf8str");
    av.setValue(value);
    attributeValue.setValue(av);
    AttributeTypeAndValue item = new AttributeTypeAndValue("cn");
    item.setAttributeType(at);
    item.setAttributeValue(attributeValue);
    RdnSequence rdn = new RdnSequence("rdn");
    rdn.addComponent(item);
    rdnSequence.addElement(rdn);
  }

  public X500Name getRdnSequence() {
    return rdnSequence;
  }

  /**
   * Like addAttribute, but commonName is never updated. The value is held as a PrintableString when
   * each of its characters is in the printable set, else as a UTF8String.
   */
  public void addPrintableAttribute(String oid, String value) {
    AttributeType at = new AttributeType("at");
    at.setValue(oid);
    AttributeValue attributeValue = new AttributeValue("av");
    dorlato.asn1.Asn1Element av = value.matches("[A-Za-z0-9 '()+,./:=?-]*") ? new dorlato.asn1.PrintableStringType("printableStr") : new dorlato.asn1.UTF8StringType("printableStr");
    av.setValue(value);
    attributeValue.setValue(av);
    AttributeTypeAndValue item = new AttributeTypeAndValue("c");
    item.setAttributeType(at);
    item.setAttributeValue(attributeValue);
    RdnSequence rdn = new RdnSequence("rdn");
    rdn.addComponent(item);
    rdnSequence.addElement(rdn);
  }

}
