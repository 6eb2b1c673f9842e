/*
 * Builds and checks CMS signed-data messages. On the signing path a certificate, a private key and
 * content are set, and generate() fills a SignedDataWithoutCrls with one SignerInfo and optional
 * signed attributes, then wraps it in a ContentInfo. On the verifying path parse() decodes such
 * bytes and verify() walks each SignerInfo: it finds the signer's certificate by issuer and serial
 * number, rechecks the content-type and message-digest attributes, and checks the RSA or KCDSA
 * signature. Algorithm choices, keys and flags live in a SignerState that open() creates fresh or
 * clones from a static cache keyed by name, and cache() stores it back. Setters must run before
 * generate(), which reads whatever the state holds at that moment.
 */
package dorlato.asn12;

import dorlato.asn1.Asn1Any;
import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.IntegerType;
import dorlato.asn1.OctetStringType;
import dorlato.asn1.SetOfType;
import dorlato.asn1.UtcTimeType;
import dorlato.pkix.pkcs.pkcs8.PrivateKeyInfo;
import dorlato.cms.ContentInfo;
import dorlato.cms.EncapsulatedContentInfo;
import dorlato.cms.IssuerAndSerialNumber;
import dorlato.cms.ObjectIdentifierType;
import dorlato.cms.RecipientIdentifier;
import dorlato.cms.SignedAttributes;
import dorlato.cms.SignedDataWithoutCrls;
import dorlato.cms.SignerInfo;
import dorlato.x509.AlgorithmIdentifier;
import dorlato.x509.AttributeType;
import dorlato.x509.AttributeTypeAndValue2;
import dorlato.x509.Certificate3;
import dorlato.x509.CertificateSequence;
import dorlato.x509.SubjectPublicKeyInfo;
import dorlato.x509.X500Name;
import dorlato.jce.provider.DorlaToProvider;
import dorlato.jce.provider.kcdsa.KcdsaSigner;
import dorlato.jce.provider.rsa.BtRsaPrivateKey;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.util.ByteArrays;
import dorlato.util.HexCodec;
import dorlato.xcrypto.Signer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances come from open(), which gives each one its own signed-data, signer-info and signer
 * list plus a state that may come from the cache.
 */
public class CmsSigner implements Cloneable
{
	public static final boolean VERBOSE = false;
	private static final boolean TRACE = false;
	/**
	 * Maps a cache key to the SignerState stored by cache(); being static, it is shared by every
	 * instance in the process.
	 */
	private static Hashtable sessionCache = new Hashtable();
	/**
	 * Version last written into signedData. It is 0 only before the constructor's setVersion(1)
	 * runs, and parse() overwrites it with the decoded value.
	 */
	private int version;
	private SignedDataWithoutCrls signedData;
	private SignerInfo signerInfo;
	private SignedAttributes signedAttrs;
	/**
	 * Certificates matched by findSignerCert during verification, appended in the order signers
	 * are checked.
	 */
	private Vector signers;
	/**
	 * Algorithm names and identifiers, keys and flags read by generate(); open() decides whether
	 * it is new or cloned.
	 */
	private SignerState state;
	/**
	 * Key under which cache() stores the state and which open() used to look one up.
	 */
	private String cacheKey;

	static
	{
		// digest() asks the installed providers for HAS-160 as well
		Security.addProvider(new DorlaToProvider());
	}

	/**
	 * Starts at version 0 so that setVersion(1) skips its early return and actually writes version
	 * 1 into signedData and signerInfo.
	 */
	private CmsSigner(String cacheKey)
	{
		this.version = 0;
		this.signedData = new SignedDataWithoutCrls("signedData");
		this.signerInfo = new SignerInfo("signerInfo");
		this.signers = new Vector();
		this.cacheKey = cacheKey;
		setVersion(1);
	}

	/**
	 * Skips the write when v equals the tracked version. The signerInfo version is set to 1
	 * whatever v is; only the signedData version follows v, for example 3 once setEncapContent
	 * gets a content type other than id-data.
	 */
	private void setVersion(int v)
	{
		if (version == v)
		{
			return;
		}
		signedData.setVersion(new IntegerType("ver", BigInteger.valueOf(v)));
		signerInfo.setVersion(new IntegerType("ver", BigInteger.valueOf(1)));
		version = v;
	}

