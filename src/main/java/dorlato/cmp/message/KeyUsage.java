/*
 * A choice of four alternatives registered once in the constructor, each given a context-specific
 * tag from [0] to [3] in order: a null, a PopoSigningKeyInput and two DhPopInfo values.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Null;
import dorlato.asn1.ChoiceType;

public class KeyUsage extends ChoiceType {
    private Asn1Null raVerified = new Asn1Null("raVerified");
    private PopoSigningKeyInput signature = new PopoSigningKeyInput("signature");
    private DhPopInfo keyEncipherment = new DhPopInfo("keyEncipherment");
    private DhPopInfo keyAgreement = new DhPopInfo("keyAgreement");

    public KeyUsage(String id) {
        super(id);
        registerFields();
    }

    protected void registerFields() {
        super.addComponent(raVerified);
        raVerified.setForm(1);
        raVerified.setForm(2);
        raVerified.setTagClass((byte) 0x80);
        raVerified.setTagNumber(0);

        super.addComponent(signature);
        signature.setForm(1);
        signature.setForm(2);
        signature.setTagClass((byte) 0x80);
        signature.setTagNumber(1);

        super.addComponent(keyEncipherment);
        keyEncipherment.setForm(1);
        keyEncipherment.setTagClass((byte) 0x80);
        keyEncipherment.setTagNumber(2);

        super.addComponent(keyAgreement);
        keyAgreement.setForm(1);
        keyAgreement.setTagClass((byte) 0x80);
        keyAgreement.setTagNumber(3);
    }

    /**
     * The first identifier byte is replaced by 160 (0xA0) plus this choice's own tag number; tag
     * number 2, for example, gives 162, which is 0xA2. The sum stays a one-byte short-form
     * identifier only for tag numbers up to 30.
     */
    @Override
    public byte[] getEncoded() {
        byte[] ret = super.getEncoded();
        // context-specific, constructed tag carrying the chosen tag number
        ret[0] = (byte) (super.getTagNumber() + 160);
        return ret;
    }
}
