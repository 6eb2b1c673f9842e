/*
 * Base for ASN.1 elements. It stores the tag class, the tag mode (0 none, 1 implicit, 2 explicit),
 * the tag number in use and the universal number, the constructed and optional flags, and a name.
 * getEncoded builds the tag, length and value bytes around whatever a subclass returns from
 * encodeContents. In the other direction, readTagInfo parses the header at an offset into a
 * TagInfo, which subclasses use in decode to locate the content bytes. readTagInfoChecked first
 * compares the outer and inner lengths of an explicit tag and, on a mismatch, rewrites the tag
 * byte before parsing.
 */
package dorlato.asn1;

import java.math.BigInteger;

abstract class Asn1Object implements Asn1Element
{
    public Asn1Object()
    {

    }

    public Asn1Object(String name)
    {
        this.name = name;
    }

    /**
     * setValue dispatches to the subclass before that subclass's field initializers run, so
     * anything it writes to an initialized subclass field is overwritten afterwards.
     */
    public Asn1Object(String name, Object value)
    {
        this.name = name;
        this.setValue(value);
    }

    @Override
    public void setForm(int form)
    {
        this.tagMode = form;
    }

    @Override
    public void decode(byte[] data)
    {
    }

    @Override
    public void setConstructed(boolean constructed)
    {
        this.constructed = constructed;
    }

    @Override
    public void setUniversalTag(int tag)
    {
        this.defaultTagNumber = tag;
    }

    @Override
    public void setAltValue(Object value)
    {
    }

    @Override
    public String getName2()
    {
        return this.name;
    }

    @Override
    public boolean matchesAlt()
    {
        return false;
    }

    /**
     * Parses the tag byte and the length at offset. The class comes from bits 192, so as a signed
     * byte 0x80 reads as -128 and 0xC0 as -64; the tag number is the low five bits of that single
     * byte. Example for A0 03 02 01 05 at offset 0: the class is -128 and the constructed bit is
     * set, so constructed becomes 2 and offset moves to 2. objectType is then 2, the inner length
     * byte 01 gives contentLength 1, and contentIndex is 4.
     */
    protected TagInfo readTagInfo(byte[] data, int offset)
    {
        TagInfo info = new TagInfo();
        info.tagIndex = offset;
        info.tagClass = (byte)(data[offset] & 192);
        info.tagNumber = data[offset] & 31;
        // Only logs the class, and log discards the message.
        switch (info.tagClass)
        {
            case 0:
                break;
            case 64:
                log("Application class");
                break;
            case -128:
                log("Context class");
                break;
            case -64:
                log("Private class");
                break;
        }

        // A constructed non-universal tag is read as explicit. The offset steps past the outer tag
        // and its length (one byte in short form, one plus the count in long form), so the fields
        // set below describe the inner element.
        if ((data[offset] & 32) != 0)
        {
            if (info.tagClass != 0)
            {
                info.constructed = 2;
                offset++;
                if ((data[offset] & 128) == 0)
                {
                    offset++;
                }
                else
                {
                    offset += (data[offset] & 127) + 1;
                }
            }
        }
        else if (info.tagClass != 0)
        {
            // A primitive non-universal tag is read as implicit, and objectType stays unset
            // because the first byte carries the context tag instead of the element's own type.
            info.constructed = 1;
        }

        // tag of the object itself, or of the inner object of an explicit tag
        if (info.constructed != 1)
        {
            info.objectType = data[offset] & 31;
        }

        switch (info.constructed)
        {
            case 1:
                log("Implicit tag " + info.tagNumber);
            case 2:
                log("Explicit tag " + info.tagNumber);
                break;
            default:
                break;
        }

        offset++;
        // A set high bit means long form: the low seven bits count the length bytes that follow,
        // read big-endian, so 82 01 00 gives 256. Otherwise the low seven bits are the length
        // itself.
        if ((data[offset] & 128) != 0)
        {
            info.contentLength = 0;
            int lengthBytes = data[offset] & 127;
            offset++;
            for (int i = 0; i < lengthBytes; i++)
            {
                info.contentLength <<= 8;
                info.contentLength |= data[offset++] & 255;
            }
        }
        else
        {
            info.contentLength = data[offset++] & 127;
        }

        // contentIndex plus contentLength is where the next element starts, which is how the
        // decode loops in subclasses step through children.
        info.contentIndex = offset;
        return info;
    }

