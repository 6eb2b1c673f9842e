/*
 * Models a digest together with its algorithm identifier as a two-member ASN.1 sequence, algorithm
 * first. The constructor creates default members and registers them. The setters swap the field
 * objects, and the getEncoded override brings those objects into the encoding.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;

/*
 * DigestInfo ::= SEQUENCE {  
 *      digestAlgorithm DigestAlgorithmIdentifier,  
 *      digest Digest  }
 * 
 */
public class DigestInfo extends Sequence
{
    private AlgorithmIdentifierVariant digestAlgorithm;
    private OctetString digest;

    public DigestInfo(final String name) {
        super(name);
        digestAlgorithm = new AlgorithmIdentifierVariant("digestAlgorithm");
        digest = new OctetString("digest");
        this.buildFields();
    }

    public void setDigest(final OctetString digest) {
        this.digest = digest;
    }

    public void setDigestAlgorithm(final AlgorithmIdentifierVariant digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public AlgorithmIdentifierVariant getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Registration follows the schema order: the algorithm identifier, then the digest octet
     * string.
     */
    protected void buildFields() {
        super.addComponent(digestAlgorithm);
        super.addComponent(digest);
    }

    /**
     * Re-registering here is what makes setDigest and setDigestAlgorithm change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        this.buildFields();
        return super.getEncoded();
    }

    public OctetString getDigest() {
        return digest;
    }
}
