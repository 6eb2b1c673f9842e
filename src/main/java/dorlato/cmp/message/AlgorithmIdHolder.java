/*
 * Gives AlgorithmIdentifier another type name, passing the id straight to its constructor.
 */
package dorlato.cmp.message;

import dorlato.x509.AlgorithmIdentifier;

public class AlgorithmIdHolder extends AlgorithmIdentifier {
    public AlgorithmIdHolder(String id) {
        super(id);
    }
}