    /**
     * Acts only when the first byte is constructed and non-universal; otherwise it just delegates
     * to readTagInfo. For A0 03 02 01 05, the outer length is 3, the inner content length is 1,
     * and the inner header is 2 bytes. Since 3 - 1 equals 2, lengthError is cleared. With an outer
     * length of 05, 5 - 1 differs from 2, so the tag byte is rewritten before parsing.
     */
    protected TagInfo readTagInfoChecked(byte[] data, int offset)
    {
        TagInfo info = new TagInfo();
        info.tagIndex = offset;
        info.tagClass = (byte)(data[offset] & 192);
        info.tagNumber = data[offset] & 31;
        if ((data[offset] & 32) != 0 && info.tagClass != 0)
        {
            info.constructed = 2;  // this states that the tag is explicit
            int step;
            int lengthIndex = offset + 1;
            if ((data[lengthIndex] & 128) == 0)
            {
                step = 2;
            }
            else
            {
                step = (data[lengthIndex] & 127) + 1 + 1;  // jump to next tag, count this tag and the length byte
            }
            int newPos = offset + step;

            //get "up to" length
            info.contentLength = 0;
            // newPos points at the inner tag, so newPos + 1 is the inner length byte.
            if ((data[newPos + 1] & 128) != 0)
            {
                info.contentLength = 0;
                int innerLengthBytes = data[newPos + 1] & 127;
                newPos += 2;
                for (int i = 0; i < innerLengthBytes; i++)
                {
                    info.contentLength <<= 8;
                    info.contentLength |= data[newPos++] & 255;
                }
            }
            else
            {
                info.contentLength = data[newPos + 1] & 127;
                newPos += 2;
            }

            // check "up to" with length from length byte
            int testLength = 0;
            int pos = offset + 2;
            if ((data[lengthIndex] & 128) != 0)
            {
                int outerLengthBytes = data[lengthIndex] & 127;
                for (int i = 0; i < outerLengthBytes; i++)
                {
                    testLength <<= 8;
                    testLength |= data[pos++] & 255;
                }
            }
            else
            {
                testLength = data[lengthIndex] & 127;
            }

            // pos now sits at the inner tag and newPos at the inner contents, so realLen is the
            // size of the inner tag and length bytes.
            int realLen = newPos - pos;

            // lengths do not match: treat the object as a SEQUENCE
            if ((testLength - info.contentLength) != realLen)
            {
                // This writes into the caller's array. With first byte 48 the class is universal,
                // so readTagInfo no longer treats it as explicit and takes the outer length as the
                // content length.
                data[offset] = 48;
                this.lengthError = true;
            }
            else
            {
                this.lengthError = false;
            }

        }

        return this.readTagInfo(data, offset);
    }

    /**
     * The flag that setIndefinite sets; the element classes set it on their OPTIONAL and DEFAULT members.
     */
    @Override
    public boolean isIndefinite()
    {
        return this.optional;
    }

    @Override
    public void setTagClass(byte tagClass)
    {
        this.tagClass = tagClass;
    }

    /**
     * Reads the same flag as isIndefinite; setIndefinite is its only setter here.
     */
    @Override
    public boolean isOptional()
    {
        return this.optional;
    }

    /**
     * A null contents gives a single zero byte, and lengths below 128 fit in one byte. Longer
     * lengths use the long form: the BigInteger bytes have a leading sign byte dropped and are
     * prefixed with 0x80 plus the byte count. So 300 gives 82 01 2C, and 200 gives 00 C8 from
     * BigInteger, trimmed to C8, then 81 C8.
     */
    protected byte[] encodeLength(byte[] contents)
    {
        if (contents == null)
        {
            return new byte[] { 0 };
        }
        else
        {
            int length = contents.length;
            if (length < 128)
            {
                return new byte[] { (byte)length };
            }
            else
            {
                String lengthText = Integer.toString(length);
                BigInteger lengthValue = new BigInteger(lengthText);
                byte[] lengthBytes = lengthValue.toByteArray();
                if (lengthBytes[0] == 0)
                {
                    byte[] trimmed = new byte[lengthBytes.length - 1];
                    System.arraycopy(lengthBytes, 1, trimmed, 0, trimmed.length);
                    lengthBytes = trimmed;
                }

                byte[] result = new byte[lengthBytes.length + 1];
                result[0] = (byte)(lengthBytes.length | -128);
                System.arraycopy(lengthBytes, 0, result, 1, lengthBytes.length);
                return result;
            }
        }
    }

    /**
     * Same hex layout as Asn1Any.toString, written to standard output and ended with a newline.
     */
    protected void printBytes(byte[] data)
    {
        int count = 0;

        int value;
        for(int index = 0; index < data.length; ++index)
        {
            value = data[index] & 255;
            if (value < 16)
            {
                System.out.print("0" + Integer.toString(value, 16) + " ");
            }
            else
            {
                System.out.print(Integer.toString(value, 16) + " ");
            }

            if (++count % 8 == 0)
            {
                System.out.print(" ");
            }

            if (count % 16 == 0)
            {
                System.out.println("");
            }
        }

        System.out.println("");
    }

    /**
     * Subclasses supply the content bytes here. getEncoded only tolerates the null default when
     * the element is optional.
     */
    protected byte[] encodeContents()
    {
        return null;
    }

    /**
     * Unless overridden, the alternate value is the current value.
     */
    @Override
    public Object getAltValue()
    {
        return this.getValue();
    }

    @Override
    public byte getTagClass()
    {
        return this.tagClass;
    }

