package dorlato.asn1;

/**
 * ASN.1 UTF8 String type.
 * UTF8String  ::=  [UNIVERSAL 12] IMPLICIT OCTET STRING (One or More)
 */
public class UTF8StringType extends Asn1Object {
    private String value;
    private String eucKrValue;


    /**
     * Constructor
     */
    public UTF8StringType() {
        this("uTF8String");
    }

    /**
     * Constructor
     *
     * @param name a name
     */
    public UTF8StringType(String name) {
        super(name);
        // universal class, primitive, UTF8String (12)
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(12);
        setTagNumber(12);
    }

    /**
     * Constructor
     *
     * @param name a name
     * @param value a value
     */
    public UTF8StringType(String name, Object value) {
        super(name);
        // universal class, primitive, UTF8String (12)
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(12);
        setTagNumber(12);
        setValue(value);
    }


    public static void main(String[] argv) {
        UTF8StringType str = new UTF8StringType("TestUTF8String", "한글");
        System.out.println(str.toString());
        byte[] b = str.getEncoded();
        for( int i = 0 ; i < b.length ; i++) {
            System.out.println(Integer.toString(b[i]&0xff, 16));
        }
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
        setUniversalTag(12);

        try {
            value = new String(b, info.contentIndex, info.contentLength, "UTF-8");
        } catch (Exception ex) {
            System.err.println("<WARN> unsupported charset: "+ex);
        }

        try {
            eucKrValue = new String(b, info.contentIndex, info.contentLength, "euc-kr");
        } catch (Exception ex) {
            System.err.println("<WARN> unsupported charset: "+ex);
        }
    }


    /**
     * Get a value
     *
     * @return a value
     */
    public Object getValue() {
        return value;
    }


    /**
     * Get the contents
     *
     * @return the contents
     */
    protected byte[] encodeContents() {
        byte[] b = null;
        try {
            b = value.getBytes("UTF8");
        } catch (Exception ex) {}
        return b;
    }


    /**
     * Get the EUC-KR value
     *
     * @return the EUC-KR value
     */
    public Object getEucKrValue() {
        return eucKrValue;
    }


    /**
     * Get information
     * @return the value, or the information of this class if there is no value
     */
    public String toString() {
        if (value != null)
            return value;
        return super.toString();
    }


    /**
     * Set a value
     *
     * @param value a value
     */
    public void setValue(Object value) {
        if (value instanceof String) {
            try {
                this.value = (String)value;
            } catch (Exception e) {
                this.value = null;
            }
        }
    }
}
