/*
 * Object identifier element with universal tag 6, whose value is the dotted string form.
 * encodeContents turns that string into content bytes, which Asn1Object.getEncoded wraps with tag
 * and length; decode parses a full encoding back into the string. Arcs after the first two are
 * written in base-128 groups, with the high bit set on every group except the last. The weights
 * table holds 128 to the powers 0 to 3, so an arc spans at most four groups. equals compares the
 * dotted strings.
 */
package dorlato.asn1;

import java.util.StringTokenizer;
import java.util.Vector;

public class Asn1ObjectIdentifier extends Asn1Object {
    public Asn1ObjectIdentifier() {
        super("");
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(6);
        this.setTagNumber(6);
    }

    public Asn1ObjectIdentifier(String name) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(6);
        this.setTagNumber(6);
    }

    public Asn1ObjectIdentifier(String name, Object value) {
        super(name);
        this.setTagClass((byte)0);
        this.setForm(0);
        this.setUniversalTag(6);
        this.setTagNumber(6);
        // A String value is stored as is. Any other value is ignored, so unlike setValue this
        // constructor does not copy another identifier.
        if (value instanceof String) {
            this.oid = (String)value;
        }

    }

    public static void demo(String[] args) {
        Asn1ObjectIdentifier rsadsi = new Asn1ObjectIdentifier("RSADSI");
        rsadsi.decode(new byte[0]);
        System.out.println(rsadsi.toString());
        byte[] encoded = rsadsi.getEncoded();

        int index;
        for(index = 0; index < encoded.length; ++index) {
            System.out.println(Integer.toString(encoded[index] & 255, 16));
        }

        Asn1ObjectIdentifier dsa = new Asn1ObjectIdentifier("DSA");
        dsa.decode(new byte[0]);
        System.out.println(dsa.toString());
        encoded = dsa.getEncoded();

        for(index = 0; index < encoded.length; ++index) {
            System.out.println(Integer.toString(encoded[index] & 255, 16));
        }

    }

    /**
     * The first content byte yields two arcs as byte / 40 and byte % 40; later arcs are read group
     * by group. For content 2A 86 48: 42 gives arcs 1 and 2. Then 0x86 has its high bit set, so
     * groups 86 and 48 form one arc, 6 * 128 + 72 = 840, and the result is "1.2.840".
     */
    @Override
    public void decode(byte[] data) {
        TagInfo info = this.readTagInfo(data, 0);
        this.setTagClass(info.tagClass);
        this.setForm(info.constructed);
        this.setTagNumber(info.tagNumber);
        int length = info.contentLength;
        byte[] contents = new byte[length];
        System.arraycopy(data, info.contentIndex, contents, 0, length);
        Vector arcs = new Vector();
        arcs.addElement(new Integer(contents[0] / 40));
        arcs.addElement(new Integer(contents[0] % 40));
        int pos = 1;

        while(pos < info.contentLength) {
            int byteCount = 1;

            int value;
            // a set high bit means the arc continues in the following bytes
            if ((contents[pos] & 128) != 0) {
                // Looks ahead until a group with a clear high bit, so byteCount ends as the arc's
                // group count including that last group.
                do {
                    value = contents[pos + byteCount] & 128;
                    ++byteCount;
                } while(value != 0);
            }

            value = 0;

            // The first group is the most significant; each group's low seven bits are multiplied
            // by the weight for its distance from the end.
            for(int i = 0; i < byteCount; ++i) {
                value += weights[byteCount - i - 1] * (contents[pos + i] & 127);
            }

            arcs.addElement(new Integer(value));
            pos += byteCount;
        }

        this.oid = new String(arcs.elementAt(0).toString());

        for(int i = 1; i < arcs.size(); ++i) {
            this.oid = this.oid.concat(".");
            this.oid = this.oid.concat(arcs.elementAt(i).toString());
        }

    }

    @Override
    public Object getValue() {
        return this.oid;
    }

    /**
     * Accepts either another identifier or a dotted String. An identifier with no value never
     * equals anything, not even another empty one.
     */
    @Override
    public boolean equals(Object other) {
        if (this.oid == null) {
            return false;
        } else {
            if (other instanceof Asn1ObjectIdentifier) {
                other = (String)((Asn1ObjectIdentifier)other).getValue();
            }

            if (other instanceof String) {
                return this.oid.equals((String)other);
            } else {
                return false;
            }
        }
    }

    /**
     * Needs at least two arcs, since the first two are packed into one byte as first * 40 +
     * second. Each later arc gets one to four groups, chosen by the largest weight it reaches. For
     * 840: 840 / 128 = 6, so two groups, 0x86 then 72 (0x48), and "1.2.840" encodes as 2A 86 48.
     */
    @Override
    protected byte[] encodeContents() {
        Vector arcs = new Vector();
        Vector chunks = new Vector();
        if (this.oid == null) {
            log("ObjectID." + this.getName2() + ".getContentEncoding: null value!");
            return null;
        } else {
            StringTokenizer tokenizer = new StringTokenizer(this.oid, ".", false);

            while(tokenizer.hasMoreElements()) {
                arcs.addElement(tokenizer.nextElement());
            }

            byte[] first = new byte[1];
            first[0] = (byte)(Integer.parseInt((String)arcs.elementAt(0)) * 40 + Integer.parseInt((String)arcs.elementAt(1)));
            int totalLength = 1;
            chunks.add(first);

            for(int index = 2; index < arcs.size(); ++index) {
                int value = Integer.parseInt((String)arcs.elementAt(index));
                byte byteCount;
                if (value / weights[3] > 0) {
                    byteCount = 4;
                } else if (value / weights[2] > 0) {
                    byteCount = 3;
                } else if (value / weights[1] > 0) {
                    byteCount = 2;
                } else {
                    byteCount = 1;
                }

                byte[] chunk = new byte[byteCount];

                for(int pos = 0; pos < byteCount; ++pos) {
                    chunk[pos] = (byte)(value / weights[byteCount - pos - 1]);
                    value -= chunk[pos] * weights[byteCount - pos - 1];
                    // Every group but the last gets the high bit, which is what decode stops on.
                    if (pos < byteCount - 1) {
                        chunk[pos] = (byte)(chunk[pos] | 128);
                    }
                }

                chunks.add(chunk);
                totalLength += byteCount;
            }

            byte[] result = new byte[totalLength];
            int offset = 0;

            for(int index = 0; index < chunks.size(); ++index) {
                byte[] chunk = (byte[])chunks.elementAt(index);
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }

            return result;
        }
    }

    @Override
    public String toString() {
        return this.oid != null ? new String(super.toString() + " value = " + this.oid.toString()) : new String(super.toString());
    }

    /**
     * Accepts a dotted String or another identifier's value; other types leave oid unchanged.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            this.oid = (String)value;
        }

        if (value instanceof Asn1ObjectIdentifier) {
            this.oid = (String)((Asn1ObjectIdentifier)value).getValue();
        }

        log("ObjectID." + this.getName2() + ".setValue: new value is " + value);
    }

    private static int weight2 = (int)Math.pow(128.0, 2.0);
    private static int weight3 = (int)Math.pow(128.0, 3.0);
    /**
     * Indexed by a group's distance from the end of its arc.
     */
    private static int[] weights = new int[]{1, 128, weight2, weight3};
    private String oid;
}
