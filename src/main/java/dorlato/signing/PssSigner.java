/*
 * Produces RSA signatures with EMSA-PSS encoding over SHA-1. A key must be set first, which also
 * resets the digest; update then feeds message bytes, and sign encodes and applies the private
 * key. A single digest object is shared by message hashing, the M' hash and every mask block, so
 * sign finishes the message hash before reusing it. Salt bytes come from java.util.Random unless a
 * SecureRandom is supplied.
 */
package dorlato.signing;

import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.xcrypto.CryptoDigest;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Random;

public class PssSigner {

  /**
   * Static and mutable, so a change affects every instance's encoding and key-size check.
   */
  public static int saltLength = 20;

  private BigInteger modulus;
  private BigInteger publicExponent;
  
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger crtCoefficient;
  
  private final CryptoDigest digest = CryptoDigest.create("SHA-1"); 
  private Random random;
  
  PssSigner () {
    this.random = new Random();
  }
  
  private byte[] encodePss() throws SignatureException {
    
    // EMSA-PSS encoding of the digest accumulated so far
    int mBits = this.modulus.bitLength();
    // For a 1024-bit modulus this is (1023+7)/8 = 128, the same as emLen.
    int modulusLen = ( (mBits - 1) + 7 ) / 8;
    
    int sLen  = saltLength;
    int emLen = (mBits - 1 + 7) / 8;
    
    byte[] m = null;     // src msg to be hashed
    byte[] mHash = digest.digest();
    
    byte[] salt = new byte[sLen];
    if (sLen > 0) {
      this.random.nextBytes(salt);
    }
    
    // M' is eight zero bytes (left by array initialisation), then the 20-byte message hash, then
    // the salt.
    m = new byte[8 + 20 + sLen];
    System.arraycopy(mHash, 0, m, 8, 20);
    if (sLen > 0) {
      System.arraycopy(salt, 0, m, 8 + 20, sLen);    
    }
    digest.update(m, 0, m.length);
    byte[] H = digest.digest();
    
    byte[] DB = new byte[emLen - 20 - 1];
    // With emLen 128 and a 20-byte salt, DB is 107 bytes: zeros in 0..85, 0x01 at 86, and salt in
    // 87..106. With no salt, the 0x01 is DB's last byte.
    DB[emLen -  20 - sLen - 2] = 0x01;
    if (sLen > 0)
      System.arraycopy ( salt, 0, DB, emLen - 20 - sLen - 1, sLen);
    byte[] H_ = maskGenerationFunction(H, emLen - 20 - 1);
    byte[] maskedDB = new byte [emLen - 20 - 1];
    
    for (int i = 0; i < emLen - 20 - 1; i ++)
      maskedDB[i] = (byte)(DB[i] ^ H_[i]);
    // Clears the bits above mBits-1 so the encoded value is below the modulus; for 1024 bits,
    // topbits = 1024-1023 = 1, and the mask becomes 0x7f.
    int topbits = modulusLen * 8 - (mBits - 1);
    if (topbits > 0) {
      maskedDB[0] = (byte)( (0x00ff >>> topbits) & maskedDB[0] );
    }
    
    // The layout is maskedDB, then H, then the 0xbc trailer: for emLen 128 these fill bytes
    // 0..106, 107..126 and 127.
    byte[] rs = new byte[emLen];
    System.arraycopy( maskedDB, 0, rs, 0, emLen - 20 - 1);
    System.arraycopy( H, 0, rs, emLen - 20 -1, 20);
    rs[emLen - 1] = (byte)0xbc;
    
    return rs;
    
  }
  
  /**
   * MGF1: hashes the seed followed by a 4-byte big-endian counter for n = ceil(mgfLen/20) blocks
   * and truncates the result; for 107 bytes, n = 6, giving 120 bytes cut to 107.
   */
  private byte[] maskGenerationFunction(byte[] mgfSeed, int mgfLen) {

    byte[] T = new byte[0];
    int IH_LEN = 20;
    
    int n = ( mgfLen + IH_LEN -1) / IH_LEN;   
    
    for (int i = 0; i < n; i ++) {
      byte[] cs = new byte[] { (byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte)i };
      byte[] m = dorlato.util.ByteArrays.concat(mgfSeed, cs);
      
      digest.update(m, 0, m.length);
      byte[] H = digest.digest();
      
      T = dorlato.util.ByteArrays.concat(T, H);
    }
    
    byte[] out = new byte[mgfLen];
    System.arraycopy(T, 0, out, 0, mgfLen);
    return out;
    
  }
  
