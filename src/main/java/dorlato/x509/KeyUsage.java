/*
 * A BIT STRING type with numbered usage constants and prebuilt three-byte arrays. It also has a
 * helper that lists set bit positions, and an encoding that is cached after the first request or
 * preset through setEncoded.
 */
package dorlato.x509;

import dorlato.asn1.BitString;
import java.math.BigInteger;
import java.util.Vector;

public class KeyUsage extends BitString
{
	public static final int DIGITAL_SIGNATURE 	= 1;
	public static final int NON_REPUDIATION 	= 2;
	public static final int KEY_ENCIPHERMENT	= 3;
	public static final int DATA_ENCIPHERMENT	= 4;
	public static final int KEY_AGREEMENT		= 5;
	public static final int KEY_CERT_SIGN		= 6;
	public static final int ENCIPHER_ONLY_BITS	= 7;
	
	public static final byte EMPTY_BITS[]	= {10, 1, 0};
	
	/**
	 * These arrays share the two leading bytes of EMPTY_BITS and end with one of the int constants
	 * above, with CRL_SIGN_BITS using 7. ENCIPHER_ONLY_BITS_ENCODED ends in 8.
	 */
	public static final byte DIGITAL_SIGNATURE_BITS[]	= {10, 1 , DIGITAL_SIGNATURE};
	public static final byte NON_REPUDIATION_BITS[]		= {10, 1 , NON_REPUDIATION};
	public static final byte KEY_ENCIPHERMENT_BITS[]	= {10, 1 , KEY_ENCIPHERMENT};
	public static final byte DATA_ENCIPHERMENT_BITS[]	= {10, 1 , DATA_ENCIPHERMENT};
	public static final byte KEY_AGREEMENT_BITS[]		= {10, 1 , KEY_AGREEMENT};
	public static final byte KEY_CERT_SIGN_BITS[]		= {10, 1 , KEY_CERT_SIGN};
	public static final byte CRL_SIGN_BITS[]			= {10, 1 , ENCIPHER_ONLY_BITS};
	public static final byte ENCIPHER_ONLY_BITS_ENCODED[]	= {10, 1 , 8} ;

	
    private byte[] encoded;

    public KeyUsage() {
        super();
    }

	public KeyUsage(final String p_name) 
	{
        super(p_name);
    }

    public void setEncoded(final byte[] encoded) {
        this.encoded = encoded;
    }

	// Returns the positions (7 - bit index) of the set bits among the lowest eight bits of the value
	public Vector getSetBits()
	{
		final Vector result	= new Vector();
		// The inherited bytes are read as a big-endian two's-complement number, and bits 0 to 7
		// are tested starting from the lowest. For bytes {0x05}, bits 0 and 2 are set, giving the
		// list [7, 5].
		final BigInteger value	= new BigInteger(bytes);
		for	( int j = 0; j < 8; ++j)
		{
			if (value.testBit(j)) 
			{
				result.add(new Integer(7-j));
			}
		}
		return result;
	}

    /**
	 * Returns the encoded value of this object.
	 * 
	 * @return the encoded value.
	 */
	@Override
	public byte[] getEncoded()
	{
		// Early exit if we have it already
		if(encoded == null)
			encoded = super.getEncoded();
		return	encoded;
	}

}
