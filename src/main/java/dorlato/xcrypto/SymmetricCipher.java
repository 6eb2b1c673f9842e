/*
 * Generates secret keys by wrapping a KeyGeneratorEngine chosen from an exact, case-insensitive
 * algorithm name, and checks every init and generateKey call against the current module state.
 * create runs the self-test if needed, records which module locks the thread holds and checks
 * access once. For SEED and ARIA, generateKey refuses to work until an init method has stored a
 * random source, and in APPROVED_MODE only these two pass the check.
 */
package dorlato.xcrypto;

import dorlato.jce.provider.keygen.AesKeyGenerator;
import dorlato.jce.provider.keygen.AriaKeyGenerator;
import dorlato.jce.provider.keygen.DesEdeKeyGenerator;
import dorlato.jce.provider.keygen.DesKeyGenerator;
import dorlato.jce.provider.keygen.Rc2KeyGenerator;
import dorlato.jce.provider.keygen.Rc4KeyGenerator;
import dorlato.jce.provider.keygen.SeedKeyGenerator;

import javax.crypto.SecretKey;

/**
 * symmetric key generator ( 'ARIA','SEED','AES','DES','DES-EDE','RC2','RC4' )
 */
public class SymmetricCipher {


  public KeyGeneratorEngine engine = null;
  /**
   * Random source stored by the last init call; generateKey tests only that it is non-null, and
   * only for SEED and ARIA.
   */
  private CryptoRandom random = null;
  public String algorithm;
  /**
   * Snapshots from create of whether the thread held ModuleStatus.selfTestLock and
   * ModuleStatus.modeLock; either lets checkAccess pass during POWER_UP_TEST_PROCESSING.
   */
  private boolean holdsStatusLock = false;
  private boolean holdsSelfTestLock = false;


  public SymmetricCipher(String algorithm) {
    this.algorithm = algorithm;
  }


  public static SymmetricCipher create(String algorithm) {
    ModuleStatus.getInstance().ensureInitialized();
    if (algorithm == null) {
      throw new IllegalArgumentException("algorithm is null");
    }


    SymmetricCipher obj;
    /* get engine according to algorithm */
    if (algorithm.equalsIgnoreCase("ARIA")) {
      obj = new SymmetricCipher("ARIA");
      obj.engine = new AriaKeyGenerator();
    } else if (algorithm.equalsIgnoreCase("SEED")) {
      obj = new SymmetricCipher("SEED");
      obj.engine = new SeedKeyGenerator();
    } else if (algorithm.equalsIgnoreCase("AES")) {
      obj = new SymmetricCipher("AES");
      obj.engine = new AesKeyGenerator();
    } else if (algorithm.equalsIgnoreCase("DES")) {
      obj = new SymmetricCipher("DES");
      obj.engine = new DesKeyGenerator();
    } else if (algorithm.equalsIgnoreCase("DES-EDE")) {
      obj = new SymmetricCipher("DES-EDE");
      obj.engine = new DesEdeKeyGenerator();
    } else if (algorithm.equalsIgnoreCase("RC2")) {
      obj = new SymmetricCipher("RC2");
      obj.engine = new Rc2KeyGenerator();
    } else if (algorithm.equalsIgnoreCase("RC4")) {
      obj = new SymmetricCipher("RC4");
      obj.engine = new Rc4KeyGenerator();
    } else {
      throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
    }


    obj.holdsStatusLock = Thread.holdsLock(ModuleStatus.selfTestLock);
    obj.holdsSelfTestLock = Thread.holdsLock(ModuleStatus.modeLock);


    checkAccess(obj);


    return obj;
  }


  /**
   * Same gate as the check in CryptoCipher, except that APPROVED_MODE admits only SEED and ARIA.
   */
  private static void checkAccess(SymmetricCipher obj) {
    /* do self-test */
    ModuleStatus.getInstance().ensureInitialized();


    int state = ModuleStatus.getInstance().getState();
    String algorithm = obj.algorithm;
    boolean holdsStatusLock = obj.holdsStatusLock;


    /* do check: positive( GENERAL_MODE ) - OK */
    if (state == ModuleStatus.STATE_GENERAL_MODE) {
      return;
    }


    /* do check: in APPROVED_MODE, only 'SEED', 'ARIA' is positive - OK */
    if (state == ModuleStatus.STATE_APPROVED_MODE) {
      if (algorithm.equals("SEED") ||
          algorithm.equals("ARIA")) {
        return;
      }
      throw new CryptoModeException("non-approved algorithm is denied on APPROVED_MODE");
    }


    /* do check: power-up self-test is running ? */
    if (state != ModuleStatus.STATE_POWER_UP_TEST_PROCESSING) {
      /* do check: crypto-mode is ON_ERROR ? */
      if (state == ModuleStatus.STATE_ON_ERROR) {
        throw new CryptoModeException("access denied on ON_ERROR, " + ModuleStatus.getInstance().getStatusText());
      }
      /* if not, crypto-mode can be only GENERAL_MODE or APPROVED_MODE - NOK */
      throw new CryptoModeException("GENERAL_MODE or APPROVED_MODE required");
    }


    if (!holdsStatusLock && !obj.holdsSelfTestLock) {
      /* if not, crypto is not allowed on POWER_UP_TEST_PROCESSING - NOK */
      throw new CryptoModeException("access denied on POWER_UP_TEST_PROCESSING");
    }
  }


  public SecretKey generateKey() {
    checkAccess(this);


    // Other algorithms reach the engine even if no init ran.
    if (algorithm.equals("SEED") || algorithm.equals("ARIA")) {
      if (random == null) {
        throw new IllegalArgumentException("Approved-PRNG not assigned");
      }
    }


    return engine.generateKey();
  }


  public void init(int keysize) {
    checkAccess(this);


    // A new "DSA-RNG-SHA1" CryptoRandom is made on every call and handed to the two-argument init,
    // which checks access again and stores it.
    this.random = CryptoRandom.create("DSA-RNG-SHA1");
    init(keysize, random);
  }


  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException(" not Supported");
  }


  public void init(int keysize, CryptoRandom randomSource) {
    checkAccess(this);


    // Stored before the engine is keyed; a null randomSource is kept as is, after which
    // generateKey for SEED or ARIA throws.
    this.random = randomSource;
    engine.initWithSize(keysize, randomSource);
  }


  public void init(CryptoRandom randomSource) {
    checkAccess(this);


    // The == test holds for objects from create because create stores these same literals, which
    // Java interns; ARIA and AES must use an init with a key size.
    if ((algorithm == "ARIA") || (algorithm == "AES")) {
      throw new IllegalArgumentException(algorithm + " needs KeySize");
    }
    this.random = randomSource;
    engine.initWithRandom(randomSource);
  }


  public String getAlgorithm() {
    return algorithm;
  }


}
