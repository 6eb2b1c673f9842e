package crypto;

// A cipher that turns a text into another text and back (HybridCipher is the one in use).
public interface StringCipher {

    public String encrypt(String plain);

    public String decrypt(String encrypted);
}
