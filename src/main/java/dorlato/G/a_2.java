package dorlato.G;

/**
 * Base of a password-based private-key protector (cms.envelope.SeedCipher). Besides the key it
 * carries the random value (VID random) that is stored with an encrypted key.
 */
public abstract class a_2 {

    /** the random value stored with the encrypted key */
    protected byte[] b;

    /** @return the key decrypted with the password */
    public abstract byte[] c(String pwd, byte[] encKey);

    /** @return the key encrypted with the password */
    public abstract byte[] e(String pwd, byte[] decKey);

    /** keeps the random value read from a decrypted key */
    public void a(byte[] random) {
        b = random;
    }
}