	/**
	 * Scans the certificates carried in signedData for one whose issuer name and serial number
	 * both equal the identifier's. The first match is re-decoded from its encoding with raw
	 * keeping off, added to signers and returned; null means nothing matched.
	 */
	private Certificate3 findSignerCert(IssuerAndSerialNumber iasn)
	{
		X500Name issuer = iasn.getIssuer();
		BigInteger sn = (BigInteger) iasn.getSerialNumber().getValue();
		Vector v = (Vector) signedData.getCertChoices().getValue();
		for (int i = 0; i < v.size(); i++)
		{
			Certificate3 cert = (Certificate3) v.elementAt(i);
			X500Name certIssuer = cert.getTbsCertificate().getIssuer();
			BigInteger sn0 = (BigInteger) cert
					.getTbsCertificate()
					.getSerialNumber()
					.getValue();
			if (issuer.sameName(certIssuer) && (sn.compareTo(sn0) == 0))
			{
				cert.setKeepRaw(false);
				cert.decode2(cert.getEncoded());
				signers.add(cert);
				return cert;
			}
		}
		return null;
	}

	/**
	 * Adds the algorithm to signedData's digest-algorithm set unless an entry already matches it,
	 * so repeated calls with the same digest list it once.
	 */
	private void addDigestAlgorithm(AlgorithmIdentifier a)
	{
		SetOfType st = signedData.getDigestAlgorithms();
		Vector v = (Vector) st.getValue();
		for (int i = 0; i < v.size(); i++)
		{
			AlgorithmIdentifier b = (AlgorithmIdentifier) v.elementAt(i);
			if (a.matches(b, false))
			{
				return;
			}
		}
		v.addElement(a);
		st.setValue(v);
		signedData.setDigestAlgorithms(st);
	}

	/**
	 * Fills the content-type attribute's value set with the given OID. It writes into index 0, so
	 * buildSignedAttrs must already have put that attribute first.
	 */
	private void addContentType(String contentType)
	{
		SetOfType st =
			new SetOfType(
				"attr_ct_values",
				new Asn1ObjectIdentifier("any"));
		Asn1ObjectIdentifier oid =
			new Asn1ObjectIdentifier("attr_ct_value", contentType);
		st.addComponent(oid);
		Vector v = (Vector) signedAttrs.getValue();
		((AttributeTypeAndValue2) v.elementAt(0)).setValues(st);
	}

	/**
	 * Sets the signing-time attribute's single UTC time value at index 2, which exists only when
	 * buildSignedAttrs was called with signing time included.
	 */
	private void addSigningTime(Date signingTime)
	{
		SetOfType st =
			new SetOfType("attr_md_values", new UtcTimeType("any"));
		UtcTimeType utct = new UtcTimeType("attr_st_value");
		utct.setValue(signingTime);
		st.addComponent(utct);
		Vector v = (Vector) signedAttrs.getValue();
		((AttributeTypeAndValue2) v.elementAt(2)).setValues(st);
	}

	/**
	 * Creates a fresh attribute set in a fixed order: content type at index 0, message digest at 1
	 * and, if requested, signing time at 2. Values are filled afterwards by the add methods, which
	 * rely on these positions.
	 */
	private void buildSignedAttrs(boolean includeSigningTime)
	{
		signedAttrs = new SignedAttributes("signedAttrs");
		AttributeTypeAndValue2 attr;
		{
			attr = new AttributeTypeAndValue2("attr_ct");
			AttributeType type =
				new AttributeType(
					"attr_ct_type",
					"1.2.840.113549.1.9.3");
			attr.setType(type);
			signedAttrs.addComponent(attr);
		}
		{
			attr = new AttributeTypeAndValue2("attr_md");
			AttributeType type =
				new AttributeType(
					"attr_md_type",
					"1.2.840.113549.1.9.4");
			attr.setType(type);
			signedAttrs.addComponent(attr);
		}
		if (includeSigningTime)
		{
			attr = new AttributeTypeAndValue2("attr_st");
			AttributeType type =
				new AttributeType(
					"attr_st_type",
					"1.2.840.113549.1.9.5");
			attr.setType(type);
			signedAttrs.addComponent(attr);
		}
	}

