package dorlato.x509;

/**
 * An X.509 element of INTEGER type.
 */
public class SequenceElement extends dorlato.asn1.IntegerType {

  /**
   * This constructor is invoked to create an empty SequenceElement object for
   * later definition.
   */
  public SequenceElement() {
    super();
  }

  /**
   * Creates a SequenceElement for the field with the given name.
   */
  public SequenceElement(String name) {
    // Adds nothing to IntegerType, so it encodes as a plain INTEGER.
    super(name);
  }

}
