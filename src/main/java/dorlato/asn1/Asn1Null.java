/*
 * ASN.1 NULL element with universal tag 5 and no value. decode ignores its input, getValue returns
 * null, and getEncoded returns the fixed bytes 05 00 instead of building them from contents.
 */
package dorlato.asn1;

public class Asn1Null extends Asn1Object {
    public Asn1Null() {
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(5);
        this.setTagNumber(5);
    }

    public Asn1Null(String name) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(5);
        this.setTagNumber(5);
    }

    /**
     * The value is ignored; unlike Asn1Object's two-argument constructor, this one never calls
     * setValue.
     */
    public Asn1Null(String name, Object value) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(5);
        this.setTagNumber(5);
    }

    @Override
    public void decode(byte[] data) {
    }

    @Override
    public Object getValue() {
        return null;
    }

    public byte[] getContents() {
        byte[] contents = new byte[1];
        return contents;
    }

    @Override
    public String toString() {
        return new String("[Null]");
    }

    @Override
    public void setValue(Object value) {
        log("Null.setValue: this should not have been called");
    }

    @Override
    public byte[] getEncoded() {
        byte[] encoded = new byte[]{5, 0};
        return encoded;
    }
}
