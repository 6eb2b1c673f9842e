/*
 * Abstract signing back end that Signer forwards to: initSign or initVerify keys it, updateByte
 * and updateBytes feed the message, and sign or verify finishes with the signature. Signer records
 * which init ran last, and it calls sign only after initSign and verify only after initVerify.
 */
package dorlato.xcrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class SignatureEngine {


  protected abstract void updateByte(byte b)
      throws SignatureException;


  protected abstract void setParameter(String param,
                                       Object value) throws InvalidParameterException;


  protected abstract void initSign(PrivateKey privateKey)
      throws InvalidKeyException;


  protected abstract void initSign(PrivateKey privateKey,
                                   SecureRandom random)
      throws InvalidKeyException;


  protected abstract void initVerify(PublicKey publicKey)
      throws InvalidKeyException;


  protected abstract void setAlgorithmParams(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException;


  /**
   * Signer passes data, offset and length through without checking them, so any bounds rules rest
   * here.
   */
  protected abstract void updateBytes(byte[] b,
                                      int off,
                                      int len)
      throws SignatureException;


  protected abstract boolean verify(byte[] sigBytes)
      throws SignatureException;


  protected abstract byte[] sign()
      throws SignatureException;


}
