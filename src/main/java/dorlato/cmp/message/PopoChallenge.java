/*
 * Builds an untagged three-part sequence of an algorithm identifier named owf, a witness and a
 * challenge, the last two as octet strings. getEncoded clears and re-adds the parts from the
 * fields on each call, so objects passed to the setters are encoded in this fixed order.
 */
package dorlato.cmp.message;

import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class PopoChallenge extends Sequence {

    private AlgorithmIdentifier owf;
    private OctetStringType witness;
    private OctetStringType challenge;

    public PopoChallenge(String name) {
        super(name);
        owf = new AlgorithmIdentifier("owf");
        witness = new OctetStringType("witness");
        challenge = new OctetStringType("challenge");
        initFields();
    }

    public void setWitness(OctetStringType witness) {
        this.witness = witness;
    }

    public void setChallenge(OctetStringType challenge) {
        this.challenge = challenge;
    }

    public void setOwf(AlgorithmIdentifier owf) {
        this.owf = owf;
    }

    public OctetStringType getWitness() {
        return witness;
    }

    /**
     * None of the three parts gets a tag, and only owf is marked indefinite.
     */
    protected void initFields() {
        super.addComponent(owf);
        owf.setIndefinite(true);
        super.addComponent(witness);
        super.addComponent(challenge);
    }

    public AlgorithmIdentifier getOwf() {
        return owf;
    }

    public OctetStringType getChallenge() {
        return challenge;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
