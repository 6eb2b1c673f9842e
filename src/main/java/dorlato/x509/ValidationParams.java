package dorlato.x509;

import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.Sequence;

/**
 * A sequence of seed followed by count, registered in that order.
 */
public class ValidationParams extends Sequence {
    private OctetStringType seed = new OctetStringType("seed");
    private IntegerType count = new IntegerType("count");

    public ValidationParams(String p_name) {
        super(p_name);
        initDefaults();
    }

    public void setSeed(OctetStringType seed) {
        this.seed = seed;
    }

    public void setCount(IntegerType count) {
        this.count = count;
    }

    protected void initDefaults() {
        super.addComponent(seed);
        super.addComponent(count);
    }

    /**
     * Re-registering here is what makes setSeed and setCount change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        initDefaults();
        return super.getEncoded();
    }

    public OctetStringType getSeed() {
        return seed;
    }

    public IntegerType getCount() {
        return count;
    }

}
