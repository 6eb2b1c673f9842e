/*
 * Encodes a signing proof as a Sequence of a tagged input value, an algorithm identifier and a
 * signature bit string, in that order, reapplying field registration and tagging on every encode.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class PopoSigningKeyInput extends Sequence {
    private ValueInteger poposkInput = new ValueInteger("poposkInput");
    private AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier("algorithmIdentifier");
    private BitString signature = new BitString("signature");

    public PopoSigningKeyInput(String id) {
        super(id);
        registerFields();
    }

    public void setPoposkInput(ValueInteger input) {
        poposkInput = input;
    }

    public void setSignature(BitString signature) {
        this.signature = signature;
    }

    public void setAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier) {
        this.algorithmIdentifier = algorithmIdentifier;
    }

    public ValueInteger getPoposkInput() {
        return poposkInput;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    public BitString getSignature() {
        return signature;
    }

    /**
     * Only poposkInput is tagged: context-specific (0x80), form 1, number 0, and flagged
     * indefinite; because this runs on each encode, a ValueInteger passed to setPoposkInput gets
     * the same tagging, while the other two stay untagged.
     */
    protected void registerFields() {
        super.addComponent(poposkInput);
        poposkInput.setIndefinite(true);
        poposkInput.setForm(1);
        poposkInput.setTagClass((byte) 0x80);
        poposkInput.setTagNumber(0);

        super.addComponent(algorithmIdentifier);

        super.addComponent(signature);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
