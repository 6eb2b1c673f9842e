/*
 * Holds the module's one shared state and status text, and runs the power-up self-test that moves
 * it from INITIALIZED to GENERAL_MODE or ON_ERROR. getInstance makes the singleton;
 * ensureInitialized, called by the factories and access checks of the other classes here, starts
 * the self-test only while the state is still INITIALIZED, which it never is again afterwards. The
 * test passes through POWER_UP_TEST_PROCESSING and POWER_UP_TEST_OK before setMode(false) picks
 * GENERAL_MODE, and setMode(true) later moves to APPROVED_MODE. selfTestLock and modeLock let
 * objects made on a thread holding them pass access checks while the test is processing.
 */
package dorlato.xcrypto;

import dorlato.util.RandomFiller;

import java.math.BigInteger;
import java.util.Arrays;


public class ModuleStatus {


  public static final String SELFTEST_TRACED_PROPERTY =
      "btwcrypto.selftest.traced";
  public static final String STATUS_TRACED_PROPERTY =
      "btwcrypto.status.traced";
  public static final String JAR_PATH_PROPERTY =
      "btwcrypto.jar.path";
  public static final String RESOURCE_BY_REFLECTION_PROPERTY =
      "btwcrypto.jar.resource-by-reflection";
  public static final String SELFTEST_MODE_PROPERTY =
      "btwcrypto.selftest.mode";


  public static final int STATE_INSTALLED = 0;
  public static final int STATE_INITIALIZED = 1;
  public static final int STATE_POWER_UP_TEST_PROCESSING = 2;
  public static final int STATE_POWER_UP_TEST_OK = 3;
  public static final int STATE_GENERAL_MODE = 4;
  public static final int STATE_APPROVED_MODE = 5;
  /**
   * ON_ERROR is 9, so STATE_NAMES keeps blank entries at 6 to 8 and every state value is a valid
   * index into it.
   */
  public static final int STATE_ON_ERROR = 9;


  /** singleton instance **/
  private static volatile ModuleStatus instance = null;
  /**
   * Guards writes of state and statusText and the singleton's creation; Java monitors are
   * reentrant, so the nested holds in setState, setStatus and runPowerUpSelfTest do not block.
   */
  private static final Object statusLock = new Object();


  /** instantiation lock **/
  private final static Object instantiationLock = new Object();


  /** self-test lock **/
  final static Object selfTestLock = new Object(); /// access allowed in selfTestLock lock.


  /** lock held while filling random data during the power-up test **/
  final static Object modeLock = new Object();


  /** States Name ****/
  private final String STATE_NAMES[] = {
      "INTALLED",
      "INITIALIZED",
      "POWER_UP_TEST_PROCESSING",
      "POWER_UP_TEST_OK",
      "GENERAL_MODE",
      "APPROVED_MODE",
      " ",
      " ",
      " ",
      "ON_ERROR"
  };


  /** status text **/
  private String statusText = null;


  /** state **/
  private volatile int state = ModuleStatus.STATE_INITIALIZED;


  /** default constructor **/
  private ModuleStatus() {
  }


  private void setState(int state) {
    synchronized (ModuleStatus.statusLock) {
      this.setStatus(state, null);
    }
  }


  private void setStatus(int state, String status) {
    synchronized (ModuleStatus.statusLock) {
      this.state = state;
      if (status == null) {
        // A null status falls back to the state's name: setState(4) stores "GENERAL_MODE".
        this.statusText = this.STATE_NAMES[ this.state];
      } else {
        this.statusText = status;
      }


      String xprop = System.getProperty(ModuleStatus.STATUS_TRACED_PROPERTY);
      // Status tracing to standard output is on unless this property is "false" in any letter
      // case.
      if ((xprop == null) || (!xprop.equalsIgnoreCase("false"))) {
        System.out.println("<status> set : " + this.state + " (" + this.statusText + ")");
      }
    }
  }


  /** powerup test  - return true if test ok. **/
  private boolean runPowerUpSelfTest() {
    // Holding selfTestLock for the whole run lets objects this thread creates pass checkAccess
    // during POWER_UP_TEST_PROCESSING.
    synchronized (ModuleStatus.statusLock) {
      synchronized (ModuleStatus.selfTestLock) {
        setState(ModuleStatus.STATE_POWER_UP_TEST_PROCESSING);
        try {
          setState(ModuleStatus.STATE_POWER_UP_TEST_OK);
          // The ensureInitialized inside setMode returns at once because the state is already
          // POWER_UP_TEST_OK, which setMode accepts before switching to GENERAL_MODE.
          setMode(false);
        } catch (Throwable w) {
          // Any Throwable ends in ON_ERROR, with its stack trace kept in the status text that the
          // access checks report.
          setStatus(ModuleStatus.STATE_ON_ERROR, "BTW-Crypto's power-up self test failed: " + w + "\n<caused> " + dorlato.xutil.StackTraces.stackTraceToString(w));
          return false;
        }
      }
    }


    return true;
  }


