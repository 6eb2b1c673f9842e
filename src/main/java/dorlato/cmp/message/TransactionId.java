/*
 * Gives AlgorithmIdentifier another type name, passing the id straight through.
 */
package dorlato.cmp.message;

import dorlato.x509.AlgorithmIdentifier;

public class TransactionId extends AlgorithmIdentifier {
    public TransactionId(String id) {
        super(id);
    }
}
