/*
 * Models subject public key info as an ASN.1 sequence of an algorithm identifier followed by the
 * public key bit string. Encoded bytes are cached. getEncoded returns the cache when set;
 * otherwise it clears and re-registers the current fields, encodes and stores the result.
 * setEncoded can preset the cache or drop it.
 */
package dorlato.x509;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;

/*
 * SubjectPublicKeyInfo ::= SEQUENCE {  
 *      algorithm            AlgorithmIdentifier,  
 *      subjectPublicKey     BIT STRING  }  
 *      
 */
public class SubjectPublicKeyInfo extends Sequence
{
    private AlgorithmIdentifier algorithm;
    private BitString subjectPublicKey;    
    private byte[] encoded;

    public SubjectPublicKeyInfo(final String name) {
        super(name);
        algorithm = new AlgorithmIdentifier("algorithm");
        subjectPublicKey = new BitString("subjectPublicKey");
        this.buildFields();
    }

    public void setSubjectPublicKey(final BitString subjectPublicKey) {
        this.subjectPublicKey = subjectPublicKey;
    }

    /**
     * Passing null here makes the next getEncoded rebuild, which is needed for setters called
     * after a first encoding to show up.
     */
    public void setEncoded(final byte[] encoded) {
        this.encoded = encoded;
    }

    public void setAlgorithm(final AlgorithmIdentifier algorithm) {
        this.algorithm = algorithm;
    }

    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

    public BitString getSubjectPublicKey() {
        return subjectPublicKey;
    }

    protected void buildFields() {
        super.addComponent(algorithm);
        super.addComponent(subjectPublicKey);
        // Every rebuild drops the cache, so the constructor leaves it null.
        encoded = null;
    }

    @Override
    public byte[] getEncoded() {
        if (this.encoded != null) {
            return this.encoded;
        }
        super.clearComponents();
        this.buildFields();
        return this.encoded = super.getEncoded();
    }
}
