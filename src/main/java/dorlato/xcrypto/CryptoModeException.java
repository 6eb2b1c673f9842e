/*
 * Unchecked exception raised by the module's access checks when the current state forbids an
 * operation; each constructor hands its message or cause to RuntimeException.
 */
package dorlato.xcrypto;

/**
 * thrown when crypto-mode is not legal.
 */
public class CryptoModeException extends RuntimeException {


  private static final long serialVersionUID = 6665017780307258759L;


  public CryptoModeException() {
  }


  public CryptoModeException(String s) {
    super(s);
  }


  public CryptoModeException(String s, Throwable e) {
    super(s, e);
  }


  public CryptoModeException(Throwable e) {
    super(e);
  }


}
