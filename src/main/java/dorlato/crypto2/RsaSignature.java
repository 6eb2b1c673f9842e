/*
 * Collects data for an RSA signature and hands the whole buffer to RemoteCipher at the end. One of
 * the init methods must run first; each resets the buffer. update appends to the buffer, and sign
 * or verify sends it through a fresh RemoteCipher.
 */
package dorlato.crypto2;

import dorlato.util.ByteArrays;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

public class RsaSignature {

	protected static int STATE_UNINIT = 0;
	protected static int STATE_SIGN = 1;
	protected static int STATE_VERIFY = 2;

    protected int state = STATE_UNINIT;
    byte[] publicKeyBytes;
	byte[] buffer;
	int keyLength;
	
	protected RsaSignature(String algo) {}
	
	public static RsaSignature getInstance(String algo) throws NoSuchAlgorithmException {
		if (!algo.equals("SHA1withRSA")) {
			throw new NoSuchAlgorithmException("Only SHA1withRSA supported");
		}

		return new RsaSignature("RSA");
	}

	/**
	 * The key index is kept in keyLength and later sent as the parameter of opcode 2 in
	 * processBlock.
	 */
	public void initSign(int keyIndex) {
		state = STATE_SIGN;
		buffer = null;
		keyLength = keyIndex;
	}

	public void initVerify(PublicKey publicKey) {
		state = STATE_VERIFY;
		buffer = null;
		publicKeyBytes = publicKey.getEncoded();	
	}

	public void initVerifyCertificate(Certificate certificate) {
		initVerify(certificate.getPublicKey());
	}
	
	/**
	 * verifyRemote sends OP_VERIFY as opcode 4. The buffer is not cleared afterwards, so another
	 * verify reuses the same data.
	 */
	public boolean verify(byte[] signature) throws SignatureException {
		if (state == STATE_UNINIT) {
			throw new SignatureException("Signature object is not initialized properly");
		}
		return new RemoteCipher().verifyRemote(RemoteCipher.OP_VERIFY, publicKeyBytes, buffer, signature);
	}	
	
	public byte[] sign() throws SignatureException {
		if (state == STATE_UNINIT) {
			throw new SignatureException("Signature object is not initialized properly");
		}
		return new RemoteCipher().processBlock(2, keyLength, buffer);
	}
	
	public void update(byte [] data) throws SignatureException {
		if (state == STATE_UNINIT) {
			throw new SignatureException("Signature object is not initialized properly");
		}
		
		// Each call extends the buffer, so the signed or verified bytes are all update inputs in
		// call order.
		buffer = ByteArrays.concat(buffer, data);
		
	}

	public void initVerifyEncoded(byte[] publicKeyBytes) {
		state = STATE_VERIFY;
		buffer = null;
		this.publicKeyBytes = publicKeyBytes;
	}
}
