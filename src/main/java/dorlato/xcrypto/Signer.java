package dorlato.xcrypto;

import dorlato.jce.provider.kcdsa.KCDSASignature;
import dorlato.jce.provider.rsa.Md5RsaSignature;
import dorlato.jce.provider.rsa.Sha1DigestInfo;
import dorlato.jce.provider.rsa.Sha1PssSignature;
import dorlato.jce.provider.rsa.Sha256DigestInfo;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Signer
 */
public class Signer {


  /** engine **/
  private SignatureEngine engine;


  /**
   * STATE_SIGN and STATE_VERIFY are set only after the engine accepts the key. update requires
   * either one, while sign and verify each require their own.
   */
  private static final int STATE_UNINITIALIZED = 0;
  private static final int STATE_SIGN = 2;
  private static final int STATE_VERIFY = 3;
  private int state = STATE_UNINITIALIZED;


  /** algorithm **/
  private String algorithm;


  /** locking.... **/
  private boolean holdsStatusLock = false;
  private boolean holdsSelfTestLock = false;


  private Signer(String algorithm) {
    this.algorithm = algorithm;
  }


  /**
   * create a Signer object that implements the specified
   * signature algorithm.
   * <p>
   *
   * @param algorithm the standard string name of the algorithm.
   */
  public static Signer create(String algorithm) {
    /* ensure mode is initialized */


    ModuleStatus.getInstance().ensureInitialized();


    /* get engine according to algorithm */
    if (algorithm == null) {
      throw new IllegalArgumentException("algorithm is null");
    }


    // Names match case-insensitively. Both KCDSA variants store the name "KCDSA", and the hash
    // choice goes only to the engine. The stored name is what checkAccess compares.
    Signer _this = null;
    SignatureEngine eng;
    if (algorithm.equalsIgnoreCase("MD5withRSA")) {
      _this = new Signer("MD5withRSA");
      eng = new Md5RsaSignature();
    } else if (algorithm.equalsIgnoreCase("SHA1withRSA")) {
      _this = new Signer("SHA1withRSA");
      eng = new Sha1DigestInfo();
    } else if (algorithm.equalsIgnoreCase("SHA256withRSA")) {
      _this = new Signer("SHA256withRSA");
      eng = new Sha256DigestInfo();
    } else if (algorithm.equalsIgnoreCase("SHA1withRSAandMGF1")) {
      _this = new Signer("SHA1withRSAandMGF1");
      eng = new Sha1PssSignature();
    } else if (algorithm.equalsIgnoreCase("HAS160withKCDSA")) {
      _this = new Signer("KCDSA");
      eng = new KCDSASignature("kcdsa1WithHAS160");
    } else if (algorithm.equalsIgnoreCase("SHA1withKCDSA")) {
      _this = new Signer("KCDSA");
      eng = new KCDSASignature("kcdsa1WithSHA1");
    } else {
      throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
    }
    _this.engine = eng;


    // Lock ownership is captured once, on the creating thread. checkAccess later uses these flags,
    // not the locks of whichever thread calls it.
    _this.holdsStatusLock = Thread.holdsLock(ModuleStatus.selfTestLock);
    _this.holdsSelfTestLock = Thread.holdsLock(ModuleStatus.modeLock);


    checkAccess(_this);


    return _this;
  }


  /**
   * GENERAL_MODE allows every algorithm, and APPROVED_MODE allows only the names listed below.
   * During POWER_UP_TEST_PROCESSING, access is limited to objects created while a self-test lock
   * was held. ON_ERROR and all other states throw CryptoModeException.
   */
  private static void checkAccess(Signer _this) {
    ModuleStatus.getInstance().ensureInitialized();


    String algorithm = _this.algorithm;
    boolean holdsStatusLock = _this.holdsStatusLock;
    int state = ModuleStatus.getInstance().getState();


    /* do check: powerup test is OK */
    if (state == ModuleStatus.STATE_GENERAL_MODE) {
      return;
    }


    /* on APPROVED_MODE, only the listed algorithms are allowed */
    if (state == ModuleStatus.STATE_APPROVED_MODE) {
      // Compared with the name stored by create, not the name the caller passed.
      if (algorithm.equals("SHA1withRSA") ||
          algorithm.equals("SHA1withRSAandMGF1") ||
          algorithm.equals("KCDSA") ||
          algorithm.equals("HAS160withKCDSA")) {
        return;
      }
      throw new CryptoModeException("non-approved algorithm is denied on APPROVED_MODE");
    }


    if (state != ModuleStatus.STATE_POWER_UP_TEST_PROCESSING) {
      /* do check: mode is ON_ERROR ? */
      if (state == ModuleStatus.STATE_ON_ERROR) {
        throw new CryptoModeException("access denied on ON_ERROR, " + ModuleStatus.getInstance().getStatusText());
      }


      /* if not, mode can be only GENERAL_MODE or APPROVED_MODE - NOK */
      throw new CryptoModeException("GENERAL_MODE or APPROVED_MODE required");
    }


    /* if not, crypto is not allowed on POWER_UP_TEST_PROCESSING - NOK */
    if (!holdsStatusLock && !_this.holdsSelfTestLock) {
      throw new CryptoModeException("access denied on POWER_UP_TEST_PROCESSING");
    }
  }


