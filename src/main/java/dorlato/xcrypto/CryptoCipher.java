/*
 * Offers one cipher object over several block, stream and RSA engines, picked by the prefix of a
 * transformation name, with its operations gated by the module state in ModuleStatus. create runs
 * the self-test if needed, picks a CipherEngine, applies the mode and padding of an
 * "ALG/MODE/PADDING" string when present, records which module locks the thread holds, and checks
 * access. init must succeed before update or doFinal, and it folds wrap and unwrap modes into
 * encrypt and decrypt. Most public methods re-run checkAccess, so a later move to APPROVED_MODE or
 * ON_ERROR blocks an object that was allowed when created.
 */
package dorlato.xcrypto;

import dorlato.jce.provider.block.AesCipher;
import dorlato.jce.provider.block.AriaCipher;
import dorlato.jce.provider.block.DesEngine;
import dorlato.jce.provider.block.Rc2Cipher;
import dorlato.jce.provider.block.Rc4Cipher;
import dorlato.jce.provider.block.SeedCipher;
import dorlato.jce.provider.block.TripleDesCipher;
import dorlato.jce.provider.rsa.RsaCipher;
import dorlato.jce.provider.rsa.RsaOaepCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoCipher {


  /**
   * Values of opMode; init stores only 1 or 2, so STATE_WRAP and STATE_UNWRAP matter only as init
   * arguments.
   */
  public final static int STATE_NONE = 0;
  public final static int STATE_ENCRYPT = 1;
  public final static int STATE_DECRYPT = 2;
  public final static int STATE_WRAP = 3;
  public final static int STATE_UNWRAP = 4;


  public final static int ENCRYPT_MODE = 1;
  public final static int DECRYPT_MODE = 2;
  public final static int WRAP_MODE = 3;


  private CipherEngine engine;
  private String algorithm;
  /**
   * Stays STATE_NONE until an init call succeeds; update and doFinal refuse to run otherwise.
   */
  private int opMode = STATE_NONE;
  /**
   * Snapshots from create of whether the creating thread held ModuleStatus.selfTestLock (this
   * field) and ModuleStatus.modeLock (the next). Either one lets checkAccess pass during
   * POWER_UP_TEST_PROCESSING, and they are never refreshed, so the creating thread counts, not the
   * calling one.
   */
  private boolean holdsStatusLock = false;
  private boolean holdsSelfTestLock = false;


  private CryptoCipher(String algorithm) {
    this.algorithm = algorithm;
  }


  /**
   * Returns a <code>CryptoCipher</code> object that implements the
   * specified transformation ( "ALG" or "ALG/MODE/PADDING" ).
   */
  public static CryptoCipher create(String algorithm) {
    ModuleStatus.getInstance().ensureInitialized();


    /* get engine according to algorithm */
    if (algorithm == null) {
      throw new IllegalArgumentException("algorithm is null");
    }


    CryptoCipher _this;
    CipherEngine eng;
    // Upper-cased prefix match, so "aes/CBC/PKCS5Padding" and "AES256" both select AES. DES-EDE
    // and DESEDE are tested before DES, and RSA-OAEP before RSA, because those names also start
    // with the shorter prefix.
    if (algorithm.toUpperCase().startsWith("SEED")) {
      _this = new CryptoCipher("SEED");
      eng = new SeedCipher();
    } else if (algorithm.toUpperCase().startsWith("ARIA")) {
      _this = new CryptoCipher("ARIA");
      eng = new AriaCipher();
    } else if (algorithm.toUpperCase().startsWith("AES")) {
      _this = new CryptoCipher("AES");
      eng = new AesCipher();
    } else if (algorithm.toUpperCase().startsWith("DES-EDE") ||
        algorithm.toUpperCase().startsWith("DESEDE")) {
      _this = new CryptoCipher("DES-EDE");
      eng = new TripleDesCipher();
    } else if (algorithm.toUpperCase().startsWith("DES")) {
      _this = new CryptoCipher("DES");
      eng = new DesEngine();
    } else if (algorithm.toUpperCase().startsWith("RC2")) {
      _this = new CryptoCipher("RC2");
      eng = new Rc2Cipher();
    } else if (algorithm.toUpperCase().startsWith("RC4")) {
      _this = new CryptoCipher("RC4");
      eng = new Rc4Cipher();
    } else if (algorithm.toUpperCase().startsWith("RSA-OAEP")) {
      _this = new CryptoCipher("RSA-OAEP");
      eng = new RsaOaepCipher();
    } else if (algorithm.toUpperCase().startsWith("RSA")) {
      _this = new CryptoCipher("RSA");
      eng = new RsaCipher();
    } else {
      throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
    }
    _this.engine = eng;


    /* initialized by cipher-transformation */
    int index;
    // Without a slash, setMode and setPadding are never called. With one, a second slash is
    // required: for "AES/CBC/PKCS5Padding" the first slash is at 3, index_l is 4 and the second
    // slash is at 7, giving mode "CBC" and padding "PKCS5Padding"; "AES/CBC" throws.
    if ((index = algorithm.indexOf("/")) >= 0) {
      int index_l = index + 1;
      /* get modeStr */
      if ((index = algorithm.indexOf("/", index_l)) < 0) {
        throw new IllegalArgumentException("algorithm-transformation is invalid: " + algorithm);
      }
      // Any exception from the engine becomes an IllegalArgumentException carrying the cause's
      // stack trace as text.
      try {
        String modeStr = algorithm.substring(index_l, index);
        // The padding is the whole rest of the string, so any further slashes end up in it.
        String paddingStr = algorithm.substring(index + 1);
        _this.engine.setMode(modeStr);
        _this.engine.setPadding(paddingStr);
      } catch (Exception w) {
        throw new IllegalArgumentException("algorithm-transformation is invalid: " + algorithm + "\n<caused> " + dorlato.xutil.StackTraces.stackTraceToString(w));
      }
    }


    _this.holdsStatusLock = Thread.holdsLock(ModuleStatus.selfTestLock);
    _this.holdsSelfTestLock = Thread.holdsLock(ModuleStatus.modeLock);


    checkAccess(_this);


    return _this;
  }


  /**
   * Outcome by state: GENERAL_MODE allows everything; APPROVED_MODE allows only SEED, ARIA and
   * RSA-OAEP; POWER_UP_TEST_PROCESSING allows only objects whose creator held one of the two
   * module locks; ON_ERROR throws with the status text; any other state, such as POWER_UP_TEST_OK,
   * throws as well.
   */
  private static void checkAccess(CryptoCipher _this) {
    ModuleStatus.getInstance().ensureInitialized();


    int state = ModuleStatus.getInstance().getState();
    String algorithm = _this.algorithm;
    boolean holdsStatusLock = _this.holdsStatusLock;


    /* do check: powerup test is OK */
    if (state == ModuleStatus.STATE_GENERAL_MODE) {
      return;
    }


    /* do check: only SEED,ARIA,RSA-OAEP can be used on APPROVED_MODE */
    if (state == ModuleStatus.STATE_APPROVED_MODE) {
      if (!algorithm.equals("SEED") &&
          !algorithm.equals("ARIA")
          && !algorithm.equals("RSA-OAEP")
          ) {
        throw new CryptoModeException("non-approved algorithm is denied on APPROVED_MODE");
      }
    } else {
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
  }


  public final int getOutputSize(int inputLen) {
    checkAccess(this);


    return this.engine.getOutputSize(inputLen);
  }


  public final String getAlgorithm() {
    checkAccess(this);


    return this.algorithm;
  }


  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }


  /**
   * Only SEED, ARIA and RSA-OAEP may unwrap, and others get a RuntimeException; with RSA-OAEP, a
   * wrappedKeyType of Cipher.PRIVATE_KEY or Cipher.PUBLIC_KEY is also refused.
   */
  public Key unwrap(byte[] wrappedBytes, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (!(
        ((algorithm.equals("SEED")) || (algorithm.equals("ARIA"))) ||
            (algorithm.equals("RSA-OAEP")

            ))

    ) {
      throw new RuntimeException("not Supported... this Algorithm " + this.algorithm);
    }


    if ((algorithm.equals("RSA-OAEP"))
        ) {
      if ((wrappedKeyType == Cipher.PRIVATE_KEY) || (wrappedKeyType == Cipher.PUBLIC_KEY)) {
        throw new RuntimeException("not Supported...Asymmetric Key unwrap with RSA");
      }


    }


    return this.engine.unwrap(wrappedBytes, wrappedKeyAlgorithm, wrappedKeyType);
  }


  public final void init(int opMode, Key key)
      throws InvalidKeyException {
    checkAccess(this);


    // Accepts 1, 2, 3 or 4 and folds 3 into ENCRYPT_MODE and 4 into DECRYPT_MODE, so
    // init(WRAP_MODE, k) calls engine.initKey(1, k, null) and opMode only ever holds 1 or 2.
    if (!(
        (opMode == ENCRYPT_MODE) ||
            (opMode == DECRYPT_MODE) ||
            (opMode == WRAP_MODE) ||
            (opMode == STATE_UNWRAP)
    )) {
      throw new IllegalArgumentException("invalid opMode : " + opMode);
    }
    if (opMode == WRAP_MODE) {
      opMode = ENCRYPT_MODE;
    } else if (opMode == STATE_UNWRAP) {
      opMode = DECRYPT_MODE;
    }


    this.engine.initKey(opMode, key, null);
    // Set only after the engine accepted the key, so an InvalidKeyException keeps the earlier
    // mode.
    this.opMode = opMode;
  }


  /**
   * Same checks and folding as init(int, Key), with params handed to the engine.
   */
  public final void init(int opMode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    checkAccess(this);


    if (!(
        (opMode == ENCRYPT_MODE) ||
            (opMode == DECRYPT_MODE) ||
            (opMode == WRAP_MODE) ||
            (opMode == STATE_UNWRAP)
    )) {
      throw new IllegalArgumentException("invalid opMode : " + opMode);
    }
    if ((opMode == WRAP_MODE)) {
      opMode = ENCRYPT_MODE;
    } else if (opMode == STATE_UNWRAP) {
      opMode = DECRYPT_MODE;
    }


    this.engine.initWithSpec(opMode, key, params, null);
    this.opMode = opMode;
  }


  /**
   * Same algorithm rule as unwrap; with RSA-OAEP, a Key that is a PrivateKey or PublicKey is
   * refused.
   */
  public byte[] wrap(Key key)
      throws IllegalBlockSizeException, InvalidKeyException {
    if (!(
        ((algorithm.equals("SEED")) || (algorithm.equals("ARIA"))) ||
            (algorithm.equals("RSA-OAEP")

            ))

    ) {
      throw new RuntimeException("not Supported... this Algorithm " + this.algorithm);
    }


    if ((algorithm.equals("RSA-OAEP"))
        ) {
      if ((key instanceof PrivateKey) || (key instanceof PublicKey)) {
        throw new RuntimeException("not Supported...Asymmetric Key wrap with RSA");
      }


    }


    return this.engine.wrap(key);
  }


  /**
   * A null input throws NullPointerException at input.length, after the access and init checks.
   */
  public final byte[] doFinal(byte[] input)
      throws IllegalBlockSizeException, BadPaddingException {
    checkAccess(this);


    if (!((this.opMode == ENCRYPT_MODE) ||
        (this.opMode == DECRYPT_MODE)
    )) {
      throw new IllegalArgumentException("object not initialized");
    }
    return this.engine.doFinal(input, 0, input.length);
  }


  public final byte[] doFinal(byte[] input, int offset, int len)
      throws IllegalBlockSizeException, BadPaddingException {
    checkAccess(this);


    if (!((this.opMode == ENCRYPT_MODE) ||
        (this.opMode == DECRYPT_MODE)
    )) {
      throw new IllegalArgumentException("object not initialized");
    }
    return this.engine.doFinal(input, offset, len);
  }


  public final int getBlockSize() {
    checkAccess(this);


    return engine.getBlockSize();
  }


  public final byte[] update(byte[] input, int offset, int len) {
    checkAccess(this);


    if (!((this.opMode == ENCRYPT_MODE) ||
        (this.opMode == DECRYPT_MODE)
    )) {
      throw new IllegalArgumentException("object not initialized");
    }
    return engine.update(input, offset, len);
  }


  /**
   * Reaches checkAccess through the three-argument form.
   */
  public final byte[] update(byte[] input) {
    return update(input, 0, input.length);
  }


}
