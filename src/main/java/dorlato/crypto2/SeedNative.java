/*
 * Declares native SEED encrypt and decrypt calls; the class initializer loads the Dorlato4c
 * library they need.
 */
package dorlato.crypto2;

public class SeedNative {
	final static boolean debug = false;

	static {
		System.loadLibrary("Dorlato4c");
	}
	
	native byte [] seedEncrypt(byte [] key, byte [] iv, byte [] data);
	native byte [] seedDecrypt(byte []key, byte []iv, byte []data);
}
