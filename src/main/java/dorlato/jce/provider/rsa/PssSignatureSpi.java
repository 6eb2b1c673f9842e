/*
 * Signs and verifies with RSA-PSS. Bytes given to updateByte or updateBytes build up in one
 * MessageDigest. sign hashes them, builds an encoded message in encodePss from a random salt and
 * an mgf1 mask, and applies the private key. verify applies the public key and checks that
 * encoding in verifyPss. initSign or initVerify must run first, because they load the key numbers
 * into the fields and reset the digest through allocateBuffer. The same digest object also drives
 * mgf1 and the salted hash, so the message hash must be taken before either of them runs.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import dorlato.x509.SubjectPublicKeyInfo;
import dorlato.util.ByteArrays;
import dorlato.xcrypto.SignatureEngine;

/**
 * RSA-PSS signature algorithm as per PKCS #1.
 */

public abstract class PssSignatureSpi extends SignatureEngine {
  /**
   * Shared by message hashing, mgf1 and the salted hash; each digest(...) call finishes the
   * current hash and resets it.
   */
  private final MessageDigest digest;
  /**
   * Salt length in bytes, static and so common to every instance; allocateBuffer, encodePss and
   * verifyPss all read it to lay out the encoded message.
   */
  public static int saltLength = 20;
  /**
   * Source of salt bytes; initSign with a SecureRandom argument replaces it, and the replacement
   * stays for later signatures.
   */
  private Random random;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger publicExponent;
  private BigInteger modulus;
  private BigInteger privateExponent;
  private BigInteger crtCoefficient;

  /**
   * An unknown digest name surfaces as InternalError instead of a checked exception.
   */
  PssSignatureSpi(String digestAlgorithm) {
    try {
      digest = MessageDigest.getInstance(digestAlgorithm);
    }
    catch (Exception ex) {
      throw new InternalError("Unable to instantiate messagedigest:"
                              + digestAlgorithm);
    }
    random = new SecureRandom();
  }

  /**
   * Builds the mask by hashing seed plus a 4-byte big-endian counter, starting at 0, and keeps the
   * first maskLen bytes. With SHA-1 (hashLen 20) and maskLen 107, count is 6, so t grows to 120
   * bytes and 107 are copied.
   */
  private byte[] mgf1(byte[] mgfSeed, int maskLen) {
    int hashLen = digest.getDigestLength();
    byte[] t = new byte[0];
    int count = ( (maskLen + hashLen - 1) / hashLen);
    for (int i = 0; i < count; i++) {
      byte[] c = new byte[] {
          (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) (i)};
      t = ByteArrays.concat(t, digest.digest(ByteArrays.concat(mgfSeed, c)));
    }
    byte[] result = new byte[maskLen];
    System.arraycopy(t, 0, result, 0, maskLen);

    return result;
  }

  private boolean verifyPss(byte[] em) {
    // For a 1024-bit modulus with SHA-1 and a 20-byte salt: emBits 1023, emLen 128, dbLen 107, the
    // salt starts at ix_PS 87, and the 0x01 separator sits at ix_DB0 86.
    int emBits = modulus.bitLength() - 1;
    int emLen = (emBits + 7) / 8;
    int sLen = saltLength;
    int hLen = digest.getDigestLength();
    int dbLen = emLen - hLen - 1;
    int ix_PS = dbLen - sLen;
    int ix_DB0 = ix_PS - 1;

    // This must come before mgf1 and the H1 hash, since both reuse digest and would otherwise
    // consume the message bytes.
    byte[] mHash = digest.digest();
    // Returns false at the first mismatch instead of throwing; the last byte must be the 0xbc
    // trailer.
    if (em[emLen - 1] != (byte) 0xbc) {
      return false; // no 0xbc
    }

    byte[] maskedDB = new byte[dbLen];
    System.arraycopy(em, 0, maskedDB, 0, dbLen);
    byte[] H = new byte[hLen];
    System.arraycopy(em, dbLen, H, 0, hLen);

    // Counts the unused leading bits of em. A 1024-bit modulus gives 128*8-1023 = 1, so the top
    // bit of the first byte must be zero.
    int maskBits = emLen * 8 - emBits;
    if ( (maskBits > 0)
        && ( (maskedDB[0] & 0xFF) >>> (8 - maskBits)) != 0) {
      return false; // masked bits do not match
    }

    byte[] dbMask = mgf1(H, dbLen);

    byte[] DB = new byte[dbLen];
    for (int i = 0; i < dbLen; i++) {
      DB[i] = (byte) (maskedDB[i] ^ dbMask[i]);
    }

    // Clears the same top bits after unmasking, so the zero check below does not see mask bits.
    if (maskBits > 0) {
      DB[0] = (byte)((byte) (0xFF >>> maskBits) & DB[0]);
    }

    // DB must read zeros, then 0x01, then the salt; any other layout fails.
    for (int i = 0; i < ix_DB0; i++) {
      if (DB[i] != 0) {
        return false; // wrong DB
      }
    }
    if (DB[ix_DB0] != (byte) 1) {
      return false; // not 1
    }

    byte[] salt = new byte[sLen];
    if (sLen > 0)
      System.arraycopy(DB, ix_PS, salt, 0, sLen);

    // M1 is 8 zero bytes (new arrays start zeroed), then mHash, then the salt; its hash has to
    // equal the H stored in em.
    byte[] M1 = new byte[8 + hLen + sLen];
    System.arraycopy(mHash, 0, M1, 8, hLen);
    if (sLen > 0)
      System.arraycopy(salt, 0, M1, 8 + hLen, sLen);
    byte[] H1 = digest.digest(M1);

    return Arrays.equals(H, H1);
  }

