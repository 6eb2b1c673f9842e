/*
 * Gives DigestInfoAlgorithm the digest name SHA-1 and the fixed DigestInfo prefix bytes that it
 * requests through getDigestInfoPrefix.
 */
package dorlato.jce.provider.rsa;

public class Sha1DigestInfo extends DigestInfoAlgorithm
{	
	private final static byte [] sha1DigestInfoPrefix =
		{ 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 } ; 

	public Sha1DigestInfo()
	{
		super("SHA-1") ;
	}
	
	@Override
	protected byte[] getDigestInfoPrefix()
	{
	    return sha1DigestInfoPrefix ;	    
	}
}