	/**
	 * Runs a round trip. It signs a fixed sample message with the certificate, the encrypted
	 * private key and the password given as arguments, then parses the result with a second
	 * instance and verifies it.
	 */
	public static void main(String[] argv) throws Exception
	{
		if (argv.length == 0)
		{
			System.out.println(
				"* usage : java dorlato.tool.SignTool4cms CERT PRIV PASSWD");
			System.exit(0);
		}
		// Sample text, encoded as EUC-KR below and decoded the same way when printed.
		String message = "사막의 장미여, 너는 왜... (in art of life)";
		byte[] content = message.getBytes("euc-kr");
		byte[] cert, priv;
		{
			FileInputStream fin = new FileInputStream(argv[0]);
			cert = new byte[fin.available()];
			fin.read(cert);
			fin.close();
		}
		{
			FileInputStream fin = new FileInputStream(argv[1]);
			priv = new byte[fin.available()];
			fin.read(priv);
			fin.close();
		}
		// Distinct cache keys that are never passed to cache() here, so both instances start from
		// a fresh default state.
		CmsSigner signer = open("cms_s");
		signer.setCertificate(cert);
		signer.loadPrivateKey(priv, argv[2]);
		signer.setContent(content);
		signer.setUseSignedAttrs(true);
		signer.setIncludeSigningTime(true);
		byte[] signature = signer.generate();
		System.out.println("<!> signature : " + signature.length);
		System.out.println(HexCodec.encode(signature));
		System.out.println();
		CmsSigner verifier = open("cms_v");
		verifier.parse(signature);
		byte[] recovered = verifier.getEncapContent();
		boolean result = verifier.verify();
		System.out.println("<!> encap-data : " + new String(recovered, "euc-kr"));
		System.out.println("<!> verification ? " + result);
		System.out.println();
	}

