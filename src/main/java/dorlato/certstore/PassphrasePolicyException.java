/*
 * Unchecked exception thrown by changeKeyPassphrase when the new passphrase fails
 * isStrongPassword.
 */
package dorlato.certstore;

public class PassphrasePolicyException extends RuntimeException {
    private static final long serialVersionUID = -367297490978238111L;

    public PassphrasePolicyException() {
        super();
    }

    public PassphrasePolicyException(String message) {
        super(message);
    }
}
