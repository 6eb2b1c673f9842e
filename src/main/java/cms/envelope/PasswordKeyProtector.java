package cms.envelope;

/**
 * Base of a password-based private-key protector (cms.envelope.SeedCipher). Besides the key it
 * carries the random value (VID random) that is stored with an encrypted key.
 */
public abstract class PasswordKeyProtector {

    /** the random value stored with the encrypted key */
    protected byte[] random;

    /** @return the key decrypted with the password */
    public abstract byte[] decryptKey(String pwd, byte[] encKey);

    /** @return the key encrypted with the password */
    public abstract byte[] encryptKey(String pwd, byte[] decKey);

    /** keeps the random value read from a decrypted key */
    public void setRandom(byte[] random) {
        this.random = random;
    }
}
