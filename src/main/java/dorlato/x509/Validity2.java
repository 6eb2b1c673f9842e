/*
 * Models a validity period as an ASN.1 sequence of two UTC times, notBefore then notAfter. Both
 * members are mandatory, so neither gets tag or indefinite settings.
 */
package dorlato.x509;

import dorlato.asn1.Sequence;
import dorlato.asn1.UtcTimeType;

/*
 * Validity ::= SEQUENCE {  
 *      notBefore      Time,  
 *      notAfter       Time  }
 * 
 */
public class Validity2 extends Sequence
{
    private UtcTimeType notBefore;
    private UtcTimeType notAfter;

    public Validity2(final String name) {
        super(name);
        notBefore = new UtcTimeType("notBefore");
        notAfter = new UtcTimeType("notAfter");
        this.buildFields();
    }

    public void setNotBefore(final UtcTimeType notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(final UtcTimeType notAfter) {
        this.notAfter = notAfter;
    }

    protected void buildFields() {
        super.addComponent(notBefore);
        super.addComponent(notAfter);
    }

    public UtcTimeType getNotBefore() {
        return notBefore;
    }

    public UtcTimeType getNotAfter() {
        return notAfter;
    }

    /**
     * Rebuilding on every call is what lets setNotBefore and setNotAfter change the encoded
     * output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        this.buildFields();
        return super.getEncoded();
    }
}
