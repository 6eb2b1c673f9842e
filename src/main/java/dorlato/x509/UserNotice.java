/*
 * Models a user notice as an ASN.1 sequence of an optional notice reference followed by optional
 * display text. The setters swap the field objects. getEncoded clears and re-registers the
 * components on every call, so swapped objects are the ones encoded.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;

/*  
 *      UserNotice ::= SEQUENCE {  
 *          noticeRef        NoticeReference OPTIONAL,  
 *          explicitText     DisplayText OPTIONAL}
 * 
 */
public class UserNotice extends Sequence
{
    private NoticeReference noticeRef;
    private DisplayText explicitText;

    public UserNotice(final String name) {
        super(name);
        noticeRef = new NoticeReference("noticeRef");
        explicitText = new DisplayText("explicitText");
        this.buildFields();
    }

    public void setNoticeRef(final NoticeReference noticeRef) {
        this.noticeRef = noticeRef;
    }

    public void setExplicitText(final DisplayText explicitText) {
        this.explicitText = explicitText;
    }

    public DisplayText getExplicitText() {
        return explicitText;
    }

    /**
     * Both members are OPTIONAL and untagged in the schema, so each gets only the indefinite flag,
     * reapplied on every rebuild.
     */
    protected void buildFields() {
        super.addComponent(noticeRef);
        noticeRef.setIndefinite(true);
        super.addComponent(explicitText);
        explicitText.setIndefinite(true);
    }

    public NoticeReference getNoticeRef() {
        return noticeRef;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        this.buildFields();
        return super.getEncoded();
    }
}
