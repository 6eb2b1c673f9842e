/*
 * Holds an ASN.1 UTCTime as a java.util.Date. decode parses content text of the form YYMMDDhhmm,
 * with optional seconds, followed by Z or a +hhmm or -hhmm offset. encodeContents always writes
 * YYMMDDhhmmssZ in GMT, so a value decoded with an offset re-encodes in GMT. The constructors fix
 * universal class, primitive form and tag 23. The two-argument constructor decodes a byte[] value
 * immediately, whereas setValue takes a Date.
 */
package dorlato.asn1;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtcTimeType extends Asn1Object
{
    private Date date;

    public UtcTimeType( String name )
    {
        super( name );

        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_UTC_TIME );
        this.setTagNumber( Asn1Element.TAG_UTC_TIME );
    }

    /**
     * A value that is not a byte[] is ignored; a byte[] must be a complete encoding starting at
     * its tag byte.
     */
    public UtcTimeType( String name, Object value )
    {
        super( name );

        this.setTagClass( Asn1Element.TAG_CLASS_UNIVERSAL );
        this.setForm( Asn1Element.FORM_PRIMITIVE );
        this.setUniversalTag( Asn1Element.TAG_UTC_TIME );
        this.setTagNumber( Asn1Element.TAG_UTC_TIME );

        if ( value instanceof byte[] )
        {
            this.decode( (byte[]) value );
        }

    }

    /**
     * Demonstration driver that puts ref's bytes behind tag byte 23 and a one-byte length, decodes
     * the result and prints the re-encoding in hex.
     */
    public static void main( String[] args )
    {
        String ref = new String("");
        byte[] data = new byte[2 + ref.length()];
        data[0] = Asn1Element.TAG_UTC_TIME;
        data[1] = (byte) ref.length();
        System.arraycopy(ref.getBytes(), 0, data, 2, ref.length());

        UtcTimeType utctime = new UtcTimeType (ref);
        utctime.decode(data);
        System.out.println(utctime.toString());
        data = utctime.getEncoded();
        for (int i = 0; i < data.length; i++)
            System.out.print(Integer.toString(data[i]&0xff, 16) + " ");
        System.out.println("");
    }

    @Override
    public void decode( byte[] encoded )
    {

        TagInfo tagInfo = readTagInfo( encoded, 0 );

        this.setTagClass( tagInfo.tagClass );
        this.setForm( tagInfo.constructed );
        this.setTagNumber( tagInfo.tagNumber );
        this.setUniversalTag( Asn1Element.TAG_UTC_TIME );

        try
        {
            // The content is decoded with the platform default charset. It needs at least 11
            // characters, because index 10 is read next; a shorter string throws
            // StringIndexOutOfBoundsException, which the catch below does not convert.
            String ds = new String( encoded, tagInfo.contentIndex, tagInfo.contentLength );

            Asn1Object.log( "UTCTime.decode: " + ds );

            String shortString;

            DateFormat dateFormat;

            // Index 10 is the first character after YYMMDDhhmm: a digit there means seconds
            // follow, while text such as YYMMDDhhmmZ has the Z there and parses without seconds.
            char secondsChar = ds.charAt( 10 );

            if ( secondsChar >= '0' && secondsChar <= '9' )
            {
                // This String includes seconds
                Asn1Object.log( "UTCTime.decode: seconds are included" );

                // Only the leading date and time digits are parsed here; the zone suffix is
                // handled separately below.
                shortString = ds.substring( 0, 12 );
                dateFormat = new SimpleDateFormat( "yyMMddHHmmss" );
            }
            else
            {
                Asn1Object.log( "UTCTime.decode: seconds are not included" );

                shortString = ds.substring( 0, 10 );
                dateFormat = new SimpleDateFormat( "yyMMddHHmm" );
            }

            TimeZone timeZone;

            // A Z anywhere in the text selects GMT.
            int parseIndex = ds.indexOf( 'Z' );

            if ( parseIndex != -1 )
            {
                //.. this is UTC
                Asn1Object.log( "UTCTime.decode: using UTC" );
                timeZone = TimeZone.getTimeZone( "GMT" );
            }
            else
            {

                //.. try TimeZones
                parseIndex = ds.indexOf( '+' );

                if ( parseIndex == -1 )
                {
                    parseIndex = ds.indexOf( '-' );

                    if ( parseIndex == -1 )
                    {
                        //.. no timezone is specified
                        Asn1Object.log( "UTCTime.decode: no time zone specified in " + ds );

                        // With no Z, plus or minus, the method returns without setting date, so
                        // any earlier date stays.
                        return;
                    }

                }

                String hours;
                String minutes;

                // Builds a custom zone ID from the sign and four digits, so +0530 becomes
                // GMT+05:30; two hour digits and two minute digits must follow the sign.
                hours = new String( "GMT" + ds.substring( parseIndex, parseIndex + 3 ) );

                minutes = new String( ":" + ds.substring( parseIndex + 3, parseIndex + 5 ) );

                // ds is reused to hold the zone ID; the digits to parse are already in
                // shortString.
                ds = hours.concat( minutes );

                Asn1Object.log( "UTCTime.decode: creating a time zone of " + ds );

                // TimeZone.getTimeZone returns GMT for an ID it cannot understand, so a malformed
                // offset falls back to UTC instead of failing.
                timeZone = TimeZone.getTimeZone( ds );

            }

            dateFormat.setTimeZone( timeZone );
            //.. two-digit years 50..99 are 19YY and 00..49 are 20YY (RFC 5280)
            ( ( SimpleDateFormat ) dateFormat ).set2DigitYearStart( new Date( -631152000000L ) );
            Asn1Object.log( "UTCTime.decode: short string is " + shortString );

            // A ParseException from this call is rethrown as an IllegalArgumentException with it
            // as the cause.
            this.date = dateFormat.parse( shortString );

        }
        catch ( ParseException e )
        {
            throw new IllegalArgumentException( e );
        }

    }

    @Override
    public Object getValue()
    {
        return this.date;
    }

    @Override
    protected byte[] encodeContents()
    {
        //.. the return value
        byte[] ba = null;

        // Returns null when no date is set.
        if ( this.date != null )
        {
            //.. always return a UTC date
            TimeZone timeZone = TimeZone.getTimeZone( "GMT" );
            // Seconds are always written and Z is a literal, so the output is always 13
            // characters, and any fraction of a second is dropped.
            DateFormat dateFormat = new SimpleDateFormat( "yyMMddHHmmss'Z'" );
            dateFormat.setTimeZone( timeZone );
            String s = dateFormat.format( this.date );
            ba = s.getBytes();
        }

        return ba;
    }

    @Override
    public String toString()
    {
        if ( this.date != null )
            return new String( super.toString() + " " + this.date.toString() );
        else
        {
            return new String( super.toString() );
        }

    }

    @Override
    public void setValue( Object o )
    {
        // The cast accepts a Date or null; any other type throws ClassCastException.
        this.date = ( Date ) o;
    }

}
