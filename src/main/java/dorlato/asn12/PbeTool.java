/*
 * Password-based encryption and decryption of DER structures under a few fixed scheme identifiers.
 * Encryption draws a random salt and derives key and IV with one of three routines: PBKDF2 with
 * HMAC-SHA1, a PKCS#12-style derivation, or a repeated-digest derivation. It then enciphers with
 * SEED, triple DES or RC2 in CBC mode and wraps the result according to a mode constant.
 * Decryption runs the other way: parseParams or parseEncryptedData turn the algorithm identifier
 * into a CertOptions holding salt, count, IV and ciphertext, and decrypt picks the same derivation
 * from the scheme identifier and checks that the plaintext is one well-formed DER SEQUENCE. The
 * only instance state is the password bytes; the scheme table, salt length and iteration count are
 * static, and main drives the operations from the command line.
 */
package dorlato.asn12;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.BitString;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.SequenceOf;
import dorlato.cms.EncryptedContentInfo;
import dorlato.cms.EncryptedData;
import dorlato.cms.ObjectIdentifierType;
import dorlato.pkix.pkcs.pkcs5.PbeParams;
import dorlato.pkix.pkcs.pkcs5.Pbes2Params;
import dorlato.pkix.pkcs.pkcs5.Pbkdf2Params;
import dorlato.pkix.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.x509.AttributeSet2;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.AttributeType;
import dorlato.x509.AttributeTypeAndValue2;
import dorlato.xcrypto.CryptoCipher;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.CryptoMac;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBE-encryption/decryption tool.<br>
 * 
 * this class supports following pbe - schemes only:
 * <pre>
 * pbeWithSHA1AndSEED-CBC                 1.2.410.200004.1.4
 * SEED-CBC (pkcs12-kdf)                  1.2.410.200004.1.4.2
 * SEED-CBC (default)                     1.2.410.200004.1.15
 * pbe-with-sha1-and-3-key-triple-des-cbc 1.2.840.113549.1.12.1.3
 * pbe-with-sha1-and-rc2-40-cbc           1.2.840.113549.1.12.1.6
 * pbes2 (pbkdf2, seedCBC)                1.2.840.113549.1.5.13
 * </pre>
 */

public class PbeTool {
	/**
	 * Scheme identifier used by encryptDefault and encryptRsaKey; the class comment lists it as
	 * default SEED-CBC, and the scheme table maps it to SHA-1 with SEED.
	 */
	private static String defaultAlg = "1.2.410.200004.1.15";
	/**
	 * Length in bytes of the random salt drawn for every encryption; decryption instead takes
	 * whatever salt the parameters carry.
	 */
	private static int saltLength = 8;
	/**
	 * Iteration count written into every encryption's parameters and fed to the derivation;
	 * decryption reads the count from its input instead.
	 */
	private static int iterations = 1024;
	
	/**
	 * These values select the wrapper built by buildEncryptedInfo: RAW gives bare ciphertext,
	 * KEY_INFO an EncryptedPrivateKeyInfo, CONTENT an EncryptedContentInfo, and SAFE an
	 * EncryptedData holding that content info.
	 */
	public static final int MODE_RAW      = 0;
	public static final int MODE_KEY_INFO = 1;
	public static final int MODE_CONTENT  = 2;
	public static final int MODE_SAFE     = 3;
	
	/**
	 * Maps a scheme identifier to {digest name, cipher transformation}. Membership decides which
	 * identifiers encrypt and decrypt accept, and the digest drives the derivations. Only the text
	 * before the first slash names the cipher, except that encrypt passes the whole transformation
	 * for TripleDES.
	 */
	private static Hashtable schemes = new Hashtable();
	
	static {
		schemes.put("1.2.410.200004.1.15", new String[]{"SHA-1", "SEED/CBC/PKCS5Padding"});
		schemes.put("1.2.410.200004.1.4",  new String[]{"SHA-1", "SEED/CBC/PKCS5Padding"});
		schemes.put("1.2.410.200004.1.4.2", new String[]{"SHA-1", "SEED/CBC/PKCS5Padding"});
		
		schemes.put("1.2.410.200004.1.4.2", new String[]{"SHA-1", "SEED/CBC/PKCS4Padding"});
		
		// 1.2.840.113549.1.12.1.6 pairs with a 5-byte RC2 key in both encrypt and decrypt, which
		// gives 40 effective key bits.
		schemes.put("1.2.840.113549.1.12.1.3", new String[]{"SHA-1", "TripleDES/CBC/PKCS5Padding"});
		schemes.put("1.2.840.113549.1.12.1.6", new String[]{"SHA-1", "RC2/CBC/PKCS5Padding"});
	}
	/**
	 * Key material for every derivation in this instance; a constructor sets it once and no method
	 * changes it.
	 */
	private byte[] password = null;
	
	/**
	 * The conversion uses String.getBytes, so the bytes follow the platform default charset, and
	 * the same text can give different keys on machines with different defaults.
	 */
	public PbeTool(String password) {
		if (password == null)
			throw new IllegalArgumentException("Invalid password : "+password);
		this.password = password.getBytes();
	}
	
	/**
	 * Keeps the caller's array itself, so any later change the caller makes to it alters later
	 * derivations.
	 */
	public PbeTool(byte[] password) {
		if (password == null)
			throw new IllegalArgumentException("Invalid password : null");
		this.password = password;
	}
	
	/**
	 * Decodes a DER EncryptedPrivateKeyInfo and hands its algorithm identifier and encrypted
	 * octets to buildParams; decryptPrivateInfo feeds the result to decrypt.
	 */
	public static CertOptions parseParams(byte[] encodedInfo) {
		EncryptedPrivateKeyInfo ep8Info = new EncryptedPrivateKeyInfo("pbe");
		ep8Info.decode(encodedInfo);
		return PbeTool.buildParams(ep8Info.getAlgorithm(),
				                   (byte[])ep8Info.getEncryptedData().getValue());
	}
	
	/**
	 * Integer ceiling of divident/divisor for a non-negative divident and a positive divisor, e.g.
	 * ceilDiv(8,64)=1, ceilDiv(64,64)=1, ceilDiv(65,64)=2 and ceilDiv(0,64)=0.
	 */
	private static int ceilDiv(int divident, int divisor) {
		return (divident+divisor-1)/divisor;
	}
	
