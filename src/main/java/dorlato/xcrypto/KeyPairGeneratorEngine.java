package dorlato.xcrypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Engine of a key pair generator. CryptoKeyPairGenerator picks one per algorithm and calls these
 * methods.
 */
public abstract class KeyPairGeneratorEngine {


  protected abstract void initialize(int keysize, SecureRandom random);


  protected abstract KeyPair generateKeyPair();


  protected abstract PublicKey getPublicKey();


  protected abstract PrivateKey getPrivateKey();


}
