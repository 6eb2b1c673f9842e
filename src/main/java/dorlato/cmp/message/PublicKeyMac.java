/*
 * An algorithm identifier followed by a bit-string value in a Sequence, rebuilt from the current
 * fields before each encoding.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class PublicKeyMac extends Sequence {
    private AlgorithmIdentifier algId = new AlgorithmIdentifier("algId");
    private BitString value = new BitString("value");

    public PublicKeyMac(String id) {
        super(id);
        registerFields();
    }

    public void setValue(BitString value) {
        this.value = value;
    }

    public void setAlgId(AlgorithmIdentifier algId) {
        this.algId = algId;
    }

    protected void registerFields() {
        super.addComponent(algId);
        super.addComponent(value);
    }

    /**
     * Returns the field set by setValue; this is the only getter for it.
     */
    public BitString getValue3() {
        return value;
    }

    public AlgorithmIdentifier getAlgId() {
        return algId;
    }

    /**
     * Re-registration makes setAlgId and setValue take effect in the output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
