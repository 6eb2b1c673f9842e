/*
 * SEQUENCE OF whose element template is a UTF8String, built under a given name.
 */
package dorlato.cmp.message;

public class Utf8StringSequence extends dorlato.asn1.SequenceOf {
  public Utf8StringSequence(String name) {
    super(name, new dorlato.asn1.UTF8StringType("UTF8String"));
  }
}
