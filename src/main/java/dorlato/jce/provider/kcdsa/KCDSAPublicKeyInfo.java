/*
 * KCDSA public key exposing its domain parameters and public value y.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;
import java.security.PublicKey;

public interface KCDSAPublicKeyInfo extends KCDSAParamsHolder, PublicKey {
	public BigInteger getY();
}
