package crypto;

// Hands out the asymmetric cipher used for the key exchange of the hybrid string cipher.
public class CryptoProvider {

    public static AsymmetricCipher getAsymmetricCipher() {
        return new RsaCipher();
    }
}
