/*
 * Holds an ASN.1 element of unknown type as its complete raw encoding, tag and length included,
 * instead of a decoded value. decode and setValue store the bytes, or another element's encoding,
 * and getEncoded and getValue return them unchanged. decodeInto and resolve hand the bytes to a
 * concrete element that parses them itself. resolve picks that element from the first stored byte,
 * so contents must be set before either call.
 */
package dorlato.asn1;

public class Asn1Any extends Asn1Object {
    /**
     * All tag fields are zero. Asn1Set.decode treats a component whose getUniversalTag is 0 as
     * matching any child, so an unfilled instance there accepts whatever element it is checked
     * against.
     */
    public Asn1Any() {
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(0);
        this.setTagNumber(0);
    }

    public Asn1Any(String name) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(0);
        this.setTagNumber(0);
    }

    public Asn1Any(String name, Object value) {
        super(name, value);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(0);
        this.setTagNumber(0);
        if (value instanceof byte[]) {
            this.setValue(value);
        }

    }

    /**
     * Keeps the array itself rather than a copy, and does not parse the tag or length.
     */
    @Override
    public void decode(byte[] data) {
        this.setValue(data);
    }

    @Override
    public Object getValue() {
        return this.contents;
    }

    public void decodeInto(Asn1Element target) {
        target.decode(this.contents);
    }

    /**
     * Bit 32 of the first byte marks a constructed encoding, and bits 192 mark a non-universal
     * class; only a primitive universal element passes both checks. For example, a first byte of
     * 0x02 passes, and its low five bits give 2. An IntegerType with this element's name is then
     * created and decodes the stored bytes.
     */
    public Asn1Element resolve() throws InstantiationException {
        Asn1Element resolved = null;
        if ((this.contents[0] & 32) != 0) {
            throw new InstantiationException("The object is\tconstructed, cannot determine real type");
        } else if ((this.contents[0] & 192) != 0) {
            throw new InstantiationException("The object is\timplicitly tagged, cannot determine real type");
        } else {
            // Any tag number other than these six leaves resolved null and ends in the exception
            // below.
            switch (this.contents[0] & 31) {
                case 2:
                    resolved = new IntegerType(this.getName2());
                    break;
                case 4:
                    resolved = new OctetStringType(this.getName2());
                    break;
                case 6:
                    resolved = new Asn1ObjectIdentifier(this.getName2());
                    break;
                case 19:
                    resolved = new PrintableStringType(this.getName2());
                    break;
                case 22:
                    resolved = new IA5String(this.getName2());
                    break;
                case 23:
                    resolved = new UtcTimeType(this.getName2());
            }

            if (resolved == null) {
                throw new InstantiationException("cannot determine real type");
            } else {
                resolved.decode(this.contents);
                return resolved;
            }
        }
    }

    @Override
    public String toString() {
        // Writes each byte as two hex digits, so 0x0a becomes "0a ". An extra space follows every
        // 8th byte and a line break every 16th.
        String text = new String("Any [" + this.getName2() + "]:\n");
        if (this.contents == null) {
            return text;
        } else {
            for(int index = 0; index < this.contents.length; ) {
                int value = this.contents[index] & 255;
                if (value < 16) {
                    text = text.concat(new String("0" + Integer.toString(value, 16) + " "));
                } else {
                    text = text.concat(new String(Integer.toString(value, 16) + " "));
                }

                if (++index % 8 == 0) {
                    text = text.concat(" ");
                }

                if (index % 16 == 0) {
                    text = text.concat("\n");
                }
            }

            return text;
        }
    }

    /**
     * Values that are neither a byte array nor an element leave contents unchanged.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof byte[]) {
            this.contents = (byte[])value;
        } else if (value instanceof Asn1Element) {
            this.contents = ((Asn1Element)value).getEncoded();
        }

    }

    @Override
    public byte[] getEncoded() {
        return this.contents;
    }

    private byte[] contents;
}
