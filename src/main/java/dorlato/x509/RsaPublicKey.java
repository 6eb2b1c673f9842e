package dorlato.x509;

import dorlato.asn1.IntegerType;
import dorlato.asn1.Sequence;

/*
 * RSAPublicKey ::= SEQUENCE {  
 *      modulus            INTEGER,    -- n  
 *      publicExponent     INTEGER  }  -- e
 *      
 */
public class RsaPublicKey extends Sequence
{
    /**
     * modulus (n) comes before publicExponent (e), since the schema fixes the SEQUENCE order.
     */
    private IntegerType modulus;
    private IntegerType publicExponent;

    public RsaPublicKey(final String name) {
        super(name);
        modulus = new IntegerType("modulus");
        publicExponent = new IntegerType("publicExponent");
        this.buildFields();
    }

    public void setModulus(final IntegerType modulus) {
        this.modulus = modulus;
    }

    public void setPublicExponent(final IntegerType publicExponent) {
        this.publicExponent = publicExponent;
    }

    /**
     * Added from the constructor, and again from getEncoded so that objects given to the setters are encoded.
     */
    protected void buildFields() {
        super.addComponent(modulus);
        super.addComponent(publicExponent);
    }

    /**
     * Re-registering here is what makes setModulus and setPublicExponent change the encoded output.
     */
    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        buildFields();
        return super.getEncoded();
    }

    public IntegerType getModulus() {
        return modulus;
    }

    public IntegerType getPublicExponent() {
        return publicExponent;
    }
}