    @Override
    public int getForm()
    {
        return this.tagMode;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean isExplicit()
    {
        return this.tagMode == 2;
    }

    /**
     * Returns the universal tag number stored by setUniversalTag.
     */
    @Override
    public int getLength()
    {
        return this.defaultTagNumber;
    }

    /**
     * Builds a label from the class, tag mode, type and name. For example, a context-class
     * explicit element with tagNumber 3 named x gives "[Context Explicit 3 x]". For universal
     * elements, tag 6 and unlisted numbers add no type word.
     */
    @Override
    public String toString()
    {
        String text = new String("[");
        switch (this.tagClass)
        {
            case -128:
                text = text.concat("Context ");
                break;
            case -64:
                text = text.concat("Private ");
                break;
            case 64:
                text = text.concat("Application ");
                break;
            default:
                text = text.concat("Universal ");
        }

        switch (this.tagMode)
        {
            case 1:
                text = text.concat("Implicit ");
                break;
            case 2:
                text = text.concat("Explicit ");
        }

        if (this.tagClass == 0)
        {
            switch (this.tagNumber)
            {
                case 2:
                    text = text.concat("Integer");
                    break;
                case 3:
                    text = text.concat("Bit string");
                    break;
                case 4:
                    text = text.concat("Octet string");
                    break;
                case 5:
                    text = text.concat("NULL");
                    break;
                case 6:
                    text = text.concat("");
                    break;
                case 16:
                    text = text.concat("Sequence");
                    break;
                case 17:
                    text = text.concat("Set");
                    break;
                case 19:
                    text = text.concat("Printable\tstring");
                    break;
                case 20:
                    text = text.concat("T61 string");
                    break;
                case 22:
                    text = text.concat("IA5 string");
                    break;
                case 23:
                    text = text.concat("UTC Time");
            }
        }
        else
        {
            text = text.concat(Integer.toString(this.tagNumber));
        }

        text = text.concat(" " + this.getName2() + "]");
        return text;
    }

    /**
     * Returns the tag number in use, which Asn1Set.decode compares against parsed tag numbers.
     */
    @Override
    public int getUniversalTag()
    {
        return this.tagNumber;
    }

    @Override
    public void setTagNumber(int tagNumber)
    {
        this.tagNumber = tagNumber;
    }

    @Override
    public boolean isImplicit()
    {
        return this.tagMode == 1;
    }

    @Override
    public void setIndefinite(boolean optional)
    {
        this.optional = optional;
    }

    /**
     * A non-optional element must get non-null contents from encodeContents, since their length is
     * read below. Tag numbers are ORed into one byte, so they must fit in the low five bits.
     * Example for an explicit context tag 0 with defaultTagNumber 2 and two content bytes: the
     * inner part is 02 02 xx xx, and the result is A0 04 02 02 xx xx.
     */
    @Override
    public byte[] getEncoded()
    {
        byte[] contents = this.encodeContents();
        if (contents == null && this.isOptional())
        {
            log("BaseASN1Object." + this.getName2() + ".getEncoded: no contents for optional field, returning null");
            return null;
        }
        else
        {
            byte[] length = this.encodeLength(contents);
            byte[] encoded = new byte[1 + length.length + contents.length];
            if (this.tagMode == 0)
            {
                // With no tagging, the written number falls back to the universal one, which also
                // changes what getUniversalTag reports afterwards.
                this.tagNumber = this.defaultTagNumber;
            }

            if (this.tagMode == 2)
            {
                // For an explicit tag the inner element keeps its universal number and class 0;
                // the context tag goes only on the outer wrapper.
                encoded[0] = (byte)this.defaultTagNumber;
            }
            else
            {
                encoded[0] = (byte)(this.tagClass | this.tagNumber);
            }

            if (this.constructed)
            {
                encoded[0] = (byte)(encoded[0] | 32);
            }

            System.arraycopy(length, 0, encoded, 1, length.length);
            System.arraycopy(contents, 0, encoded, 1 + length.length, contents.length);
            // The outer tag always carries the constructed bit, and its length covers the whole
            // inner encoding.
            if (this.tagMode == 2)
            {
                byte[] outerLength = this.encodeLength(encoded);
                byte[] wrapped = new byte[1 + outerLength.length + encoded.length];
                wrapped[0] = (byte)(32 | this.tagClass | this.tagNumber);
                System.arraycopy(outerLength, 0, wrapped, 1, outerLength.length);
                System.arraycopy(encoded, 0, wrapped, 1 + outerLength.length, encoded.length);
                encoded = wrapped;
            }

            return encoded;
        }
    }

    /**
     * The body is empty, so every log message in this package is discarded.
     */
    protected static void log(String message)
    {
    }

    protected byte tagClass = 0;
    /**
     * Tag mode: 0 none, 1 implicit, 2 explicit; isImplicit and isExplicit test these values.
     */
    protected int tagMode = 0;
    protected int tagNumber = -1;
    protected int defaultTagNumber = -1;
    protected boolean constructed = false;
    protected boolean optional = false;
    private String name;
    private static final boolean debug = false;
    /**
     * Set by readTagInfoChecked when the outer length of an explicit tag disagrees with the inner
     * header and content.
     */
    protected boolean lengthError;


}
