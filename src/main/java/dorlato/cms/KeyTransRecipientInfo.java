/*
 * Describes one recipient whose content-encryption key is transported under that recipient's key,
 * as a four-member ASN.1 sequence. The members are version, recipient identifier, key-encryption
 * algorithm and the encrypted key bytes. The recipient is identified by issuer name and serial
 * number, since rid is typed IssuerAndSerialNumber rather than a choice. The constructor registers
 * default members, setters replace fields, and getEncoded re-registers them before encoding, so
 * the latest objects are written.
 */
package dorlato.cms;

import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.x509.AlgorithmIdentifier;

/**
 * CMS KeyTransRecipientInfo Class
 * KeyTransRecipientInfo ::= SEQUENCE {
 * version CMSVersion,
 * rid RecipientIdentifier,
 * keyEncryptionAlgorithm AlgorithmIdentifier,
 * encryptedKey EncryptedKey
 * }
 * RecipientIdentifier ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * (But, use only IssuerAndSerialNumber in this project)
 * dependencies: IssuerAndSerialNumber, AlgorithmIdentifier,
 *               OctetStringType, IntegerType
 *
 */

public class KeyTransRecipientInfo extends Sequence {
    private IntegerType version;
    /**
     * Typed as IssuerAndSerialNumber, so a subject key identifier recipient cannot be stored here;
     * RecipientIdentifier models that choice separately.
     */
    private IssuerAndSerialNumber rid;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    /**
     * Holds the wrapped key as raw octets; this class performs no encryption or decryption itself.
     */
    private OctetStringType encryptedKey;

    public KeyTransRecipientInfo(String name) {
        super(name);
        version = new IntegerType("version");
        rid = new IssuerAndSerialNumber("rid");
        keyEncryptionAlgorithm = new AlgorithmIdentifier("keyEncryptionAlgorithm");
        encryptedKey = new OctetStringType("encryptedKey");
        defineComponents();
    }

    public void setRid(IssuerAndSerialNumber rid) {
        this.rid = rid;
    }

    public void setEncryptedKey(OctetStringType encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public void setKeyEncryptionAlgorithm(AlgorithmIdentifier keyEncryptionAlgorithm) {
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    public void setVersion(IntegerType version) {
        this.version = version;
    }

    public IssuerAndSerialNumber getRid() {
        return rid;
    }

    public OctetStringType getEncryptedKey() {
        return encryptedKey;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    protected void defineComponents() {
        super.addComponent(version);
        super.addComponent(rid);
        super.addComponent(keyEncryptionAlgorithm);
        super.addComponent(encryptedKey);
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