	/**
	 * Translates an AlgorithmIdentifier into the CertOptions fields decrypt reads. signatureBytes
	 * takes the salt, pathLength the iteration count, extension the ciphertext and alias the
	 * scheme to look up in the table; enabled marks PBES2, with its IV in encoded, and critical
	 * marks 1.2.410.200004.1.4. Three layouts are parsed: PBES2, the positional octet string of
	 * 1.2.410.200004.1.4, and a PbeParams sequence for every other outer identifier.
	 */
	private static CertOptions buildParams(AlgorithmIdentifier ai, byte[] encData) {
		CertOptions options = new CertOptions();
		String alias = (String)ai.getAlgorithm().getValue();
		options.extension = encData;
		
		// The kdf and prf identifiers go into subject and issuer only for checking; decrypt
		// derives PBES2 keys with HMAC-SHA1 PBKDF2 whatever they say.
		if (alias.equals("1.2.840.113549.1.5.13")) {
			options.enabled = true;
		// pbes2-params
			Pbes2Params pbes2Params = new Pbes2Params("pbes2-params");
			pbes2Params.decode((byte[])ai.getParameters().getValue());
			
		// kdf-params (pbkdf2-params)
			AlgorithmIdentifier kdfAI = pbes2Params.getKeyDerivationFunc();
			// Only 1.2.840.113549.1.5.12 is accepted as key derivation function, and its
			// parameters are decoded as Pbkdf2Params.
			options.subject = (String)kdfAI.getAlgorithm().getValue();
			if (!options.subject.equals("1.2.840.113549.1.5.12"))
				throw new IllegalArgumentException("unsupported pbkdf alg : "+options.subject);
			
			Pbkdf2Params pbkdf2Params = new Pbkdf2Params("pbkdf2-params");
			pbkdf2Params.decode((byte[])kdfAI.getParameters().getValue());
			options.signatureBytes = (byte[])pbkdf2Params.getSalt().getValue();
			options.pathLength  = ((BigInteger)pbkdf2Params.getIterationCount().getValue()).intValue();
			
			// An absent keyLength leaves keyUsage unset, and decrypt then falls back to the
			// cipher's default key size.
			IntegerType keyLength = pbkdf2Params.getKeyLength();
			if (keyLength.getValue() != null)
				options.keyUsage = ((BigInteger)keyLength.getValue()).intValue();
			
		// prf-params
			AlgorithmIdentifier prfAI = pbkdf2Params.getPrf();
			// An absent prf algorithm is recorded as the one accepted identifier; any other
			// explicit value is rejected.
			if (prfAI.getAlgorithm().getValue() == null)
			// default prf
				options.issuer = "1.2.840.113549.2.7";
			else {
				options.issuer = (String)prfAI.getAlgorithm().getValue();
				if (!options.issuer.equals("1.2.840.113549.2.7"))
					throw new IllegalArgumentException("unsupported prf alg : "+options.issuer);
			}
			
		// enc-scheme (only seedCBC)
			AlgorithmIdentifier encAI = pbes2Params.getEncryptionScheme();
			// For PBES2, alias becomes the encryption scheme identifier rather than the PBES2 one,
			// so decrypt looks up the cipher from it. The IV is taken only for 1.2.410.200004.1.4;
			// for any other scheme encoded is not set and decrypt refuses the input.
			options.alias = (String)encAI.getAlgorithm().getValue();
			if (options.alias.equals("1.2.410.200004.1.4")) {
				OctetStringType cbcParams = new OctetStringType("cbc-params");
				cbcParams.decode((byte[])encAI.getParameters().getValue());
				options.encoded = (byte[])cbcParams.getValue();
			}
		} else if (alias.equals("1.2.410.200004.1.4")) {
			// critical makes deriveKeyIv use its fixed SEED IV instead of one derived from the
			// digest.
			options.critical = true;
			options.alias = alias;
			OctetStringType saltC = new OctetStringType("salt-c-params");
			saltC.decode((byte[])ai.getParameters().getValue());
			
			// The decoded octets are read by position: two bytes skipped, eight salt bytes at
			// offsets 2 to 9, two more skipped, then everything from offset 12 as the iteration
			// count, a signed big-endian integer. In a 14-byte value, bytes 12 and 13 of 0x04 0x00
			// give 1024; a value shorter than 12 bytes makes the copies throw.
			byte[] value = (byte[])saltC.getValue();
			options.signatureBytes = new byte[8];
			System.arraycopy(value, 2, options.signatureBytes, 0, options.signatureBytes.length);
			
			byte[] iv = new byte[value.length - options.signatureBytes.length - 4];
			System.arraycopy(value, options.signatureBytes.length + 4, iv, 0, iv.length);
			int i = new BigInteger(iv).intValue();
			options.pathLength = i;
		} else {
			// Every other outer identifier, including ones absent from the scheme table, is parsed
			// as a PbeParams salt and count; decrypt then rejects identifiers it does not know.
			options.alias = alias;
			PbeParams pbeParams = new PbeParams("pbe-params");
			pbeParams.decode((byte[])ai.getParameters().getValue());
			options.signatureBytes = (byte[])pbeParams.getSalt().getValue();
			options.pathLength = ((BigInteger)pbeParams.getIterationCount().getValue()).intValue();
		}
		return options;
	}
	
	/**
	 * Sets every element of ar to b; used to zero buffers and to build the diversifier blocks.
	 */
	private static void fill(byte[] ar, byte b) {
		for (int i=0; i<ar.length; i++)
			ar[i] = b;
	}

