package dorlato.cmp.message;

import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.GeneralName;
import dorlato.x509.KeyIdentifier;

/**
 * PkiHeader ::= SEQUENCE {
 * pvno                INTEGER     { cmp1999(1), cmp2000(2) },
 * sender              GeneralName,
 * -- identifies the sender
 * recipient           GeneralName,
 * -- identifies the intended recipient
 * messageTime     [0] GeneralizedTime         OPTIONAL,
 * -- time of production of this message (used when sender
 * -- believes that the transport will be "suitable"; i.e.,
 * -- that the time will still be meaningful upon receipt)
 * protectionAlg   [1] AlgorithmIdentifier,    OPTIONAL,
 * -- algorithm used for calculation of protection bits
 * senderKID       [2] KeyIdentifier           OPTIONAL,
 * recipKID        [3] KeyIdentifier           OPTIONAL,
 * -- to identify specific keys used for protection
 * transactionID   [4] OCTET STRING            OPTIONAL,
 * -- identifies the transaction, i.e., this will be the same in
 * -- corresponding request, response, certConf, and PKIConf messages
 * senderNonce     [5] OCTET STRING            OPTIONAL,
 * recipNonce      [6] OCTET STRING            OPTIONAL,
 * -- nonces used to provide replay protection, senderNonce
 * -- is inserted by the creator of this message; recipNonce
 * -- is a nonce previously inserted in a related message by
 * -- the intended recipient of this message
 * freeText        [7] PKIFreeText             OPTIONAL,
 * -- this may be used to indicate context-specific instructions
 * -- (this field is intended for human consumption)
 * generalInfo     [8] SEQUENCE SIZE (1..MAX) OF
 * InfoTypeAndValue     OPTIONAL
 * -- this may be used to convey context-specific information
 * -- (this field not primarily intended for human consumption
 * }
 */
public class PkiHeader extends Sequence {
    /**
     * registerFields adds these fields in the same order as the ASN.1 above, and that order must
     * be kept.
     */
    private IntegerType pvno = new IntegerType("pvno");
    private GeneralName sender = new GeneralName("sender");
    private GeneralName recipient = new GeneralName("recipient");
    private GeneralizedTime messageTime = new GeneralizedTime("messageTime");
    private AlgorithmIdentifier protectionAlg = new AlgorithmIdentifier("protectionAlg");
    private KeyIdentifier senderKID = new KeyIdentifier("senderKID");
    private KeyIdentifier recipKID = new KeyIdentifier("recipKID");
    private OctetStringType transactionID = new OctetStringType("transactionID");
    private OctetStringType senderNonce = new OctetStringType("senderNonce");
    private OctetStringType recipNonce = new OctetStringType("recipNonce");
    private Utf8StringSequence freeText = new Utf8StringSequence("freeText");
    private SequenceOf generalInfo = new SequenceOf("generalInfo");

    public PkiHeader(String id) {
        super(id);
        registerFields();
    }

    /**
     * Optional-field setters only store the object. Its [n] tag is applied by registerFields on
     * the next getEncoded, so callers need not tag it themselves.
     */
    public void setMessageTime(GeneralizedTime messageTime) {
        this.messageTime = messageTime;
    }

    /**
     * The caller picks the GeneralName alternative by tagNumber. The passed object itself is
     * retagged as context-specific (0x80) and primitive, so any other holder of it sees the new
     * tag too.
     */
    public void setRecipient(GeneralName recipient, int tagNumber) {
        this.recipient = recipient;
        recipient.setForm(1);
        this.recipient.setTagClass((byte) 0x80);
        this.recipient.setConstructed(false);
        this.recipient.setTagNumber(tagNumber);
    }

    public void setSenderKID(KeyIdentifier senderKID) {
        this.senderKID = senderKID;
    }

    /**
     * Same retagging as setRecipient: the passed object is changed in place to a context-specific,
     * primitive tag with the caller's number.
     */
    public void setSender(GeneralName sender, int tagNumber) {
        this.sender = sender;
        sender.setForm(1);
        this.sender.setTagClass((byte) 0x80);
        this.sender.setConstructed(false);
        this.sender.setTagNumber(tagNumber);

    }

