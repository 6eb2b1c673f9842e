package dorlato.pkcs7;

import dorlato.asn12.CmsSigner;

import java.security.PrivateKey;

/**
 * Builds a PKCS#7 signed-data of a message, carrying the message and the signer's certificate,
 * with the CMS signer (asn12.CmsSigner).
 */
public class SignatureBuilder {

	private final String digestAlg;
	private boolean detached;
	private PrivateKey key;
	private byte[] certificate;
	private byte[] message;

	private SignatureBuilder(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/** @param algorithm MD5withRSA, SHA1withRSA or SHA256withRSA */
	public static SignatureBuilder create(String algorithm) {
		if (algorithm.equalsIgnoreCase("MD5withRSA"))
			return new SignatureBuilder("md5");
		if (algorithm.equalsIgnoreCase("SHA1withRSA"))
			return new SignatureBuilder("sha-1");
		if (algorithm.equalsIgnoreCase("SHA256withRSA"))
			return new SignatureBuilder("sha256");
		throw new IllegalArgumentException("unsupported signature algorithm: " + algorithm);
	}

	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	/** the signer's RSA private key (its encoding is the PKCS#1 RSAPrivateKey) */
	public void setKey(PrivateKey key) {
		this.key = key;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	/** @return the DER of the content-info of the signed-data */
	public byte[] build() {
		if (detached)
			throw new UnsupportedOperationException("detached signed-data is not supported");
		CmsSigner signer = CmsSigner.open("pkcs7.SignatureBuilder");
		signer.setCertificate(certificate);
		signer.setPrivateKey(key.getEncoded());
		signer.setDigestAlgorithm(digestAlg);
		signer.setContent(message);
		signer.setUseSignedAttrs(true);
		return signer.generate();
	}
}
