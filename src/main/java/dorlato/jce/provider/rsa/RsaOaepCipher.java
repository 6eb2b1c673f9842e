/*
 * Implements RSA encryption and decryption with OAEP padding as a cipher engine, using one SHA1
 * message digest for both the label hash and MGF1 mask generation. initKey picks public or private
 * mode from the key and sizes an input buffer. update only appends to that buffer. doFinal appends
 * the last piece, runs encryptPublic or decryptPrivate over the whole buffer, then clears it.
 * Encryption pads with oaepEncode and then applies the public key; decryption applies the private
 * key and then checks and strips the padding with oaepDecode. wrap and unwrap reuse doFinal on key
 * bytes, so initKey must run before any of them.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;

public class RsaOaepCipher extends dorlato.xcrypto.CipherEngine
{
	/**
	 * update refuses input while the mode is MODE_UNSET, which holds until initKey assigns one of
	 * the other two.
	 */
	private final static int MODE_UNSET   = 0 ;
	private final static int MODE_PUBLIC  = 1 ;
	private final static int MODE_PRIVATE = 2 ;
	
	/**
	 * Opmode values passed to initKey: only ENCRYPT_MODE and DECRYPT_MODE are handled, and any
	 * other value, UNWRAP_PRIVATE_KEY included, raises UnsupportedOperationException.
	 */
	public  final static int ENCRYPT_MODE        = 1 ;
	public  final static int DECRYPT_MODE        = 2 ;
	public  final static int UNWRAP_PRIVATE_KEY = 3 ;
	
	private BigInteger modulus ;
	private BigInteger publicExponent ;
	private BigInteger privateExponent ;

	/**
	 * CRT components, set to null when the private key is a plain RSAPrivateKey, and handed as
	 * they are to RsaCoreEngine.applyPrivateKey.
	 */
	private BigInteger primeP ;
	private BigInteger primeQ ;
	private BigInteger crtCoefficient ;

	/**
	 * Collects input across update calls: bufferLength counts the filled bytes, and the array
	 * length set by resetBuffer is the input limit.
	 */
	private byte [] buffer ;
	private int  bufferLength ;
	private int  mode = MODE_UNSET ;
	
	/**
	 * Hashed by both oaepEncode and oaepDecode, so encoder and decoder must use the same label or
	 * the hash check fails.
	 */
	private byte [] label = new byte[0] ;
	private java.security.MessageDigest digest ;
	/**
	 * Replaced by the SecureRandom given to initKey; if that is null, oaepEncode creates a new one
	 * before drawing the seed.
	 */
	private java.util.Random random ;
	
	public RsaOaepCipher() 
	{
		try {
			digest = java.security.MessageDigest.getInstance("SHA1") ;			
			random = new java.security.SecureRandom() ;			
		} catch (Exception e) {
			// The cipher cannot work without the digest, so a missing SHA1 is reported as an
			// InternalError.
			throw new InternalError("Unable to instantiate messagedigest:SHA1") ;
		}
	}
		
	private int modulusLength()
	{
		// Byte length k of the modulus, with bits rounded up: both a 2048-bit and a 2047-bit
		// modulus give 256.
		return (modulus.bitLength() + 7)/8 ;
	}
	
	private void resetBuffer()
	{		
		int maxBufSize = modulusLength() ;		
		int hlen = digest.getDigestLength() ;
			
		// Public mode allows at most k - 2*hLen - 2 message bytes, the most OAEP can pad; for k =
		// 256 and SHA1's 20-byte digest that is 214. Private mode takes one full k-byte
		// ciphertext.
		if ( mode == MODE_PUBLIC )
			buffer = new byte[ maxBufSize - 2*hlen - 2 ] ; 
		else 
			buffer = new byte[ maxBufSize ] ;					
		
		this.bufferLength = 0 ;
	}
		
	@Override
	protected int getBlockSize() 
	{
		return 0 ;
	}
	
	@Override
	protected int getOutputSize(int inputLength) 
	{
		// Either direction yields at most k bytes, whatever the input length; decryption returns
		// fewer.
		return modulusLength() ;
	}
	
	@Override
	protected int doFinalInto(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
	{
		// The whole operation, including the buffer reset, runs before the room check. A
		// ShortBufferException restores the buffered input, so the call can be retried.
		byte [] savedBuffer = buffer ;
		int savedLength = bufferLength ;
		byte [] out = doFinal(input, inputOffset, inputLen) ;
		if ( out.length + outputOffset > output.length ) 
		{
			buffer = savedBuffer ;
			bufferLength = savedLength ;
			throw new javax.crypto.ShortBufferException("output-buffer too small") ;
		}
		
		System.arraycopy(out, 0, output, outputOffset, out.length) ;
		return out.length ;
	}
	
	@Override
	protected java.security.Key unwrap
		( byte[] wrappedKey, 
		  String algName, 
		  int    keyType
		) 
	throws java.security.InvalidKeyException, 
				 java.security.NoSuchAlgorithmException
	{		
		byte [] unwrappedKeyBytes ;
			
		try 
		{
			// Any decryption failure, bad padding included, leaves this method as an
			// InvalidKeyException.
			unwrappedKeyBytes = doFinal(wrappedKey, 0, wrappedKey.length) ;			
		} 
		catch (Exception e) 
		{
			throw new java.security.InvalidKeyException("unwrapping failed", e) ;
		}
		
		// key types: 1 = secret, 2 = public, 3 = private
		if ( keyType == 1 )
		{
			// SEED and ARIA come back as WrappedKey; any other algorithm name becomes a
			// SecretKeySpec over the raw bytes.
			if ( algName.equals("SEED") || algName.equals("ARIA") )
				return new dorlato.jce.provider.key.WrappedKey(algName, unwrappedKeyBytes) ;				
			else
				return new javax.crypto.spec.SecretKeySpec (unwrappedKeyBytes, algName) ;			
		}
		else if ( keyType == 2 )
			throw new java.lang.IllegalArgumentException("not supported PublicKey UnWrapping") ;
		else if ( keyType == 3 )
			throw new java.lang.IllegalArgumentException("not supported PrivateKey UnWrapping") ;
		else
			throw new RuntimeException("PANIC: Unreachable code reached.") ;
	}
		
	@Override
	protected void init(int opmode, java.security.Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random)
		throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
	{
		initKey(opmode, key, random) ;
	}
	
	@Override
	protected void initKey(int opmode, java.security.Key key, java.security.SecureRandom random) 
		throws java.security.InvalidKeyException
	{				
		if ( opmode == ENCRYPT_MODE )
		{
			try 
			{
				mode = MODE_PUBLIC ;				
				java.security.interfaces.RSAPublicKey pubkey = (java.security.interfaces.RSAPublicKey)key ;
				this.modulus         = pubkey.getModulus () ;
				this.publicExponent  = pubkey.getPublicExponent() ;
			} 
			catch (Exception e) 
			{
				throw new java.security.InvalidKeyException("unsupported key format : " + key.getClass()) ;
			}
		}
		else if ( opmode == DECRYPT_MODE )
		{
			try 
			{
				mode = MODE_PRIVATE ;
				
				// BtRsaPrivateKey is checked first, then the standard CRT interface. Any
				// other key is treated as a plain RSAPrivateKey.
				if ( key instanceof BtRsaPrivateKey )
				{
					BtRsaPrivateKey prvkey =  (BtRsaPrivateKey)key ;					
					
					this.modulus         = prvkey.getModulus () ;
					this.publicExponent = prvkey.getPublicExponent() ;
					this.privateExponent = prvkey.privateExponent() ;

					this.primeP          = prvkey.primeP() ;
					this.primeQ          = prvkey.primeQ() ;
					this.crtCoefficient  = prvkey.crtCoefficient() ;					
				}
				else if ( key instanceof java.security.interfaces.RSAPrivateCrtKey )
				{
					java.security.interfaces.RSAPrivateCrtKey prvkey = (java.security.interfaces.RSAPrivateCrtKey)key ;
					
					this.modulus         = prvkey.getModulus () ;
					this.privateExponent  = prvkey.getPrivateExponent() ;
					this.publicExponent  = prvkey.getPublicExponent() ;

					this.primeP          = prvkey.getPrimeP() ;
					this.primeQ          = prvkey.getPrimeQ() ;
					this.crtCoefficient  = prvkey.getCrtCoefficient() ;					
				} 
				else 
				{
					java.security.interfaces.RSAPrivateKey prvkey = (java.security.interfaces.RSAPrivateKey)key ;
					
					this.modulus          = prvkey.getModulus () ;
					this.privateExponent  = prvkey.getPrivateExponent() ;					

					this.primeP          = null ;
					this.primeQ          = null ;
					this.crtCoefficient  = null ;
				}				
			} 
			catch (Exception e) 
			{
				throw new java.security.InvalidKeyException("unsupported key format : " + key.getClass()) ;
			}
		}
		else 
		{
			throw new java.lang.UnsupportedOperationException("unsupported mode : " + opmode) ;	
		}
		
		// The random given here replaces the constructor's one and may be null. resetBuffer must
		// come last because it sizes the buffer from the mode and modulus set above.
		this.random = random ;
		resetBuffer() ;
	}

	@Override
	protected void initWithSpec(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random)
	throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
	{
		initKey(opmode, key, random) ;
	}

	@Override
	protected void setMode(String mode) throws java.security.NoSuchAlgorithmException
	{
	}

	@Override
	protected byte[] wrap(java.security.Key key) 
		throws javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException
	{
		byte [] bytes ;
		
		// WrappedKey bytes come from KeyBytesExtractor; any other key is encrypted in its
		// getEncoded form.
		if ( key instanceof dorlato.jce.provider.key.WrappedKey )
			bytes = new dorlato.jce.provider.block.KeyBytesExtractor
				( (dorlato.jce.provider.key.WrappedKey)key ).getKeyBytes() ;
		else
			bytes = key.getEncoded() ;
		
		try 
		{
			// This goes through the same buffer as update, so any input already buffered ends up
			// in front of the key bytes.
			return doFinal(bytes, 0, bytes.length) ;			
		} 
		catch (javax.crypto.BadPaddingException e) 
		{
			throw new RuntimeException("PANIC: Unreachable code reached.") ;
		}
	}
		
	@Override
	protected byte[] update(byte[] input, int inputOffset, int inputLen) 
	{
		if ( mode == this.MODE_UNSET )
			throw new IllegalArgumentException("key- initialization required") ;
		// The check runs before the copy, so input that is too long leaves the buffer unchanged.
		// In public mode with k = 256, a total above 214 bytes is rejected.
		if ( this.bufferLength + inputLen > this.buffer.length ) 
			throw new IllegalArgumentException("message too long") ;
		
		System.arraycopy(input, inputOffset, buffer, this.bufferLength, inputLen) ;
		this.bufferLength += inputLen ;
		return null ;
	}

	@Override
	protected int updateInto(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws javax.crypto.ShortBufferException
	{
		// Nothing is ever written here, because update only buffers; all output comes from
		// doFinal.
		this.update(input, inputOffset, inputLen) ;
		return 0 ;
	}

	@Override
	protected void setPadding(String padding) throws javax.crypto.NoSuchPaddingException
	{
	}

	@Override
	protected byte[] doFinal(byte[] input, int inputOffset, int inputLen)
		throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
	{
		// The final input is appended, then the whole buffer is processed. The buffer is reset
		// even if encryption or decryption throws.
		update(input, inputOffset, inputLen) ;
		byte [] value ;
		try
		{
			value = ( mode == MODE_PUBLIC ) ? encryptPublic() : decryptPrivate() ;
		}
		catch (IllegalArgumentException e)
		{
			// Length and padding failures from decryptPrivate and oaepDecode all become one
			// BadPaddingException with a fixed message, so callers cannot tell them apart.
			throw new javax.crypto.BadPaddingException("decryption error") ;
		}
		finally
		{
			resetBuffer() ;
		}
		return value ;
	}

	byte[] mgf1(byte[] mgfSeed, int maskLen) 
	{
		int hLen = digest.getDigestLength() ;
	    byte[] mask = new byte[0] ;
	    // Number of hash blocks, the ceiling of maskLen/hLen: for maskLen = 235 and hLen = 20 this
	    // gives 12 blocks, 240 bytes, cut to 235 below.
	    int limit = (maskLen + hLen - 1)/hLen ;
	    
	    for ( int counter=0 ; counter < limit ; counter++ )
	    {
	    	// The counter is appended to the seed as four big-endian bytes, so block 1 hashes seed
	    	// || 00 00 00 01.
	    	byte [] pad = new byte[4] ;
	    	pad[0] = (byte)(counter >>> 24) ;
	    	pad[1] = (byte)(counter >>> 16) ;
	    	pad[2] = (byte)(counter >>>  8) ;
	    	pad[3] = (byte)(counter) ;
	    	byte [] t = dorlato.util.ByteArrays.concat(mgfSeed, pad) ;
	    	mask = dorlato.util.ByteArrays.concat(mask, digest.digest(t)) ;	    	
	    }
	    
	    byte [] output = new byte[maskLen] ;
	    System.arraycopy(mask, 0, output, 0, maskLen) ;
	    return output ;
    }
	
	byte[] oaepEncode(byte[] M, byte[] P) 
	{
		// The message length must not exceed k - 2*hLen - 2, which the public-mode buffer size
		// ensures. Otherwise psLen would be negative.
		int k  = modulusLength() ;	
		int hLen = digest.getDigestLength() ;		
		int mLen = M.length ;
		
		int psLen = k - mLen - 2*hLen - 2 ;
		digest.reset() ;
		byte [] pHash = digest.digest(P) ;
		
		// DB = pHash || PS || 0x01 || M
		byte [] DB = new byte[k - hLen - 1] ;
		System.arraycopy(pHash, 0, DB, 0, hLen) ;
		DB[ psLen + hLen ] = 0x01 ;
		System.arraycopy(M, 0, DB, psLen + hLen + 1, mLen) ;

		// random seed
		byte [] seed = new byte[hLen] ;
		if ( random == null )
			random = new java.security.SecureRandom() ;
		random.nextBytes(seed) ;
		
		
		byte [] dbMask = mgf1(seed, DB.length) ;		
		byte [] maskedDB = new byte[DB.length] ;
		for ( int i=0 ; i < maskedDB.length ; i++ )
			maskedDB[i] = (byte)( DB[i] ^ dbMask[i] ) ;
		
		byte [] seedMask = mgf1(maskedDB, seed.length) ;
		byte [] maskedSeed = new byte[seed.length] ;
		for ( int i=0 ; i < maskedSeed.length ; i++ ) 
			maskedSeed[i] = (byte)( seed[i] ^ seedMask[i] ) ;
		
		// EM[0] stays zero from array initialisation, which keeps the k-byte value below the
		// modulus.
		byte [] EM = new byte[k] ;
		System.arraycopy(maskedSeed, 0, EM, 1, maskedSeed.length) ;
		System.arraycopy(maskedDB  , 0, EM, hLen+1, maskedDB.length) ;
		return EM ;
	}
	
	/**
	 * Reverses oaepEncode. It unmasks the seed with a mask of maskedDB, then unmasks DB with a
	 * mask of the seed. It then checks the leading zero byte, the label hash and the 0x01
	 * separator. Failures are OR-ed into bad without an early exit, and one exception is thrown at
	 * the end.
	 */
	byte[] oaepDecode(byte[] EM, byte[] P) 
	{
		int k  = modulusLength() ;	
		int hLen = digest.getDigestLength() ;		
		
		digest.reset() ;
		byte [] pHash = digest.digest(P) ;

		
		// Any nonzero first byte makes bad nonzero.
		int bad = ((int)EM[0]) & 0xFF ;
		
		byte [] maskedSeed = new byte[hLen] ;
		System.arraycopy(EM, 1, maskedSeed, 0, hLen) ;
		
		byte [] maskedDB = new byte[k - hLen - 1] ;
		System.arraycopy(EM, hLen+1, maskedDB, 0, maskedDB.length) ;
		
		byte [] seedMask = mgf1( maskedDB, hLen ) ;
		byte [] seed = new byte[hLen] ;
		for ( int i=0 ; i < seed.length ; i++ )
			seed[i] = (byte)( maskedSeed[i] ^ seedMask[i] ) ;
			
		byte [] dbMask = mgf1( seed, maskedDB.length ) ;
		byte [] DB = new byte[ maskedDB.length ] ;
		for ( int i=0 ; i < DB.length ; i++ )
			DB[i] = (byte)( maskedDB[i] ^ dbMask[i] ) ;
		
		// check pHash
		for ( int i=0 ; i < hLen ; i++ )
			bad |= ( pHash[i] ^ DB[i] ) & 0xFF ;
				
		int seperator = 0 ;
		int found = 0 ;
		int invalid = 0 ;
		// A branch-free scan after the hash: isOne is 1 only for b == 1, and isZero is 1 only for
		// b == 0. seperator records the index of the first 0x01. Before that, any byte that is
		// neither 0 nor 1 sets invalid; bytes after it are not checked. For DB = hash || 00 00 01
		// 41 with hLen 20, seperator ends at 22.
		for ( int i = hLen ; i < DB.length ; i++ )
		{
			int b = DB[i] & 0xFF ;
			int isOne  = ((b ^ 1) - 1) >>> 31 ;
			int isZero = (b - 1) >>> 31 ;
			int notFound = found ^ 1 ;
			seperator |= ( -(notFound & isOne) ) & i ;
			invalid |= notFound & (isZero ^ 1) & (isOne ^ 1) ;
			found |= isOne ;
		}
		// If no 0x01 is present, found stays 0 and decoding fails.
		bad |= invalid | (found ^ 1) ;

		if ( bad != 0 )
			throw new java.lang.IllegalArgumentException("decryption error") ;
				
		// The message is everything after the separator: with DB length 235 and the separator at
		// 220 it is 14 bytes. It is empty when the separator is the last byte.
		int pdLen = DB.length - seperator - 1 ;
		byte [] M = new byte[pdLen] ;		
		System.arraycopy(DB, seperator+1, M, 0, pdLen) ;	
		return M ;
	}
	
	
	protected int getKeySize(java.security.Key key)
	{
		// Key size is the modulus bit length; a key that is not an RSAKey raises
		// ClassCastException.
		return ((java.security.interfaces.RSAKey)key).getModulus().bitLength() ;	
	}
		
	byte [] encryptPublic()
	{
		int k = modulusLength() ;
				
		// SHA1 used for both MGF1 and Label Digest		
		byte [] M = new byte[ this.bufferLength ] ;
		System.arraycopy(this.buffer, 0, M, 0, M.length) ;
				
		byte [] EM = oaepEncode( M, label ) ;		
		
		// EM is read as a non-negative integer. The result is left-padded to exactly k bytes, so
		// small ciphertext values keep full length.
		BigInteger Em = new BigInteger(1,EM) ;
		BigInteger Cm = RsaCoreEngine.applyPublicKey(Em, modulus, publicExponent) ;
		return dorlato.util.ByteArrays.toFixedLengthBytes(Cm, k) ;
	}
	
	protected java.security.AlgorithmParameters engineGetParameters()
	{
	    return null ;
	}

	byte [] decryptPrivate()
	{
		int k = modulusLength() ;
				
		byte [] C = new byte[ this.bufferLength ] ;
		System.arraycopy(this.buffer, 0, C, 0, C.length) ;
				
		// The ciphertext must be exactly k bytes, so one with leading zeros stripped is rejected
		// before any key operation.
		if ( C.length != k )
			throw new IllegalArgumentException("decryption error, invalid length : " + C.length) ;
		
		BigInteger Cm = new BigInteger(1, C) ;
		BigInteger Em = RsaCoreEngine.applyPrivateKey(Cm, modulus, publicExponent, privateExponent, primeP, primeQ, crtCoefficient) ;		
		// Padding back to k bytes restores the leading zero that BigInteger drops, which
		// oaepDecode expects at EM[0].
		byte [] EM = dorlato.util.ByteArrays.toFixedLengthBytes(Em,k) ;
		
		return oaepDecode( EM, label ) ;
	}
	
	protected byte[] engineGetIV()
	{
	    return null ;
	}
	
}
