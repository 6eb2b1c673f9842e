/*
 * Builds and opens CMS enveloped-data messages. envelop makes a random content key and IV,
 * encrypts the content with SEED or DES-EDE in CBC mode, wraps the key for each recipient with RSA
 * and PKCS#1 v1.5 padding, and encodes the result as a ContentInfo. open decodes such a
 * ContentInfo, picks the recipient entry whose issuer and serial number match the certificate set
 * on this instance, unwraps the content key with the loaded private key and decrypts the content.
 * Per-name settings live in an inner EnvelopSettings object that getInstance either creates or
 * clones from a static cache guarded by LOCK. encrypt4BT and decrypt4BT are standalone helpers
 * that write or read a CMS encrypted-data ContentInfo with a key and IV supplied by the caller.
 */
package dorlato.asn12;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.cms.ContentInfo;
import dorlato.cms.EncryptedContentInfo;
import dorlato.cms.EncryptedData;
import dorlato.cms.EnvelopedData;
import dorlato.cms.IssuerAndSerialNumber;
import dorlato.cms.KeyTransRecipientInfo;
import dorlato.cms.ObjectIdentifierType;
import dorlato.cms.RecipientInfo;
import dorlato.cms.RecipientInfos;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.Certificate3;
import dorlato.jce.provider.DorlaToProvider;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.jce.provider.rsa.Pkcs1Padding;
import dorlato.jce.provider.rsa.RsaCoreEngine;
import dorlato.jce.provider.rsa.RsaPrivateCrtKeyImpl;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoCipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CmsEnvelope implements Cloneable {
	/**
	 * These three names are the keys of algorithmTable and the values of oidToAlgorithm, so
	 * settings and lookups must use exactly these strings.
	 */
	public static final String KEY_RSA_ENCRYPTION = "rsaEncryption";
	public static final String CIPHER_SEED_CBC = "seedCBC";
	public static final String CIPHER_DES_EDE3_CBC = "des-ede3-cbc";

	/**
	 * initDefaults reads these two statics only when getInstance finds no cached settings, so
	 * changing them does not affect instances that already exist or settings that are already
	 * cached.
	 */
	public static String defaultContentAlg = CIPHER_SEED_CBC;
	public static String defaultKeyAlg = KEY_RSA_ENCRYPTION;

	static final boolean DEBUG = false;

	private String name;
	private EnvelopSettings settings;
	/**
	 * Built up by addRecipient and envelop, or overwritten by parseContentInfo during open; one
	 * instance reuses the same object across calls.
	 */
	private EnvelopedData envelopData = new EnvelopedData("envelopData");

	/**
	 * LOCK serialises access to cachedSettings, which maps an instance name to the EnvelopSettings
	 * object stored by cacheSettings.
	 */
	private static Object LOCK = new Object();
	private static Hashtable cachedSettings = new Hashtable();

	/**
	 * Holds recipient public keys, not certificates, in the same order as the recipient infos that
	 * addRecipient appends; envelop pairs the two lists by index.
	 */
	private Vector recipientCerts = new Vector();
	/**
	 * algorithmTable maps a setting name to {algorithm name, transformation}: index 0 selects the
	 * key size, the IV size and the cipher helper, and index 1 is passed on as the transformation.
	 */
	private static Hashtable algorithmTable = new Hashtable();
	/**
	 * oidToAlgorithm is the reverse lookup that open uses to turn OIDs from the decoded message
	 * back into algorithmTable keys.
	 */
	private static Hashtable oidToAlgorithm = new Hashtable();

	static {
		// desEdeCrypt asks the installed providers for DES-EDE/CBC/PKCS5Padding
		Security.addProvider(new DorlaToProvider());

		algorithmTable.put(CIPHER_DES_EDE3_CBC, new String[] {
			"DES-EDE", "DES-EDE/CBC/PKCS5Padding"});

		algorithmTable.put(CIPHER_SEED_CBC, new String[] {"SEED",
			"SEED/CBC/PKCS5Padding"});

		algorithmTable.put(KEY_RSA_ENCRYPTION, new String[] {"RSA",
			"RSA/PKCS#1"});

		// init oid to algorithm-name table.
		oidToAlgorithm.put("1.2.840.113549.3.7", CIPHER_DES_EDE3_CBC);
		oidToAlgorithm.put("1.2.410.200004.1.4", CIPHER_SEED_CBC);
		oidToAlgorithm.put("1.2.840.113549.1.1.1", KEY_RSA_ENCRYPTION);

	}

	/**
	 * The last key and IV generated by envelop, exposed through getContentKey and getContentIv;
	 * both stay null until envelop has run.
	 */
	private byte[] contentKey, contentIv;
	/**
	 * Filled by open with the entries "key" and "iv"; getParams returns this same table.
	 */
	private Hashtable cipherParams = new Hashtable();

	/**
	 * Private so that instances come only from getInstance, which always attaches a settings
	 * object before returning.
	 */
	private CmsEnvelope(String name) {
		this.name = name;
	}

	/**
	 * The algorithm argument is not used: the transformation is fixed to SEED/CBC/PKCS5Padding and
	 * is resolved through CryptoCipher instead of the JCE Cipher factory.
	 */
	private static byte[] seedCrypt(int opmode, String algorithm, byte[] key
		, byte[] iv, byte[] in) throws Exception {

		SecretKey secretKey = new SecretKeySpec(key, "SEED");
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
		cipher.init(opmode, secretKey, ivSpec);

		return cipher.doFinal(in);

	}

	/**
	 * Any parse failure is printed and rethrown as an IllegalArgumentException that carries the
	 * original exception text.
	 */
	private static X509Certificate parseCertificate(byte[] cert) {
		try {
			return (X509Certificate)
			CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(cert));

		} catch (Exception e) {
			System.err.println("<!> getX509cert() failed.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());

		}

	}

	/**
	 * The IV length is the cipher's block size: 8 bytes for DES-EDE and 16 for SEED. For any other
	 * name retVal stays null, nextBytes throws, and the catch block turns that into an
	 * IllegalArgumentException.
	 */
	private static byte[] generateIv(String algName) {
		try {
			byte[] retVal = null;

			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

			if (algName.equals("DES-EDE")) {
				retVal = new byte[8];

			} else if (algName.equals("SEED")) {
				retVal = new byte[16];

			}

			random.nextBytes(retVal);
			return retVal;

		} catch (Exception e) {
			System.err.println("<!> in _genRandIV(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());

		}
	}

	/**
	 * Stores a reference to env's live settings object, so later changes made through env still
	 * show up in the cache; each later getInstance(env.name) receives its own clone.
	 */
	public static void cacheSettings(CmsEnvelope env) {
		synchronized (LOCK) {
			cachedSettings.put(env.name, env.settings);
		}
	}

	/** Fills the encrypted-content-info with the content type, the
	 * content-encryption algorithm with its IV and the encrypted content. */
	private void addEncryptedContent(byte[] iv, byte[] encryptedContentVal) {
		EncryptedContentInfo encInfo = envelopData.getEncryptedContentInfo();

		encInfo.setContentType(new ObjectIdentifierType("ct",
			settings.contentType));

		//dorlato.cms.EncryptedContentInfo.ct.contentType
		/* default: { iso(1) member-body(2) us(840) rsadsi(113549)
		 * pkcs(1) pkcs-7(7) id-data(1) }
		 */

		String oid = null;
		AlgorithmIdentifier contentEncAlgid = null;
		// Maps the setting name to the same OIDs that oidToAlgorithm holds, so open can resolve
		// the algorithm back from the message.
		if (settings.contentAlg.equals("des-ede3-cbc")) {
			oid = "1.2.840.113549.3.7";
			contentEncAlgid = AlgorithmIdentifier.createWithNullParams(
				"cencAlg", oid);
		} else if (settings.contentAlg.equals("seedCBC")) {
			oid = "1.2.410.200004.1.4";
			contentEncAlgid = AlgorithmIdentifier.createWithNullParams(
				"cencAlg", oid);
		}

		// The IV is encoded as a DER OCTET STRING and stored as the algorithm parameters; open
		// decodes this OCTET STRING to get the IV back.
		OctetStringType params = new OctetStringType("cbc_params", iv);
		contentEncAlgid.setParameters(new Asn1Any("params", params.getEncoded()));
		// ContentEncryptionAlgorithmIdentifier.algorithm
		// SEED/CBC = 1.2.410.200004.1.4
		// des-ede3-cbc = 1.2.840.113549.3.7
		encInfo.setContentEncryptionAlgorithm(contentEncAlgid);

		//dorlato.cms.EncryptedContentInfo.cenc.content
		encInfo.setEncryptedContent(new OctetStringType("cenc", encryptedContentVal));

	}

	/** usage:
	 *    java dorlato.tool.EnvelopTool4cms MODE IN_FILE OUT_FILE CERT [PRVKEY PASSPHRASE]
	 *
	 * mode: "open" opens IN_FILE, anything else envelops it.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("* Usage : java dorlato.tool.EnvelopTool4cms \\");
			System.out.println(
				"                  MODE IN_FILE OUT_FILE CERT [PRVKEY PASSPHRASE]");
			System.out.println();
			System.out.println(
				"          eg. java.dorlato.tool.EnvelopTool4cms \\");
			System.out.println(
				"                   envelop data.txt enveloped.der SignCert.der");
			System.out.println(
				"          eg. java.dorlato.tool.EnvelopTool4cms \\");
			System.out.println(
				"                   open enveloped.der open.res SignCert.der SignPri.key passphrase");

			System.exit(0);
		}

		// Only "open", in any letter case, selects decryption; every other mode string envelops.
		boolean envelop = args[0].equalsIgnoreCase("open") ? false : true;

		File inFile = new File(args[1]);
		FileInputStream in = new FileInputStream(inFile);
		byte[] contentVal = new byte[(int) inFile.length()];
		in.read(contentVal);
		in.close();

		File outFile = new File(args[2]);
		File certFile = new File(args[3]);
		in = new FileInputStream(certFile);
		byte[] certVal = new byte[(int) certFile.length()];
		in.read(certVal);
		in.close();

		byte[] privateKey = null;
		String pass = null;

		// When a key file is given, args[5] must hold the passphrase as well.
		if (args.length > 4) {
			File privFile = new File(args[4]);
			in = new FileInputStream(privFile);
			privateKey = new byte[(int) privFile.length()];
			in.read(privateKey);
			in.close();
			pass = args[5];
		}

		// The name is also the cache key, so the cacheSettings call below makes later getInstance
		// calls with this name in the same JVM start from these settings.
		CmsEnvelope env = CmsEnvelope.getInstance("dorlato4jce-test");
		env.setContentType("1.2.840.113549.1.7.1");
		env.setContentAlgorithm(CIPHER_SEED_CBC);

		// Only opening needs this instance's own certificate and private key; enveloping uses the
		// certificate solely as a recipient.
		if (!envelop) {
			env.setCertificate(certVal);
			env.loadEncryptedPrivateKey(privateKey, pass);
		}

		CmsEnvelope.cacheSettings(env);

		byte[] out = null;
		FileOutputStream ou = null;
		if (envelop) {
			env.addRecipient(certVal);
			out = env.envelop(contentVal);
			ou = new FileOutputStream(outFile);
			ou.write(out);

		} else {
			out = env.open(contentVal);
			ou = new FileOutputStream(outFile);
			ou.write(out);
		}

		ou.close();
	}

	/**
	 * Uses the JCE Cipher factory, so DES-EDE must come from a registered provider such as the one
	 * installed in the static block; generateKey supplies 24 key bytes.
	 */
	private static byte[] desEdeCrypt(int opmode, String algorithm, byte[] key
		, byte[] iv, byte[] in) throws Exception {

		SecretKey secretKey = new SecretKeySpec(key, "DES-EDE");
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(opmode, secretKey, ivSpec);

		return cipher.doFinal(in);
	}

	/**
	 * Dispatches on the algorithm name to the matching decrypting helper; an unknown name returns
	 * null instead of throwing, and helper failures become IllegalArgumentException.
	 */
	private static byte[] decrypt(String algName, String cipherMode, byte[] key
		, byte[] iv, byte[] in) {

		try {
			if (algName.equals("DES-EDE")) {
				return desEdeCrypt(Cipher.DECRYPT_MODE, cipherMode
					, key, iv, in);

			} else if (algName.equals("SEED")) {
				return seedCrypt(Cipher.DECRYPT_MODE, cipherMode
				, key, iv, in);

			} else if (algName.equals("DES")) {
				return desCrypt(Cipher.DECRYPT_MODE, cipherMode
					, key, iv, in);

			} else {
				return null;
			}

		} catch (Exception e) {
			System.err.println("<!> in _decrypt(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());

		}

	}

	/**
	 * Computes m = c^d mod n from the modulus and private exponent only; the CRT parameters are
	 * passed as null.
	 */
	private static byte[] rsaDecrypt(String name, PrivateKey prvKey, byte[] data) {
		// note: this method only supports PKCS#1 padding scheme, not OAEP.

		if (!name.equals("RSA/PKCS#1"))
			throw new UnsupportedOperationException("invalid cipher : " + name);

		if (!(prvKey instanceof RSAPrivateKey))
			throw new UnsupportedOperationException("invalid rsa private key : "
				+ prvKey.getAlgorithm());

		byte[] ret = null;
		try {
			BigInteger encryptedData = new BigInteger(1, data);
			RSAPrivateKey rsaKey = (RSAPrivateKey) prvKey;
			BigInteger rawData = RsaCoreEngine.applyPrivateKey(encryptedData,
				rsaKey.getModulus(), null, rsaKey.getPrivateExponent(), null, null, null);

			// RSA unpadding
			int k = (rsaKey.getModulus().bitLength() + 7) / 8;
			byte[] rawDataBytes = rawData.toByteArray();

			// restore the leading zero byte dropped by BigInteger
			rawDataBytes = ByteArrays.concat(new byte[1], rawDataBytes);

			ret = Pkcs1Padding.unpad(k, rawDataBytes, false);

		} catch (Exception e) {
			System.err.println("<!> in _open(), exception occurs.");
			e.printStackTrace();
			throw new RuntimeException(e.toString());

		}

		return ret;
	}

	/**
	 * Pads the key into a k-byte PKCS#1 block of type 2, the encryption type, then raises it to
	 * the public exponent modulo n.
	 */
	private static byte[] rsaEncrypt(String name, PublicKey pubKey, byte[] key) {
		if (!name.equals("RSA/PKCS#1"))
			throw new UnsupportedOperationException("invalid cipher : " + name);

		if (!(pubKey instanceof RSAPublicKey)) {
			throw new UnsupportedOperationException(
				"invalid rsa public key : "
					+ HexCodec.toHex(pubKey.getEncoded()));
		}

		byte[] encryptedState = null;

		try {
			// do RSA padding to 'contentKey'
			RSAPublicKey rsaKey = (RSAPublicKey) pubKey;
			byte[] padded = Pkcs1Padding.pad((rsaKey.getModulus().bitLength() + 7) / 8, key, (byte) 2, true);

			// do RSA-Operation to padded-data.
			BigInteger state = new BigInteger(1, padded);
			BigInteger enc_state = RsaCoreEngine.applyPublicKey(state,
				rsaKey.getModulus(), rsaKey.getPublicExponent());
			// toByteArray can return one byte more than k when the top bit is set, because of the
			// sign byte, or fewer than k bytes when the value has leading zero bytes; the next two
			// steps bring the length back to exactly k.
			encryptedState = enc_state.toByteArray();

			// drop the sign byte added by BigInteger
			if ((encryptedState[0] == (byte) 0x00)
				&& enc_state.compareTo(BigInteger.ZERO) != 0) {

				// For example, with k = 256 a result whose top bit is set comes back as 257 bytes
				// with a leading 0x00, and this copy trims it to 256.
				byte[] newEnvetab = new byte[encryptedState.length - 1];
				System.arraycopy(encryptedState, 1
					, newEnvetab, 0, newEnvetab.length);

				encryptedState = newEnvetab;
			}

			// keep the encrypted key as long as the modulus
			int k = (rsaKey.getModulus().bitLength() + 7) / 8;
			// For example, a 255-byte result with k = 256 gets one zero byte in front.
			if (encryptedState.length < k)
				encryptedState = ByteArrays.concat(
					new byte[k - encryptedState.length], encryptedState);

		} catch (Exception e) {
			System.err.println("<!> in _envelop(), exception occurs.");
			e.printStackTrace();
			throw new RuntimeException(e.toString());


		}

		return encryptedState;
	}

	/**
	 * Accepts the names "DES-EDE3-CBC", "SEED-CBC" and "DES-CBC", which differ from the
	 * algorithmTable keys. It encrypts msg with the caller's key and IV and wraps the result in a
	 * version-0 EncryptedData inside an id-encryptedData ContentInfo. Failures are printed and
	 * rethrown as IllegalArgumentException.
	 */
	public static byte[] encrypt4BT(String algorithm, byte[] key, byte[] iv
		, byte[] msg) {
		byte[] encryptedVal = null;
		String algName = null;
		String cipherMode = null;

		try {
			if (algorithm.equals("DES-EDE3-CBC")) {
				algName = "DES-EDE";
				cipherMode = "DES-EDE/CBC/PKCS5Padding";
				encryptedVal = symmetricCrypt(algName, cipherMode, key, iv
					, msg);

			} else if (algorithm.equals("SEED-CBC")) {
				algName = "SEED";
				cipherMode = "SEED/CBC/PKCS#7";
				encryptedVal = symmetricCrypt(algName, cipherMode, key, iv
					, msg);

			} else if (algorithm.equals("DES-CBC")) {
				algName = "DES";
				cipherMode = "DES/CBC/PKCS5Padding";
				encryptedVal = symmetricCrypt(algName, cipherMode, key, iv
					, msg);

			}

			//--- create a encrypted-data.
			EncryptedContentInfo encInfo = new EncryptedContentInfo("encInfo");
			// The inner content type is always id-data.
			encInfo.setContentType(new ObjectIdentifierType("ct",
				"1.2.840.113549.1.7.1"));

			AlgorithmIdentifier encryptionAlgid = null;
			String oid = null;
			if (algorithm.equals("DES-EDE3-CBC")) {
				oid = "1.2.840.113549.3.7";
				encryptionAlgid = AlgorithmIdentifier.createWithNullParams(
					"encAlg", oid);

			} else if (algorithm.equals("SEED-CBC")) {
				oid = "1.2.410.200004.1.4";
				encryptionAlgid = AlgorithmIdentifier.createWithNullParams(
					"encAlg", oid);

			} else if (algorithm.equals("DES-CBC")) {
				// DES-CBC is only handled by these BT helpers and has no entry in the instance
				// tables.
				oid = "1.3.14.3.2.7";
				encryptionAlgid = AlgorithmIdentifier.createWithNullParams(
					"encAlg", oid);

			}

			// As in addEncryptedContent, the IV travels as a DER OCTET STRING in the algorithm
			// parameters.
			OctetStringType cbc_params = new OctetStringType("cbc_params", iv);
			encryptionAlgid.setParameters(new Asn1Any("params"
				, cbc_params.getEncoded()));
			encInfo.setContentEncryptionAlgorithm(encryptionAlgid);
			encInfo.setEncryptedContent(
				new OctetStringType("enc", encryptedVal));

			//--- create EncryptedData
			EncryptedData encData = new EncryptedData("encData");
			encData.setVersion(new IntegerType("ver", BigInteger.ZERO));
			encData.setEncryptedContentInfo(encInfo);

			ContentInfo ci = new ContentInfo("ci");
			ci.setContentType(new ObjectIdentifierType("ct",
				"1.2.840.113549.1.7.6"));	// id-encryptedData

			Asn1Any anyContent = new Asn1Any("ci");
			byte[] contentValue = encData.getEncoded();

			byte[] berLength = CmsSigner.derLength(contentValue.length);

			// 0xA0 is the context-specific constructed tag [0], which CMS uses as the EXPLICIT
			// wrapper of ContentInfo.content; tag, length and body are concatenated by hand to
			// build that wrapper.
			byte[] header = new byte[] {
				(byte) 0xa0 //tag
			};

			anyContent.setValue(ByteArrays.concat(
				ByteArrays.concat(header, berLength)
				, contentValue));

			ci.setContent(anyContent);

			return ci.getEncoded();

		} catch (Exception e) {
			System.err.println("<!> encrypt4BT failed : ");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());
		}

	}

	/**
	 * Rejects anything that is not id-envelopedData and then decodes the content into
	 * this.envelopData, replacing whatever envelop or an earlier open left there.
	 */
	private void parseContentInfo(byte[] raw) {
		ContentInfo contentInfo = new ContentInfo("contentInfo");
		contentInfo.decode(raw);

		String contentType = (String) contentInfo.getContentType().getValue();

		if ( !contentType.equals("1.2.840.113549.1.7.3") ) {
			throw new IllegalArgumentException(
				"content-type should be 'id-envelopedData' : " + contentType);
		}

		this.envelopData.decode(
			(byte[]) contentInfo.getContent().getValue());
	}

	/**
	 * DESKeySpec takes the first 8 bytes of key and throws if fewer are present.
	 */
	private static byte[] desCrypt(int opmode, String algName, byte[] key
		, byte[] iv, byte[] in) throws Exception {

		DESKeySpec desKeySpec = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance(algName);
		cipher.init(opmode, secretKey, ivSpec);

		return cipher.doFinal(in);

	}

	/**
	 * Key sizes are 24 bytes for DES-EDE, three 8-byte DES keys, and 16 for SEED; other names end
	 * in an IllegalArgumentException in the same way as generateIv.
	 */
	private static byte[] generateKey(String algName) {

		try {
			byte[] retVal = null;
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

			if (algName.equals("DES-EDE")) {
				retVal = new byte[24];

			} else if (algName.equals("SEED")) {
				retVal = new byte[16];

			}

			random.nextBytes(retVal);
			return retVal;

		} catch (Exception e) {
			System.err.println("<!> in _genRandKey(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());

		}

	}

	/**
	 * Always encrypts; decrypt is the decrypting counterpart with the same dispatch. An unknown
	 * name returns null.
	 */
	private static byte[] symmetricCrypt(String algName, String cipherMode
		, byte[] key, byte[] iv, byte[] in) {
		try {
			if (algName.equals("DES-EDE")) {
				return desEdeCrypt(Cipher.ENCRYPT_MODE
					, cipherMode, key, iv, in);

			} else if (algName.equals("SEED")) {
				return seedCrypt(Cipher.ENCRYPT_MODE, cipherMode, key, iv, in);

			} else if (algName.equals("DES")) {
				return desCrypt(Cipher.ENCRYPT_MODE, cipherMode, key, iv, in);

			} else {
				return null;
			}

		} catch (Exception e) {
			System.err.println("<!> in _encrypt(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());

		}

	}

	/**
	 * Uses only the encrypted content from the message, together with the algorithm, key and IV
	 * passed in; the algorithm identifier and IV stored in the message are ignored. Returns null
	 * for an unknown algorithm or on any failure, instead of throwing.
	 */
	public static byte[] decrypt4BT(String algorithm, byte[] key, byte[] iv
		, byte[] raw) {
		byte[] retVal = null;
		byte[] encVal = null;
		String algName = null;
		String cipherMode = null;

		try {
			ContentInfo ci = new ContentInfo("contentInfo");
			ci.decode(raw);

			EncryptedData encData = new EncryptedData("encData");
			encData.decode((byte[]) ci.getContent().getValue());

			encVal = (byte[]) encData.getEncryptedContentInfo()
				.getEncryptedContent().getValue();

			if (algorithm.equals("DES-EDE3-CBC")) {
				algName = "DES-EDE";
				cipherMode = "DES-EDE/CBC/PKCS5Padding";

			} else if (algorithm.equals("SEED-CBC")) {
				algName = "SEED";
				cipherMode = "SEED/CBC/PKCS#7";

			} else if (algorithm.equals("DES-CBC")) {
				algName = "DES";
				cipherMode = "DES/CBC/PKCS5Padding";

			} else {
				return retVal;
			}

			retVal = decrypt(algName, cipherMode, key, iv, encVal);

		} catch (Exception e) {
			System.err.println("<!> decrypted4BT failed : ");
			e.printStackTrace();
			retVal = null;
		}

		return retVal;
	}

	/**
	 * if settings were cached under the same name, a copy of them is used;
	 * otherwise the defaults are set.
	 */
	public static CmsEnvelope getInstance(String name) {
		CmsEnvelope retVal = null;

		synchronized (LOCK) {
			retVal = new CmsEnvelope(name);

			// Object.clone is shallow, so the copy shares the certificate, key and algorithm
			// identifier objects with the cached settings, while assigning new values to the
			// copy's fields leaves the cache unchanged.
			if (cachedSettings.containsKey(name)) {
				try {
					retVal.settings = (EnvelopSettings) (
						(EnvelopSettings) cachedSettings.get(name)).clone();

				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.toString());
				}

			} else {
				// EnvelopSettings is a non-static inner class, so it is created through the new
				// instance.
				retVal.settings = retVal.new EnvelopSettings();
				retVal.settings.initDefaults();
			}

		}
		return retVal;
	}

	/** encrypts contentVal with a random content key and IV and returns
	 * the encoded enveloped-data content-info. */
	public byte[] envelop(byte[] contentVal) {
		byte[] encryptedContentVal = null, encryptedState = null;
		// contentAlg has been checked against algorithmTable by setContentAlgorithm; keyAlgName
		// resolves to the RSA entry, whose index 1 is "RSA/PKCS#1".
		String[] algSpecArray = (String[]) algorithmTable.get(settings.contentAlg);
		String[] keyEncMode = (String[]) algorithmTable.get(settings.keyAlgName);

		this.envelopData.setVersion(new IntegerType("ver", BigInteger.ZERO));

		/* 1. make 'contentKey' for encrypting 'contentVal'. */
		this.contentKey = this.generateKey(algSpecArray[0]);
		byte[] iv = this.contentIv = this.generateIv(algSpecArray[0]);

		/*- 2. encrypting contentVal using 'contentKey' */
		encryptedContentVal = symmetricCrypt(algSpecArray[0], algSpecArray[1]
			, this.contentKey, iv, contentVal);
		this.addEncryptedContent(iv, encryptedContentVal);

		/*- 3. now let's encrypt the content key using public keys
		 * for each recipients. */
		Vector recpInfos = (Vector) this.envelopData
			.getRecipientInfos().getValue();

		// The i-th recipient info is paired with the i-th public key, so both lists must keep the
		// order in which addRecipient filled them; reset clears the two lists together.
		for (int i = 0; i < recpInfos.size(); i++) {
			KeyTransRecipientInfo recp = (RecipientInfo)
				recpInfos.elementAt(i);

			PublicKey target = (PublicKey) this.recipientCerts.elementAt(i);

			// Every recipient receives the same content key, wrapped under that recipient's own
			// public key.
			encryptedState = rsaEncrypt(keyEncMode[1], target, contentKey);
			recp.setKeyEncryptionAlgorithm(settings.keyEncAlgId);
			recp.setEncryptedKey(new OctetStringType("enckey", encryptedState));

		}

		ContentInfo ci = new ContentInfo("contentInfo");
		ci.setContentType(new ObjectIdentifierType("contentType",
			"1.2.840.113549.1.7.3"));	// id-envelopedData

		Asn1Any anyContent = new Asn1Any("ci");
		byte[] contentValue = this.envelopData.getEncoded();

		// Uses the same hand-built [0] EXPLICIT wrapper as encrypt4BT.
		byte[] berLength = CmsSigner.derLength(contentValue.length);

		byte[] header = new byte[] {
			(byte) 0xa0 //tag
		};

		anyContent.setValue(ByteArrays.concat(
			ByteArrays.concat(header, berLength)
			, contentValue));

		ci.setContent(anyContent);

		return ci.getEncoded();

	}

	/**
	 * Returns the live table, which holds entries only after open has run.
	 */
	public Hashtable getParams() {
		return this.cipherParams;
	}

	public void setContentType(String contentType) {
		settings.contentType = contentType;
	}

	/**
	 * Keeps both decoded forms; open compares the issuer and serial number of certInfo against
	 * each recipient identifier.
	 */
	public void setCertificate(byte[] certVal) {
		Certificate3 cert = new Certificate3("cert");
		cert.decode(certVal);

		this.settings.certInfo = cert;
		this.settings.certificate = parseCertificate(certVal);

	}

	/**
	 * Identifies the recipient by issuer and serial number in a version-0 KeyTransRecipientInfo
	 * and creates the recipient list if there is none yet. Adding the same certificate twice
	 * produces two entries, each of which later gets its own wrapped key.
	 */
	public void addRecipient(byte[] certVal) {
		Certificate3 cert = new Certificate3("rcptCert");
		cert.decode(certVal);

		IssuerAndSerialNumber iasn = new IssuerAndSerialNumber("iasn");
		iasn.setIssuer(cert.getTbsCertificate().getIssuer());
		iasn.setSerialNumber(cert.getTbsCertificate().getSerialNumber());

		KeyTransRecipientInfo recpInfo = new RecipientInfo("ktri");
		recpInfo.setVersion(new IntegerType("ver", BigInteger.ZERO));
		recpInfo.setRid(iasn);

		RecipientInfos recpInfos = this.envelopData.getRecipientInfos();
		if (recpInfos == null)
			recpInfos = new RecipientInfos("ris");

		Vector recpInfosVec = (Vector) recpInfos.getValue();
		if (recpInfosVec == null)
			recpInfosVec = new Vector(1);
		recpInfosVec.addElement(recpInfo);
		recpInfos.setValue(recpInfosVec);
		this.envelopData.setRecipientInfos(recpInfos);

		byte[] subjectPublicKey = (byte[]) cert.getTbsCertificate()
			.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();

		// The public key is built from the raw bytes of the certificate's subjectPublicKey BIT
		// STRING.
		PublicKey poc = new BtRsaPublicKey(subjectPublicKey);

		this.recipientCerts.add(poc);

	}

	public byte[] open(byte[] raw) {
		byte[] retVal = null;

		// r.1 parse the EnvelopedData.
		this.parseContentInfo(raw);

		// r.2 find correct 'content-encryption-key' for 'me'.
		KeyTransRecipientInfo ktri = null;

		Vector recpInfos = (Vector) this.envelopData
			.getRecipientInfos().getValue();

		// The first recipient whose issuer and serial number both match wins.
		for (int i = 0; i < recpInfos.size(); i++) {
			KeyTransRecipientInfo candidate = (RecipientInfo) recpInfos.elementAt(i);
			IssuerAndSerialNumber rid = candidate.getRid();
			if (this.settings.certInfo.getTbsCertificate().getIssuer().sameName(
				rid.getIssuer())
				&& this.settings.certInfo.getTbsCertificate().getSerialNumber().isEqualValue(
				rid.getSerialNumber())) {
				ktri = candidate;
				break;
			}
		}

		if (ktri == null)
			throw new IllegalArgumentException("cannot find recipient's info");

		// r.3.1 find 'encryption-algorithm'
		String keyEncAlg = (String)
			ktri.getKeyEncryptionAlgorithm().getAlgorithm().getValue();

		String algName = null; // e.g. RSA
		String cipherMode = null; //e.g. RSA/PKCS#1

		// Only rsaEncryption is accepted for key transport; the tables below then resolve it to
		// "RSA/PKCS#1".
		if (!keyEncAlg.equals("1.2.840.113549.1.1.1")) {
			throw new IllegalArgumentException(
				"unsupported key-encryption algorithm: " + keyEncAlg);
		}

		algName = (String) oidToAlgorithm.get(keyEncAlg);
		cipherMode = ((String[]) algorithmTable.get(algName))[1];

		byte[] encKey = (byte[]) ktri.getEncryptedKey().getValue();
		// Uses the private key set through setPrivateKey, loadPrivateKey or
		// loadEncryptedPrivateKey.
		byte[] contentKeyVal = rsaDecrypt(cipherMode,  this.settings.privateKey, encKey);

		// r.5 now we have a decrypted 'content-encryption-key'.
		// so we can get the 'crypted-content' from the 'encryptedContentInfo'.
		EncryptedContentInfo encContentInfo = this.envelopData
			.getEncryptedContentInfo();

		AlgorithmIdentifier algIf = encContentInfo
			.getContentEncryptionAlgorithm();

		// r.6 get encryption-algorithm[algName and algCipherMode] for
		// content-encryption.
		String algCipherAlg = (String) algIf.getAlgorithm().getValue();
		// The content OID must be one of the entries in oidToAlgorithm; this rejects unknown
		// algorithms before any decryption is tried.
		if (!oidToAlgorithm.containsKey(algCipherAlg)) {
			throw new RuntimeException(
				"unsupported content-encryption alg : " + algCipherAlg);
		}
		String algOpen = (String) oidToAlgorithm.get(algCipherAlg);
		String[] algSpec = (String[]) algorithmTable.get(algOpen);

		// but, there's 'initial-vector for cipher-block-chaining.'
		OctetStringType ivObject = new OctetStringType("cbc_params");
		// Reverses the step in addEncryptedContent: the parameters hold a DER OCTET STRING whose
		// value is the IV.
		ivObject.decode((byte[]) algIf.getParameters().getValue());

		byte[] iv = (byte[]) ivObject.getValue();
		// The unwrapped key and the IV are exposed to the caller through getParams.
		this.cipherParams.put("key", contentKeyVal);
		this.cipherParams.put("iv", iv);

		// r.7 decrypting 'encrypted-content' using 'decrypted-content-encryption-key'
		// using 'iv'
		retVal = decrypt(algSpec[0], algSpec[1], contentKeyVal, iv
			, (byte[]) encContentInfo.getEncryptedContent().getValue());

		return retVal;
	}

	/** clears the recipient infos of the enveloped data. */
	public void reset() {
		// The recipient keys are cleared as well, so the next envelop's index pairing starts from
		// empty lists; the encrypted content and the settings are kept.
		envelopData.setRecipientInfos(null);
		recipientCerts.clear();
	}

	public void setContentAlgorithm(String algName) {
		// Only keys of algorithmTable are accepted, so envelop's table lookup for the content
		// algorithm finds an entry.
		if (!algorithmTable.containsKey(algName))
			throw new IllegalArgumentException(
				"unsupported content-encryption alg : " + algName);

		settings.contentAlg = algName;
	}

	public void setPrivateKey(PrivateKey prvKey) {
		settings.privateKey = prvKey;
	}

	/** set 'privateKey' to the RSAPrivateCrtKeyImpl decoded from raw */
	public void loadPrivateKey(byte[] raw) {
		// The RsaPrivateCrtKeyImpl constructor decodes the key from the stream.
		RsaPrivateCrtKeyImpl privKey =
			new RsaPrivateCrtKeyImpl(new ByteArrayInputStream(raw));
		settings.privateKey = privKey;
	}

	/** set 'privateKey' to the RSAPrivateCrtKeyImpl decoded from a
	 * password-encrypted PrivateKeyInfo.
	 * @param raw the encrypted private-key.
	 * @param pass the passphrase for decrypt the 'raw'.
	 */
	public void loadEncryptedPrivateKey(byte[] raw, String pass) {
		// PbeTool decrypts the password-protected data, and the result is decoded as a PKCS#8
		// PrivateKeyInfo whose privateKey OCTET STRING carries the RSA key encoding passed on to
		// loadPrivateKey.
		byte[] decrypted = new PbeTool(pass).decryptPrivateInfo(raw);

		// parse the decrypted bytes
		PrivateKeyInfo prvKeyInfo = new PrivateKeyInfo("prvkeyInfo");
		prvKeyInfo.decode(decrypted);

		String oid = (String) prvKeyInfo.getAlgorithm().getAlgorithm().getValue();
		byte[] encPrivVal = (byte[]) prvKeyInfo.getPrivateKey().getValue();

		if (!oid.equals("1.2.840.113549.1.1.1")) {
			throw new IllegalArgumentException(
				"unsupported private-key alg : " + oid);
		}

		this.loadPrivateKey(encPrivVal);
	}

	public byte[] getContentKey() { return contentKey; }
	public byte[] getContentIv() { return contentIv; }

	/**
	 * Holds the per-name state that getInstance creates or clones: envelop reads the content and
	 * key-encryption fields, and open reads certInfo and privateKey.
	 */
	class EnvelopSettings implements Cloneable {
		String contentType, contentAlg; // content setting.
		String keyAlgName; // name of the key-encryption algorithm
		AlgorithmIdentifier keyEncAlgId; // algorithm identifier for 'keyAlgName'

		X509Certificate certificate;
		Certificate3 certInfo;

		PrivateKey privateKey;   // key setting for open().

		/**
		 * Defaults are id-data content, the current static default algorithms, and rsaEncryption
		 * with NULL parameters as the key-encryption identifier.
		 */
		void initDefaults() {
			contentType = "1.2.840.113549.1.7.1";
			contentAlg = CmsEnvelope.defaultContentAlg;
			keyAlgName = CmsEnvelope.defaultKeyAlg;
			keyEncAlgId = AlgorithmIdentifier.createWithNullParams(
				"kencAlgid", "1.2.840.113549.1.1.1");
		}

		/**
		 * The copy is shallow; getInstance relies on it to give each instance its own field slots.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
}
