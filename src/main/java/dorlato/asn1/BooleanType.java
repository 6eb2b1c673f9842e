package dorlato.asn1;

/**
 * ASN.1 Boolean type.
 * BooleanType = BOOLEAN
 */
public class BooleanType extends Asn1Object {
    private boolean value = false;
    private boolean expected = false;


    /**
     * Constructor
     *
     * @param name a name
     */
    public BooleanType(String name) {
        super(name);
        // universal class, primitive, BOOLEAN (1)
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(1);
        setTagNumber(1);
    }

    /**
     * Constructor
     *
     * @param name a name
     * @param value a value
     */
    public BooleanType(String name, Object value) {
        super(name);
        // universal class, primitive, BOOLEAN (1)
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(1);
        setTagNumber(1);
        setValue(value);
    }

    /**
     * Decode
     *
     * @param b a byte array
     */
    public void decode(byte[] b) {
        TagInfo info = readTagInfo(b, 0);
        setTagClass(info.tagClass);
        setForm(info.constructed);
        setTagNumber(info.tagNumber);

        if (b[info.contentIndex] != 0) {
            value = true;
        } else {
            value = false;
        }
    }

    /**
     * Get an alternative value
     *
     * @return an alternative value
     */
    public Object getAltValue() {
        return new Boolean(expected);
    }

    /**
     * Check whether the value equals the expected value
     *
     * @return true : the value equals the expected value
     *         false : the value differs from the expected value
     */
    public boolean matchesAlt() {
        return (value == expected);
    }

    /**
     * Set an alternative value
     *
     * @param value a value
     */
    public void setAltValue(Object value) {
        if (value instanceof Boolean) {
            this.expected = ((Boolean)value).booleanValue();
        }

        if (value instanceof String) {
            expected = Boolean.valueOf((String) value).booleanValue();
        }
    }

    /**
     * Get the value
     *
     * @return the value
     */
    public Object getValue() {
        return new Boolean(value);
    }

    /**
     * Get the contents
     *
     * @return the contents
     */
    protected byte[] encodeContents() {
        byte[] b = new byte[1];
        if (value == true) {
            b[0] = (byte) 0xff;
        } else {
            b[0] = (byte) 0x00;
        }
        return b;
    }


    /**
     * Set the value
     *
     * @param value a value
     */
    public void setValue(Object value) {
        if (value instanceof Boolean) {
            this.value = ((Boolean)value).booleanValue();
        }

        if (value instanceof String) {
            this.value = Boolean.valueOf((String) value).booleanValue();
        }
    }


    /**
     * Return the information of this class
     *
     * @return the information of this class
     */
    public String toString() {
        return super.toString() + " " + value;
    }

    public static void main(String[] argv) {
        BooleanType bt = new BooleanType("boolean", Boolean.valueOf("true"));
        System.out.println(bt.toString());
        byte[] b = bt.getEncoded();
        for( int i = 0 ; i < b.length ; i++) {
            System.out.println(Integer.toString(b[i]&0xff, 16));
        }
    }
}
