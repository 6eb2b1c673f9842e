/*
 * Pairs a vid value of type OobCertHashHolder with a bit-string random number in a Sequence, vid
 * first.
 */
package dorlato.cmp.message;

import dorlato.asn1.BitString;
import dorlato.asn1.Sequence;

public class PopoChallengeResponse extends Sequence {
    private OobCertHashHolder vid = new OobCertHashHolder("vid");
    private BitString randomNum = new BitString("randomNum");

    public PopoChallengeResponse(String id) {
        super(id);
        registerFields();
    }

    public void setVid(OobCertHashHolder vid) {
        this.vid = vid;
    }

    public void setRandomNum(BitString randomNum) {
        this.randomNum = randomNum;
    }

    public OobCertHashHolder getVid() {
        return vid;
    }

    protected void registerFields() {
        super.addComponent(vid);
        super.addComponent(randomNum);
    }

    public BitString getRandomNum() {
        return randomNum;
    }

    /**
     * Rebuilding the components before delegating is what lets values from setVid or setRandomNum
     * replace the constructor defaults in the output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
