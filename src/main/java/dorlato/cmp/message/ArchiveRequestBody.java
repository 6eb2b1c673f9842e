/*
 * Models a choice of three alternatives, an encrypted-value holder, a nonce holder and a boolean,
 * each given context tag number 0, 1 or 2 so that an encoding can tell them apart. The constructor
 * builds the three objects, and initFields registers them with the ChoiceType parent in that
 * order.
 */
package dorlato.cmp.message;

import dorlato.asn1.BooleanType;
import dorlato.asn1.ChoiceType;

public class ArchiveRequestBody extends ChoiceType {

    private EncryptedValueHolder encryptedPrivKey;
    private NonceHolder keyGenParameters;
    private BooleanType archiveRemGenPrivKey;

    public ArchiveRequestBody(String name) {
        super(name);
        encryptedPrivKey = new EncryptedValueHolder("encryptedPrivKey");
        keyGenParameters = new NonceHolder("keyGenParameters");
        archiveRemGenPrivKey = new BooleanType("archiveRemGenPrivKey");
        initFields();
    }

    /**
     * The tag class byte -128 is the bit pattern 0x80, and every alternative here uses it, along
     * with form 1.
     */
    protected void initFields() {
        super.addComponent(encryptedPrivKey);
        encryptedPrivKey.setForm(1);
        encryptedPrivKey.setTagClass((byte) -128);
        encryptedPrivKey.setTagNumber(0);
        super.addComponent(keyGenParameters);
        keyGenParameters.setForm(1);
        keyGenParameters.setTagClass((byte) -128);
        keyGenParameters.setTagNumber(1);
        super.addComponent(archiveRemGenPrivKey);
        archiveRemGenPrivKey.setForm(1);
        archiveRemGenPrivKey.setTagClass((byte) -128);
        archiveRemGenPrivKey.setTagNumber(2);
    }
}
