/*
 * Gives AlgorithmIdentifier another type name, passing the id straight to its constructor.
 */
package dorlato.cmp.message;

import dorlato.x509.AlgorithmIdentifier;

public class AlgorithmField extends AlgorithmIdentifier {
    public AlgorithmField(String id) {
        super(id);
    }
}
