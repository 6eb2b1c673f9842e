/*
 * SET element with universal tag 17, encoded as constructed, holding an ordered Vector of
 * component elements. decode walks the encoded children and hands each one to the first unfilled
 * component whose tag class and number match, or whose universal tag is 0. Components must
 * therefore be added through addComponent or setValue before decode. encodeContents concatenates
 * the children's encodings sorted by first byte using compare. findByName looks components up by
 * name, ignoring case.
 */
package dorlato.asn1;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Asn1Set extends Asn1Object implements Comparator {
    public Asn1Set() {
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(17);
        this.setTagNumber(17);
        this.setConstructed(true);
    }

    public Asn1Set(String name) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(17);
        this.setTagNumber(17);
        this.setConstructed(true);
    }

    public Asn1Set(String name, Object value) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(17);
        this.setTagNumber(17);
        this.setConstructed(true);
        this.setValue(value);
    }

    /**
     * Builds a set of two named components, decodes a hand-built buffer into them, and looks them
     * up by name. The lookup ignores case, so "modulus" finds "Modulus". It then re-encodes the
     * set and prints the bytes in hex.
     */
    public static void demo(String[] args) {
        Asn1Set set = new Asn1Set("Set");
        IntegerType exponent = new IntegerType("PublicExponent");
        IntegerType modulus = new IntegerType("Modulus");
        set.addComponent(exponent);
        set.addComponent(modulus);
        byte[] data = new byte[10];
        data[0] = 48;
        data[1] = 8;
        data[2] = 2;
        data[3] = 1;
        data[4] = 16;
        data[5] = 2;
        data[6] = 3;
        data[7] = 1;
        data[9] = 1;
        set.decode(data);
        Asn1Element component = set.findByName("PublicExponent");
        System.out.println("\nPublicExponent = " + component.getValue().toString());
        component = set.findByName("modulus");
        System.out.println("\nModulus =\t" + component.getValue().toString());
        data = set.getEncoded();

        for(int index = 0; index < data.length; ++index) {
            System.out.print(Integer.toString(data[index] & 255, 16) + "\t");
        }

        System.out.println("");
    }

    /**
     * Children may appear in any order relative to the components. A child that matches no
     * unfilled component is skipped, and each component is filled at most once. A component
     * receives the child's full encoding: its header of contentIndex - tagIndex bytes plus
     * contentLength content bytes.
     */
    @Override
    public void decode(byte[] data) {
        TagInfo info = this.readTagInfo(data, 0);
        this.setTagClass(info.tagClass);
        this.setForm(info.constructed);
        this.setTagNumber(info.tagNumber);
        log("Set.decode: " + this.toString());
        log("Set.decode: tagInfo =\n" + info.toString() + "\n");
        int pos = info.contentIndex;
        boolean[] filled = new boolean[this.components.size()];

        while(pos < info.contentIndex + info.contentLength) {
            TagInfo elementInfo = this.readTagInfo(data, pos);
            log("Set.decode: x =\n" + elementInfo.toString());

            for(int index = 0; index < this.components.size(); ++index) {
                Asn1Element component = (Asn1Element)this.components.elementAt(index);
                log("Set.decode: checking for\tmatch: " + component.toString());
                // A child tagged 0x02 parses as class 0, number 2. It goes to the first unfilled
                // component with getTagClass 0 and getUniversalTag 2, or to the first unfilled
                // component whose universal tag is 0, whichever comes first.
                if (!filled[index] && (component.getUniversalTag() == 0 || component.getTagClass() == elementInfo.tagClass && component.getUniversalTag() == elementInfo.tagNumber)) {
                    log("Set.decode: setting the value of " + component.getName2() + "\n");
                    byte[] encoded = new byte[elementInfo.contentLength + (elementInfo.contentIndex - elementInfo.tagIndex)];
                    System.arraycopy(data, elementInfo.tagIndex, encoded, 0, elementInfo.contentLength + (elementInfo.contentIndex - elementInfo.tagIndex));
                    component.decode(encoded);
                    filled[index] = true;
                    break;
                }
            }

            // Advances past the child whether or not a component took it.
            pos = elementInfo.contentIndex + elementInfo.contentLength;
        }

    }

    /**
     * Compares only the first bytes, read as unsigned; for 0x02 against 0x30 it returns -1. Equal
     * first bytes give 0, and since Collections.sort is stable, such encodings keep their
     * component order.
     */
    @Override
    public int compare(Object first, Object second) {
        byte[] firstBytes = (byte[])first;
        byte[] secondBytes = (byte[])second;
        if ((firstBytes[0] & 255) < (secondBytes[0] & 255)) {
            return -1;
        } else {
            return firstBytes[0] == secondBytes[0] ? 0 : 1;
        }
    }

    @Override
    public Object getValue() {
        return this.components;
    }

    @Override
    public boolean equals(Object other) {
        // Two sets are equal when their sorted content encodings match byte for byte, regardless
        // of names or component order.
        return other instanceof Asn1Set && Arrays.equals(this.encodeContents(), ((Asn1Set)other).encodeContents());
    }

    /**
     * Omits an optional component when matchesAlt is true, or when its encoding is null. A
     * component that is not optional must return a non-null encoding.
     */
    @Override
    protected byte[] encodeContents() {
        Vector encodings = new Vector(this.components.size());
        int totalLength = 0;

        for(int index = 0; index < this.components.size(); ++index) {
            Asn1Element component = (Asn1Element)this.components.elementAt(index);
            byte[] encoded;
            if (component.isOptional() && component.matchesAlt()) {
                log("Set.getContentEncoding: " + component.getName2() + " is optional and has default value, not included in the encoding");
            } else {
                encoded = component.getEncoded();
                if (encoded == null && component.isOptional()) {
                    log("Set." + this.getName2() + ".getContentEncoding: " + component.getName2() + " is optional and has no value, not included in the encoding");
                } else {
                    encodings.addElement(encoded);
                    totalLength += encoded.length;
                }
            }
        }

        byte[] result = new byte[totalLength];
        int offset = 0;
        Collections.sort(encodings, this);

        for(int index = 0; index < encodings.size(); ++index) {
            byte[] encoded = (byte[])encodings.elementAt(index);
            System.arraycopy(encoded, 0, result, offset, encoded.length);
            offset += encoded.length;
        }

        return result;
    }

    public void addComponent(Asn1Element component) {
        this.components.addElement(component);
    }

    /**
     * Returns the first component whose name matches ignoring case, or null if none does;
     * components without a name are skipped.
     */
    public Asn1Element findByName(String name) {
        for(int index = 0; index < this.components.size(); ++index) {
            Asn1Element component = (Asn1Element)this.components.elementAt(index);
            String componentName = component.getName2();
            if (componentName != null && componentName.equalsIgnoreCase(name)) {
                return component;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return new String(super.toString());
    }

    /**
     * Replaces the components with the given Vector itself; any other value type is ignored.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof Vector) {
            this.components = (Vector)value;
        }

    }

    private Vector components = new Vector();
}
