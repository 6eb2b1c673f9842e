/*
 * Unchecked exception with an optional message; as a RuntimeException it needs no throws clause.
 */
package dorlato.certstore;

public class InvalidPasswordException extends RuntimeException{
	
	private static final long serialVersionUID = -4031774902664018874L;

	public InvalidPasswordException() {
		super();
	}
	
	public InvalidPasswordException(String s) {
		super(s);
	}

}
