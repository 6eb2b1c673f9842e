/*
 * Groups six parts for an encrypted value: three algorithm identifiers (intended, symmetric and
 * key algorithm), an encrypted symmetric key, a value hint and the encrypted value itself.
 * initFields adds them in that order. The first five are marked indefinite and given context tag
 * numbers 0 to 4, while encValue is added without any tag or indefinite setting. getEncoded clears
 * and rebuilds the component list from the current fields on each call, so objects passed to the
 * setters are encoded in their fixed slots with those tags.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class EncKeyWithId extends Sequence {
    private AlgorithmIdentifier intendedAlg;
    private AlgorithmIdentifier symmAlg;
    private BitString encSymmKey;
    private AlgorithmIdentifier keyAlg;
    private OctetStringType valueHint;
    /**
     * This is the only part without a context tag, and it is always the last component.
     */
    private BitString encValue;

    public EncKeyWithId(String name) {
        super(name);
        intendedAlg = new AlgorithmIdentifier("intendedAlg");
        symmAlg = new AlgorithmIdentifier("symmAlg");
        encSymmKey = new BitString("encSymmKey");
        keyAlg = new AlgorithmIdentifier("keyAlg");
        valueHint = new OctetStringType("valueHint");
        encValue = new BitString("encValue");
        initFields();
    }

    public void setEncSymmKey(BitString encSymmKey) {
        this.encSymmKey = encSymmKey;
    }

    public void setEncValue(BitString encValue) {
        this.encValue = encValue;
    }

    public void setValueHint(OctetStringType valueHint) {
        this.valueHint = valueHint;
    }

    public void setSymmAlg(AlgorithmIdentifier symmAlg) {
        this.symmAlg = symmAlg;
    }

    public void setIntendedAlg(AlgorithmIdentifier intendedAlg) {
        this.intendedAlg = intendedAlg;
    }

    public void setKeyAlg(AlgorithmIdentifier keyAlg) {
        this.keyAlg = keyAlg;
    }

    public OctetStringType getValueHint() {
        return valueHint;
    }

    public AlgorithmIdentifier getSymmAlg() {
        return symmAlg;
    }

    public BitString getEncSymmKey() {
        return encSymmKey;
    }

    public BitString getEncValue() {
        return encValue;
    }

    /**
     * Tag numbers follow position: intendedAlg 0, symmAlg 1, encSymmKey 2, keyAlg 3, valueHint 4.
     * Adding a part between them means renumbering the later parts to keep the tags distinct.
     */
    protected void initFields() {
        super.addComponent(intendedAlg);
        intendedAlg.setIndefinite(true);
        intendedAlg.setForm(1);
        intendedAlg.setTagClass((byte) -128);
        intendedAlg.setTagNumber(0);
        super.addComponent(symmAlg);
        symmAlg.setIndefinite(true);
        symmAlg.setForm(1);
        symmAlg.setTagClass((byte) -128);
        symmAlg.setTagNumber(1);
        super.addComponent(encSymmKey);
        encSymmKey.setIndefinite(true);
        encSymmKey.setForm(1);
        encSymmKey.setTagClass((byte) -128);
        encSymmKey.setTagNumber(2);
        super.addComponent(keyAlg);
        keyAlg.setIndefinite(true);
        keyAlg.setForm(1);
        keyAlg.setTagClass((byte) -128);
        keyAlg.setTagNumber(3);
        super.addComponent(valueHint);
        valueHint.setIndefinite(true);
        valueHint.setForm(1);
        valueHint.setTagClass((byte) -128);
        valueHint.setTagNumber(4);
        // No setForm, tag or indefinite call follows, so encValue keeps whatever defaults its
        // BitString has.
        super.addComponent(encValue);
    }

    public AlgorithmIdentifier getIntendedAlg() {
        return intendedAlg;
    }

    public AlgorithmIdentifier getKeyAlg() {
        return keyAlg;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
