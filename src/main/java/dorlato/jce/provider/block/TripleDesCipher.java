package dorlato.jce.provider.block;

import dorlato.jce.provider.key.DesKey;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 * The TripleDES cipher (EDE) implementation.
 */
public final class TripleDesCipher extends BaseCipher 
{
  private static final int BLOCK_SIZE = 8; 
  private static final int KEY_LENGTH = 24;
  private static final int SHORT_KEY_LENGTH = 21;
  private DesEngine desEngine1;
  private DesEngine desEngine2;
  private DesEngine desEngine3;

  /**
   * Construct a Triple DES (EDE) cipher.
   */
  public TripleDesCipher() 
  {
    super(BLOCK_SIZE);

    desEngine1 = new DesEngine();
    desEngine2 = new DesEngine();
    desEngine3 = new DesEngine();
  }

  /**
   * Initialize the cipher.
   * @param key            raw key of 24 or 21 bytes.
   * @param encrypting if ENCRYPT_MODE or DECRYPT_MODE
   * @throws              java.security.InvalidKeyException if key is invalid
   */
  @Override
  protected void init(Key key, boolean encrypting) 
      throws InvalidKeyException 
  {
    int keyLength;
    byte[] rawKey = key.getEncoded();
    if (rawKey == null) 
      throw new InvalidKeyException("Null user key");
    if (rawKey.length == KEY_LENGTH)
    {
      keyLength = 8;
    }
    else if (rawKey.length == SHORT_KEY_LENGTH)
    {
      keyLength = 7;
    }
    else
    {
      throw new InvalidKeyException("Invalid user key length");
    }
    byte[] desKeyBytes = new byte[keyLength];

    // Create the first encryption key.
    System.arraycopy(rawKey, 0, desKeyBytes, 0, keyLength);
    DesKey desKey = new DesKey("DES", desKeyBytes);
    
    // Initialize K1
    desEngine1.init(desKey, encrypting);

    // Create the second encryption key.
    System.arraycopy(rawKey, keyLength, desKeyBytes, 0, keyLength);
    desKey = new DesKey("DES", desKeyBytes);
    // Initialize K2 in the opposite direction
    desEngine2.init(desKey, !encrypting);

    // Create the third encryption key.
    System.arraycopy(rawKey, keyLength+keyLength, desKeyBytes, 0, keyLength);
    desKey = new DesKey("DES", desKeyBytes);
    // Initialize K3 
    desEngine3.init(desKey, encrypting);
        
    // When decrypting, swap the first and third engines, so that K3 is undone first
    if (!encrypting)
    {
      DesEngine tmp = desEngine1;
      desEngine1 = desEngine3;
      desEngine3 = tmp;
     }
  }

  /**
   * Process one block through the three DES engines
   * @param src input data
   * @param offset input data offset
   * @param dst destination transform buffer
   * @param dstOff destination buffer offset
   */
  @Override
  protected void crypt(byte[] src, int offset, byte[] dst, int dstOff)
  {
    desEngine1.crypt(src, offset, dst, dstOff);
    desEngine2.crypt(dst, dstOff, dst, dstOff);
    desEngine3.crypt(dst, dstOff, dst, dstOff);
  }

protected int keyBits(Key key) {
	return KEY_LENGTH * 8;
}
}
