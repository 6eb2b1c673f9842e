package dorlato.jce.provider.kcdsa;

import dorlato.asn1.IntegerType;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.util.ByteArrays;
import dorlato.x509.DssParameters;
import dorlato.x509.KcdsaPrivateKey;
import dorlato.x509.SubjectPublicKeyInfo;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.CryptoRandom;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SignatureException;

/**
 * KCDSA signatures (TTAS.KO-12.0001/R1, ISO/IEC 14888-3) with HAS-160 ("kcdsa1WithHAS160") or
 * SHA-1 ("kcdsa1WithSHA1"). The public key is Y = G^(X^-1 mod Q) mod P, and z is Y mod 2^512
 * (the low 64 bytes of Y). The signature is R || S: R = h(G^K mod P) and S = X(K - E) mod Q with
 * E = (R xor h(z || M)) mod Q; S takes as many bytes as Q.
 */
public class KcdsaSigner {

	private static final int Z_BYTES = 64;
	private final String hashAlg;
	private BigInteger p, q, g, x, y;
	private final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
	/** The domain parameters (p, q, g) of the key last set from its ASN.1 form. */
	public DssParameters params;

	public KcdsaSigner(String algorithm) {
		if (algorithm.equalsIgnoreCase("kcdsa1WithHAS160") || algorithm.equalsIgnoreCase("kcdsa1")) {
			hashAlg = "HAS-160";
		} else if (algorithm.equalsIgnoreCase("kcdsa1WithSHA1")) {
			hashAlg = "SHA-1";
		} else {
			throw new IllegalArgumentException("unsupported KCDSA algorithm: " + algorithm);
		}
	}

	public void setPrivateParams(byte[] p, byte[] q, byte[] g, byte[] x) {
		this.p = new BigInteger(1, p);
		this.q = new BigInteger(1, q);
		this.g = new BigInteger(1, g);
		this.x = new BigInteger(1, x);
		// Y from X, since z of the message hash is taken from Y.
		this.y = this.g.modPow(this.x.modInverse(this.q), this.p);
	}

	public void setPublicParams(byte[] p, byte[] q, byte[] g, byte[] y) {
		this.p = new BigInteger(1, p);
		this.q = new BigInteger(1, q);
		this.g = new BigInteger(1, g);
		this.y = new BigInteger(1, y);
		this.x = null;
	}

	/** Public key of a certificate: parameters in the algorithm identifier, Y as an INTEGER in the bit string. */
	public void setPublicKeyInfo(SubjectPublicKeyInfo spki) {
		params = new DssParameters("params");
		params.decode(spki.getAlgorithm().getParameters().getEncoded());
		IntegerType y = new IntegerType("y");
		y.decode((byte[]) spki.getSubjectPublicKey().getValue());
		setPublicParams(bytesOf(params.getP()), bytesOf(params.getQ()), bytesOf(params.getG()), bytesOf(y));
	}

	/** PKCS #8 private key: parameters in the algorithm identifier, X as an INTEGER in the octet string. */
	public void setPrivateKeyInfo(PrivateKeyInfo info) {
		params = new DssParameters("params");
		params.decode(info.getAlgorithm().getParameters().getEncoded());
		KcdsaPrivateKey x = new KcdsaPrivateKey();
		x.decode((byte[]) info.getPrivateKey().getValue());
		setPrivateParams(bytesOf(params.getP()), bytesOf(params.getQ()), bytesOf(params.getG()), bytesOf(x));
	}

	private static byte[] bytesOf(IntegerType value) {
		return ((BigInteger) value.getValue()).toByteArray();
	}

	/** Appends data to the message to be signed or verified. */
	public void setTbsData(byte[] data) {
		tbs.write(data, 0, data.length);
	}

	private byte[] hash(byte[] data) {
		return CryptoDigest.create(hashAlg).digest(data);
	}

	/** E = (R xor h(z || M)) mod Q. Clears the message. */
	private BigInteger e(byte[] r) {
		byte[] z = ByteArrays.toFixedLengthBytes(y, Math.min(Z_BYTES, (p.bitLength() + 7) / 8));
		byte[] h = hash(ByteArrays.concat(z, tbs.toByteArray()));
		tbs.reset();
		byte[] v = new byte[r.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = (byte) (r[i] ^ h[i]);
		}
		return new BigInteger(1, v).mod(q);
	}

	public byte[] sign() {
		if (x == null) {
			throw new IllegalStateException("not initialized for signing");
		}
		int pLen = (p.bitLength() + 7) / 8;
		int qLen = (q.bitLength() + 7) / 8;
		CryptoRandom random = CryptoRandom.create("KCDSA-RNG-HAS160");
		BigInteger k;
		do {
			byte[] kb = new byte[qLen];
			random.nextBytes(kb);
			k = new BigInteger(1, kb).mod(q);
		} while (k.signum() == 0);
		byte[] r = hash(ByteArrays.toFixedLengthBytes(g.modPow(k, p), pLen));
		BigInteger s = x.multiply(k.subtract(e(r))).mod(q);
		return ByteArrays.concat(r, ByteArrays.toFixedLengthBytes(s, qLen));
	}

	public boolean verify(byte[] signature) throws SignatureException {
		if (y == null) {
			throw new SignatureException("not initialized for verification");
		}
		int pLen = (p.bitLength() + 7) / 8;
		int hLen = CryptoDigest.create(hashAlg).getDigestLength();
		if (signature == null || signature.length <= hLen) {
			tbs.reset();
			return false;
		}
		byte[] r = ByteArrays.copyOfRange(signature, 0, hLen);
		BigInteger s = new BigInteger(1, ByteArrays.copyFrom(signature, hLen));
		BigInteger e = e(r);
		if (s.signum() <= 0 || s.compareTo(q) >= 0) {
			return false;
		}
		BigInteger w = y.modPow(s, p).multiply(g.modPow(e, p)).mod(p);
		return ByteArrays.areEqual(r, hash(ByteArrays.toFixedLengthBytes(w, pLen)));
	}
}
