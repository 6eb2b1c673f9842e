/*
 * Wraps the SEED engine as a 16-byte base cipher. init checks that the key is RAW, pulls its bytes
 * (through KeyBytesExtractor for a WrappedKey) and builds a fresh engine. crypt then sends each
 * block to encrypt or decrypt by the stored direction. The engine field is null until init runs,
 * so crypt needs init first.
 */
package dorlato.jce.provider.block;

import dorlato.jce.provider.key.WrappedKey;
import java.security.InvalidKeyException;
import java.security.Key;

public class SeedCipher extends BaseCipher {

	private static final int BLOCK_SIZE = 16;	
	private static final int MODE_NONE = 0;
	private static final int MODE_ENCRYPT = 1;
	private static final int MODE_DECRYPT = 2;
	private SeedEngine seedEngine;
	private boolean encrypting = false;
	private int engineMode = MODE_NONE;

    public SeedCipher() { 
    	super("SEED",BLOCK_SIZE);
    }

	public SeedCipher(String name, int blockSize) {
		super(name, blockSize);
	}

	@Override
	void init(Key key, boolean encrypting) throws InvalidKeyException 
	{
	    // The null check must come before getFormat, which would otherwise throw on a null key.
	    if ( key == null ) 
	    	throw new InvalidKeyException("Key missing");
	    if ( !key.getFormat().equalsIgnoreCase("RAW") )
	    	throw new InvalidKeyException("Wrong format: RAW bytes needed");

	    byte[] keyBytes;
	    if ( key instanceof WrappedKey )
	    	keyBytes = new KeyBytesExtractor((WrappedKey)key).getKeyBytes();
	    else
	    	keyBytes = key.getEncoded();

	    // Null key bytes are rejected before any engine is built.
	    if (keyBytes==null) 
	    	throw new InvalidKeyException("RAW bytes missing");
	    this.encrypting = encrypting;

	    seedEngine = new SeedEngine(keyBytes,null);
	    engineMode = encrypting?MODE_DECRYPT:MODE_ENCRYPT;
	}

	@Override
	void crypt ( byte[] src, int offset, byte[] dst, int dstOff ) 
	{
		if (encrypting) {
			seedEngine.encryptBlock(src, offset, dst, dstOff);
		}
		else {
			seedEngine.decryptBlock(src, offset, dst, dstOff);
		}
	}

	/**
	 * Bits come from the encoded length, so a 16-byte key gives 128.
	 */
	protected int keyBits(Key key) throws InvalidKeyException {
		return key.getEncoded().length*8;
	}
}
