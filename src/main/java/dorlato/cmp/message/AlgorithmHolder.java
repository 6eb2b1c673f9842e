/*
 * Named or unnamed BIT STRING element that adds no behavior to its parent.
 */
package dorlato.cmp.message;

public class AlgorithmHolder extends dorlato.asn1.BitString {
  public AlgorithmHolder() {
    super();
  }

  public AlgorithmHolder(String name) {
    super(name);
  }
}
