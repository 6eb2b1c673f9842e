/*
 * Represents a CMS ContentInfo as a two-member sequence: an object identifier naming the content
 * type, and the content itself held as an Asn1Any under context tag [0]. getEncoded rebuilds the
 * member list from the current fields. As a result, a content object passed to setContent has its
 * tag class, number and form overwritten on each encoding.
 */
package dorlato.cms;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Sequence;

/**
 * CMS ContentInfo Class
 * ContentInfo ::= SEQUENCE {
 * contentType ContentType,
 * content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
 * }
 * ContentType ::= OBJECT IDENTIFIER
 * dependencies: Asn1Any, ObjectIdentifierType
 */

public class ContentInfo extends Sequence {
    private ObjectIdentifierType contentType;
    private Asn1Any content;

    public ContentInfo(String name) {
        super(name);
        contentType = new ObjectIdentifierType("contentType");
        content = new Asn1Any("content");
        defineComponents();
    }

    public void setContentType(ObjectIdentifierType contentType) {
        this.contentType = contentType;
    }

    public void setContent(Asn1Any content) {
        this.content = content;
    }

    protected void defineComponents() {
        super.addComponent(contentType);
        super.addComponent(content);
        // explicit, context-specific [0]
        content.setForm(2);
        content.setTagClass((byte) -128);
        content.setTagNumber(0);
    }

    public Asn1Any getContent() {
        return content;
    }

    public ObjectIdentifierType getContentType() {
        return contentType;
    }

    public byte[] getEncoded() {
        super.clearComponents();
        defineComponents();
        return super.getEncoded();
    }
}
