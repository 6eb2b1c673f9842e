/*
 * Models CMS SignedData as a six-member sequence: version, a set of digest algorithm identifiers,
 * the encapsulated content, certificates, CRLs and signer infos. Certificates and signer infos are
 * kept as Asn1Any values rather than typed structures. The digest algorithms and CRLs are
 * SetOfType values built around an AlgorithmIdentifier and a CertificateList template. The
 * constructor registers defaults. getEncoded clears and re-registers the current fields and
 * reapplies the [0] and [1] tagging and indefinite flag to the certificate and CRL members, so
 * objects swapped in through the setters are encoded with that tagging.
 */
package dorlato.cms;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.SetOfType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.CertificateList;

/**
 * CMS SignedData Class
 * Dependencies: EncapsulatedContentInfo
 */

public class SignedData extends Sequence {
    private IntegerType version;
    private SetOfType digestAlgorithms;
    private EncapsulatedContentInfo encapContentInfo;
    private Asn1Any certChoices;
    private SetOfType crls;
    /**
     * Holds the signer infos. Unlike in SignedDataWithoutCrls, it is an Asn1Any and receives no
     * tag or flag changes in defineComponents.
     */
    private Asn1Any sis;

    public SignedData(String name) {
        super(name);
        version = new IntegerType("version");
        digestAlgorithms = new SetOfType("digestAlgorithms", new AlgorithmIdentifier("ai"));
        encapContentInfo = new EncapsulatedContentInfo("encapContentInfo");
        certChoices = new Asn1Any("certChoices");
        crls = new SetOfType("crls", new CertificateList("crl"));
        sis = new Asn1Any("sis");
        defineComponents();
    }

    public void setEncapContentInfo(EncapsulatedContentInfo encapContentInfo) {
        this.encapContentInfo = encapContentInfo;
    }

    public void setDigestAlgorithms(SetOfType digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms;
    }

    public void setCrls(SetOfType crls) {
        this.crls = crls;
    }

    public void setSis(Asn1Any sis) {
        this.sis = sis;
    }

    public void setCertChoices(Asn1Any certChoices) {
        this.certChoices = certChoices;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public EncapsulatedContentInfo getEncapContentInfo() {
        return encapContentInfo;
    }

    public Asn1Any getSis() {
        return sis;
    }

    public SetOfType getCrls() {
        return crls;
    }

    public Asn1Any getCertChoices() {
        return certChoices;
    }

    public SetOfType getDigestAlgorithms() {
        return digestAlgorithms;
    }

    protected void defineComponents() {
        super.addComponent(version);
        super.addComponent(digestAlgorithms);
        super.addComponent(encapContentInfo);
        super.addComponent(certChoices);
        // optional, constructed, context-specific [0]
        certChoices.setIndefinite(true);
        certChoices.setForm(1);
        certChoices.setTagClass((byte) -128);
        // Tag class and number are set on the object the field currently holds, so an Asn1Any
        // passed to setCertChoices has whatever tag it carried replaced here.
        certChoices.setTagNumber(0);
        super.addComponent(crls);
        // optional, constructed, context-specific [1]
        crls.setIndefinite(true);
        crls.setForm(1);
        crls.setTagClass((byte) -128);
        crls.setTagNumber(1);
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
