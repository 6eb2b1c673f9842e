/*
 * Read access to the KCDSA domain parameters p, q and g.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;

public interface KCDSAParams {    
	public BigInteger getQ();
	public BigInteger getP();
	public BigInteger getG();    
}
