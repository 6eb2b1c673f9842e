/*
 * Pairs a PrintableString identifier with a bit-string random number in a two-component Sequence,
 * idn first.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;
import dorlato.asn1.PrintableStringType;
import dorlato.asn1.Sequence;

public class IdentifiedRandom extends Sequence {
    private PrintableStringType idn = new PrintableStringType("idn");
    private BitString randomNum = new BitString("randomNum");

    public IdentifiedRandom(String id) {
        super(id);
        registerFields();
    }

    public void setIdn(PrintableStringType idn) {
        this.idn = idn;
    }

    public void setRandomNum(BitString randomNum) {
        this.randomNum = randomNum;
    }

    protected void registerFields() {
        super.addComponent(idn);
        super.addComponent(randomNum);
    }

    public BitString getRandomNum() {
        return randomNum;
    }

    public PrintableStringType getIdn() {
        return idn;
    }

    /**
     * Clearing and re-registering before delegating makes the encoding pick up objects set through
     * setIdn or setRandomNum after construction; without it the constructor's defaults would be
     * encoded.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
