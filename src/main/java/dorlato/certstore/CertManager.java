/*
 * Base class for certificate stores that load a record's private key with a password and sign data
 * with it. Subclasses supply the storage (listing, saving and deleting records) and the key
 * loading. The signing methods here pass the shared static keyIndex to loadPrivateKey or
 * loadKeyAndCert. They then sign with either the certificate's own signature algorithm or
 * defaultAlgorithm, chosen by useCertAlgorithm, and return the signatures Base64-encoded. Lookup
 * and policy filtering build on listRecords and the inherited ProviderDirectories helpers.
 */
package dorlato.certstore;

import dorlato.cmp.message.IdentifiedRandom;
import dorlato.asn1.BitString;
import dorlato.asn1.PrintableStringType;
import dorlato.pkcs7.SignatureBuilder;
import dorlato.pkcs7.SignatureParser;
import dorlato.security.cert.CertDecodeException;
import dorlato.security.cert.X509CertInfo;
import dorlato.util.Base642;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.CryptoDigest;
import dorlato.xcrypto.Signer;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.List;
import java.util.regex.Matcher;

public abstract class CertManager extends dorlato.certstore.ProviderDirectories {

	/**
	 * Used by sign and signWithDetails only when useCertAlgorithm is false; being static, it
	 * applies to every manager at once.
	 */
	public static String defaultAlgorithm = "";
	/**
	 * When true, signing takes the algorithm named by the record certificate and throws if that
	 * certificate's algorithm has no name.
	 */
	public static boolean useCertAlgorithm = true;
	
	// key types of loadPrivateKey and loadKeyAndCert: the signing key and the key-management key
	public static final int SIGN_KEY = 0;
	public static final int KM_KEY = 1;

	/**
	 * Key slot passed to every load call in this class; as an uninitialised static int it starts
	 * at 0, which equals SIGN_KEY.
	 */
	public static int keyIndex;
	public static int mode = 1;
	public static int minLength = 8;

	public static String defaultHash = "";
	public static String defaultPadding = "";

	public static String defaultPolicy = "";
	
	// 식별번호와 난수를 인코딩하여 두 번 해시한 값이 인증서의 VID 해시와 같은지 확인한다.
	public static boolean verifyVid(X509CertInfo cert, String identifier, byte[] random) {
		// getVidParts yields the algorithm name at [0] and the stored hash at [1].
		Object objs[] = cert.getVidParts();
		String algor = (String)objs[0];
		byte hashed[] = (byte[])objs[1];
		
		if( algor == null ) {
			throw new IllegalArgumentException("VID information is null");
		}
		String halg;
			if( "".equals(algor) ) halg = "";
			else if( "".equals(algor) ) halg = "SHA1";
			else if( "".equals(algor) ) halg = "SHA256";
			else {
				throw new IllegalArgumentException("unsupported algorithm");
		}
		CryptoDigest engine = CryptoDigest.create(halg);
		// The identifier and random value are encoded together, so the hash covers both.
		IdentifiedRandom idhash = new IdentifiedRandom("HashContent");
		idhash.setIdn(new PrintableStringType("", identifier));
		idhash.setRandomNum(new BitString("", random));
		byte[] signed = idhash.getEncoded();
		// The encoding is hashed twice, digest(digest(encoded)), before it is compared byte for
		// byte with the stored hash.
		if( !ByteArrays.equals(hashed, engine.digest(engine.digest(signed))) ) {
			return false;
		}
		return true;
	}
	
	
	