    public void setRecipKID(KeyIdentifier recipKID) {
        this.recipKID = recipKID;
    }

    public void setFreeText(Utf8StringSequence freeText) {
        this.freeText = freeText;
    }

    public void setGeneralInfo(SequenceOf generalInfo) {
        this.generalInfo = generalInfo;
    }

    public void setRecipNonce(OctetStringType recipNonce) {
        this.recipNonce = recipNonce;
    }

    public void setSenderNonce(OctetStringType senderNonce) {
        this.senderNonce = senderNonce;
    }

    public void setTransactionID(OctetStringType transactionID) {
        this.transactionID = transactionID;
    }

    public void setProtectionAlg(AlgorithmIdentifier protectionAlg) {
        this.protectionAlg = protectionAlg;
    }

    public void setPvno(IntegerType pvno) {
        this.pvno = pvno;
    }

    public OctetStringType getSenderNonce() {
        return senderNonce;
    }

    public IntegerType getPvno() {
        return pvno;
    }

    public OctetStringType getRecipNonce() {
        return recipNonce;
    }

    public GeneralName getRecipient() {
        return recipient;
    }

    public KeyIdentifier getRecipKID() {
        return recipKID;
    }

    public Utf8StringSequence getFreeText() {
        return freeText;
    }

    public AlgorithmIdentifier getProtectionAlg() {
        return protectionAlg;
    }

    public OctetStringType getTransactionID() {
        return transactionID;
    }

    public GeneralName getSender() {
        return sender;
    }

    public SequenceOf getGeneralInfo() {
        return generalInfo;
    }

    public GeneralizedTime getMessageTime() {
        return messageTime;
    }

    public KeyIdentifier getSenderKID() {
        return senderKID;
    }

    /**
     * pvno, sender and recipient are registered untagged. Every OPTIONAL field after them gets
     * setIndefinite(true), context-specific class 0x80, and the tag number [0]..[8] listed in the
     * ASN.1 above.
     */
    protected void registerFields() {
        super.addComponent(pvno);
        super.addComponent(sender);
        super.addComponent(recipient);
        // Each field's tag settings follow its addComponent. Because registerFields reruns on
        // every encode, the settings also reach objects swapped in by setters.
        super.addComponent(messageTime);
        messageTime.setIndefinite(true);
        messageTime.setForm(2);
        messageTime.setTagClass((byte) 0x80);
        messageTime.setTagNumber(0);
        super.addComponent(protectionAlg);
        protectionAlg.setIndefinite(true);
        protectionAlg.setForm(2);
        protectionAlg.setTagClass((byte) 0x80);
        protectionAlg.setTagNumber(1);
        super.addComponent(senderKID);
        senderKID.setIndefinite(true);
        senderKID.setForm(2);
        senderKID.setTagClass((byte) 0x80);
        senderKID.setTagNumber(2);
        super.addComponent(recipKID);
        recipKID.setIndefinite(true);
        recipKID.setForm(2);
        recipKID.setTagClass((byte) 0x80);
        recipKID.setTagNumber(3);
        super.addComponent(transactionID);
        transactionID.setIndefinite(true);
        transactionID.setForm(2);
        transactionID.setTagClass((byte) 0x80);
        transactionID.setTagNumber(4);
        super.addComponent(senderNonce);
        senderNonce.setIndefinite(true);
        senderNonce.setForm(2);
        senderNonce.setTagClass((byte) 0x80);
        senderNonce.setTagNumber(5);
        super.addComponent(recipNonce);
        recipNonce.setIndefinite(true);
        recipNonce.setForm(2);
        recipNonce.setTagClass((byte) 0x80);
        recipNonce.setTagNumber(6);
        super.addComponent(freeText);
        freeText.setIndefinite(true);
        freeText.setForm(2);
        freeText.setTagClass((byte) 0x80);
        freeText.setTagNumber(7);
        super.addComponent(generalInfo);
        generalInfo.setIndefinite(true);
        generalInfo.setForm(2);
        generalInfo.setTagClass((byte) 0x80);
        generalInfo.setTagNumber(8);
    }

    /**
     * clearComponents followed by registerFields rebuilds the list from the current fields.
     * Objects passed to setters are then encoded and retagged instead of the ones registered at
     * construction.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
