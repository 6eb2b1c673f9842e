/*
 * Empty marker type returned by AbstractCryptoState's create methods and passed to
 * StreamCipherEngine.init.
 */
package dorlato.crypto;

public interface CryptoMarker {
	
}