	public static boolean isStrongPassword(String password) {
		if( password == null ) return false;
		// With minLength 8, "abc1" fails here, while "abcdefg1" goes on to the character counts.
		if( password.length() < minLength ) {
			return false;
		}
		
		int sNum = 0;
		int sAlp = 0, lAlp = 0;
		// Only ASCII letters and digits are counted; other characters add to the length but
		// satisfy neither rule.
		for( int i = 0 ; i < password.length() ; i++ ) {
			char c = password.charAt(i);
			if( c >= 'a' && c <= 'z' ) {
				lAlp++;				
			}
			else if( c >= 'A' && c <= 'Z' ) {
				sAlp++;
			}
			else if( c >= '0' && c <= '9' ) {
				sNum++;				
			}
		}
		// At least one digit and one letter of either case are needed: "abcdefgh" and "12345678"
		// fail, "abcdefg1" passes.
		if( sNum == 0 ) {
			return false;
		}
		else if( lAlp + sAlp == 0 ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Signs with a key the caller has already loaded and returns the raw signature Base64-encoded.
	 */
	private String sign(CertRecord rec, PrivateKey key, byte[] signed) {
		String algor = null;
		if( useCertAlgorithm ) {
			String oid = rec.getCertInfo().getSigAlgOid();
			algor = rec.getCertInfo().getSigAlgName();
			if (algor == null) {
				throw new IllegalArgumentException("unsupported signature algorithm: "+oid);
			}
		}
		else {
			algor = defaultAlgorithm;
		}
		
		Signer signer = Signer.create(algor);
		byte buff[] = null;
		// Any failure in init, update or sign is rethrown as IllegalArgumentException with the
		// cause's text.
		try {
			signer.initSign(key);
			signer.update(signed);
			buff = signer.sign();
		} catch (Exception e) {
			throw new IllegalArgumentException("_generateSignature() failed: "+e);
		}
		return Base642.encode(buff);
	}

	public String signData(CertRecord rec, String password, byte[] signed) {

		return sign(rec, loadPrivateKey(rec, keyIndex, password), signed);
	}
	
	public abstract PrivateKey loadPrivateKey(CertRecord rec, int keyIndex, String password);

	public abstract void save(CertRecord record, String location, String password ) throws IOException;
	
	public abstract boolean deleteRecord(CertRecord record) throws IOException;

	/**
	 * Returns the Base64 signature at [0] and the exact bytes signed at [1].
	 */
	public Object[] signTemplate(CertRecord rec, String password, String template, String encoding) {
		Object[] keys = loadKeyAndCert(rec, keyIndex, password);
		PrivateKey key = (PrivateKey)keys[0];
		byte[] cert = (byte[])keys[1];
		
		if( template.indexOf("${subject-dn}") >= 0 ) {
			// quoteReplacement keeps a dollar sign or backslash in the subject name literal
			// instead of reading it as a group reference.
			template = template.replaceAll("\\$\\{subject-dn\\}", Matcher.quoteReplacement(rec.getCertInfo().getSubjectName()));
		}
		// The Base64 and hex placeholders are both filled from the second element that
		// loadKeyAndCert returns.
		if( template.indexOf("${b64-r}") >= 0 ) {
			String b64cert = Base642.encode(cert);
			template = template.replaceAll("\\$\\{b64-r\\}", b64cert);
		}
		if( template.indexOf("${hex-r}") >= 0 ) {
			String hexcert = HexCodec.encode(cert);
			template = template.replaceAll("\\$\\{hex-r\\}", hexcert);
		}
		
		Object objs[] = new Object[2];
		byte data[];
		
		try {
			
			// An unknown encoding name surfaces as IllegalArgumentException.
			data = template.getBytes(encoding);
		} catch (Exception e) {
			throw new IllegalArgumentException(""+e);
		} 
		
		String enc = sign(rec, key, data);
		objs[0] = enc;
		objs[1] = data;
		
		return objs;
	}
	
	
	/**
	 * Builds the full signed structure through signatureOf, decodes it, and returns only the
	 * second element of SignatureParser.parse, Base64-encoded again.
	 */
	public String signAndEncode(CertRecord rec, String password,
			byte[] signed) {
		String sigEnc = signatureOf(rec, password, signed);
		byte[] signedData = Base642.decode(sigEnc);
		
		Object[] objs = SignatureParser.parse(signedData);
		byte[] sig = (byte[])objs[1];
		
		return Base642.encode(sig);
	}
	
	public abstract List listRecords() throws Exception;
	
	/**
	 * find record by subject's DN.
	 */
	public CertRecord findRecord(String subjectName) throws Exception {
		// Linear scan; the first exact subject-name match wins, and null means none matched.
		List records = listRecords();
		for( int i = 0 ; i < records.size() ; i++ ) {
			CertRecord rec = (CertRecord)records.get(i);
			if( rec.getCertInfo().getSubjectName().equals(subjectName) ) return rec;
		}
		return null;
	}
	
	public List filterByPolicy(List records) {
		// Sorting first keeps each provider group of the filtered list in newest-expiry-first
		// order.
		records = sortByDate(records);
		return filterProviders(policy, records);
	}
	
	/**
	 * Copied from defaultPolicy when the instance is built, so later changes to defaultPolicy
	 * leave existing managers unchanged.
	 */
	protected String policy = defaultPolicy;
	/**
	 * @param policy The policy to set.
	 */
	public void setPolicy(String policy) {
		// A null argument is ignored and the current policy stays.
		if( policy != null )
			this.policy = policy;
	}
	/**
	 * @return Returns the policy.
	 */
	public String getPolicy() {
		return this.policy;
	}
	
	/**
	 * 지정된 비밀번호로 개인키와 부가 정보를 불러온다. [0]은 개인키, [1]은 부가 바이트 값이다.
	 */
	public abstract Object[] loadKeyAndCert(CertRecord rec, int mode, String password);
	
	public abstract String getName();
	
	/**
	 * 지정된 비밀번호로 개인키를 불러들인 후 지정된 데이터에 대하여 전자서명을 생성한다.
	 */
	public String signatureOf(CertRecord rec, String password, byte[] message) {
		return signWithDetails(rec, password, message)[0];
	}
	
	public String[] signWithDetails(CertRecord rec, String password, byte[] message) {
		String algor = null;
		byte[] cert = null;
		try {
			// The certificate is encoded first, so a bad certificate fails before the password is
			// used to load the key.
			cert = rec.getCertInfo().getEncoded();
		} catch (CertDecodeException e) {
			throw new IllegalArgumentException("invalid certificate: "+e);
		}
		
		Object[] keys = loadKeyAndCert(rec, keyIndex, password);
		PrivateKey key = (PrivateKey)keys[0];
		byte vid[] = (byte[])keys[1];
		
		if( useCertAlgorithm ) {
			String oid = rec.getCertInfo().getSigAlgOid();
			algor = rec.getCertInfo().getSigAlgName();
			if (algor == null) {
				throw new IllegalArgumentException("unsupported signature algorithm: "+oid);
			}
		}
		else {
			algor = defaultAlgorithm;
		}
		
		SignatureBuilder builder = SignatureBuilder.create(algor);
		builder.setDetached(false);
		builder.setKey(key);
		builder.setCertificate(cert);
		builder.setMessage(message);
		byte[] signed = builder.build();
		
		// Result [0] is the built structure and [1] the extra bytes from loadKeyAndCert, each
		// Base64-encoded; [1] is null when those bytes are absent.
		String enc1 = Base642.encode(signed);
		String enc2 = null;
		if( vid != null ) {
			enc2 = Base642.encode(vid);
		}
		String[] encs = {enc1, enc2};
		return encs;
	}
}
