package dorlato.cms;

import dorlato.asn1.SetOfType;
import dorlato.x509.AttributeTypeAndValue2;

/**
 * CMS Signed Attribute Class
 * SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 * Attribute ::= SEQUENCE {
 * attrType OBJECT IDENTIFIER,
 * attrValues SET OF AttributeValue }
 * dependencies: SetOfType, AttributeTypeAndValue2
 */
public class SignedAttributes extends SetOfType {
    byte[] encoded;
    public SignedAttributes(String name) {
        super(name, new AttributeTypeAndValue2("Attribute"));
    }

    public void decode(byte[] data) {
        // Force the universal SET tag (0x31) on the given bytes
        if (data[0] != (byte) 49)
            data[0] = (byte) 49;

        encoded = data;
        super.decode(data);
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        if (encoded == null)
            encoded = super.getEncoded();
        return encoded;
    }
}
