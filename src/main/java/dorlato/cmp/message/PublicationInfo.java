/*
 * Pairs a publication method integer with a location GeneralName, method first, and rebuilds the
 * components before each encoding.
 */
package dorlato.cmp.message;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;
import dorlato.x509.GeneralName;

public class PublicationInfo extends Sequence {
    private IntegerType pubMethod = new IntegerType("pubMethod");
    private GeneralName pubLocation = new GeneralName("pubLocation");

    public PublicationInfo(String id) {
        super(id);
        registerFields();
    }

    public void setPubLocation(GeneralName name) {
        pubLocation = name;
    }

    public void setPubMethod(IntegerType method) {
        pubMethod = method;
    }

    public IntegerType getPubMethod() {
        return pubMethod;
    }

    /**
     * pubLocation is flagged indefinite each time it is registered, so a name given to
     * setPubLocation is flagged too; pubMethod is not.
     */
    protected void registerFields() {
        super.addComponent(pubMethod);
        super.addComponent(pubLocation);
        pubLocation.setIndefinite(true);
    }

    public GeneralName getPubLocation() {
        return pubLocation;
    }

    /**
     * Without the rebuild, the setters would not affect the output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        registerFields();
        return super.getEncoded();
    }
}
