/*
 * SEQUENCE OF whose element template is a RevDetails, built under a given id.
 */
package dorlato.cmp.message;

public class RevDetailsSequence extends dorlato.asn1.SequenceOf {
  public RevDetailsSequence(String id) {
    super(id, new RevDetails("RevDetails"));
  }

}
