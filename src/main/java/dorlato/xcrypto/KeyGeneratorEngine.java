/*
 * Abstract key generator that SymmetricCipher drives: initWithSize or initWithRandom prepares it,
 * and generateKey returns a SecretKey.
 */
package dorlato.xcrypto;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

/// KeyGeneratorEngine
public abstract class KeyGeneratorEngine {


  protected abstract SecretKey generateKey();


  protected abstract void initWithSize(int keysize, SecureRandom random);


  protected abstract void initWithRandom(SecureRandom random);


}
