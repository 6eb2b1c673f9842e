/*
 * Represents an algorithm identifier as a sequence of an OID followed by an ANY parameters field.
 * The setters swap the field objects. getEncoded builds the component list from those objects on
 * first use and caches the bytes, and setEncoded can preload that cache. matches compares OID
 * strings and, if asked, the raw parameter bytes.
 */
package dorlato.x509;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1Null;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.Sequence;
import java.util.Arrays;

public class AlgorithmIdentifier extends Sequence {

    private Asn1ObjectIdentifier algorithm = new Asn1ObjectIdentifier("algorithm");
    private Asn1Any parameters = new Asn1Any("parameters");
    /**
     * Cached encoding. Once it is non-null, getEncoded returns it unchanged, and none of the
     * setters clear it.
     */
    private byte[] encoded;

    public AlgorithmIdentifier() {
        super("ai");
        initDefaults();
    }

    public AlgorithmIdentifier(String p_name) {
        super(p_name);
        initDefaults();
    }

    /**
     * Builds fresh OID and parameter objects instead of reusing the defaults, and stores the
     * encoded bytes of an Asn1Null as the parameter value.
     */
    public static AlgorithmIdentifier createWithNullParams(final String p_name, final String objectId) {
        final AlgorithmIdentifier result = new AlgorithmIdentifier(p_name);
        final Asn1ObjectIdentifier algoId = new Asn1ObjectIdentifier("algorithm");
        algoId.setValue(objectId);
        result.setAlgorithm(algoId);
        final Asn1Null nullType = new Asn1Null("null");
        final Asn1Any nullAny = new Asn1Any("parameters");
        nullAny.setValue(nullType.getEncoded());
        result.setParameters(nullAny);
        return result;
    }

    public void setAlgorithm(Asn1ObjectIdentifier algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Both OID values are cast to String and compared with equals. Parameter values are compared
     * byte by byte with Arrays.equals, so two null parameter values count as equal.
     */
    public boolean matches(final AlgorithmIdentifier p_ai, boolean p_matchParams) {
        if (((String) algorithm.getValue()).equals((String) p_ai.getAlgorithm().getValue())) {
            if (p_matchParams) {
                return Arrays.equals((byte[]) parameters.getValue(), (byte[]) p_ai.getParameters().getValue());
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public void setParameters(Asn1Any parameters) {
        this.parameters = parameters;
    }

    public void setEncoded(final byte[] encoded) {
        this.encoded = encoded;
    }

    public boolean matchesAlgorithm(AlgorithmIdentifier p_algo) {
        return matches(p_algo, true);
    }

    public Asn1ObjectIdentifier getAlgorithm() {
        return algorithm;
    }

    public Asn1Any getParameters() {
        return parameters;
    }

    protected void initDefaults() {
        super.addComponent(algorithm);
        super.addComponent(parameters);
        parameters.setIndefinite(true);
    }

    @Override
    public byte[] getEncoded() {
        // Enhancements for decoder
        if (encoded != null)
            return encoded;

            // Clearing and then re-registering makes the encoding use whichever objects the
            // setters last stored.
            super.clearComponents();
            initDefaults();
            encoded = super.getEncoded();
        return encoded;
    }

}
