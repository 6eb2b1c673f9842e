/*
 * Models a two-member ASN.1 sequence of a BitString named r followed by an IntegerType named s.
 * The setters swap the field objects.
 */
package dorlato.x509;

import dorlato.asn1.BitString;
import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

public class Pair extends Sequence
{
    private BitString first;
    private IntegerType second;

    public Pair(final String name) {
        super(name);
        first = new BitString("r");
        second = new IntegerType("s");
        this.buildFields();
    }

    public void setFirst(final BitString first) {
        this.first = first;
    }

    public void setSecond(final IntegerType second) {
        this.second = second;
    }

    public BitString getFirst() {
        return first;
    }

    protected void buildFields() {
        super.addComponent(first);
        super.addComponent(second);
    }

    public IntegerType getSecond() {
        return second;
    }

    /**
     * Rebuilding on every call is what lets setFirst and setSecond change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        this.buildFields();
        return super.getEncoded();
    }
}
