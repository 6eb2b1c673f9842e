/*
 * Models the issuing distribution point structure as an ASN.1 sequence of five context-tagged
 * members, [0] through [4] in schema order. The constructor creates default members and registers
 * them, and the setters only swap the field objects. getEncoded clears and re-registers the
 * components from the fields on every call, so swapped objects are the ones encoded. Each
 * registration also reapplies the tag settings, so an object given to a setter takes its tag from
 * its position here. onlySomeReasons is held as a KeyUsage.
 */
package dorlato.x509;

import dorlato.asn1.BooleanType;
import dorlato.asn1.Sequence;

/*
 * IssuingDistributionPoint ::= SEQUENCE {  
 *      distributionPoint          [0] DistributionPointName OPTIONAL,  
 *      onlyContainsUserCerts      [1] BOOLEAN DEFAULT FALSE,  
 *      onlyContainsCACerts        [2] BOOLEAN DEFAULT FALSE,  
 *      onlySomeReasons            [3] ReasonFlags OPTIONAL,  
 *      indirectCRL                [4] BOOLEAN DEFAULT FALSE }
 * 
 */
public class IssuingDistributionPoint extends Sequence
{
    private DistributionPointName distributionPoint;
    private BooleanType onlyContainsUserCerts;
    private BooleanType onlyContainsCACerts;
    private KeyUsage onlySomeReasons;
    private BooleanType indirectCRL;

    public IssuingDistributionPoint(final String name) {
        super(name);
        distributionPoint = new DistributionPointName("distributionPoint");
        onlyContainsUserCerts = new BooleanType("onlyContainsUserCerts");
        onlyContainsCACerts = new BooleanType("onlyContainsCACerts");
        onlySomeReasons = new KeyUsage("onlySomeReasons");
        indirectCRL = new BooleanType("indirectCRL");
        this.buildFields();
    }

    public void setOnlyContainsUserCerts(final BooleanType onlyContainsUserCerts) {
        this.onlyContainsUserCerts = onlyContainsUserCerts;
    }

    public void setDistributionPoint(final DistributionPointName distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public void setOnlySomeReasons(final KeyUsage onlySomeReasons) {
        this.onlySomeReasons = onlySomeReasons;
    }

    public void setOnlyContainsCACerts(final BooleanType onlyContainsCACerts) {
        this.onlyContainsCACerts = onlyContainsCACerts;
    }

    public void setIndirectCRL(final BooleanType indirectCRL) {
        this.indirectCRL = indirectCRL;
    }

    public BooleanType getOnlyContainsCACerts() {
        return onlyContainsCACerts;
    }

    public DistributionPointName getDistributionPoint() {
        return distributionPoint;
    }

    public BooleanType getIndirectCRL() {
        return indirectCRL;
    }

    public BooleanType getOnlyContainsUserCerts() {
        return onlyContainsUserCerts;
    }

    public KeyUsage getOnlySomeReasons() {
        return onlySomeReasons;
    }

    protected void buildFields() {
        // (byte)-128 is 0x80, the context-specific class, so distributionPoint becomes [0]. As an
        // OPTIONAL member it gets the indefinite flag, like onlySomeReasons below; the DEFAULT
        // booleans do not.
        super.addComponent(distributionPoint);
        distributionPoint.setIndefinite(true);
        distributionPoint.setForm(1);
        distributionPoint.setTagClass((byte)(-128));
        distributionPoint.setTagNumber(0);
        // The three BOOLEAN DEFAULT FALSE members take tags [1], [2] and [4]. They use form 1, the
        // form every member in this class receives.
        super.addComponent(onlyContainsUserCerts);
        onlyContainsUserCerts.setForm(1);
        onlyContainsUserCerts.setTagClass((byte)(-128));
        onlyContainsUserCerts.setTagNumber(1);
        super.addComponent(onlyContainsCACerts);
        onlyContainsCACerts.setForm(1);
        onlyContainsCACerts.setTagClass((byte)(-128));
        onlyContainsCACerts.setTagNumber(2);
        // onlySomeReasons takes [3], registered between onlyContainsCACerts and indirectCRL so the
        // registration order follows the schema.
        super.addComponent(onlySomeReasons);
        onlySomeReasons.setIndefinite(true);
        onlySomeReasons.setForm(1);
        onlySomeReasons.setTagClass((byte)(-128));
        onlySomeReasons.setTagNumber(3);
        super.addComponent(indirectCRL);
        indirectCRL.setForm(1);
        indirectCRL.setTagClass((byte)(-128));
        indirectCRL.setTagNumber(4);
    }

    /**
     * Re-registering here is what makes the setters change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        this.buildFields();
        return super.getEncoded();
    }
}
