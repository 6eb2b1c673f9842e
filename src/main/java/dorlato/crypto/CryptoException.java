/*
 * An unchecked error type, as its parent derives from RuntimeException.
 */
package dorlato.crypto;

public class CryptoException extends CryptoRuntimeException{
	
	private static final long serialVersionUID2 = -4043829364248780552L;
	
	public CryptoException() {}
	public CryptoException(String s) {super(s); }

}
