/*
 * Builds a five-part sequence of a version number, two algorithm fields, a certificate id and an
 * encrypted value. Each part gets a context tag number from 0 to 4 in that order. getEncoded
 * clears and re-adds the parts from the fields on each call, so replacements made through the
 * setters are encoded with the same tags.
 */
package dorlato.cmp.message;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;

public class PkiOptions extends Sequence {
    private IntegerType version;
    private Asn1Any vidHashAlg;
    private Asn1Any vidEncAlg;
    private Asn1Any certId;
    private OctetStringType encryptedVid;

    public PkiOptions(String name) {
        super(name);
        version = new IntegerType("version");
        vidHashAlg = new Asn1Any("vidHashAlg");
        vidEncAlg = new Asn1Any("vidEncAlg");
        // The encoded name certID differs in case from the field name, and encryptedVid likewise
        // uses encryptedVID.
        certId = new Asn1Any("certID");
        encryptedVid = new OctetStringType("encryptedVID");
        initFields();
    }

    public void setVidHashAlg(Asn1Any vidHashAlg) {
        this.vidHashAlg = vidHashAlg;
    }

    public void setVidEncAlg(Asn1Any vidEncAlg) {
        this.vidEncAlg = vidEncAlg;
    }

    public void setCertId(Asn1Any certId) {
        this.certId = certId;
    }

    public void setEncryptedVid(OctetStringType encryptedVid) {
        this.encryptedVid = encryptedVid;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public Asn1Any getVidEncAlg() {
        return vidEncAlg;
    }

    public OctetStringType getEncryptedVid() {
        return encryptedVid;
    }

    public Asn1Any getVidHashAlg() {
        return vidHashAlg;
    }

    public Asn1Any getCertId() {
        return certId;
    }

    /**
     * Only version and vidHashAlg are marked indefinite; vidEncAlg, certId and encryptedVid are
     * tagged without that setting.
     */
    protected void initFields() {
        super.addComponent(version);
        version.setForm(1);
        version.setTagClass((byte) -128);
        version.setTagNumber(0);
        version.setIndefinite(true);
        super.addComponent(vidHashAlg);
        vidHashAlg.setIndefinite(true);
        vidHashAlg.setForm(1);
        vidHashAlg.setTagClass((byte) -128);
        vidHashAlg.setTagNumber(1);
        super.addComponent(vidEncAlg);
        vidEncAlg.setForm(1);
        vidEncAlg.setTagClass((byte) -128);
        vidEncAlg.setTagNumber(2);
        super.addComponent(certId);
        certId.setForm(1);
        certId.setTagClass((byte) -128);
        certId.setTagNumber(3);
        super.addComponent(encryptedVid);
        // encryptedVid is the only part here with form 2; every other part uses form 1.
        encryptedVid.setForm(2);
        encryptedVid.setTagClass((byte) -128);
        encryptedVid.setTagNumber(4);
    }

    public IntegerType getVersion() {
        return version;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initFields();
        return super.getEncoded();
    }
}
