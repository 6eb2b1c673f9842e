/*
 * Implements an ASN.1 SET OF: a list of elements of one component class, whose encodings are
 * concatenated in ascending unsigned byte order to form the set's content. addComponent admits
 * only instances of exactly that class, unless the class is Asn1Any. decode creates a new instance
 * of it by reflection for each embedded component. encodeContents encodes every element, orders
 * the encodings and joins them. The class is its own Comparator over encoded byte arrays, used for
 * the final sort; equals compares the resulting content bytes.
 */
package dorlato.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * <p><code>SetOfType</code> extends <code>Asn1Object</code> to provide an ASN SetOf.
 * SetOf is a collection of components of the same type that are encoded in
 * ascending order of their encodings.
 * </p>
 * <p> A <code>SetOfType</code> should be constructed with the component class.
 * </p>
 */
public class SetOfType
extends Asn1Object
implements Comparator
{
    /** a variable length vector of elements */
    private Vector elements = new Vector();
    
    /**
     * This class is instantiated for each component in decode and serves as addComponent's
     * exact-class filter; Asn1Any turns the filter off.
     */
    private Class componentClass;

    /**
     * With Asn1Any as the component class, addComponent accepts an element of any class.
     */
    public SetOfType(String name)
    {
        super(name);
        this.setTagClass(Asn1Element.TAG_CLASS_UNIVERSAL);
        this.setForm(Asn1Element.FORM_PRIMITIVE);
        this.setUniversalTag(Asn1Element.TAG_SET);
        this.setTagNumber(Asn1Element.TAG_SET);
        this.setConstructed(true);
        // no component class given: components are decoded as ANY
        this.componentClass = Asn1Any.class;
    }

    /**
     * component may be a Class or a sample instance whose runtime class is used; decode needs that
     * class to have a public no-argument constructor.
     */
    public SetOfType(
        String name,
        Object component)
    {
        super(name);

        this.setTagClass(Asn1Element.TAG_CLASS_UNIVERSAL);
        this.setForm(Asn1Element.FORM_PRIMITIVE);
        this.setUniversalTag(Asn1Element.TAG_SET);
        this.setTagNumber(Asn1Element.TAG_SET);
        this.setConstructed(true);

        if (component instanceof Class)
        {
            this.componentClass = (Class) component;
        }
        else
        {
            this.componentClass = component.getClass();
        }
    }

    /**
     * Demonstration driver that adds the integers 9 and 4 in that order; the encoding puts 4
     * first, because 02 01 04 sorts before 02 01 09.
     */
    public static void main(String[] args)
    {
        try
        {
			Asn1Object.log("SetOf.main: creating a new SetOf");
			SetOfType so = new SetOfType("setOf", IntegerType.class);
			Asn1Object.log("SetOf.main: adding integers");
			so.addComponent(new IntegerType("", "9"));
			so.addComponent(new IntegerType("", "4"));
			Asn1Object.log("SetOf.main: decoding");
			byte[] b = so.getEncoded();
			for (int i = 0; i < b.length; i++)
				System.out.print(Integer.toString(b[i]&0xff, 16) + " ");
			System.out.println("");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

    }

    @Override
    public void decode(byte[] encoded)
    {
        TagInfo tagInfo = readTagInfo(encoded, 0);
        this.setTagClass(tagInfo.tagClass);
        this.setForm(tagInfo.constructed);
        this.setTagNumber(tagInfo.tagNumber);

        Asn1Object.log("Set.decode: " + this.toString());
        Asn1Object.log("Set.decode: tagInfo =\n" + tagInfo.toString() + "\n");

        // Components are read one after another from contentIndex up to contentIndex plus
        // contentLength.
        int i = tagInfo.contentIndex;

        // Components are named after the set, followed by a dot and a 1-based position, such as
        // setOf.1 and setOf.2.
        int componentIndex = 1;

        while (i < tagInfo.contentIndex + tagInfo.contentLength)
        {
            TagInfo componentInfo = readTagInfo(encoded, i);

            Asn1Object.log(
                "SequenceOf.decode: "
                    + this.getName2()
                    + " decoding component specified by:\n"
                    + componentInfo.toString());

            try
            {
                // newInstance needs a public no-argument constructor on the component class.
                Asn1Element element = (Asn1Element) this.componentClass.newInstance();

                element.setName(this.getName2() + "." + componentIndex++);
                Asn1Object.log(
                    "SequenceOf.decode: added component "
                        + element.getName2());

                // The element is added before it is decoded; since it was created from
                // componentClass, it always passes addComponent's class check.
                this.addComponent(element);

                // copy the whole component (tag, length and content)
                int length = componentInfo.contentIndex+componentInfo.contentLength
                           - componentInfo.tagIndex;
                // The length covers tag, length octets and content; for example, a tag at 2 with
                // one content byte at 4 gives 4 + 1 - 2 = 3 bytes.
                byte[] b   = new byte[length];
                System.arraycopy(encoded, componentInfo.tagIndex, b, 0, length);
                // Each component decodes from its own copy starting at its tag byte, because the
                // decode methods read the tag at index 0.
                element.decode(b);


Asn1Object.log(
    "SequenceOf.decode: done: "
        + element.toString());

            }
            catch (Exception e)
            {
                // On any failure the stack trace is printed and decoding stops; components already
                // added stay in the list, and later ones are skipped.
                e.printStackTrace();

                return;
            }

            // Moves to the first byte after this component's content.
            i = componentInfo.contentIndex + componentInfo.contentLength;

        }

    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Object o1, Object o2)
    {
        // Compares encodings as unsigned bytes, so 0x80 sorts after 0x7F even though it is
        // negative as a Java byte. When one array is a prefix of the other, the shorter sorts
        // first.
        byte[] ba1 = (byte[]) o1;

        byte[] ba2 = (byte[]) o2;

        int length;
        length = (ba1.length < ba2.length) ? ba1.length : ba2.length;
        for (int i = 0; i < length; i++)
        {
            byte b1 = ba1[i];
            byte b2 = ba2[i];
            if ((b1&0xff) < (b2&0xff))
                return -1;
            else if ((b1&0xff) > (b2&0xff))
                return 1;
        }
            
        if (ba1.length < ba2.length)
        	return -1;
        else if (ba1.length > ba2.length)
            return 1;
        else
            return 0;
    }

    @Override
    public Object getValue()
    {
        // Returns the live element list, so changes made by the caller affect later encoding.
        return (Object) this.elements;
    }

    /**
     *  @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SetOfType)
        {
            // the elements are encoded in sorted order, so equal contents encode alike
            return Arrays.equals(this.encodeContents(), ((SetOfType) other).encodeContents());
        }
        // Anything that is not a SetOfType, including null, is unequal.
        return false;
    }

    @Override
    protected byte[] encodeContents()
    {
        // v collects the encodings of all elements. Each is first placed by an insertion scan, and
        // the whole list is then sorted with compare, so the final order comes from the sort.
        Vector v = new Vector(elements.size());

        byte[] ba;
        int tlen = 0;
        for (int i = 0; i < elements.size(); i++)
        {
            // encode the ith element
            ba =
                ((Asn1Element) elements.elementAt(i)).getEncoded();

            // insert into v at appropriate index
            boolean inserted = false;

            // The scan puts ba before the first earlier encoding that it is lower than at the
            // first differing unsigned byte, or that it is a proper prefix of. Otherwise ba is
            // appended.
            for (int j = 0; j < i; j++)
            {
                boolean greater = false;
                byte[] jBa = (byte[]) v.elementAt(j);

                int length;
                length = (ba.length < jBa.length) ? ba.length : jBa.length;
                int k;
                for (k = 0; k < length; k++)
                {
                    byte iByte = ba[k];
                    byte jByte = jBa[k];
                    if ((iByte&0xff) < (jByte&0xff))
                    {
                        v.insertElementAt(ba, j);
                        inserted = true;
                        break;
                    }
                    else if ((iByte&0xff) > (jByte&0xff))
                    {
                    	
						greater = true;
						break;
                    }
                }

                if (inserted)
                    break;
                   
                if (!inserted)
                	if (!greater)
                        if (ba.length < jBa.length)
                        {
                            v.insertElementAt(ba, j);
                            inserted = true;
                            break;
                        }
            }

            if (!inserted)
                v.addElement(ba);
            
            // tlen sums the encoding lengths so the output array is sized exactly; for example,
            // two three-byte encodings give 6.
            tlen += ba.length;
        }

        // convert elements into into a byte string
        byte[] bytes = new byte[tlen];
        // Sorting with this comparator gives ascending order, and duplicate encodings are all
        // kept.
        Collections.sort(v, this);

        int enci = 0;
        for (int i = 0; i < v.size(); i++)
        {
            byte[] jBytes;
            jBytes = (byte[])v.elementAt(i);
            System.arraycopy(jBytes, 0, bytes, enci, jBytes.length);
            enci += jBytes.length;
        }

        // An empty set yields a zero-length array.
        return bytes;
    }
    /**
     * Adds a component
     */
    public void addComponent(Asn1Element rd)
    {
        // Requires an exact class match, so subclasses and mismatched elements are dropped without
        // notice; Asn1Any accepts any element.
        if (this.componentClass == Asn1Any.class || rd.getClass().equals(this.componentClass))
        {
            this.elements.addElement(rd);
        }
    }

    /**
     * Find a component by name
     *
     * @param s the name of the component to return
     */
    public Asn1Element findComponentByName(String s)
    {
        // Linear search in list order with case-insensitive names. Unnamed elements are skipped,
        // the first match is returned, and null is returned when nothing matches.
        for (int i = 0; i < this.elements.size(); i++)
        {
            Asn1Element rd =
                (Asn1Element) this.elements.elementAt(i);
            String s2 = rd.getName2();
            if (s2 == null)
            {
                continue;
            }
            if (s2.equalsIgnoreCase(s))
            {
                return rd;
            }
        }
        return null;
    }

    /**
     * Provide a string representation of this object.
     *
     * @return the string representation of the base object.
     */
    @Override
    public String toString()
    {
        return new String(super.toString() );
    }

    @Override
    public void setValue( Object newValue )
    {
        // Replaces the list with the given Vector itself, not a copy, without applying the
        // componentClass check; other types are ignored.
        if (newValue instanceof Vector)
        {
        	elements = (Vector) newValue;
        }
    }

}
