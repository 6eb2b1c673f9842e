/*
 * Mutable pair of public and private keys. HybridCipher reads the public key on each encrypt and
 * the private key on each decrypt, so the setters change which keys later calls use.
 */
package crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPairHolder {

    private PublicKey publicKey;
    private PrivateKey privateKey;

    public KeyPairHolder(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
}
