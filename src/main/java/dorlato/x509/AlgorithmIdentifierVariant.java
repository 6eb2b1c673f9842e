/*
 * An AlgorithmIdentifier subclass that adds only a constructor passing the name through.
 */
package dorlato.x509;

public class AlgorithmIdentifierVariant extends AlgorithmIdentifier {
    public AlgorithmIdentifierVariant(String p_name) {
        super(p_name);
    }
}
