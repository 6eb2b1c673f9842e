/*
 * Base unchecked exception of the package, with an optional message passed to RuntimeException.
 */
package dorlato.crypto;

public class CryptoRuntimeException extends RuntimeException{
	private static final long serialVersionUID = -3351365883076367674L;

	public CryptoRuntimeException() {}
    public CryptoRuntimeException(String s) {super(s); }	
	

}
