/*
 * KCDSA private key exposing its domain parameters and secret x.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface KCDSAPrivateKeyInfo extends KCDSAParamsHolder, PrivateKey {
	public BigInteger getX();
}