  /**
   * Returns the algorithm name of this <code>Signer</code> object.
   * <p>
   * This is the name set by the <code>create</code> call that
   * created this <code>Signer</code> object.
   *
   * @return the algorithm name of this <code>Signer</code> object.
   */
  public final String getAlgorithm() {
    // Even reading the name requires a permitted module state.
    checkAccess(this);


    return this.algorithm;
  }


  /**
   * Updates the data to be signed or verified by a byte.
   *
   * @param b the byte to use for the update.
   */
  public final void updateByte(byte b) throws SignatureException {
    checkAccess(this);


    // Bytes are refused until initSign or initVerify has succeeded.
    if (!((this.state == STATE_VERIFY) ||
        (this.state == STATE_SIGN)
    )) {
      throw new IllegalArgumentException("object not initialized for signing or verification");
    }
    this.engine.updateByte(b);
  }


  /**
   * Cloning is not supported.
   * @exception CloneNotSupportedException always
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }


  /**
   * Initializes this object for signing. If this method is called
   * again with a different argument, it negates the effect
   * of this call.
   *
   * @param privateKey the private key of the identity whose signature
   *      is going to be generated.
   * @exception InvalidKeyException if the key is invalid.
   */
  public final void initSign(PrivateKey privateKey)
      throws InvalidKeyException {
    checkAccess(this);


    // The state changes only after the engine accepts the key, so a rejected key leaves this
    // object's state as it was.
    this.engine.initSign(privateKey);
    this.state = STATE_SIGN;
  }


  /**
   * Initializes this object for verification. If this method is
   * called again with a different argument, it negates the effect
   * of this call.
   *
   * @param publicKey the public key of the identity whose signature
   * is going to be verified.
   * @exception InvalidKeyException if the key is invalid.
   */
  public final void initVerify(PublicKey publicKey)
      throws InvalidKeyException {
    checkAccess(this);


    // As with initSign, a rejected key leaves the state unchanged.
    this.engine.initVerify(publicKey);
    this.state = STATE_VERIFY;
  }


  /**
   * Updates the data to be signed or verified using the specified
   * array of bytes.
   *
   * @param data the byte array to use for the update.
   *
   * @exception IllegalArgumentException if the object has not been
   * initialized for signature or verification.
   */
  public final void update(byte[] data) throws SignatureException {
    // A null array throws NullPointerException here, before any state check.
    update(data, 0, data.length);
  }


  /**
   * Updates the data to be signed or verified, using the
   * specified array of bytes, starting at the specified offset.
   *
   * @param data the array of bytes.
   * @param off the offset to start from in the array of bytes.
   * @param len the number of bytes to use, starting at offset.
   *
   * @exception IllegalArgumentException if the object has not been
   * initialized for signature or verification.
   */
  public final void update(byte[] data, int off, int len)
      throws SignatureException {
    checkAccess(this);


    if ((this.state != STATE_SIGN) &&
        (this.state != STATE_VERIFY)) {
      throw new IllegalArgumentException("object not initialized for signing or verification");
    }
    this.engine.updateBytes(data, off, len);
  }


  /**
   * Verifies the passed-in signature.
   *
   * @param signature the signature bytes to be verified.
   * @return true if the signature was verified, false if not.
   */
  public final boolean verify(byte[] signature)
      throws SignatureException {
    checkAccess(this);


    // Needs initVerify. A Signer last set up for signing throws here.
    if (state == STATE_VERIFY) {
      return this.engine.verify(signature);
    } else {
      throw new IllegalArgumentException("object not initialized for verification");
    }
  }


  /**
   * Signs all data updated. The signature is returned to the caller.
   *
   * @return the signature bytes.
   */
  public final byte[] sign()
      throws SignatureException {
    checkAccess(this);


    // Needs initSign. A Signer last set up for verifying throws here.
    if (state == STATE_SIGN) {
      return this.engine.sign();
    } else {
      throw new IllegalArgumentException("object not initialized for signing");
    }
  }


}
