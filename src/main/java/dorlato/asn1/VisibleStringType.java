/*
 * Holds an ASN.1 VisibleString as a Java String. decode turns the content octets into text and
 * encodeContents turns the text back into bytes, both with the platform default charset. Once text
 * is set, toString returns just that text.
 */
package dorlato.asn1;

/**
 * An ASN.1 Visible String
 * 
 *
 */
public class VisibleStringType extends Asn1Object
{
    private String text;

    public VisibleStringType( String name )
    {
        super( name );

        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_VISIBLE_STRING );
        this.setTagNumber( Asn1Element.TAG_VISIBLE_STRING );
    }

    /**
     * Only a String value is kept; other types leave text null.
     */
    public VisibleStringType( String name, Object value )
    {
        super( name );
        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );

        this.setUniversalTag( Asn1Element.TAG_VISIBLE_STRING );
        this.setTagNumber( Asn1Element.TAG_VISIBLE_STRING );

        this.setValue( value );
    }

    public static void main( String[] args )
    {
        VisibleStringType vis = new VisibleStringType("TestVisibleString", "Test string");
        System.out.println(vis.toString());
        byte[] ba = vis.getEncoded();
        for (int i = 0; i < ba.length; i++)
            System.out.println(Integer.toString(ba[i]&0xff, 16));
    }

    @Override
    public void decode( byte[] encoded )
    {

        TagInfo tagInfo = readTagInfo( encoded, 0 );

        this.setTagClass( tagInfo.tagClass );
        this.setForm( tagInfo.constructed );
        this.setTagNumber( tagInfo.tagNumber );
        // The universal tag stays VisibleString even if the input carried another class or tag
        // number.
        this.setUniversalTag( Asn1Element.TAG_VISIBLE_STRING );

        // Takes contentLength bytes from contentIndex; trailing input bytes are ignored, and the
        // platform default charset maps them to characters.
        this.text = new String( encoded, tagInfo.contentIndex, tagInfo.contentLength );
    }

    @Override
    public Object getValue()
    {
        return ( Object ) this.text;
    }

    @Override
    protected byte[] encodeContents()
    {
        // Uses the platform default charset; text must have been set or decoded first.
        return ( this.text.getBytes() );
    }

    @Override
    public String toString()
    {
        if ( this.text != null )
        {
            return this.text;
        }
        else
        {
            return new String( super.toString() );
        }

    }

    @Override
    public void setValue( Object newValue )
    {
        if ( newValue instanceof String )
        {
            // Other types and null are ignored, leaving the current text in place.
            this.text = ( String ) newValue;
        }

    }

}
