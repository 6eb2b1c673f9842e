/*
 * Represents an ASN.1 ENUMERATED element whose value is a BigInteger, read from and written as
 * two's-complement content bytes. The constructors fix universal class, primitive form and tag 10.
 * decode then overwrites the class, form and tag number with what the input carries.
 * encodeContents returns only the content bytes, with no tag or length. A second, expected value
 * is kept apart: getValue falls back to it when nothing has been decoded or set, and matchesAlt
 * compares the two.
 */
package dorlato.asn1;

import java.math.BigInteger;

public class EnumeratedType extends Asn1Object
{
    /**
     * Holds the value from decode or setValue; it stays null until one of them runs, and
     * encodeContents needs it set.
     */
    private BigInteger value;
    /**
     * Holds the expected value, which matchesAlt compares against and getValue returns only while
     * value is null.
     */
    private BigInteger altValue;

    public EnumeratedType()
    {
        super( "" );

        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_ENUMERATED );
        this.setTagNumber( Asn1Element.TAG_ENUMERATED );
    }

    public EnumeratedType( String name )
    {
        super( name );

        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_ENUMERATED );
        this.setTagNumber( Asn1Element.TAG_ENUMERATED );
    }

    /**
     * initialValue goes through setValue, so only a BigInteger or a decimal String is stored; any
     * other type leaves value null.
     */
    public EnumeratedType( String name, Object initialValue )
    {
        super( name );
        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );

        this.setUniversalTag( Asn1Element.TAG_ENUMERATED );
        this.setTagNumber( Asn1Element.TAG_ENUMERATED );

        this.setValue( initialValue );
    }

    /**
     * Demonstration driver that decodes hand-built arrays with tag byte 2 and a one-byte length.
     * ba1 has a single zero content byte and decodes to 0. ba2 has content 0x00 0x80 and decodes
     * to 128, because the leading zero keeps the sign positive. It then prints the re-encoding in
     * hex.
     */
    public static void main( String[] args )
    {
        byte[] ba1 = new byte[3];
        ba1[0] = Asn1Element.TAG_INTEGER;
        ba1[1] = 1;

        byte[] ba2 = new byte[4];
        ba2[0] = Asn1Element.TAG_INTEGER;
        ba2[1] = 2;
        ba2[3] = ( byte ) 0x80;

        byte[] ba3 = {};

        EnumeratedType itype = new EnumeratedType( "TestInteger" );
        itype.decode(ba1);
        System.out.println(itype.toString());
        itype.decode(ba3);
        System.out.println(itype.toString());
        itype.decode(ba3);
        System.out.println(itype.toString());
        itype.decode(ba2);
        System.out.println(itype.toString());
        itype.decode(ba3);
        System.out.println(itype.toString());
        byte[] ba = null;
        ba = itype.getEncoded();

        for (int i = 0; i < ba.length; i++)
            System.out.println(Integer.toString(ba[i]&0xff, 16));

        itype.decode(ba3);
        System.out.println(itype.toString());

        ba = itype.getEncoded();

        for (int i = 0; i < ba.length; i++)
            System.out.println(Integer.toString(ba[i]&0xff, 16));

        // With an argument, prints the length and the signed bytes of BigInteger.toByteArray for
        // that decimal number; for example, 128 gives length 2 and the bytes 0 and -128.
        if ( args.length > 0 )
        {

            BigInteger bigInt = new BigInteger( args[0] );

            ba = bigInt.toByteArray();

            System.out.println( Integer.toString( ba.length ) );

            for ( int ii = 0; ii < ba.length; ++ii )
            {
                System.out.println( Integer.toString( ba[ii] ) );
            }

        }

    }

    @Override
    public void decode( byte[] encoded )
    {

        // Reading starts at index 0, so encoded must begin with this element's own tag byte.
        TagInfo tagInfo = readTagInfo( encoded, 0 );

        this.setTagClass( tagInfo.tagClass );
        this.setForm( tagInfo.constructed );
        this.setTagNumber( tagInfo.tagNumber );

        // Exactly contentLength bytes are copied from contentIndex; any bytes after that in
        // encoded are ignored.
        byte[] data = new byte[tagInfo.contentLength];

        System.arraycopy( encoded, tagInfo.contentIndex, data, 0, tagInfo.contentLength );

        // BigInteger(byte[]) reads big-endian two's complement, so 0xFF gives -1 and 0x00 0xFF
        // gives 255; a zero-length content array throws NumberFormatException.
        this.value = new BigInteger( data );
    }

    @Override
    public void setAltValue( Object newValue )
    {
        // Accepts a BigInteger or a decimal String; any other type, including null, leaves the
        // previous expected value in place.
        if ( newValue instanceof BigInteger )
        {
            this.altValue = ( BigInteger ) newValue;
        }

        if ( newValue instanceof String )
        {
            this.altValue = new BigInteger( ( String ) newValue );
        }

    }

    @Override
    public boolean matchesAlt()
    {

        // With no expected value there is nothing to match, so the result is false even when a
        // value exists.
        if ( this.altValue == null )
        {
            return false;
        }

        // A missing value counts as a match, so an element that was never decoded or set passes
        // whenever an expected value exists.
        if ( this.value == null && this.altValue != null )
        {
            return true;
        }

        // BigInteger.equals compares numerically; for example, a value of 5 matches an expected
        // value set from the String 005.
        return ( this.value != null && this.altValue != null && this.value.equals( this.altValue ) );
    }

    @Override
    public Object getValue()
    {
        // The decoded or set value comes first, then the expected value; the result is null only
        // when both are unset.
        Object returnObj = null;

        if ( this.value != null )
        {
            returnObj = this.value;

        }
        else if ( this.altValue != null )
        {
            returnObj = this.altValue;
        }
        return returnObj;
    }

    @Override
    protected byte[] encodeContents()
    {
        // Writes the minimal two's-complement form, so 127 gives 0x7F and 128 gives 0x00 0x80;
        // value must have been decoded or set first.
        return this.value.toByteArray();
    }

    @Override
    public Object getAltValue()
    {
        return this.altValue;
    }

    @Override
    public String toString()
    {
        if ( this.value != null )
        {
            return new String( super.toString() + " value = " + this.value.toString() );
        }
        else
        {
            return new String( super.toString() );
        }

    }

    @Override
    public void setValue( Object newValue )
    {
        // Anything other than a BigInteger or String, including null, is ignored and the current
        // value is kept.
        if ( newValue instanceof BigInteger )
        {
            this.value = ( BigInteger ) newValue;
        }
        else if ( newValue instanceof String )
        {
            this.value = new BigInteger( ( String ) newValue );
        }

    }

}