	/**
	 * Arguments are the command, the input file, the password and, for encRSA only, a file holding
	 * the value stored as attribute. Each command reads the whole input, runs one operation and
	 * writes to a fixed file name in the working directory, overwriting earlier output. An
	 * unrecognized command writes nothing yet still prints the success line.
	 */
	public static void main(String[] args) throws Exception {
		
if (args.length == 0) {
	System.out.println();
	System.out.println("<!> usage : dorlato.tool.PBETool {enc|encRSA|dec|decRSA|decED} IN_FILE PASSWD [R]");
	System.out.println();
	System.out.println();
	System.exit(0);
}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		fis = new FileInputStream(args[1]);
		byte[] in = new byte[fis.available()];
		fis.read(in);
		fis.close();
		
		PbeTool pbeTool = new PbeTool(args[2]);
		
		if (args[0].equals("dec")) {
		// EncryptedPrivateKeyInfo ::= SEQUENCE {
		//   encryptionAlgorithm  EncryptionAlgorithmIdentifier,
		//   encryptedData        EncryptedData }
		//
		// EncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
		//
		// EncryptedData ::= OCTET STRING
			byte[] plain = pbeTool.decryptPrivateInfo(in);

			System.out.println(">> write private-key-info : ./p8privKeyInfo.der");
			fos = new FileOutputStream("p8privKeyInfo.der");
			fos.write(plain);
			fos.close();
		} else if (args[0].equals("decRSA")) {
			// decryptRsaKey returns {private key octets, attribute value or null, full
			// PrivateKeyInfo}, and only the first two are written here.
			Object[] ret = pbeTool.decryptRsaKey(in);
			byte[] privateKeyInfo = (byte[])ret[0];
			byte[] signature = (byte[])ret[1];
			
			System.out.println(">> write rsa private-key : ./p1privKey.der");
			fos = new FileOutputStream("p1privKey.der");
			fos.write(privateKeyInfo);
			fos.close();
			
			System.out.println(">> write r : r.bin");
			fos = new FileOutputStream("r.bin");
			fos.write(signature);
			fos.close();
		} else if (args[0].equals("decED")) {
		// EncryptedData ::= SEQUENCE {
		//   version                   CMSVersion, 
		//   encryptedContentInfo      EncryptedContentInfo,
		//   unprotectedAttrs     [1]  IMPLICIT UnprotectedAttributes
		//                         OPTIONAL }
			byte[] plain = pbeTool.decrypt(parseEncryptedData(in));
			
			System.out.println(">> write safe-contents: ./p12safe-contents.der");
			fos = new FileOutputStream("p12safe-contents.der");
			fos.write(plain);
			fos.close();
		} else if (args[0].equals("enc")) {
			byte[] encrypted = pbeTool.encryptDefault(in);
			System.out.println(">> write enc-private-key-info : ./p8encPrivKeyInfo.der");
			FileOutputStream keyInfo = new FileOutputStream("p8encPrivKeyInfo.der");
			keyInfo.write(encrypted);
			keyInfo.close();
		} else if (args[0].equals("encRSA")) {
			// Its bytes become the BIT STRING attribute inside the PrivateKeyInfo before
			// encryption with the default scheme.
			fis = new FileInputStream(args[3]);
			byte[] signature = new byte[fis.available()];
			fis.read(signature);
			fis.close();

			byte[] encrypted = pbeTool.encryptRsaKey(in, signature);
			System.out.println(">> write enc-private-key-info (R) : ./p8encPrivKeyInfo.der");
			FileOutputStream keyInfo = new FileOutputStream("p8encPrivKeyInfo.der");
			keyInfo.write(encrypted);
			keyInfo.close();
		}
		
		System.out.println(">> terminated successfully");
		System.out.println();
	}
	
	private static byte[] pkcs12Derive(String digestAlg, 
			                           int    iCount,      // iteration-count
			                           byte[] id,          // diversifier block D, {1 = key, 2 = iv}
			                           byte[] input,       // I = salt blocks || password blocks
			                           int    blockCount,  // number of hash-outputs needed
			                           int    inputBlocks, // number of v-byte blocks in I
			                           int    outLength,
			                           int    u,           // hash-output length
			                           int    v            // hash block length
			                          ) {
		int idLength = id.length;
		int inputLength = input.length;
		
		byte[] concat = new byte[inputLength];
		for (int k=0; k<inputLength; k++)
			concat[k] = input[k];
		
		// Index 0 stays unused so that digest[i] matches the A[i] numbering, which starts at 1.
		byte[][] digest = new byte[blockCount+1][];
		for (int i=1; i<=blockCount; i++) {
			digest[i] = new byte[idLength+inputLength];
			System.arraycopy(id, 0, digest[i], 0, idLength);
			System.arraycopy(concat, 0, digest[i], idLength, inputLength);
			
			/** A[i] = h^c(D || I) */
			digest[i] = hashRounds(digestAlg, digest[i], iCount);
			
		/** b[] = A[i] repeated up to v bytes */
			byte[] b = new byte[v];
			// With v 64 and u 20, (v-1)/u is 3: three full copies fill bytes 0 to 59, then off is
			// 60 and the last copy takes v-off = 4 bytes, so b is exactly 64 bytes.
			int j;
			for (j=0; j<(v-1)/u; j++)
				System.arraycopy(digest[i], 0, b, j*u, u);
			int off = j*u;
			System.arraycopy(digest[i], 0, b, off, v-off);
		
		/** I[k] = (I[k] + b + 1) mod 2^(8v) for each block k of I */
			byte[][] blocks = (byte[][])Array.newInstance(byte.class, new int[]{inputBlocks, v});
			for (int k=0; k<inputBlocks; k++) {
				int pos = k*v;
				System.arraycopy(concat, pos, blocks[k], 0, v);
				// Both operands are read as unsigned, so the sum can reach 65 bytes when it
				// carries; toByteArray may also prepend a zero sign byte, or return fewer than v
				// bytes when the sum has leading zeros.
				byte[] sum = new BigInteger(1, blocks[k]).add(new BigInteger(1, b)).add(BigInteger.ONE).toByteArray();
				int iTemp = sum.length;
				
				// Zeroing first lets a sum shorter than v be right-aligned behind leading zeros,
				// and keeping only the last v bytes of a longer one reduces it modulo 2^(8v).
				fill(blocks[k], (byte)0);
				if (iTemp > v)
			/*** drop the carry or the prepended 0-byte */
					System.arraycopy(sum, iTemp-v, blocks[k], 0, v);
				else
					System.arraycopy(sum, 0, blocks[k], v-iTemp, iTemp);
				
				System.arraycopy(blocks[k], 0, concat, pos, v);
			}
		}
		
		// All digests but the last are copied whole, and the last supplies only the remainder.
		// E.g. outLength 24 with u 20: digest[1] fills bytes 0 to 19 and 4 bytes of digest[2] fill
		// bytes 20 to 23.
		byte[] ret = new byte[outLength];
		for (int i=1; i<blockCount; i++)
			System.arraycopy(digest[i], 0, ret, (i-1)*u, u);
		int last = (blockCount-1)*u;
		System.arraycopy(digest[blockCount], 0, ret, last, outLength-last);
		
		return ret;
	}
	
	/**
	 * One digest pass, used by deriveKeyIv to turn the spare digest bytes into an IV.
	 */
	private static byte[] hashOnce(String digestAlg, byte[] b) {
		return hashRounds(digestAlg, b, 1);
	}
	
	/**
	 * Applies the digest i times in a chain: i 1 gives H(b), and 1024 gives H applied 1024 times.
	 * A count of 0 returns the input array itself, and a negative count returns null. One
	 * CryptoDigest instance serves all rounds, each doFinal finishing the round its update
	 * started.
	 */
	private static byte[] hashRounds(String digestAlg, byte[] b, int i) {
		if (i < 0)
			return null;
			
		if (i == 0)
			return b;

		CryptoDigest md = CryptoDigest.create(digestAlg);
		b = md.digest(b);
		for (int k=1; k<i; k++) {
			md.update(b);
			b = md.doFinal();
		}
		
		return b;
	}
	
	/**
	 * alias serves both as the MAC algorithm name and as the key algorithm of the SecretKeySpec;
	 * any failure, such as an unknown name, surfaces as IllegalArgumentException.
	 */
	private static byte[] hmac(String alias, byte[] key, byte[] text) {
		try {
			CryptoMac h = CryptoMac.create(alias);
			SecretKeySpec k = new SecretKeySpec(key, alias);
			h.init(k);
			return h.doFinal(text);
		} catch (Exception e) {
			throw new IllegalArgumentException("illegal algorithm : "+e);
		}
	}
	
