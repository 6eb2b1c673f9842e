package dorlato.x509;

/**
 * A named KeyIdentifier.
 */
public class NameComponent extends KeyIdentifier {

  /**
   * @param name a reference to the field within the assembled, ASN.1 data the
   * NameComponent object represents.
   * @see dorlato.x509.KeyIdentifier
   */
  public NameComponent(String name) {
    // Adds nothing to KeyIdentifier and only forwards the field name.
    super(name);
  }

}
