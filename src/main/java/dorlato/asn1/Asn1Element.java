package dorlato.asn1;

/**
 *
 * This interface provides constants to be used with ASN.1 Elements.
 * 
 *
 */
public interface Asn1Element
{
    public static final byte TAG_LONG_FORM_MARK = ( byte ) 0x1f;

    /**
     * A constant indicating the form of the ASN1 tag.
     */
    public static final byte FORM_PRIMITIVE = ( byte ) 0x00;

    /**
     * A constant indicating the form of the ASN1 tag.
     */
    public static final byte FORM_CONSTRUCTED = ( byte ) 0x20;

    /**
     * A constant indicating the class of the ASN1 object
     */
    public final static int CLASS_UNIVERSAL = 0;

    /**
     * A constant indicating the class of the ASN1 object
     */
    public final static int CLASS_APPLICATION = 1;

    /**
     * A constant indicating the class of the ASN1 object
     */
    public final static int CLASS_CONTEXT = 2;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_EOC = 0;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_BOOLEAN = 1;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_INTEGER = 2;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_BIT_STRING = 3;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_OCTET_STRING = 4;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_NULL = 5;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_OBJECT_IDENTIFIER = 6;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_ENUMERATED = 10;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_UTF8_STRING = 12;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_SEQUENCE = 16;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_SET = 17;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_PRINTABLE_STRING = 19;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_T61_STRING = 20;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_IA5_STRING = 22;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_UTC_TIME = 23;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_GENERALIZED_TIME = 24;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_VISIBLE_STRING = 26;

    /**
     * A constant indicating the universal tag of the ASN1 object
     */
    public final static int TAG_BMP_STRING = 30;

    /**
     * The bit mask for the tag class when the class is universal.
     */
    public final static byte TAG_CLASS_UNIVERSAL = ( byte ) 0x00;

    /**
     * The bit mask for the tag class when the class is application.
     */
    public final static byte TAG_CLASS_APPLICATION = ( byte ) 0x40;

    /**
     * The bit mask for the tag class when the class is context.
     */
    public final static byte TAG_CLASS_CONTEXT = ( byte ) 0x80;

    /**
     * The bit mask for the tag class when the class is private.
     */
    public final static byte TAG_CLASS_PRIVATE = ( byte ) 0xc0;

    /**
     * The bit mask for the tag class when the class is private.
     */
    public final static byte TAG_CLASS_PRIVATE_ALT = ( byte ) 0xc0;

    /**
     * Returns the string name of this Element
     *
     * @return the string name of this Element
     */
    public String getName2();

    /**
     * Return an encoded byte[] of this ASN1Object.
     *
     * @return the encoding of this object as a byte[]
     */
    public byte[] getEncoded();

    /**
     * Returns the value of this element
     *
     * @return the value of this element as a Java object.
     */
    public Object getValue();

    /**
     * If the primitive value of this element matches the alternative
     * value, then return <code>true</code>
     *
     * @return <code>true</code> if the primitive value of this element
     * matches the alternative value; otherwise return <code>false</code>
     */
    public boolean matchesAlt();

    /**
     * Returns the alternative value stored for this element
     *
     * @return the alternative value of this element
     */
    public Object getAltValue();

    /**
     * Returns <code>true</code> if this is a constructed and the length is indefinite
     *
     * @return <code>true</code> if this is a constructed and the length is indefinite;
     * otherwise return <code>false</code>
     */
    public boolean isIndefinite();

    /**
     * Returns <code>true</code> if this element is implicitly tagged.
     *
     * @return <code>true</code> if this element is implicitly tagged;
     * <code>false</code> otherwise.
     */
    public boolean isImplicit();

    /**
     * Returns <code>true</code> if this element is explicitly tagged
     *
     * @return <code>true</code> if this element is explicitly tagged;
     * <code>false</code> otherwise
     */
    public boolean isExplicit();

    /**
     * @return <code>true</code> if this element is optional.
     */
    public boolean isOptional();

    /**
     * the length of the content (in bytes)
     *
     * @return the length of the content
     */
    public int getLength();

    /**
     * Return the tag class
     *
     * @return the tag class of this element
     */
    public byte getTagClass();

    /**
     * <p>Returns FORM_PRIMITIVE for a PRIMITIVE and FORM_CONSTRUCTED for a CONSTRUCTED.
     */
    public int getForm();

    /**
     * <p>Returns  TAG_BOOLEAN = 1, TAG_INTEGER = 2, etc.
     */
    public int getUniversalTag();

    /**
     * Set the tag class.
     *
     * @param tagClass the tag class
     */
    public void setTagClass( byte tagClass );

    /**
     * Set the form to FORM_PRIMITIVE or FORM_CONSTRUCTED.
     *
     * @param form the form of the ASN1Object
     */
    public void setForm( int form );

    /**
     * Sets the object's universal tag.
     *
     * @param universalTag the universal tag of this object
     */
    public void setUniversalTag( int universalTag );

    /**
     * Set the tag number.
     *
     * @param tagNumber the tag number of this element
     */
    public void setTagNumber( int tagNumber );

    /**
     * Sets the name of this object.
     *
     * @param s the name of this object
     */
    public void setName( String s );

    /**
     * Set the form as CONSTRUCTED.
     *
     * @param constructed the new form
     */
    public void setConstructed( boolean constructed );

    /**
     * Set the alternative value stored for this object
     *
     * @param altValue the alternative value of this object
     */
    public void setAltValue( Object altValue );

    /**
     * Sets the value of this object.
     *
     * @param value the value of this object
     */
    public void setValue( Object value );

    /**
     * Decodes this element from the given encoding.
     *
     * @param encoded the byte[] to parse
     */
    public void decode( byte[] encoded );

    /**
     * Sets whether of not the length is indefinite. This only applies
     * when the form is construced.
     *
     * @param indefinite <code>true</code> if this object has
     * indefinite length.
     */
    public void setIndefinite( boolean indefinite );
}
