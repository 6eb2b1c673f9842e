package dorlato.cmp.message;

/**
 * A collection type whose elements are AttributeTypeAndValue objects.
 */

public class RdnEntry extends dorlato.asn1.Asn1Null {

  public RdnEntry(String name) {
    // Hands Asn1Null an AttributeTypeAndValue3 named "AttributeTypeAndValue" as its second
    // argument.
    super(name, new dorlato.x509.AttributeTypeAndValue3("AttributeTypeAndValue"));
  }
}
