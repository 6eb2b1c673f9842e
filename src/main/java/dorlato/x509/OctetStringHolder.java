/*
 * Object identifier element that can be created unnamed, named, or named with an initial value
 * passed to its parent.
 */
package dorlato.x509;

public class OctetStringHolder extends dorlato.asn1.Asn1ObjectIdentifier {

  public OctetStringHolder() {
    super();
  }

  public OctetStringHolder(String name) {
    super(name);
  }

  public OctetStringHolder(String name, Object value) {
    super(name, value);
  }

}