	/**
	 * Dispatches on the algorithm name built by verifySigner. Names ending in RSA use a Signer
	 * over the RSA public key taken from the certificate; names starting with kcdsa1 use a
	 * KcdsaSigner fed the certificate's subject public key info. Any exception inside is printed
	 * and rethrown as IllegalArgumentException, and a name matching neither branch also ends in
	 * IllegalArgumentException.
	 */
	private static boolean verifySignature(
		String signatureAlg,
		Object key,
		byte[] content,
		byte[] signature)
	{
		try
		{
			if (signatureAlg.endsWith("RSA"))
			{
				PublicKey pub = publicKeyOf((Certificate3) key);
				Signer verifier = Signer.create(signatureAlg);
				verifier.initVerify(pub);
				verifier.update(content);
				return verifier.verify(signature);
			}
			else if (signatureAlg.startsWith("kcdsa1"))
			{
				SubjectPublicKeyInfo spki = 
					((Certificate3) key).getTbsCertificate().getSubjectPublicKeyInfo();				
				KcdsaSigner verifier = new KcdsaSigner(signatureAlg);
				verifier.setPublicKeyInfo(spki);
				verifier.setTbsData(content);
				return verifier.verify(signature);
			}
		}
		catch (Exception e)
		{
			System.err.println("<!> in _verify(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());
		}
		throw new IllegalArgumentException(
			"in _verify(), unsupported alg : " + signatureAlg);
	}

	/**
	 * Encodes a DER length. Below 0x80 it is the single byte itself; otherwise a byte of 0x80 plus
	 * the count of length bytes precedes the big-endian length. For 200, toByteArray gives 00 C8,
	 * the zero is dropped, and the result is 81 C8; for 300 it is 82 01 2C.
	 */
	static byte[] derLength(int len)
	{
		if (len < 0x80)
		{
			return new byte[] { (byte) len };
		}
		byte[] b = BigInteger.valueOf(len).toByteArray();
		// BigInteger adds a leading zero byte when the top bit is set, and DER length octets must
		// not carry it.
		if (b[0] == 0)
		{
			b = Arrays.copyOfRange(b, 1, b.length);
		}
		return ByteArrays.concat(new byte[] { (byte) (0x80 + b.length) }, b);
	}

	private static byte[] emptyBytes(int len, byte[] mask)
	{
		return null;
	}

	/**
	 * Signs the given bytes with a Signer looked up by a name such as sha256WithRSA; failures are
	 * printed and rethrown as IllegalArgumentException.
	 */
	private static byte[] sign(
		String signatureAlg,
		PrivateKey key,
		byte[] signedAttrs)
	{
		try
		{
			Signer signer = Signer.create(signatureAlg);
			signer.initSign(key);
			signer.update(signedAttrs);
			return signer.sign();
		}
		catch (Exception e)
		{
			System.err.println("<!> in _sign(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Hashes content with a MessageDigest resolved by name through the installed providers; an
	 * unknown name is printed and turned into IllegalArgumentException.
	 */
	private static byte[] digest(String digestAlg, byte[] content)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance(digestAlg);
		}
		catch (NoSuchAlgorithmException e)
		{
			System.err.println("<!> in _digest(), exception occurs.");
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());
		}
		md.reset();
		md.update(content);
		return md.digest();
	}

	/**
	 * Gives the new instance either a clone of the state cached under this key or a new state set
	 * to sha-1 and rsaEncryption. The clone is shallow, so the certificate, keys, KCDSA signer and
	 * current algorithm identifiers are the same objects as in the cached state, while flags and
	 * names can diverge.
	 */
	public static CmsSigner open(String cacheKey)
	{
		CmsSigner inst = new CmsSigner(cacheKey);
		if (sessionCache.containsKey(cacheKey))
		{
			try
			{
				SignerState state =
					(SignerState) sessionCache.get(cacheKey);
				inst.state = (SignerState) state.clone();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
		}
		else
		{
			inst.state = inst.new SignerState();
			inst.state.init();
		}
		return inst;
	}

	/**
	 * Reads the raw subjectPublicKey bytes and builds an RSA public key from them; if construction
	 * throws, the trace is printed and null is returned.
	 */
	private static PublicKey publicKeyOf(Certificate3 signerCert)
	{
		SubjectPublicKeyInfo spki =
			signerCert.getTbsCertificate().getSubjectPublicKeyInfo();
		byte[] key = (byte[]) spki.getSubjectPublicKey().getValue();
		PublicKey pub = null;
		try
		{
			pub = new BtRsaPublicKey(key);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pub;
	}

	/**
	 * Stores the digest as the single octet-string value of the message-digest attribute at index
	 * 1, the slot buildSignedAttrs reserves for it.
	 */
	private void addMessageDigest(byte[] digest)
	{
		SetOfType st =
			new SetOfType(
				"attr_md_values",
				new OctetStringType("any"));
		OctetStringType os = new OctetStringType("attr_md_value", digest);
		st.addComponent(os);
		Vector v = (Vector) signedAttrs.getValue();
		((AttributeTypeAndValue2) v.elementAt(1)).setValues(st);
	}

	/**
	 * Rejects a non-id-data content type unless the version is 3. It then checks signers in order
	 * and returns false at the first one that fails; with no SignerInfo at all the result is true.
	 * Signer-level problems such as a missing certificate surface as IllegalArgumentException
	 * rather than false.
	 */
	public boolean verify()
	{
		if ((!((String) signedData.getEncapContentInfo().getEContentType().getValue())
			.equals("1.2.840.113549.1.7.1"))
			&& (version != 3))
		{
			throw new IllegalArgumentException(
				"if eContentType is not 'id-data', signedData.version should be 3");
		}
		SetOfType signerInfos = signedData.getSis();
		Vector signerInfosValue = (Vector) signerInfos.getValue();
		for (int i = 0; i < signerInfosValue.size(); i++)
		{
			if (!verifySigner(i))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The state maps the name to an OID; an unknown name throws and leaves the state as it was.
	 */
	public void setDigestAlgorithm(String digestAlgorithm)
	{
		state.setDigestAlgorithm(digestAlgorithm);
	}

	public void setIncludeSigningTime(boolean includeSigningTime)
	{
		state.includeSigningTime = includeSigningTime;
	}

	/**
	 * Decodes the DER certificate into the state and sets signerInfo's signer identifier to the
	 * certificate's issuer and serial number, the pair that findSignerCert later matches on.
	 */
	public void setCertificate(byte[] derCertificate)
	{
		Certificate3 cert = new Certificate3("cert");
		cert.decode(derCertificate);
		state.signerCert = cert;
		IssuerAndSerialNumber iasn =
			new IssuerAndSerialNumber("iasn");
		iasn.setIssuer(cert.getTbsCertificate().getIssuer());
		iasn.setSerialNumber(
			cert.getTbsCertificate().getSerialNumber());
		iasn.getEncoded();
		signerInfo.setSid(iasn);
	}

	/**
	 * Signs in a fixed order. Algorithms and the certificate go into signerInfo and signedData
	 * first; then the to-be-signed bytes are chosen and signed, and the completed signerInfo is
	 * appended before signedData is encoded. Without signed attributes the raw content is signed;
	 * with them, the encoded attribute set is signed and its digest attribute binds the content.
	 */
	public byte[] generate()
	{
		signerInfo.setDigestAlgorithm(state.digestAlgid);
		signerInfo.setSignatureAlgorithm(state.signatureAlgid);
		addDigestAlgorithm(state.digestAlgid);
		// addCertificate replaces the certificate set, so only the state's signer certificate ends
		// up in it.
		if (state.includeCertificate)
		{
			addCertificate(state.signerCert);
		}
		byte[] content = getEncapContent();
		// Content must have been set beforehand by setContent or setEncapContent.
		if (content == null)
		{
			throw new RuntimeException("encap-content is null");
		}
		byte[] toBeSigned = content;
		if (state.useSignedAttrs)
		{
			buildSignedAttrs(state.includeSigningTime);
			addContentType(getContentType());
			// The digest covers the encapsulated content under the state's digest name, sha-1
			// unless changed.
			addMessageDigest(digest(state.digestAlg, content));
			if (state.includeSigningTime)
			{
				addSigningTime(new Date());
			}
			toBeSigned = signedAttrs.getEncoded();
			// the SET encoding is signed; the stored copy carries the [0] IMPLICIT tag
			byte[] x = new byte[toBeSigned.length];
			// The tag change is made on a copy, so toBeSigned keeps its original first byte for
			// signing.
			System.arraycopy(toBeSigned, 0, x, 0, toBeSigned.length);
			x[0] = (byte) 0xA0;
			SignedAttributes a =
				new SignedAttributes("signedAttrs");
			a.setEncoded(x);
			signerInfo.setSignedAttrs(a);
		}
		byte[] signature = null;
		// Only md5, sha-1 and sha256 select an RSA signing name; KCDSA uses the signer prepared by
		// loadPrivateKey with its own hash choice.
		if (state.signatureAlg.equals("rsaEncryption"))
		{
			if (state.digestAlg.equals("md5"))
			{
				signature =
					sign("md5WithRSA", state.privateKey, toBeSigned);
			}
			else if (state.digestAlg.equals("sha-1"))
			{
				signature =
					sign("sha1WithRSA", state.privateKey, toBeSigned);
			}
			else if (state.digestAlg.equals("sha256"))
			{
				signature =
					sign("sha256WithRSA", state.privateKey, toBeSigned);
			}
		}
		else if (state.signatureAlg.equals("kcdsa1"))
		{	// KCDSA
			// This signer is set only when loadPrivateKey read a KCDSA key.
			KcdsaSigner s = state.kcdsaSigner;
			s.setTbsData(toBeSigned);
			signature = s.sign();			
		}
		signerInfo.setSignature(new OctetStringType("signature", signature));
		SetOfType signerInfos = signedData.getSis();
		Vector signerInfosValue = (Vector) signerInfos.getValue();
		// Each call appends this instance's signerInfo to the set.
		signerInfosValue.addElement(signerInfo);
		signerInfos.setValue(signerInfosValue);
		signedData.setSis(signerInfos);
		ContentInfo ci =
			new ContentInfo(
				"contentInfo");
		// The outer content type is the id-signedData OID that parse() requires.
		ObjectIdentifierType oid =
			new ObjectIdentifierType(
				"contentType",
				"1.2.840.113549.1.7.2");
		ci.setContentType(oid);
		Asn1Any sd = new Asn1Any("ci");
		byte[] encSignedData = signedData.getEncoded();
		byte[] encSignedDataLen =
			derLength(encSignedData.length);
		// explicit [0] tag with a DER length around the encoded signedData
		sd.setValue(
			ByteArrays.concat(
				ByteArrays.concat(
					new byte[] { (byte)(0xA0) },
					encSignedDataLen),
				encSignedData));
		ci.setContent(sd);
		byte[] enc = ci.getEncoded();
		return enc;
	}

	public void setIncludeCertificate(boolean includeCertificate)
	{
		state.includeCertificate = includeCertificate;
	}

	/**
	 * Treats the bytes as an RSA private key; the algorithm names in the state are left unchanged.
	 */
	public void setPrivateKey(byte[] key)
	{
		PrivateKey priv = new BtRsaPrivateKey(key);
		state.privateKey = priv;
	}

	/**
	 * generate() and verifySigner() treat a null result here as missing content.
	 */
	public byte[] getEncapContent()
	{
		return (byte[]) signedData
			.getEncapContentInfo()
			.getEContent()
			.getValue();
	}

	/**
	 * Stores this instance's state object itself, not a copy, so later setter calls on this
	 * instance also change what open() will clone for the same key.
	 */
	public void cache()
	{
		sessionCache.put(cacheKey, state);
	}

	/**
	 * Uses the id-data type, so the version is left unchanged.
	 */
	public void setContent(byte[] content)
	{
		setEncapContent(content, "1.2.840.113549.1.7.1");
	}

	public String getContentType()
	{
		return (String) signedData
			.getEncapContentInfo()
			.getEContentType()
			.getValue();
	}

	/**
	 * Returns the live vector that findSignerCert fills during verification.
	 */
	public Vector getSigners()
	{
		return signers;
	}

	/**
	 * Replaces any certificates already in signedData with a sequence holding only cert.
	 */
	public void addCertificate(Certificate3 cert)
	{
		CertificateSequence cs = new CertificateSequence("certs");
		cs.addComponent(cert);
		signedData.setCertChoices(cs);
	}

	/**
	 * Decodes a ContentInfo and requires the id-signedData type. It then decodes the inner
	 * signedData from the content bytes and takes the version from it, so verify() checks against
	 * the parsed value; the state is not touched.
	 */
	public void parse(byte[] derCms)
	{
		ContentInfo ci = new ContentInfo("contentInfo");
		ci.decode(derCms);
		String contentType =
			(String) ci.getContentType().getValue();
		if (!contentType.equals("1.2.840.113549.1.7.2"))
		{
			throw new IllegalArgumentException(
				"content-type should be 'id-signedData' : "
					+ contentType);
		}
		signedData.decode((byte[]) ci.getContent().getValue());
		version =
			((BigInteger) signedData.getVersion().getValue()).intValue();
	}

	/**
	 * A content type other than id-data raises the signedData version to 3, which verify() demands
	 * for such content; the content is stored as an octet string.
	 */
	public void setEncapContent(byte[] content, String contentType)
	{
		if (!contentType.equals("1.2.840.113549.1.7.1"))
		{
			setVersion(3);
		}
		EncapsulatedContentInfo eci =
			signedData.getEncapContentInfo();
		ObjectIdentifierType eContentType =
			new ObjectIdentifierType("ect", contentType);
		eci.setEContentType(eContentType);
		OctetStringType os = new OctetStringType("ec", content);
		eci.setEContent(os);
		signedData.setEncapContentInfo(eci);
	}

	/**
	 * Checks one SignerInfo. It finds the certificate and maps the digest OID to a name. When
	 * signed attributes exist, it checks the content-type and message-digest attributes against
	 * the eContent, then verifies the signature over either the encoded attributes or the raw
	 * content. An index out of range throws from Vector.elementAt.
	 */
	public boolean verifySigner(int index)
	{
		SetOfType signerInfos = signedData.getSis();
		Vector v = (Vector) signerInfos.getValue();
		SignerInfo signerInfo = (SignerInfo) v.elementAt(index);
		IssuerAndSerialNumber sid =
			signerInfo.getSid();
		Certificate3 cert = findSignerCert(sid);
		if (cert == null)
		{
			throw new IllegalArgumentException(
				"signerInfo["
					+ index
					+ "] : cannot find signer-certificate.");
		}

		// a signer certificate signed with sha256WithRSA switches the digest to sha256
		AlgorithmIdentifier sha256RsaAlgid = 
			AlgorithmIdentifier.createWithNullParams(
				"sha256RsaAlgid",
				"1.2.840.113549.1.1.11");
		AlgorithmIdentifier aid = cert.getSignatureAlgorithm();
		if (sha256RsaAlgid.getAlgorithm().equals(aid.getAlgorithm()))
		{
			state.setDigestAlgorithm("sha256");
		}

		String contentType = getContentType();
		byte[] content = getEncapContent();
		if (content == null)
		{
			throw new IllegalArgumentException(
				"signerInfo["
					+ index
					+ "] : cannot find encap-content.");
		}
		// Uses the same OID-to-name mapping as SignerState.setDigestAlgorithm, read in reverse; an
		// OID outside the four throws.
		String digestAlg;
		{
			String digestAlgOid =
				(String) signerInfo
					.getDigestAlgorithm()
					.getAlgorithm()
					.getValue();
			if (digestAlgOid.equals("1.2.840.113549.2.5"))
			{
				digestAlg = "md5";
			}
			else if (digestAlgOid.equals("1.3.14.3.2.26"))
			{
				digestAlg = "sha-1";
			}
			else if (digestAlgOid.equals("2.16.840.1.101.3.4.2.1"))
			{
				digestAlg = "sha256";
			}
			else if (digestAlgOid.equals("1.2.410.200004.1.2"))
			{
				digestAlg = "has160";
			}
			else
			{
				throw new IllegalArgumentException(
					"signerInfo["
						+ index
						+ "] : unsupported digest alg : "
						+ digestAlgOid);
			}
		}
		// Each attribute's first value is taken as raw bytes and decoded on its own; attributes of
		// other types are skipped.
		signedAttrs = signerInfo.getSignedAttrs();
		{
			boolean contentTypeMatched = false;
			boolean messageDigestMatched = false;
			Vector attrs = (Vector) signedAttrs.getValue();
			for (int i = 0; i < attrs.size(); i++)
			{
				AttributeTypeAndValue2 attr = (AttributeTypeAndValue2) attrs.elementAt(i);
				String attrType = (String) attr.getType().getValue();
				Vector value = (Vector) attr.getValues().getValue();
				Object firstValue = value.elementAt(0);
				if (attrType.equals("1.2.840.113549.1.9.3"))
				{
					Asn1ObjectIdentifier cc =
						new Asn1ObjectIdentifier("oid");
					cc.decode((byte[])(((Asn1Any) firstValue).getValue()));
					if (!contentType.equals((String) cc.getValue()))
					{
						throw new IllegalArgumentException(
							"signerInfo["
								+ index
								+ "] : in signerInfo.signedAttrs, contentType-attr is not matched eContentType");
					}
					contentTypeMatched = true;
				}
				else if (attrType.equals("1.2.840.113549.1.9.4"))
				{
					// Recomputes the eContent digest with the signer's digest algorithm and
					// compares it byte by byte with the stored value.
					byte[] digest = digest(digestAlg, content);
					OctetStringType ss =
						new OctetStringType("os");
					ss.decode((byte[])(((Asn1Any) firstValue).getValue()));
					if (!Arrays.equals(digest, (byte[]) ss.getValue()))
					{
						throw new IllegalArgumentException(
							"signerInfo["
								+ index
								+ "] : in signerInfo.signedAttrs, messageDigest-attr is not matched eContent's one");
					}
					messageDigestMatched = true;
				}
			}
			// With attributes present the signature covers their encoding, not the content, so
			// content is swapped for signedAttrs' encoding here.
			if (attrs.size() > 0)
			{
				if (!contentTypeMatched || !messageDigestMatched)
				{
					throw new IllegalArgumentException(
						"signerInfo["
							+ index
							+ "] : if signerInfo.signedAttrs is present, contentType-attr and messageDigest-attr shoule be included");
				}
				content = signedAttrs.getEncoded();
			}
		}
		// Combines the signature OID with the digest name into a signing name; for example, the
		// RSA OID with sha256 gives sha256WithRSA. A pairing outside the listed ones leaves the
		// name null.
		String signatureAlg;
		{
			String signatureAlgOid =
				(String) signerInfo
					.getSignatureAlgorithm()
					.getAlgorithm()
					.getValue();
			if (signatureAlgOid.equals("1.2.840.113549.1.1.1"))
			{
				if (digestAlg.equals("md5"))
				{
					signatureAlg = "md5WithRSA";
				}
				else if (digestAlg.equals("sha-1"))
				{
					signatureAlg = "sha1WithRSA";
				}
				else if (digestAlg.equals("sha256"))
				{
					signatureAlg = "sha256WithRSA";
				}
				else
				{
					signatureAlg = null;
				}
			}
			else if (signatureAlgOid.equals("1.2.410.200004.1.21"))
			{
				if (digestAlg.equals("has160"))
				{
					signatureAlg = "kcdsa1WithHAS160";
				}
				else if (digestAlg.equals("sha-1"))
				{
					signatureAlg = "kcdsa1WithSHA1";
				}
				else if (digestAlg.equals("sha256"))
				{
					signatureAlg = "kcdsa1WithSHA256";
				}
				else
				{
					signatureAlg = null;
				}
			}
			else
			{
				throw new IllegalArgumentException(
					"signerInfo["
						+ index
						+ "] : unsupported signautre alg : "
						+ signatureAlgOid);
			}
		}
		// The signature octets from signerInfo are checked against the key in the matched
		// certificate.
		byte[] signature = 
			(byte[]) signerInfo.getSignature().getValue();
		boolean result =
			verifySignature(
				signatureAlg,
				cert,
				content,
				signature);
		return result;
	}

	public void setEncapVersion(int encapVersion)
	{
		state.mode = encapVersion;
	}

	public void setUseSignedAttrs(boolean useSignedAttrs)
	{
		state.useSignedAttrs = useSignedAttrs;
	}

	/**
	 * Decrypts the password-protected key info, decodes it and branches on its algorithm OID. An
	 * RSA key only sets the private key. A KCDSA key sets up a KcdsaSigner, switches the state to
	 * has160 and kcdsa1, and copies the signer's parameters into the signature identifier; any
	 * other algorithm throws.
	 */
	public void loadPrivateKey(byte[] epki, String passwd)
	{
		PbeTool pbe = new PbeTool(passwd);
		byte[] decrypted = pbe.decryptPrivateInfo(epki);
		PrivateKeyInfo prvki = new PrivateKeyInfo("prvkeyInfo");
		prvki.decode(decrypted);
		String algorithm =
			(String) prvki.getAlgorithm().getAlgorithm().getValue();
		byte[] key = (byte[]) prvki.getPrivateKey().getValue();
		if (algorithm.equals("1.2.840.113549.1.1.1"))
		{
			setPrivateKey(key);
		}
		else if (algorithm.equals("1.2.410.200004.1.21"))
		{
			state.kcdsaSigner = new KcdsaSigner("kcdsa1WithHAS160");
			state.kcdsaSigner.setPrivateKeyInfo(prvki);
			state.setDigestAlgorithm("has160");
			state.setSignatureAlgorithm("kcdsa1");
			// This must follow setSignatureAlgorithm, which can replace signatureAlgid with a new
			// identifier carrying NULL parameters.
			state.signatureAlgid.getParameters().setValue(
				state.kcdsaSigner.params.getEncoded());
		}
		else
		{
			throw new IllegalArgumentException(
				"unsupported private-key alg : " + algorithm);
		}		
	}

	/**
	 * Holds what generate() needs besides the ASN.1 structures; clone() copies fields shallowly so
	 * open() can hand each instance its own flags.
	 */
	class SignerState	implements Cloneable
	{
		X509Certificate certificate;
		Certificate3 signerCert;		
		PrivateKey privateKey;
		RecipientIdentifier signedDataOpts;
		KcdsaSigner kcdsaSigner = null;
		int mode;
		/**
		 * By default the certificate is included and there are no signed attributes and no signing
		 * time; the algorithms stay null until init() sets sha-1 and rsaEncryption.
		 */
		boolean includeCertificate = true;
		boolean useSignedAttrs = false;
		boolean includeSigningTime = false;
		String digestAlg = null;
		String signatureAlg = null;
		AlgorithmIdentifier digestAlgid = null;
		AlgorithmIdentifier signatureAlgid = null;

		void init()
		{
			setDigestAlgorithm("sha-1");
			setSignatureAlgorithm("rsaEncryption");
		}

		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}

		/**
		 * Returns early when the name is unchanged, keeping the current identifier object;
		 * otherwise it builds a new identifier with NULL parameters for the mapped OID. An unknown
		 * name throws before any field changes.
		 */
		void setDigestAlgorithm(String digestAlg)
		{
			if (digestAlg.equals(this.digestAlg))
			{
				return;
			}
			String oid;
			if (digestAlg.equals("md5"))
			{
				oid = "1.2.840.113549.2.5";
			}
			else if (digestAlg.equals("sha-1"))
			{
				oid = "1.3.14.3.2.26";
			}
			else if (digestAlg.equals("sha256"))
			{
				oid = "2.16.840.1.101.3.4.2.1";
			}
			else if (digestAlg.equals("has160"))
			{
				oid = "1.2.410.200004.1.2";
			}
			else
			{
				throw new IllegalArgumentException(
					"unsupported digest alg : " + digestAlg);
			}
			digestAlgid =
				AlgorithmIdentifier.createWithNullParams(
					"mdAlgid",
					oid);
			this.digestAlg = digestAlg;
		}

		/**
		 * Follows the same pattern as setDigestAlgorithm for the two signature names; replacing
		 * signatureAlgid drops any parameters set on the previous one.
		 */
		void setSignatureAlgorithm(String signatureAlg)
		{
			if (signatureAlg.equals(this.signatureAlg))
			{
				return;
			}
			String oid;
			if (signatureAlg.equals("rsaEncryption"))
			{
				oid = "1.2.840.113549.1.1.1";
			}
			else if (signatureAlg.equals("kcdsa1"))
			{
				oid = "1.2.410.200004.1.21";
			}
			else
			{
				throw new IllegalArgumentException(
					"unsupported signature alg : " + signatureAlg);
			}
			signatureAlgid =
				AlgorithmIdentifier.createWithNullParams(
					"signatureAlgid",
					oid);
			this.signatureAlg = signatureAlg;
		}
	}
}
