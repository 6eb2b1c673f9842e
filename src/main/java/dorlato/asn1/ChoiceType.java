package dorlato.asn1;

import java.util.Vector;

/**
 * ASN.1 Choice type.
 */
public class ChoiceType extends Asn1Object {
    private Vector components;
    private Asn1Element selected;
    int tagNumber2;


    /**
     * Constructor
     */
    public ChoiceType() {
        super();
        // universal class, primitive, SEQUENCE (16), constructed
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(16);
        setTagNumber(16);
        setConstructed(true);
    }

    /**
     * Constructor
     *
     * @param name a name
     */
    public ChoiceType(String name) {
        super(name);
        // universal class, primitive, SEQUENCE (16), constructed
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(16);
        setTagNumber(16);
        setConstructed(true);
    }

    /**
     * Constructor
     *
     * @param name a name
     * @param value a value
     */
    public ChoiceType(String name, Object value) {
        super(name);
        // universal class, primitive, SEQUENCE (16), constructed
        setTagClass((byte) 0);
        setForm(0);
        setUniversalTag(16);
        setTagNumber(16);
        setConstructed(true);
        if (value instanceof Vector) {
            components = (Vector) value;
        }
    }

    public static void main(String[] argv) {
        IntegerType integer = new IntegerType("integer");
        OctetStringType octetString = new OctetStringType("octetString");
        octetString.setForm(1);
        octetString.setTagNumber(0);

        ChoiceType choice = new ChoiceType("Test choice");
        choice.addComponent(integer);
        choice.addComponent(octetString);

        byte[] value1 = {0x55, 0x42, 0x03, 0x04};
        octetString.setValue(value1);
        choice.setValue(octetString);
    }

    /**
     * Decode
     *
     * @param b a byte array
     */
    public void decode(byte b[]) {
        TagInfo info = readTagInfo(b, 0);
        log("Choice."+getName2()+".decode: tagInfo =\n"+info.toString()+"\n");
        for (int i = 0; i < components.size(); i++) {
            Asn1Element component = (Asn1Element) components.elementAt(i);
            log("Choice."+getName2()+".decode: checking for match: " +
                component.toString());

            // Components of zero length match without comparing tags
            if (component.getLength() != 0) {
                byte componentTagClass = component.getTagClass();
                log("Choice."+getName2()+
                    ".decode: Comparing tag classes; component ("+componentTagClass+
                    ") == encoded ("+info.tagClass+")?");

                if (componentTagClass != info.tagClass) {
                    log("tag classes are not equal");
                    continue;
                }

                int componentTagNumber = component.getUniversalTag();
                log("Choice."+getName2()+
                    ".decode: Comparing tag numbers; component ("+componentTagNumber+
                    ") == encoded ("+info.tagNumber+")?");

                if (componentTagNumber != info.tagNumber) {
                    log("tag numbers are not equal");
                    continue;
                }
            }

            log("Choice."+getName2()+".decode: setting the value of "+component.getName2()+"\n");
            selected = component;
            int l = info.contentLength + (info.contentIndex - info.tagIndex);
            byte c[] = new byte[l];

            System.arraycopy(b, info.tagIndex, c, 0, l);
            component.decode(c);
            break;
        }
    }


    /**
     * Add a component
     *
     * @param comp a component
     */
    public void addComponent(Asn1Element comp) {
        if (components == null) {
            components = new Vector();
        }
        components.addElement(comp);
    }


    /**
     * Get a tag number
     *
     * @return the tag number
     */
    public int getTagNumber() {
        return tagNumber2;
    }


    /**
     * Get a value
     *
     * @return the value
     */
    public Object getValue() {
        return selected;
    }


    /**
     * Get a Byte array translated
     *
     * @return the byte array
     */
    protected byte[] encodeContents() {
        byte[] contents = null;

        // NULL (5) is encoded whole
        if (selected.getUniversalTag() == 5) {
            contents = ((Asn1Null)selected).getEncoded();
        } else {
            contents = ((Asn1Object)selected).encodeContents();
        }
        return contents;
    }


    /**
     * Set a tag number
     *
     * @param tag a tag number
     */
    public void setTagNumber2(int tag) {
        tagNumber2 = tag;
    }


    /**
     * Get a component
     *
     * @param i index of the component
     *
     * @return an object of the component
     */
    public Asn1Element getComponent(int i) {
        return((Asn1Element) components.elementAt(i));
    }


    /**
     * Set selected
     *
     * @param comp object to select
     */
    public void setSelected(Asn1Element comp) {
        selected = comp;
    }

    /**
     * Return the information of this class
     *
     * @return the information of this class
     */
    public String toString() {
        String result;
        result = super.toString();
        return result;
    }


    /**
     * Set the value
     *
     * @param value
     */
    public void setValue(Object value) {
        if (value instanceof Asn1Object) {
            decode(((Asn1Object)value).getEncoded());
        }
    }

}