  private int getSignatureLength() {
    int bitLen = this.modulus.bitLength();
    return (bitLen + 7) / 8;
  }
  
  /**
   * Resetting here discards any bytes fed before the key was set. With a 20-byte salt the minimum
   * emLen is 42; a 1024-bit key gives (1024+6)/8 = 128.
   */
  private void checkKeySize() throws InvalidKeyException {
    digest.reset();
    int bitLen = this.modulus.bitLength();
    int emLen = (bitLen + 6) / 8; 
    if (emLen < saltLength + 20 + 2) {
      throw new InvalidKeyException("Signer's key modulus too short.");
    }
    
  }

  protected void setPrivateKey(PrivateKey ikey) throws InvalidKeyException {        
    
    // Plain RSA keys take the modulus and private exponent. CRT keys also supply the primes and
    // coefficient, and non-CRT keys have these cleared. Keys of the library's own RSA class are
    // refused.
    if (ikey instanceof RSAPrivateKey  ) {
      boolean enhanced = ikey instanceof dorlato.jce.provider.rsa.BtRsaPrivateKey;
      if (enhanced) 
        throw new InvalidKeyException("EnhancedRSAPrivateCrtKeyDorlato is unavailable !!");
      RSAPrivateKey key = (RSAPrivateKey)ikey;
      this.modulus = key.getModulus();
        this.privateExponent = key.getPrivateExponent();          
        if ((ikey instanceof RSAPrivateCrtKey) && !enhanced) {
            RSAPrivateCrtKey ckey = (RSAPrivateCrtKey)ikey;
            this.modulus = ckey.getModulus();            
            this.publicExponent = ckey.getPublicExponent();
            this.primeP = ckey.getPrimeP();
            this.primeQ = ckey.getPrimeQ();
            this.crtCoefficient = ckey.getCrtCoefficient();
        } else {
            this.crtCoefficient = null;
            this.primeP = null;
            this.primeQ = null;
        }
        
    } else {
      try {
        // try PKCS#8
        byte[] der = ikey.getEncoded();
        PrivateKeyInfo seq = new PrivateKeyInfo("pki");
        seq.decode(der);
        der = (byte[]) seq.getPrivateKey().getValue();
        BtRsaPrivateKey trsa = new BtRsaPrivateKey(der);
        this.modulus = trsa.getModulus();
        this.privateExponent = trsa.getPrivateExponent();
        this.crtCoefficient = null;
        this.primeP = null;
        this.primeQ = null;
        this.checkKeySize();
        return;
        
      } catch (Exception ex) {
          ex.printStackTrace();
          throw new InvalidKeyException("Not an RSA private key");
      }
    }
    
    this.checkKeySize();
    
  }

  /**
   * The generator is replaced before the key is set so that later salts come from it.
   */
  protected void setPrivateKeyWithRandom(PrivateKey ikey, SecureRandom rng) throws InvalidKeyException {
    this.random = rng;
    this.setPrivateKey(ikey);
  }
  
  protected void update(byte[] bytes, int offs, int len) throws SignatureException {
    
    digest.update(bytes, offs, len);
  }


  /**
   * The encoded block is read as a positive integer and run through the private-key operation,
   * then padded to the modulus byte length, which is 128 bytes for 1024 bits.
   */
  protected byte[] sign() throws SignatureException, NoSuchAlgorithmException {
    byte[] m = encodePss();
    
    BigInteger ms = new BigInteger(1, m);
    return dorlato.util.ByteArrays.toFixedLength(dorlato.jce.provider.rsa.RsaCoreEngine.applyPrivateKey(ms, this.modulus, this.publicExponent,
				this.privateExponent, this.primeP, this.primeQ, this.crtCoefficient), this.getSignatureLength());
  }

  
}
