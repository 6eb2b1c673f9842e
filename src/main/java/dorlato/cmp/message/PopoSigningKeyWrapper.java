/*
 * Has the same three-part layout as PopoSigningKeyInput, but its first component is a
 * CertifiedPublicKeyInfo; the component list is rebuilt before each encoding so setter
 * replacements are encoded.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class PopoSigningKeyWrapper extends Sequence {
    private CertifiedPublicKeyInfo poposkInput = new CertifiedPublicKeyInfo("poposkInput");
    private AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier("algorithmIdentifier");
    private BitString signature = new BitString("signature");

    public PopoSigningKeyWrapper(String id) {
        super(id);
        registerFields();
    }

    public void setPoposkInput(CertifiedPublicKeyInfo input) {
        poposkInput = input;
    }

    public void setSignature(BitString signature) {
        this.signature = signature;
    }

    public void setAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier) {
        this.algorithmIdentifier = algorithmIdentifier;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    public BitString getSignature() {
        return signature;
    }

    public CertifiedPublicKeyInfo getPoposkInput() {
        return poposkInput;
    }

    /**
     * poposkInput alone gets context-specific (0x80) tag [0], form 1 and the indefinite flag;
     * reapplying this on every encode means a replacement from setPoposkInput is tagged the same
     * way, and algorithmIdentifier and signature follow it untagged.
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