	/**
	 * Builds the algorithm identifier and wraps the ciphertext according to mode. For PBES2 the
	 * outer identifier is the PBES2 one, and the scheme identifier goes into the encryption scheme
	 * with the IV as its cbc-params. Otherwise the scheme identifier carries a PbeParams salt and
	 * count, and no IV is written, since the decrypting side derives it again.
	 */
	private static byte[] buildEncryptedInfo(boolean pbes2, 
			                                 String scheme, 
			                                 byte[] salt, 
			                                 int intCount, 
			                                 byte[] iv, 
			                                 byte[] encrypted, 
			                                 int mode) {
		AlgorithmIdentifier ai = null;
		if (pbes2) { /* pbes2 */ 
			ai = AlgorithmIdentifier.createWithNullParams("encAlg", 
					"1.2.840.113549.1.5.13");
					
		// pbes2-params ::= SEQUENCE {
		//     keyDerivationFunc   AlgorithmIdentifier (id-PBKDF2-PARAMS), 
		//     encryptionScheme    AlgorithmIdentifier
		// }
		//
		// pbkdf2-params ::= SEQUENCE {
		//     salt                CHOICE {
		//         specified           OCTET STRING,
		//         otherSource         AlgorithmIdentifier
		//     }, 
		//     iterationCount      INTEGER (1..MAX),
		//     keyLength           INTEGER (1..MAX) OPTIONAL, 
		//     prf                 AlgorithmIdentifier OPTIONAL
		// }
		//
		// enc-scheme 'seedCBC'
		//     {cbc-params == IV, OCTET STRING}
			Pbes2Params pbes2Params = new Pbes2Params("pbes2-params");
			
			// #0. keyDerivationFunc
				AlgorithmIdentifier kdf = AlgorithmIdentifier.createWithNullParams("encAlg", 
							"1.2.840.113549.1.5.12");

				// keyLength and prf are not written, so on decryption buildParams records the
				// default prf and decrypt uses the cipher's default key size.
				Pbkdf2Params pbkdf2Params = new Pbkdf2Params("pbkdf2-params");
				pbkdf2Params.setSalt(new OctetStringType("salt", salt));
				pbkdf2Params.setIterationCount(new IntegerType("c", BigInteger.valueOf(intCount)));
				
				Asn1Any params = new Asn1Any("parameters");
				// Each inner structure is encoded into an Asn1Any before the outer one is
				// assembled, so an inner structure must be complete before its getEncoded call.
				params.setValue(pbkdf2Params.getEncoded());
				kdf.setParameters(params);

			// #1. setEncryptionScheme
				AlgorithmIdentifier encAlg = AlgorithmIdentifier.createWithNullParams("encAlg", 
							scheme);

				OctetStringType cbcParams = new OctetStringType("cbc-params", iv);
				Asn1Any param = new Asn1Any("parameters");
				param.setValue(cbcParams.getEncoded());
				encAlg.setParameters(param);
				
			// add #0, #1
				pbes2Params.setKeyDerivationFunc(kdf);
				pbes2Params.setEncryptionScheme(encAlg);
				
			// add pbes2Params into ai
				param = new Asn1Any("parameters");
				// pbes2Params is encoded only after both the kdf and the encryption scheme are
				// set; encoding it earlier would leave them out of the identifier.
				param.setValue(pbes2Params.getEncoded());
				ai.setParameters(param);
		} else {
			ai = AlgorithmIdentifier.createWithNullParams("encAlg", scheme);

			PbeParams pbeParams = new PbeParams("pbe-params");
			pbeParams.setSalt(new OctetStringType("salt", salt));
			pbeParams.setIterationCount(new IntegerType("c", BigInteger.valueOf(intCount)));
			
			Asn1Any params = new Asn1Any("parameters");
			params.setValue(pbeParams.getEncoded());
			ai.setParameters(params);
		}
		
		byte[] ret;
		// MODE_RAW drops salt, count and IV, so the result alone cannot be decrypted by this
		// class. A value outside the four modes gives null, which encrypt returns unchecked.
		switch (mode) {
			case MODE_KEY_INFO :
				EncryptedPrivateKeyInfo ep8 = new EncryptedPrivateKeyInfo("encPrivInfo");
				ep8.setAlgorithm(ai);
				ep8.setEncryptedData(new OctetStringType("encData", encrypted));
				ret = ep8.getEncoded();
				break;
			case MODE_CONTENT :
			case MODE_SAFE :
				EncryptedContentInfo contentInfo = new EncryptedContentInfo("EncCon");
				// The content type 1.2.840.113549.1.7.1 is fixed for both content modes, whatever
				// the plaintext holds.
				contentInfo.setContentType(new ObjectIdentifierType("ct",
						"1.2.840.113549.1.7.1"));
				contentInfo.setContentEncryptionAlgorithm(ai);
				contentInfo.setEncryptedContent(new OctetStringType("encData", encrypted));
				if (mode == MODE_CONTENT) {
					ret = contentInfo.getEncoded();
				} else {
				// EncryptedData ::= SEQUENCE {
				//   version                   CMSVersion, 
				//   encryptedContentInfo      EncryptedContentInfo,
				//   unprotectedAttrs     [1]  IMPLICIT UnprotectedAttributes
				//                         OPTIONAL }
					EncryptedData ed = new EncryptedData("encData");
					// The version is built from the string "0", and the EncryptedData carries no
					// unprotected attributes.
					ed.setVersion(new IntegerType("ver", "0"));
					ed.setEncryptedContentInfo(contentInfo);
					ret = ed.getEncoded();
				}
				break;
			case MODE_RAW :
				ret = encrypted;
				break;
			default :
				ret = null;
				break;
		}

		return ret;
	}
	
	/**
	 * Returns saltLength fresh bytes from SecureRandom, so two encryptions of the same input under
	 * the same password differ.
	 */
	private static byte[] deriveSalt(byte[] key, byte[] en, int saltLength) {
		byte[] result = new byte[saltLength];
		new SecureRandom().nextBytes(result);
		
		return result;
	}
	
