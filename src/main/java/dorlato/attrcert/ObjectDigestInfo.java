/*
 * Groups an integer, an object identifier, an algorithm identifier and a bit string into a
 * sequence reused by Holder, V2Form and TargetCert. The parent classes tag and flag this whole
 * sequence; inside it, only the object identifier gets the indefinite flag and no part is tagged.
 * getEncoded re-registers the current parts before delegating, so setter replacements are encoded.
 */
package dorlato.attrcert;

import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.BitString;
import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

public class ObjectDigestInfo extends Sequence {
    private IntegerType digestedObjectType = new IntegerType(
            "digestedObjectType");

    private Asn1ObjectIdentifier otherObjectTypeID = new Asn1ObjectIdentifier(
            "otherObjectTypeID");

    private AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
            "digestAlgorithm");

    private BitString objectDigest = new BitString("objectDigest");

    public ObjectDigestInfo(String id) {
        super(id);
        addFields();
    }

    public void setOtherObjectTypeID(Asn1ObjectIdentifier otherObjectTypeID) {
        this.otherObjectTypeID = otherObjectTypeID;
    }

    public void setObjectDigest(BitString objectDigest) {
        this.objectDigest = objectDigest;
    }

    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setDigestedObjectType(IntegerType digestedObjectType) {
        this.digestedObjectType = digestedObjectType;
    }

    public IntegerType getDigestedObjectType() {
        return digestedObjectType;
    }

    public Asn1ObjectIdentifier getOtherObjectTypeID() {
        return otherObjectTypeID;
    }

    public BitString getObjectDigest() {
        return objectDigest;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Registration order here fixes the order of the four parts. A setter never moves a part,
     * since addFields re-adds them in this same order on every rebuild.
     */
    protected void addFields() {
        super.addComponent(digestedObjectType);
        super.addComponent(otherObjectTypeID);
        otherObjectTypeID.setIndefinite(true);
        super.addComponent(digestAlgorithm);
        super.addComponent(objectDigest);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
