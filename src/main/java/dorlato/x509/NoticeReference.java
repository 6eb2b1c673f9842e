/*
 * Encodes a notice reference as an organization DisplayText followed by a SEQUENCE OF integers.
 * Setters swap either field. getEncoded re-registers both before every encoding, organization
 * first and then noticeNumbers.
 */
package dorlato.x509;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.asn1.SequenceOf;

public class NoticeReference extends Sequence {
//    NoticeReference ::= SEQUENCE {
//        organization     DisplayText,
//        noticeNumbers    SEQUENCE OF INTEGER }

    private DisplayText organization = new DisplayText("organization");
    /**
     * The IntegerType passed here is the element template for the list of notice numbers.
     */
    private SequenceOf noticeNumbers = new SequenceOf("noticeNumbers",new IntegerType("int"));

    public NoticeReference(final String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setOrganization(DisplayText organization) {
        this.organization = organization;
    }

    public void setNoticeNumbers(SequenceOf noticeNumbers) {
        this.noticeNumbers = noticeNumbers;
    }

    public DisplayText getOrganization() {
        return organization;
    }

    public SequenceOf getNoticeNumbers() {
        return noticeNumbers;
    }

    /**
     * Called from the constructor and from getEncoded, and the order here is the encoding order.
     */
    protected void initDefaults() {
        super.addComponent(organization);
        super.addComponent(noticeNumbers);
    }

    /**
     * Re-registering here is what makes setOrganization and setNoticeNumbers change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }


}
