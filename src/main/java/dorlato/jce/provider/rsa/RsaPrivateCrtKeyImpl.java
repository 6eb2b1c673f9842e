/*
 * Holds an RSA private key with all CRT components and exposes it through the standard
 * RSAPrivateCrtKey interface. The constructors fill the same eight fields, either from raw values
 * or by decoding an encoded RsaPrivateKey structure. That structure comes from a byte array, or
 * from a stream that is first read fully into bytes. decode parses the structure and copies each
 * integer out. getEncoded builds a fresh structure with version zero from the fields on every
 * call, and getFormat reports it as PKCS1.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;

import dorlato.x509.RsaPrivateKey;
import dorlato.asn1.IntegerType;

public final class RsaPrivateCrtKeyImpl implements java.security.interfaces.RSAPrivateCrtKey 
{
	private static final long serialVersionUID = -971137738580565061L ;
	
	private BigInteger modulus ;
	private BigInteger publicExponent ;
	private BigInteger privateExponent ;
		
	private BigInteger primeP ;
	private BigInteger primeQ ;
	private BigInteger primeExponentP ;
	private BigInteger primeExponentQ ;
	private BigInteger crtCoefficient ;
	
	private byte [] encoded ;
	
    /**
     * Reads the stream to its end in 4096-byte chunks before decoding, so it must hold one whole
     * encoding. An IOException is rethrown unchecked with its text, and the stream is left open.
     */
    public RsaPrivateCrtKeyImpl(java.io.InputStream is)
    {       
    	byte [] encoded  ;
        
    	try 
        {
        	java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream() ;
        	byte [] buf = new byte[4096] ;
        	int n ;
        	while ((n = is.read(buf)) != -1)
        		bos.write(buf, 0, n) ;
        	encoded = bos.toByteArray() ;
        } 
        catch (java.io.IOException ioe) 
        {
            throw new RuntimeException ("pkcs1 private-key load failed : " + ioe.toString()) ; 
        }

        decode(encoded) ;
    }

    /**
     * The values are stored as given, with no consistency checks; encoded stays null, and
     * getEncoded builds its bytes from these fields.
     */
    public RsaPrivateCrtKeyImpl(BigInteger modulus, 
    					   BigInteger publicExponent, 
    					   BigInteger privateExponent,
                           BigInteger primeP, 
                           BigInteger primeQ, 
                           BigInteger primeExponentP, 
                           BigInteger primeExponentQ, 
                           BigInteger crtCoefficient
                           )
    {
    	this.modulus         = modulus ;
    	this.publicExponent  = publicExponent ;
    			
    	this.privateExponent = privateExponent ;    			
    	this.primeP          = primeP ;
    	this.primeQ          = primeQ ;    	    	
    	this.primeExponentP  = primeExponentP ;
    	this.primeExponentQ  = primeExponentQ ;    	    	
    	this.crtCoefficient  = crtCoefficient ;
    }
    
    public RsaPrivateCrtKeyImpl(byte [] encoded)
    {
    	decode(encoded) ;
    }
    
    private void decode(byte [] encoded)
    {
        RsaPrivateKey pkcs1 = 
        	new RsaPrivateKey("rprvk") ;
        
        pkcs1.decode( encoded ) ;
        
        // Each cast assumes the decoded integer value is a BigInteger.
        modulus         = (BigInteger)pkcs1.getModulus().getValue() ;
        publicExponent  = (BigInteger)pkcs1.getPublicExponent().getValue() ;
        
        privateExponent = (BigInteger)pkcs1.getPrivateExponent().getValue() ;        
        primeP          = (BigInteger)pkcs1.getPrime1().getValue() ;
        primeQ          = (BigInteger)pkcs1.getPrime2().getValue() ;        
        primeExponentP  = (BigInteger)pkcs1.getExponent1().getValue();
        primeExponentQ  = (BigInteger)pkcs1.getExponent2().getValue() ;        
        crtCoefficient  = (BigInteger)pkcs1.getCoefficient().getValue() ;
        // The input array is kept, but getEncoded does not return it; it re-encodes from the
        // fields instead.
        this.encoded    = encoded ;        
    }
    
	@Override
	public String getAlgorithm() 
	{	
		return "RSA" ;
	}

	@Override
	public BigInteger getCrtCoefficient() 
	{
		return crtCoefficient ;
	}

	@Override
	public byte[] getEncoded() 
	{
		RsaPrivateKey pkcs1 = 
			new RsaPrivateKey("rprvk") ;
		pkcs1.getVersion().setValue(BigInteger.ZERO) ;
		pkcs1.getModulus().setValue(modulus) ;
		pkcs1.getPublicExponent().setValue(publicExponent) ;
		pkcs1.getPrivateExponent().setValue(privateExponent) ;
		pkcs1.getPrime1().setValue(primeP) ;
		pkcs1.getPrime2().setValue(primeQ) ;
		pkcs1.getExponent1().setValue(primeExponentP) ;
		pkcs1.getExponent2().setValue(primeExponentQ) ;
		pkcs1.getCoefficient().setValue(crtCoefficient) ;
        return pkcs1.getEncoded() ;
	}

	@Override
	public String getFormat() 
	{
		return "PKCS1" ;
	}

	@Override
	public BigInteger getModulus() 
	{
		return this.modulus ;
	}

	@Override
	public BigInteger getPrimeExponentP() 
	{
		return this.primeExponentP ;		
	}

	@Override
	public BigInteger getPrimeExponentQ() 
	{
		return this.primeExponentQ ;
	}

	@Override
	public BigInteger getPrimeP() 
	{
		return this.primeP ;
	}

	@Override
	public BigInteger getPrimeQ() 
	{
		return this.primeQ ;
	}

	@Override
	public BigInteger getPrivateExponent() 
	{
		return this.privateExponent ;
	}

	@Override
	public BigInteger getPublicExponent() 
	{
		return this.publicExponent ;
	}
	
}