  /**** PUBLIC INTERFACE (starts here...) **************************/
  /**
   * gets singleton instance
   */
  public static ModuleStatus getInstance() {
    /* singleton instance */
    if (ModuleStatus.instance == null) {
      // Double-checked creation: the volatile field makes a published instance fully visible, and
      // the second test stops two threads from each building one.
      synchronized (ModuleStatus.statusLock) {
        if (ModuleStatus.instance == null) {
          ModuleStatus.instance = new ModuleStatus();
          ModuleStatus.instance.setState(ModuleStatus.STATE_INITIALIZED);
        }
      }
    }
    return ModuleStatus.instance;
  }


  /** Internal Test **/
  public boolean checkBigIntegersEqual(BigInteger val0, BigInteger val1) {
    // A mismatch, as in the two checks below, sets ON_ERROR and returns false instead of throwing.
    if (val0.compareTo(val1) == 0) {
      return true;
    } else {
      this.setStatus(
          ModuleStatus.STATE_ON_ERROR,
          "x must be same with x2");
      return false;
    }
  }


  /** Internal Test **/
  public boolean checkKeyPairVerification(boolean verifiable) {
    if (verifiable) {
      return true;
    } else {
      this.setStatus(
          ModuleStatus.STATE_ON_ERROR,
          "key-pair verification test failed");
      return false;
    }
  }


  /** Internal Test **/
  public boolean checkBytesDiffer(byte[] bytes0, byte[] bytes1) {
    // Passes only when the arrays differ; Arrays.equals treats two nulls as equal, so that case
    // also sets ON_ERROR.
    if (!Arrays.equals(bytes0, bytes1)) {
      return true;
    } else {
      this.setStatus(
          ModuleStatus.STATE_ON_ERROR,
          "should not beforeBytes is same with nextBytes");
      return false;
    }
  }


  /**
   * ensure self-test is executed
   */
  public void ensureInitialized() {
    // The unlocked read keeps the usual path cheap; the repeat under instantiationLock stops two
    // threads from both running the self-test.
    if (this.getState() == ModuleStatus.STATE_INITIALIZED) {
      synchronized (ModuleStatus.instantiationLock) {
        if (this.getState() == ModuleStatus.STATE_INITIALIZED) {
          this.runSelfTest();
        }
      }
    }
  }


  /**
   * gets statusText
   */
  public String getStatusText() {
    return this.statusText;
  }


  /**
   * gets state
   * @return STATE_GENERAL_MODE, STATE_APPROVED_MODE etc..
   */
  public int getState() {
    return this.state;
  }



  /**
   * run self-test & setMode(...) if necessary.
   */
  public boolean runSelfTest() {
    // Runs unconditionally; on success the state ends at GENERAL_MODE even if APPROVED_MODE was
    // set before.
    return this.runPowerUpSelfTest();
  }


  /**
   * setMode
   * @param isApprovedMode approved-mode if true, otherwise general-mode
   */
  public void setMode(boolean isApprovedMode) {
    this.ensureInitialized();
    synchronized (ModuleStatus.statusLock) {
      // Any state but these three throws IllegalStateException, so ON_ERROR is never left through
      // setMode.
      int state = this.getState();
      if ((state != ModuleStatus.STATE_POWER_UP_TEST_OK) &&
          (state != ModuleStatus.STATE_GENERAL_MODE) &&
          (state != ModuleStatus.STATE_APPROVED_MODE)) {
        throw new IllegalStateException("BTW-Crypto's status is invalid");
      }


      if (isApprovedMode) {
        this.setState(ModuleStatus.STATE_APPROVED_MODE);
      } else {
        this.setState(ModuleStatus.STATE_GENERAL_MODE);
      }
    }
  }


  /**** PUBLIC INTERFACE (ends here...) **************************/


  /** Wipe Data **/
  public void wipe(byte[] bytes) {
    final int state = dorlato.xcrypto.ModuleStatus.getInstance().getState();


    // Same rules as the access checks: GENERAL_MODE and APPROVED_MODE fill at once,
    // POWER_UP_TEST_PROCESSING fills under modeLock, and anything else throws CryptoModeException.
    if (state == dorlato.xcrypto.ModuleStatus.STATE_GENERAL_MODE ||
        state == dorlato.xcrypto.ModuleStatus.STATE_APPROVED_MODE) {
      /* allowed on GENERAL_MODE or APPROVED_MODE */
      RandomFiller.fillRandom(bytes);
    } else {
      /* do check: power-up self-test is running ? */
      if (state != dorlato.xcrypto.ModuleStatus.STATE_POWER_UP_TEST_PROCESSING) {
        /* do check: crypto-mode is ON_ERROR ? */
        if (state == dorlato.xcrypto.ModuleStatus.STATE_ON_ERROR) {
          throw new dorlato.xcrypto.CryptoModeException("access denied on ON_ERROR, " + dorlato.xcrypto.ModuleStatus.getInstance().getStatusText());
        }
        /* if not, crypto-mode can be only GENERAL_MODE or APPROVED_MODE - NOK */
        throw new dorlato.xcrypto.CryptoModeException("GENERAL_MODE or APPROVED_MODE required");
      }


      // Any CryptoCipher, Signer or SymmetricCipher created on this thread during the fill records
      // modeLock as held, and so passes its access check.
      synchronized (ModuleStatus.modeLock) {
        RandomFiller.fillRandom(bytes);
      }


    }
  }


}