	/**
	 * Each 20-byte block i is U1 xor U2 xor ... xor Uc, where U1 = HMAC(pwd, salt || INT(i)) and
	 * each later U is the HMAC of the one before. n is the ceiling of keyLength/20, and the last
	 * block is truncated: keyLength 32 gives n 2, prev 20 and last 12. No block depends on
	 * keyLength, so the first 16 bytes of a 32-byte output equal a 16-byte output; this lets
	 * decrypt derive only the key while encrypt derives key and IV together.
	 */
	private static byte[] pbkdf2(byte[] pwd, byte[] salt, int iCount, int keyLength) {
		int hl = 20; // HmacSHA1 output length
		int n = (keyLength-1)/hl + 1;
		int prev = (n-1)*hl;
		int last = keyLength - prev;
		
		byte[] result = new byte[keyLength];
		byte[] in = new byte[salt.length + 4];
		byte[] temp = new byte[hl];
		for (int i=1; i<=n; i++) {
			System.arraycopy(salt, 0, in, 0, salt.length);
			// The block index is appended as a 4-byte big-endian counter starting at 1.
			in[in.length - 4] = (byte)((i >> 24) & 0xFF);
			in[in.length - 3] = (byte)((i >> 16) & 0xFF);
			in[in.length - 2] = (byte)((i >>  8) & 0xFF);
			in[in.length - 1] = (byte)((i >>  0) & 0xFF);
			// temp accumulates the XOR of all iterations, so it must be cleared for each block; an
			// iCount of 0 leaves the block all zeros.
			for (int k=0; k<hl; k++)
				temp[k] = (byte)0;
			byte[] mac = in;
			for (int j=0; j<iCount; j++) {
				mac = hmac("HmacSHA1", pwd, mac);

				for (int k=0; k<hl; k++) {
					temp[k] = (byte)((int)temp[k] ^ (int)mac[k]);
				}
			}
			
			if (i < n)
				System.arraycopy(temp, 0, result, (i-1)*hl, hl);
			else
				System.arraycopy(temp, 0, result, prev, last);
		}

		return result;
	}
	
	/**
	 * Digests pwd || salt iterations times and takes the first keyLength bytes as the key. The IV
	 * depends on cipher and critical: a fixed 16-byte ASCII constant for SEED with critical set;
	 * for SEED otherwise, the first ivLength bytes of one digest over the bytes after the key; for
	 * other ciphers, the last ivLength bytes of the digest. With SHA-1 and SEED the digest is 20
	 * bytes, the key is bytes 0 to 15 and the IV is hashed from bytes 16 to 19.
	 */
	private static byte[][] deriveKeyIv(String digestAlg, 
			                            String symmethricAlg, 
			                            byte[] pwd,
			                            byte[] salt, 
			                            int iterations,
			                            int keyLength, 
			                            int ivLength, 
			                            boolean critical) {
		byte[] in = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, in, 0, pwd.length);
		System.arraycopy(salt, 0, in, pwd.length, salt.length);
		
		byte[] temp = hashRounds(digestAlg, in, iterations);
		
		byte[] key = new byte[keyLength];
		System.arraycopy(temp, 0, key, 0, keyLength);
		
		byte[] iv = null;
		
		if (symmethricAlg.equals("SEED")) {
			if (critical)
				iv = "0123456789012345".getBytes(); // fixed iv
			else {
				// iv = H(rest of the derived digest)
				byte[] IV = new byte[temp.length-keyLength];
				System.arraycopy(temp, keyLength, IV, 0, IV.length);
				temp = hashOnce(digestAlg, IV);
				iv = new byte[ivLength];
				System.arraycopy(temp, 0, iv, 0, iv.length);
			}
		} else {
			iv = new byte[ivLength];
			System.arraycopy(temp, temp.length-ivLength, iv, 0, ivLength);
		}
		
