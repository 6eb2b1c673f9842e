/*
 * SEQUENCE OF whose element template is an InfoTypeAndValue, built under a given name.
 */
package dorlato.cmp.message;

public class InfoTypeAndValueSequence extends dorlato.asn1.SequenceOf {
  public InfoTypeAndValueSequence(String name) {
    super(name, new InfoTypeAndValue("InfoTypeAndValue"));
  }
}
