/*
 * Wraps a PkiHeader and a PkiMessageBody as a Sequence, header first, rebuilding the component
 * list before each encoding.
 */
package dorlato.cmp.message;

import dorlato.asn1.Sequence;

public class PkiMessage2 extends Sequence {
    private PkiHeader header = new PkiHeader("header");
    private PkiMessageBody body = new PkiMessageBody("body");

    public PkiMessage2(String id) {
        super(id);
        registerFields();
    }

    public void setHeader(PkiHeader header) {
        this.header = header;
    }

    /**
     * Unlike setHeader, this mutates the passed body, giving it a context-specific (0x80) tag with
     * form 2 and the caller's tag number, e.g. 0 gives [0].
     */
    public void setBody(PkiMessageBody body, int tagNumber) {
        this.body = body;
        body.setForm(2);
        this.body.setTagClass((byte) 0x80);
        this.body.setTagNumber(tagNumber);
    }

    public PkiMessageBody getBody() {
        return body;
    }

    public PkiHeader getHeader() {
        return header;
    }

    protected void registerFields() {
        super.addComponent(header);
        super.addComponent(body);
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
