/*
 * Holds an ASN.1 OCTET STRING as a raw byte array. decode copies the array out of the content
 * octets, and encodeContents returns it unchanged. setValue and getValue share the array reference
 * without copying. Both the constructors and decode record OCTET STRING as the universal tag,
 * while decode takes class, form and tag number from the input.
 */
package dorlato.asn1;

public class OctetStringType extends Asn1Object
{
    /**
     * The byte array that contains the value
     */
    private byte[] bytes;

    public OctetStringType()
    {
        super("");

        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_OCTET_STRING );
        this.setTagNumber( Asn1Element.TAG_OCTET_STRING );
    }

    public OctetStringType( String name )
    {
        super( name );
        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_OCTET_STRING );
        this.setTagNumber( Asn1Element.TAG_OCTET_STRING );
    }

    /**
     * A value that is not a byte[] is ignored, leaving bytes null.
     */
    public OctetStringType( String name, Object value )
    {
        super( name );
        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_OCTET_STRING );
        this.setTagNumber( Asn1Element.TAG_OCTET_STRING );

        if ( value instanceof byte[] )
        {
            this.setValue( value );
        }

    }

    /**
     * Demonstration driver with tag byte 4 and length 6 in an eight-byte array, so the content is
     * the six bytes at indexes 2 to 7, the last of which stays zero.
     */
    public static void main( String[] args )
    {
        byte[] ba = new byte[8];
        ba[0] = 4;
        ba[1] = 6;
        ba[2] = 100;
        ba[3] = 97;
        ba[4] = 116;
        ba[5] = 105;
        ba[6] = 100;

        OctetStringType octstring = new OctetStringType( "TestOctetString" );
        octstring.decode(ba);
        System.out.println(octstring.toString());
        byte[] ba2 = octstring.getEncoded();
        for (int i = 0; i < ba2.length; i++)
            System.out.println(Integer.toString(ba2[i]&0xff, 16));
    }

    @Override
    public void decode( byte[] encoded )
    {

        TagInfo tagInfo = readTagInfo( encoded, 0 );

        this.setTagClass( tagInfo.tagClass );
        this.setForm( tagInfo.constructed );
        this.setTagNumber( tagInfo.tagNumber );
        // The universal tag is reset to OCTET STRING even when the tag number just read is a
        // context or application one.
        this.setUniversalTag( Asn1Element.TAG_OCTET_STRING );

        // A fresh array is made on each decode, so later changes to encoded do not reach the
        // value.
        this.bytes = new byte[tagInfo.contentLength];

        System.arraycopy( encoded, tagInfo.contentIndex, this.bytes, 0, tagInfo.contentLength );
    }

    @Override
    public Object getValue()
    {
        // Returns the internal array itself, so changes made by the caller alter what is later
        // encoded.
        return (Object)this.bytes;
    }

    @Override
    protected byte[] encodeContents()
    {
        // A null value is only logged; null is still returned as the content.
        if ( this.bytes == null )
        {
            Asn1Object.log( "OctetString.getContentEncoding: value is null!" );
        }

        return this.bytes;
    }

    @Override
    public String toString()
    {
        if ( this.bytes != null )
        {
            return new String( super.toString() + " length =\t" + this.bytes.length );
        }
        else
        {
            return new String( super.toString() );
        }

    }

    @Override
    public void setValue( Object o )
    {
        Asn1Object.log("OctetString.setValue: setting value to " + o );

        // Stores the reference without copying; a non-byte[] argument throws ClassCastException,
        // and null clears the value.
        bytes = (byte[]) o;
    }
}