  /**
   * Resets digest so that a new init drops bytes from an unfinished message. It then requires room
   * for salt, hash, the 0x01 byte and 0xbc: 1024 bits with SHA-1 and a 20-byte salt gives 128
   * against a minimum of 42.
   */
  private void allocateBuffer() throws InvalidKeyException {
    digest.reset();

    int emBits = modulus.bitLength() - 1;
    int emLen = (emBits + 7) / 8;

    if (emLen < saltLength + 1 + digest.getDigestLength() + 1) {
      throw new InvalidKeyException("Signer's key modulus too short.");
    }

  }

  /**
   * Builds em = maskedDB || H || 0xbc. The salted hash H seeds the mask, so verifyPss can rebuild
   * the mask from em alone.
   */
  private byte[] encodePss() throws SignatureException {
    int emBits = modulus.bitLength() - 1;
    int emLen = (emBits + 7) / 8;
    int sLen = saltLength;
    int hLen = digest.getDigestLength();
    int dbLen = emLen - hLen - 1;
    int ix_PS = dbLen - sLen;
    int ix_DB0 = ix_PS - 1;
    byte[] mHash = digest.digest();

    byte[] salt = new byte[sLen];
    if (sLen > 0) {
      random.nextBytes(salt);
    }

    byte[] M1 = new byte[8 + hLen + sLen];
    System.arraycopy(mHash, 0, M1, 8, hLen);
    if (sLen > 0)
      System.arraycopy(salt, 0, M1, 8 + hLen, sLen);
    byte[] H = digest.digest(M1);

    byte[] DB = new byte[dbLen];
    // DB starts all zero; only the separator and the trailing salt are set.
    DB[ix_DB0] = 1;
    if (sLen > 0) {
      System.arraycopy(salt, 0, DB, ix_PS, sLen);
    }

    byte[] dbMask = mgf1(H, dbLen);
    byte[] maskedDB = new byte[dbLen];
    for (int i = 0; i < dbLen; i++) {
      maskedDB[i] = (byte) (DB[i] ^ dbMask[i]);
    }

    // Clearing the top bits keeps em below 2^emBits, which is no larger than the modulus, so em is
    // a valid RSA input.
    int maskBits = emLen * 8 - emBits;
    if (maskBits > 0) {
      maskedDB[0] = (byte)((byte) (0xFF >>> maskBits) & maskedDB[0]);
    }
    byte[] em = new byte[emLen];
    System.arraycopy(maskedDB, 0, em, 0, dbLen);
    System.arraycopy(H, 0, em, dbLen, hLen);
    em[emLen - 1] = (byte) 0xbc;

    return em;
  }

  /**
   * Full byte length of the modulus. It can exceed emLen by one: a 1025-bit modulus gives 129 here
   * and 128 for emLen.
   */
  private int getModulusBytes() {
    return (modulus.bitLength() + 7) / 8;
  }

  @Override
  protected void updateByte(byte input) throws SignatureException {
    digest.update(input);
  }

  /**
   * Always throws, as do setAlgorithmParams and getParam.
   */
  @Override
  protected void setParameter(String param, Object value) throws
      InvalidParameterException {
    throw new InvalidParameterException(
        "This algorithm does not accept parameters.");

  }

