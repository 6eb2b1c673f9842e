package dorlato.x509;

/**
 * This class represents an X.509 Attribute Value in an ASN.1 assembled data
 * object corresponding to an X.509 assembled data object.
 */
public class AttributeValue extends dorlato.asn1.Asn1Any {

  /**
   * This constructor is invoked to create an AttributeValue object to represent
   * its corresponding field in an assembled ASN.1 data object that corresponds
   * to an assembled X509 data object.
   *
   * @param name a Java String object referencing the field in the assembled
   * ASN.1 data object corresponding to the assembled X509 data object.
   * @see dorlato.x509.AttributeType
   */
  public AttributeValue(String name) {
    // Holds any ASN.1 value. DistinguishedName stores a PrintableStringType or UTF8StringType here and
    // later reads back raw bytes through getValue for decoding.
    super(name);
  }

  /**
   * This constructor is invoked to create an AttributeValue object to represent
   * its corresponding field in an assembled ASN.1 data object that corresponds
   * to an assembled X509 data object and assigns it an initial default value.
   *
   * @param name a Java String object referencing the field in the assembled
   * ASN.1 data object corresponding to the assembled X509 data object.
   * @param value the AttributeValue object's default value.
   * @see dorlato.x509.AttributeType
   */
  public AttributeValue(String name, Object value) {
    // Same as the one-argument form, with the initial value handed straight to Asn1Any.
    super(name, value);
  }

}
