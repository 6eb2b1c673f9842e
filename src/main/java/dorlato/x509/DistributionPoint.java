package dorlato.x509;

import dorlato.asn1.Sequence;

/**
 * Three fields in the context-specific class, all marked indefinite. reasons is tagged [1] and
 * cRLIssuer [2]. distributionPoint defaults to [0]; setDistributionPoint may supply another tag number.
 */
public class DistributionPoint extends Sequence {
//    DistributionPoint ::= SEQUENCE {
//    distributionPoint[0]DistributionPointName OPTIONAL,
//        reasons[1]reasons--KeyUsage--OPTIONAL,
//        cRLIssuer[2]cRLIssuer--GeneralNames--OPTIONAL }

    private DistributionPointName distributionPoint = new DistributionPointName("distributionPoint");
    private KeyUsage reasons = new KeyUsage("reasons");
    private GeneralNames cRLIssuer = new GeneralNames("cRLIssuer");

    public DistributionPoint(String p_name) {
        super(p_name);
        initDefaults();
    }

    /**
     * The tag number given here replaces the [0] default from initDefaults, so the caller chooses it for
     * each value.
     */
    public void setDistributionPoint(DistributionPointName distributionPoint,final int p_tagNumber) {
        this.distributionPoint = distributionPoint;
        distributionPoint.setTagNumber(p_tagNumber);

    }

    public void setReasons(KeyUsage reasons) {
        this.reasons = reasons;
    }

    public void setCRLIssuer(GeneralNames cRLIssuer) {
        this.cRLIssuer = cRLIssuer;
    }

    public GeneralNames getCRLIssuer() {
        return cRLIssuer;
    }

    public KeyUsage getReasons() {
        return reasons;
    }

    public DistributionPointName getDistributionPoint() {
        return distributionPoint;
    }

    protected void initDefaults() {
        super.addComponent(distributionPoint);
        distributionPoint.setIndefinite(true);
        // Tag number defaults to 0 here. setDistributionPoint may supply another one.
        distributionPoint.setTagNumber(0);
        distributionPoint.setForm(2);
        distributionPoint.setTagClass((byte) -128);
        super.addComponent(reasons);
        reasons.setIndefinite(true);
        reasons.setForm(1);
        reasons.setTagClass((byte) -128);
        reasons.setTagNumber(1);
        super.addComponent(cRLIssuer);
        cRLIssuer.setIndefinite(true);
        cRLIssuer.setForm(1);
        cRLIssuer.setTagClass((byte) -128);
        cRLIssuer.setTagNumber(2);
    }

    /**
     * Re-registering here is what makes setDistributionPoint, setReasons and setCRLIssuer change the
     * encoded output. distributionPoint keeps its tag number, which initDefaults would reset to 0.
     */
    @Override
    public byte[] getEncoded() {
        int tagNumber = distributionPoint.getUniversalTag();
        super.clearComponents();
        initDefaults();
        distributionPoint.setTagNumber(tagNumber);
        return super.getEncoded();
    }
}