  @Override
  protected void initSign(PrivateKey privateKey) throws InvalidKeyException {
    // This key type exposes its private parts through its own accessors, not the RSAPrivateCrtKey
    // getters.
    if (privateKey instanceof BtRsaPrivateKey) {
      BtRsaPrivateKey pk = (BtRsaPrivateKey) privateKey;
      modulus = pk.getModulus();
      publicExponent = pk.getPublicExponent();

      privateExponent = pk.privateExponent();
      primeP = pk.primeP();
      primeQ = pk.primeQ();
      crtCoefficient = pk.crtCoefficient();

    }
    else if (privateKey instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey pk = (RSAPrivateCrtKey) privateKey;
      modulus = pk.getModulus();
      privateExponent = pk.getPrivateExponent();
      publicExponent = pk.getPublicExponent();
      primeP = pk.getPrimeP();
      primeQ = pk.getPrimeQ();
      crtCoefficient = pk.getCrtCoefficient();
    }
    else {
      RSAPrivateKey pk = (RSAPrivateKey) privateKey;
      modulus = pk.getModulus();
      privateExponent = pk.getPrivateExponent();
      crtCoefficient = null;
      primeP = null;
      primeQ = null;
    }

    allocateBuffer();
  }

  @Override
  protected void initSign(PrivateKey privateKey, SecureRandom secureRandom) throws
      InvalidKeyException {
    this.random = secureRandom;
    initSign(privateKey);
  }

  @Override
  protected void initVerify(PublicKey publicKey) throws InvalidKeyException {

    // A standard RSA public key is read directly; primeQ is cleared after the branch.
    if (publicKey instanceof RSAPublicKey) {
      RSAPublicKey pk = (RSAPublicKey) publicKey;
      modulus = pk.getModulus();
      publicExponent = pk.getPublicExponent();
      crtCoefficient = null;
      primeP = null;
    }

    else {

      // Other keys are decoded from their encoded SubjectPublicKeyInfo. Any failure, including
      // allocateBuffer's modulus-size check, becomes the same "Not an RSA public key" error.
      try {
        byte[] spki = publicKey.getEncoded();
        SubjectPublicKeyInfo d = new SubjectPublicKeyInfo("spki");
        d.decode(spki);
        byte[] pk = (byte[])d.getSubjectPublicKey().getValue();
        BtRsaPublicKey spk = new BtRsaPublicKey(pk);
        modulus = spk.getModulus();
        publicExponent = spk.getPublicExponent();
        crtCoefficient = null;
        primeP = null;
        this.primeQ = null;
        allocateBuffer();
        return;
      }
      catch (Exception e) {
        throw new InvalidKeyException("Not an RSA public key");
      }
    }

    this.primeQ = null;
    allocateBuffer();
  }

  @Override
  protected void setAlgorithmParams(AlgorithmParameterSpec algorithmParameterSpec
                                    ) throws
      InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(
        "This algorithm does not accept AlgorithmParameterSpec.");

  }

  @Override
  protected void updateBytes(byte[] input, int offset, int length) throws
      SignatureException {
    digest.update(input, offset, length);
  }

  @Override
  protected boolean verify(byte[] inputSignature) throws SignatureException {

    int emBits = modulus.bitLength() - 1;
    int emLen = (emBits + 7) / 8;
    int modBytes = getModulusBytes();
    // The signature must be exactly the modulus byte length; a wrong length throws instead of
    // returning false.
    if (inputSignature.length != modBytes) {
      throw new SignatureException("invalid signature");
    }
    // The recovered integer is written as emLen bytes, the length that verifyPss indexes.
    byte[] em = ByteArrays.toByteArray(
        RsaCoreEngine.applyPublicKey(new BigInteger(1, inputSignature),
                                     modulus,
                                     publicExponent),
        emLen);

    return verifyPss(em);
  }

  @Override
  protected byte[] sign() throws SignatureException {
    byte[] em = encodePss();

    // The signature is written at the full modulus byte length, so leading zero bytes are kept.
    byte[] signatureBytes = ByteArrays.toByteArray(RsaCoreEngine.applyPrivateKey(new BigInteger(
        1, em), modulus, publicExponent, privateExponent, primeP, primeQ,
        crtCoefficient), getModulusBytes());
    return signatureBytes;
  }

  protected Object getParam(String param) throws InvalidParameterException {
    throw new InvalidParameterException(
        "This algorithm does not have parameters.");

  }
}
