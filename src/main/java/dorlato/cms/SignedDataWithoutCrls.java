/*
 * Variant of SignedData with no CRL member: a five-member sequence of version, digest algorithm
 * set, encapsulated content, certificates tagged [0] and a set of SignerInfo values. The
 * certificates are a CertificateSequence, which must extend SetOfType, since getCertChoices
 * returns it as one. getEncoded re-registers the current fields each time, reapplying the tag and
 * indefinite flag to whatever certificate object setCertChoices installed.
 */
package dorlato.cms;

import dorlato.asn1.IntegerType;
import dorlato.asn1.SetOfType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.CertificateSequence;

/**
 * CMS SignedDataWithoutCrls Class
 */

public class SignedDataWithoutCrls extends Sequence {
    private IntegerType version;
    private SetOfType digestAlgorithms;
    private EncapsulatedContentInfo encapContentInfo;
    private CertificateSequence certChoices;
    private SetOfType sis;

    public SignedDataWithoutCrls(String name) {
        super(name);
        version = new IntegerType("version");
        digestAlgorithms = new SetOfType("digestAlgorithms", new AlgorithmIdentifier("ai"));
        encapContentInfo = new EncapsulatedContentInfo("encapContentInfo");
        certChoices = new CertificateSequence("certChoices");
        // The signer set uses a SignerInfo named signerInfo as its element template, giving the
        // signer infos a concrete structure rather than the Asn1Any used in SignedData.
        sis = new SetOfType("sis", new SignerInfo("signerInfo"));
        defineComponents();
    }

    public void setCertChoices(CertificateSequence certChoices) {
        this.certChoices = certChoices;
    }

    public void setEncapContentInfo(EncapsulatedContentInfo encapContentInfo) {
        this.encapContentInfo = encapContentInfo;
    }

    public void setDigestAlgorithms(SetOfType digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms;
    }

    public void setSis(SetOfType sis) {
        this.sis = sis;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public EncapsulatedContentInfo getEncapContentInfo() {
        return encapContentInfo;
    }

    public SetOfType getSis() {
        return sis;
    }

    public SetOfType getCertChoices() {
        return certChoices;
    }

    public SetOfType getDigestAlgorithms() {
        return digestAlgorithms;
    }

    /**
     * The certificate member is tagged before it is registered, the reverse of SignedData. The
     * tagging calls and addComponent act on the same object, so that object ends in the same state
     * either way.
     */
    protected void defineComponents() {
        super.addComponent(version);
        super.addComponent(digestAlgorithms);
        super.addComponent(encapContentInfo);
        // optional, constructed, context-specific [0]
        certChoices.setIndefinite(true);
        certChoices.setForm(1);
        certChoices.setTagClass((byte) -128);
        certChoices.setTagNumber(0);
        super.addComponent(certChoices);
        super.addComponent(sis);
    }

    public IntegerType getVersion() {
        return version;
    }

    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
