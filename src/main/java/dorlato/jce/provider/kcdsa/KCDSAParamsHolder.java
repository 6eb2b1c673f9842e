/*
 * Gives access to the KCDSA domain parameters attached to a key.
 */
package dorlato.jce.provider.kcdsa;

public interface KCDSAParamsHolder {
	public KCDSAParams getParameters();
}