		return new byte[][]{key, iv};
	}
	
	private static byte[][] pkcs12Kdf(String digestAlg, byte[] pwd, byte[] salt, int i, int keyLength, int ivLength) {
		byte[] password = new byte[2*pwd.length+2];
		fill(password, (byte)0);
		for (int k=0; k<pwd.length; k++)
			password[2*k+1] = pwd[k];
		
		int u, v, stringLength = salt.length;
		// u is the digest output length and v its block length in bytes; any digest other than
		// SHA-1 or MD5 is rejected.
		if (digestAlg.equalsIgnoreCase("SHA-1")) {
			u = 20; v = 64;
		} else if (digestAlg.equalsIgnoreCase("MD5")) {
			u = 16; v = 64;
		} else
			throw new IllegalArgumentException("unsupported hash-alg in pkcs12-kdf : "+digestAlg);
	
	// id == {1:encryptionKey, 2:initialization-vector}
		byte[] idKey = new byte[v];
		fill(idKey, (byte)1);
		
		byte[] idIV  = new byte[v];
		fill(idIV, (byte)2);
		
	// 64-bytes 단위로 byte-array temp 를 salt로 채운다
		byte[] temp = new byte[v*ceilDiv(stringLength, v)];
		int j;
		// Whole copies of the salt are written while they fit, then one truncated copy ends the
		// buffer: for an 8-byte salt, (64-1)/8 = 7 full copies, then 64-56 = 8 bytes. An empty
		// salt makes this division by salt.length throw ArithmeticException.
		for (j=0; j<(temp.length-1)/salt.length; j++)
			System.arraycopy(salt, 0, temp, j*salt.length, salt.length);
		System.arraycopy(salt, 0, temp, j*salt.length, temp.length-j*salt.length);
		
	// 64-bytes 단위로 byte-array temp 를 포맷팅 된 패스워드(unicode)로 채운다
		byte[] temp2 = new byte[v*ceilDiv(password.length, v)];
		for (j=0; j<(temp2.length-1)/password.length; j++)
			System.arraycopy(password, 0, temp2, j*password.length, password.length);
		System.arraycopy(password, 0, temp2, j*password.length, temp2.length-j*password.length);

	// I = salt-blocks || password-blocks
		byte[] temp3 = new byte[temp.length+temp2.length];
		System.arraycopy(temp, 0, temp3, 0, temp.length);
		System.arraycopy(temp2, 0, temp3, temp.length, temp2.length);

		int inputBlocks = ceilDiv(stringLength, v) + ceilDiv(password.length, v);
		
	// 'i' is iteration-count
		byte[][] temp4 = new byte[2][];
		// blockCount is ceilDiv(length, u): a 16-byte SEED key or an 8-byte IV needs one SHA-1
		// digest, and a 24-byte triple DES key needs two.
		temp4[0] = pkcs12Derive(digestAlg, i, idKey, temp3, ceilDiv(keyLength, u), inputBlocks, keyLength, u, v);
		temp4[1] = pkcs12Derive(digestAlg, i, idIV,  temp3, ceilDiv(ivLength, u), inputBlocks, ivLength, u, v);
		
		return temp4;
	}
	
	/**
	 * Decodes a CMS EncryptedData and hands its content-encryption algorithm and encrypted content
	 * to buildParams; the unprotected attributes are not read.
	 */
	public static CertOptions parseEncryptedData(byte[] encodedInfo) {
	// EncryptedData ::= SEQUENCE {
	//   version                   CMSVersion, 
	//   encryptedContentInfo      EncryptedContentInfo,
	//   unprotectedAttrs     [1]  IMPLICIT UnprotectedAttributes
	//                         OPTIONAL }
		EncryptedData encData = new EncryptedData("encData");
		encData.decode(encodedInfo);
		
		EncryptedContentInfo contentInfo = encData.getEncryptedContentInfo(); 
		return PbeTool.buildParams(contentInfo.getContentEncryptionAlgorithm(),
									   (byte[])contentInfo.getEncryptedContent().getValue());
	}
	
	/**
	 * Builds a DER PrivateKeyInfo with version 0, the fixed algorithm identifier
	 * 1.2.840.113549.1.1.1 and privateKey as the key octets; with a null signature no attributes
	 * are added. decryptRsaKey reads the same layout back.
	 */
	private static byte[] buildPrivateKeyInfo(byte[] privateKey, byte[] signature) {
	// #0. create PrivateKeyInfo
	// PrivateKeyInfo ::= SEQUENCE {
	//   version                   Version, 
	//   privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
	//   privateKey                PrivateKey,
	//   attributes           [0]  IMPLICIT Attributes OPTIONAL }
	//
	// Version ::= INTEGER
	//
	// PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
	//
	// PrivateKey ::= OCTET STRING
		PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo("prvInfo");
		privateKeyInfo.setVersion(new IntegerType("ver", BigInteger.ZERO));
		
		AlgorithmIdentifier ai = AlgorithmIdentifier.createWithNullParams("privAlg", 
				                   "1.2.840.113549.1.1.1");
		privateKeyInfo.setAlgorithm(ai);
		privateKeyInfo.setPrivateKey(new OctetStringType("priv", privateKey));
		if (signature != null) {
		// #1. appending attributes(signature)
		// Attributes ::= SET OF AttributeTypeAndValue2
		//
		// AttributeTypeAndValue2 ::= SEQUENCE {
		//   type                      AttributeType,
		//   values               SET OF AttributeValue }
		//
		// AttributeType ::=         OBJECT IDENTIFIER
		//
		// AttributeValue ::=        ANY 
			SequenceOf attrs = new AttributeSet2("attrs");
			AttributeTypeAndValue2 attr = new AttributeTypeAndValue2("attr");
			// 1.2.410.200004.10.1.1.3 is the type decryptRsaKey searches for, and the value is
			// stored as a BIT STRING.
			attr.setType(new AttributeType("attr_type", "1.2.410.200004.10.1.1.3"));

			((Vector)attr.getValues().getValue()).addElement(new BitString("bs", signature));
			attrs.addElement(attr);
			
			// The first byte becomes 0xA0 = (2<<6)+(1<<5)+0 = 128+32+0: context-specific class,
			// constructed, tag 0. Decoding those bytes into the attributes field places them as
			// the [0] IMPLICIT element.
			byte[] enc = attrs.getEncoded();
			// tag [0] IMPLICIT, constructed
			enc[0] = (byte)((2 << 6) + (1 << 5) + 0);
			privateKeyInfo.getAttributes().decode(enc);
		}
		
		return privateKeyInfo.getEncoded();
	}
	
	
	/**
	 * decrypts <i>encrypted-data</i>(byte-array) with <i>options</i>.
	 */
	public byte[] decrypt(CertOptions options) {
		// Unknown identifiers, including PBES2 encryption schemes missing from the table, are
		// rejected before any derivation.
		if (!schemes.containsKey(options.alias))
			throw new IllegalArgumentException("Unsupported pbe alg : "+options.alias);

		String digestAlg = ((String[])schemes.get(options.alias))[0];
		String transformation = ((String[])schemes.get(options.alias))[1];
		// Only the cipher name before the first slash is used here; each branch below names its
		// own transformation, so the padding in the table entry has no effect.
		int dotPosition = transformation.indexOf("/");
		String symmethricAlg = transformation.substring(0, dotPosition);
		
	// #0. check salt, i(iteration count), iv and encrypted-data
		byte[] pwd  = password;
		byte[] salt = options.signatureBytes;
		int    i    = options.pathLength;     // key-derivation iteration
		byte[] re   = options.extension;
		
		// Salt is checked only for null; its length is not checked.
		if (salt == null)
			throw new IllegalArgumentException("invalid salt : "+salt);
			
		if (i < 1)
			throw new IllegalArgumentException("invalid iteration-count : "+i);

		if (options.enabled &&
			options.encoded == null)
			throw new IllegalArgumentException("iv is null in pbes2.");
			
		if (re == null)
			throw new IllegalArgumentException("encrypted-data is null.");
	
	// #1. get nEncryptionKey, nIV
		int nEncryptionKey = options.keyUsage;
		// The whole if-else chain is the body of this single if, so an explicit positive keyUsage
		// is kept. Defaults are 16 bytes for SEED, 24 for TripleDES, 8 for DES, 5 for RC2 and 0
		// otherwise.
		if (nEncryptionKey <= 0)
		// default
			if (symmethricAlg.equals("SEED"))
				nEncryptionKey = 16;
			else if (symmethricAlg.equals("TripleDES"))
				nEncryptionKey = 24;
			else if (symmethricAlg.equals("DES"))
				nEncryptionKey = 8;
			else if (symmethricAlg.equals("RC2"))
				nEncryptionKey = 5;
			else
				nEncryptionKey = 0;
			
		// IV length equals the cipher block size: 16 bytes for SEED and 8 for the others.
		int nIV = symmethricAlg.equals("SEED")?16:8;
	
	// #2. iv and key
		// block length : 16 for SEED, 8 otherwise
		if ((re.length % (symmethricAlg.equals("SEED")?16:8)) > 0)
			throw new IllegalArgumentException("Invalid decryption-block length : "+re.length);
			
		// Ciphertext that is not a whole number of blocks has been rejected just above; e.g. 100
		// bytes under SEED leaves 100 mod 16 = 4. PBES2 then derives only the key and takes the
		// stored IV, the three PKCS#12 identifiers use pkcs12Kdf, and 1.2.410.200004.1.15 and
		// 1.2.410.200004.1.4 use deriveKeyIv.
		byte[] seedKey = null, iv = null;
		if (options.enabled) {
		// PKCS5-PBES2
			byte[] keyIv = PbeTool.pbkdf2(pwd, salt, i, nEncryptionKey);
			seedKey = keyIv;
			iv = options.encoded;
		} else {
			byte[][] temp = null;
			if (options.alias.equals("1.2.410.200004.1.4.2") ||
				options.alias.equals("1.2.840.113549.1.12.1.3") ||
				options.alias.equals("1.2.840.113549.1.12.1.6")) {
			// PKCS12
				temp = PbeTool.pkcs12Kdf(digestAlg, pwd, salt, i, nEncryptionKey, nIV);
			} else {
			// PKCS5-PBEWithHmac
				temp = PbeTool.deriveKeyIv(digestAlg, symmethricAlg, pwd, salt, i, nEncryptionKey, nIV, options.critical);
			}
			seedKey = temp[0];
			iv = temp[1];
		}

	// #3. decryption
		byte[] ret = null;
		// Only SEED, TripleDES and RC2 are handled. A cipher failure, such as the padding error a
		// wrong password typically causes, is printed and rethrown as IllegalArgumentException.
		try {
			if (symmethricAlg.equals("SEED")) {
				CryptoCipher cipher = CryptoCipher.create("SEED/CBC/PKCS5Padding");
				SecretKeySpec s = new SecretKeySpec(seedKey, "SEED");
				IvParameterSpec v = new IvParameterSpec(iv);
				cipher.init(Cipher.DECRYPT_MODE, s, v);
			
				ret = cipher.doFinal(re);
			}
			else if (symmethricAlg.equals("TripleDES")) {
				SecretKeySpec s = new SecretKeySpec(seedKey, "TripleDES");
				IvParameterSpec v = new IvParameterSpec(iv);

				CryptoCipher cipher = CryptoCipher.create("DESEDE/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, s, v);
				ret = cipher.doFinal(re);
			}
			else if (symmethricAlg.equals("RC2")) {
				SecretKeySpec s = new SecretKeySpec(seedKey, "RC2");
				// RC2 effective key bits equal the key size, e.g. 8*5 = 40 for the default 5-byte
				// key.
				RC2ParameterSpec v = new RC2ParameterSpec(8*seedKey.length, iv);

				CryptoCipher cipher = CryptoCipher.create("RC2/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, s, v);
				ret = cipher.doFinal(re);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("pbe-decryption failed, check passwd : "+e.getMessage());
		}
		
	// #4. check tag(octet 0x30 only) and length-octets
		if (ret[0] != 0x30) {
			throw new IllegalArgumentException("invalid tag");
		} else {
			// The plaintext is accepted only as one DER SEQUENCE that exactly fills the output,
			// with a short-form length or a long form of one to four length bytes (0x81 to 0x84).
			// E.g. 30 81 90 declares 144 content bytes, so the total must be 147.
			int l1Octet = ret[1] & 0xff;
			if (l1Octet < 128) {
		//one length octet
				if (ret.length != l1Octet+2) {
					throw new IllegalArgumentException("invalid length-octet(s)");
				}
			} else if (l1Octet == 129) {	//1000 0001
				int length = ret[2] & 0xff;
				if (ret.length != 3 + length)
					throw new IllegalArgumentException("invalid length-octet(s)");
			} else if (l1Octet == 130) { 	//1000 0010
				int length = ret[2] & 0xff; // MSB
				length = (length << 8) | (ret[3] & 0xff);   //LSB
				// With two length bytes, a mismatch gets one retry: as many bytes as the last
				// byte's value are cut from the end and the length is checked again. E.g. 30 82 04
				// D2 declares 1234 content bytes, so 1238 in total; a 1246-byte output ending in
				// 0x08 is cut to 1238 and accepted.
				if (ret.length != length + 4) {
					// lenge에 없는 seed padding이 더 붙어있습니다.
					// 때문에 decryptext를 다시 만듭니다.
					int cnt = ret[ret.length -1] & 0xff;
					byte[] tmp = new byte[ret.length - cnt];
					System.arraycopy(ret, 0, tmp, 0, tmp.length);
					
					if (tmp.length != length + 4)
						throw new IllegalArgumentException("[kica-seedCBC] invalid length-octet(s)");
					ret = tmp;
				}
			} else if (l1Octet == 131) { 	//1000 0011
				int length = ret[2] & 0xff;
				length = (length << 8) | (ret[3] & 0xff);
				length = (length << 8) | (ret[4] & 0xff);
				if (ret.length != 5 + length)
					throw new IllegalArgumentException("invalid length-octet(s)");
			} else if (l1Octet == 132) {	//1000 0100
				int length = ret[2] & 0xff;
				length = (length << 8) | (ret[3] & 0xff);
				length = (length << 8) | (ret[4] & 0xff);
				length = (length << 8) | (ret[5] & 0xff);
				if (ret.length != 6 + length)
					throw new IllegalArgumentException("invalid length-octet(s)");
			} else {
				throw new IllegalArgumentException("illegal length-octet(s)");
			}
		}
		
		return ret;
	}

	/**
	 * Derives key and IV from the password and a fresh random salt, encrypts in, and wraps the
	 * result according to mode. PBES2 is accepted only with 1.2.410.200004.1.4, and its key and IV
	 * come from one PBKDF2 output. The other schemes use the same derivation choice as decrypt,
	 * with critical set for 1.2.410.200004.1.4.
	 */
	public byte[] encrypt(boolean pbes2, String alg, byte[] in, int mode) {
		if (pbes2 && !alg.equals("1.2.410.200004.1.4"))
			throw new IllegalArgumentException("unsupported encryption-scheme for pbes2 : "+alg);
			
		if (!schemes.containsKey(alg)) {
			throw new IllegalArgumentException("invalid encryption algorithm : "+alg);
		}

	// #01. alias -> digestAlg, transformation
		String digestAlg = ((String[])schemes.get(alg))[0];
		String transformation = ((String[])schemes.get(alg))[1];
		int dotPosition = transformation.indexOf("/");
		String symmethricAlg = transformation.substring(0, dotPosition);
		
	// #02. symmethricAlg -> nEncryptionKey
		int nEncryptionKey = symmethricAlg.equals("SEED")     ? 16 :
		                     symmethricAlg.equals("TripleDES") ? 24 : 
		                     symmethricAlg.equals("DES")       ? 8  : 
		                     symmethricAlg.equals("RC2")       ? 5  : 0;
							 
	// #03. symmethricAlg -> nIV
		int nIV = symmethricAlg.equals("SEED")?16:8;
		
	// #04. generate random salt
		byte[] pwd  = password;
		byte[] salt = deriveSalt(pwd, in, saltLength);
		
	// #05. iteration-count
		int i = iterations;
		
	// #06. key, iv(init-vector)
		byte[] key = new byte[nEncryptionKey];
		byte[] iv  = new byte[nIV];
		
		if (pbes2) {
		// #1. kdf is pbkdf2
			byte[] salted = pbkdf2(pwd, salt, iterations, key.length+iv.length);
			System.arraycopy(salted, 0,               key, 0, key.length);
			System.arraycopy(salted, key.length,      iv,  0, iv.length);
		} else {
			byte[][] temp = null;
			if (alg.equals("1.2.410.200004.1.4.2") ||
				alg.equals("1.2.840.113549.1.12.1.3") ||
				alg.equals("1.2.840.113549.1.12.1.6")) {
			// PKCS12
				temp = pkcs12Kdf(digestAlg, pwd, salt, i, nEncryptionKey, nIV);
			} else {
			// PKCS5-PBEWithHmac
				temp = deriveKeyIv(digestAlg, symmethricAlg, pwd, salt, i, nEncryptionKey, nIV, alg.equals("1.2.410.200004.1.4"));
			}
			key = temp[0];
			iv  = temp[1];
		}
		
	// #07. encryption
		byte[] ret = null;
		try {
			if (symmethricAlg.equals("SEED")) {
				CryptoCipher c = CryptoCipher.create("SEED/CBC/PKCS5Padding");
				SecretKeySpec s = new SecretKeySpec(key, "SEED");
				IvParameterSpec v = new IvParameterSpec(iv);
				c.init(Cipher.ENCRYPT_MODE, s, v);
				ret = c.doFinal(in);
			} else if (symmethricAlg.equals("TripleDES")) {
				SecretKeySpec s = new SecretKeySpec(key, "TripleDES");
				IvParameterSpec iParam = new IvParameterSpec(iv);
				// TripleDES is the only branch that uses the table transformation directly.
				CryptoCipher c = CryptoCipher.create(transformation);
				c.init(Cipher.ENCRYPT_MODE, s, iParam);
				ret = c.doFinal(in);
			} else if (symmethricAlg.equals("RC2")) {
				SecretKeySpec s = new SecretKeySpec(key, "RC2");
				RC2ParameterSpec bParam = new RC2ParameterSpec(8*key.length, iv);
				CryptoCipher c = CryptoCipher.create("RC2/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, s, bParam);
				ret = c.doFinal(in);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("cipher.init() failed : "+e);
		}
		
		// ret stays null only when the cipher name matched none of the three branches.
		if (ret == null)
			throw new IllegalArgumentException("encryption result is null");
		
	// #08. wrap the result according to mode
		ret = buildEncryptedInfo(pbes2, alg, salt, i, iv, ret, mode);
		
		return ret;
	}
	
	/**
	 * Wraps privateKey, plus signature as an attribute when it is not null, in a PrivateKeyInfo,
	 * then encrypts that as an EncryptedPrivateKeyInfo.
	 */
	public byte[] encryptPrivateKey(boolean pbes2, 
	         String alg, byte[] privateKey, byte[] signature) {
		if (privateKey == null)
			throw new IllegalArgumentException("input is null.");
		return encrypt(pbes2, alg, buildPrivateKeyInfo(privateKey, signature), MODE_KEY_INFO);
	}
	
	public byte[] encryptContent(byte[] in, String alg) {
		// The output is an EncryptedContentInfo without the EncryptedData shell that
		// parseEncryptedData expects.
		return encrypt(false, alg, in, MODE_CONTENT);
	}
	
	public byte[] encryptRsaKey(byte[] privateKey, byte[] signature) {
		// Uses defaultAlg without PBES2; decryptRsaKey reverses it.
		return encryptPrivateKey(false, defaultAlg, privateKey, signature);
	}
	
	/**
	 * Decrypts an EncryptedPrivateKeyInfo and splits the PrivateKeyInfo. It returns {private key
	 * octets, BIT STRING of the first attribute of type 1.2.410.200004.10.1.1.3 or null, whole
	 * plaintext}.
	 */
	public Object[] decryptRsaKey(byte[] encrypted) {
		byte[] plain = decryptPrivateInfo(encrypted);
			
	// PrivateKeyInfo ::= SEQUENCE {
	//   version                   Version, 
	//   privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
	//   privateKey                PrivateKey,
	//   attributes           [0]  IMPLICIT Attributes OPTIONAL }
	//
	// Version ::= INTEGER
	//
	// PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
	//
	// PrivateKey ::= OCTET STRING
		byte[] privateKeyInfo = null, signature = null;
		PrivateKeyInfo pInfo = new PrivateKeyInfo("privInfo");
		pInfo.decode(plain);
		
		privateKeyInfo = (byte[])pInfo.getPrivateKey().getValue();
		signature      = (byte[])pInfo.getAttributes().getValue();
		
		if (privateKeyInfo != null &&
			signature != null) {
			// The attribute bytes are re-tagged as 0x30 on a copy so that AttributeSet2 can decode
			// them, undoing the 0xA0 rewrite in buildPrivateKeyInfo.
			byte[] temp = new byte[signature.length];
			System.arraycopy(signature, 0, temp, 0, signature.length);
			temp[0] = 0x30;
			signature = null;
			SequenceOf raw = new AttributeSet2("attrs");
			raw.decode(temp);
				
			Vector attrs = (Vector)raw.getValue();
			for (int i=0; i<attrs.size(); i++) {
				AttributeTypeAndValue2 attr = (AttributeTypeAndValue2)attrs.elementAt(i);
				String t = (String)attr.getType().getValue();
				// Only the first value of each attribute is read, and the loop stops at the first
				// matching type; signature stays null if none matches.
				Object o = ((Vector)attr.getValues().getValue()).elementAt(0);
				if (t.equals("1.2.410.200004.10.1.1.3")) {
					// bitString 이 있는 1.2.410.200004.10.1.1.3
					BitString b = new BitString("r");
					b.decode((byte[])((Asn1Any)o).getValue());
					signature = (byte[])b.getValue();
					break;
				}
			}
		} else {
			signature = null;
		}

		return new Object[]{privateKeyInfo, signature, plain};
	}
	
	public byte[] encryptPrivateInfo(byte[] in, String alg) {
		return encrypt(false, alg, in, MODE_KEY_INFO);
	}
	
	/**
	 * Null input is rejected here; parseParams does the parsing and decrypt does the remaining
	 * checks.
	 */
	public byte[] decryptPrivateInfo(byte[] encrypted) {
		if (encrypted == null)
			throw new IllegalArgumentException("input is null.");
		return decrypt(parseParams(encrypted));
	}
	
	public byte[] encryptRaw(byte[] in, String alg) {
		// Returns bare ciphertext; the random salt is not returned.
		return encrypt(false, alg, in, MODE_RAW);
	}
	
	public byte[] encryptDefault(byte[] in) {
		// Same path as main's enc command: the default scheme, no PBES2, and an
		// EncryptedPrivateKeyInfo as output.
		return encrypt(false, defaultAlg, in, MODE_KEY_INFO);
	}
	
	public byte[] encryptSafeContents(byte[] in, String alg) {
		// The output is a CMS EncryptedData with version 0, the form parseEncryptedData reads
		// back.
		return encrypt(false, alg, in, MODE_SAFE);
	}
	
}
