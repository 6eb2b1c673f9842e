/*
 * Adapts KcdsaSigner to SignatureEngine. initSign and initVerify take p, q and g from the key's
 * parameters, plus x or y, and load them into the engine as two's-complement byte arrays. The
 * update methods copy each input slice and pass it to setTbsData, and sign and verify delegate to
 * the engine. The nested classes fix the algorithm name given to KcdsaSigner.
 */
package dorlato.jce.provider.kcdsa;

import dorlato.xcrypto.SignatureEngine;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public class KCDSASignature extends SignatureEngine {

	private KCDSAParameterSpec params = null;
	private KcdsaSigner engine = null;

	public KCDSASignature(String algorithm) {
		engine = new KcdsaSigner(algorithm);
	}

	@Override
	protected void updateByte(byte input) throws SignatureException {
		try {
			byte[] bt = new byte[1];
			bt[0] = input;
			engine.setTbsData(bt);
		} catch (Exception e) {
			// Any engine failure becomes a SignatureException carrying only the original message.
			throw new SignatureException("update failed : " + e.getMessage());
		}
	}

	@Override
	protected void setParameter(String paramName, Object param) throws InvalidParameterException {
		throw new InvalidParameterException("KCDSA is not need SetParameter");
	}

	@Override
	protected void initSign(PrivateKey interkey) throws InvalidKeyException {
		// A key of another class fails at this cast. The key's parameters must be a
		// KCDSAParameterSpec, since the next steps cast them too.
		KCDSAPrivateKey key = (KCDSAPrivateKey) interkey;
		BigInteger X = key.requirePrivateValue();
		this.params = (KCDSAParameterSpec) key.getParameters();
		// toByteArray gives minimal two's-complement bytes, which may start with a zero sign byte.
		byte[] x = X.toByteArray();
		byte[] p = params.getP().toByteArray();
		byte[] q = params.getQ().toByteArray();
		byte[] g = params.getG().toByteArray();

		engine.setPrivateParams(p, q, g, x);
	}

	@Override
	protected void setAlgorithmParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
	}

	@Override
	protected void updateBytes(byte[] input, int offset, int length) throws SignatureException {
		try {
			// Copies exactly input[offset, offset+length), so the engine never sees bytes outside
			// the slice.
			byte[] data = new byte[length];
			System.arraycopy(input, offset, data, 0, length);
			engine.setTbsData(data);
		} catch (Exception e) {
			throw new SignatureException("update failed : " + e.getMessage());
		}
	}

	@Override
	protected boolean verify(byte[] signature) throws SignatureException {
		return engine.verify(signature);
	}

	@Override
	protected byte[] sign() throws SignatureException {
		return engine.sign();
	}

	protected Object getParameter(String key) throws InvalidParameterException {
		throw new InvalidParameterException("this method is deprecated...");
	}

	@Override
	protected void initSign(PrivateKey interkey, SecureRandom random) throws InvalidKeyException {
		/** no operation */
	}

	@Override
	protected void initVerify(PublicKey interkey) throws InvalidKeyException {
		// Same sequence as initSign, with y in place of x; the key must carry parameters or getP
		// fails.
		KCDSAPublicKey key = (KCDSAPublicKey) interkey;
		BigInteger Y = key.getY();
		this.params = (KCDSAParameterSpec) key.getParameters();
		byte[] y = Y.toByteArray();
		byte[] p = params.getP().toByteArray();
		byte[] q = params.getQ().toByteArray();
		byte[] g = params.getG().toByteArray();

		engine.setPublicParams(p, q, g, y);
	}

	public static class KCDSAWithHAS160Signature extends KCDSASignature {
		public KCDSAWithHAS160Signature() {
			super("kcdsa1WithHAS160");
		}
	}

	public static class KCDSAWithSHA1Signature extends KCDSASignature {
		public KCDSAWithSHA1Signature() {
			super("kcdsa1WithSHA1");
		}
	}
}
