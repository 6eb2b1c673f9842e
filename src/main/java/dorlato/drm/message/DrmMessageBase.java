/*
 * Shared base for DRM request and response messages: it holds their XML skeletons and the hybrid
 * encryption steps both use. A 32-byte array carries a SEED key and IV. encryptSeedPayload
 * serializes an element, SEED-encrypts it and wraps the Base64 ciphertext in a cloned
 * EncryptedData template; decryptSeedPayload turns that back into a parsed element. encryptRsaKey
 * and decryptRsaKey wrap and unwrap the 32 bytes with RSA inside an EncryptedKey element. Both
 * cached dom4j templates are parsed on first use and only cloned afterwards.
 */
package dorlato.drm.message;

import dorlato.crypto.engine.CryptoHelper;
import dorlato.crypto.engine.XmlCryptoBase;
import dorlato.util.Base642;
import dorlato.util.HexCodec;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DrmMessageBase extends XmlCryptoBase {
	/**
	 * When true, the serialized plaintext before SEED encryption and after SEED decryption is
	 * printed to standard output with its byte count.
	 */
	public static boolean debugEnabled = false;

	/**
	 * The single Parameter element is only a pattern: message builders detach it and clone it once
	 * per parameter.
	 */
	protected static String requestTemplate = "<ReqMessage ID=\"\" IssueInstant=\"\" Version=\"1.0\" xmlns=\"urn:ids:names:tc:IDS:1.0:message\">\n"
			+ 
			"  <Requestor>    <UserID></UserID>\n"
			+ "  </Requestor>\n"
			+ "  <Operation></Operation>\n"
			+ "  <Parameters>\n"
			+ "    <Parameter Name=\"\">      <ParameterValue></ParameterValue>\n"
			+ "    </Parameter>\n"
			+ "  </Parameters>\n"
			+ "</ReqMessage>\n";

	protected static String responseTemplate = "<RespMessage ID=\"\" InResponseTo=\"\" IssueInstant=\"\" Version=\"1.0\" xmlns:ids\t=\"urn:ids:names:tc:IDS:1.0:message\">\n"
			+ "  <Operation></Operation>\n"
			+ "  <Result>\n"
			+ "    <ResultCode></ResultCode>\n"
			+ "    <Message></Message>\n"
			+ "  </Result>\n"
			+ 
			"  <Parameters>\n"
			+ "    <Parameter Name=\"\">      <ParameterValue></ParameterValue>\n"
			+ "    </Parameter>\n" + "  </Parameters>\n"
			+ "</RespMessage>\n";

	/**
	 * Null until loadTemplates runs; this and the EncryptedKey template below are only ever
	 * cloned, never edited.
	 */
	private static Document encryptedDataTemplate;

	private static Document encryptedKeyTemplate;

	/**
	 * Both templates are parsed together. A parse failure is rethrown unchecked, so it surfaces on
	 * the first encryption call.
	 */
	private static void loadTemplates() {
		try {
			encryptedDataTemplate = DocumentHelper
					.parseText(XmlCryptoBase.encryptedDataXml);
			encryptedKeyTemplate = DocumentHelper
					.parseText(XmlCryptoBase.encryptedKeyXml);
		} catch (Exception e) {
			throw new RuntimeException(
					"unexpected error occurs in loading template", e);
		}
	}

	/**
	 * Precondition: the key array holds at least 32 bytes, or arraycopy throws
	 * IndexOutOfBoundsException. The CipherValue text is Base64-decoded, SEED-decrypted and parsed
	 * as XML. The caller puts the returned root element where the encrypted element was.
	 */
	protected static Element decryptSeedPayload(byte[] rootElement,
			Element groupRaw) throws Exception {
		// the first 16 bytes are the SEED key, the next 16 bytes the IV
		byte[] seedIV = new byte[16];
		byte[] seedKey = new byte[16];
		System.arraycopy(rootElement, 0, seedKey, 0, 16);
		System.arraycopy(rootElement, 16, seedIV, 0, 16);
		String cipherValue = groupRaw.element("CipherData")
				.element("CipherValue").getText();
		byte[] cipherData = Base642.decode(cipherValue);
		byte[] plainData = CryptoHelper._seed_decrypt(seedKey,
				seedIV, cipherData, 0, cipherData.length);
		if (debugEnabled) {
			System.out.println("\n[data-dec] " + plainData.length
					+ " bytes : \n"
					+ new String(plainData, "UTF-8") + "<-\n");
		}
		return XmlCryptoBase.parseXml(plainData).getRootElement();
	}

	/**
	 * Any RSA failure becomes a RuntimeException that carries only the original exception's text,
	 * not the exception itself.
	 */
	protected static byte[] decryptRsaKey(PrivateKey keyRaw,
			Element groupRaw) {
		String content = groupRaw.element("CipherData").element("CipherValue")
				.getText();
		byte[] cipherData = Base642.decode(content);
		try {
			return CryptoHelper._rsa_decrypt(keyRaw, cipherData);
		} catch (Exception e) {
			throw new RuntimeException("rsa decryption failed: " + e);
		}
	}

	protected static Element encryptSeedPayload(byte[] first, Element keyRaw,
			boolean withKeyInfo) throws Exception {
		if (encryptedDataTemplate == null) {
			loadTemplates();
		}
		byte[] groupRaw = XmlCryptoBase.serializeXml((Element) keyRaw);
		if (debugEnabled) {
			System.out.println("\n[data-src] " + groupRaw.length
					+ " bytes : \n"
					+ new String(groupRaw, "UTF-8") + "<-\n");
		}
		// An element that serializes to zero bytes yields null, and callers then add no
		// EncryptedData element.
		if (groupRaw.length == 0) {
			return null;
		}
		// the first 16 bytes are the SEED key, the next 16 bytes the IV
		byte[] seedIV = new byte[16];
		byte[] seedKey = new byte[16];
		System.arraycopy(first, 0, seedKey, 0, 16);
		System.arraycopy(first, 16, seedIV, 0, 16);

		int len = groupRaw.length;
		byte[] cipherData = CryptoHelper._seed_encrypt(seedKey, seedIV, groupRaw, 0, len);
		String cipherText = Base642.encode(cipherData);

		Element ed = ((Document) encryptedDataTemplate.clone()).getRootElement();
		ed.element("EncryptionMethod").addAttribute("Algorithm", XmlCryptoBase.dataEncryptionAlgorithm);
		// KeyInfo stays only when requested: the certificate path in the request asks for it,
		// while plain encrypt calls do not.
		if (!withKeyInfo) {
			ed.remove(ed.element("KeyInfo"));
		}

		ed.element("CipherData").element("CipherValue").setText(cipherText);

		return ed;
	}

	/**
	 * Wraps raw bytes, here the 32-byte SEED key plus IV, with the RSA public key, and writes the
	 * given name into KeyInfo/KeyName.
	 */
	protected static Element encryptRsaKey(PublicKey keyRaw,
			String inKeyName, byte[] groupRaw) {
		if (encryptedKeyTemplate == null) {
			loadTemplates();
		}
		byte[] cipherData = null;
		try {
			cipherData = CryptoHelper._rsa_encrypt(keyRaw, groupRaw);
		} catch (Exception e) {
			throw new RuntimeException("rsa encryption failed: " + e);
		}
		String p = Base642.encode(cipherData);
		Element ek = ((Document) encryptedKeyTemplate.clone()).getRootElement();
		ek.element("CipherData").element("CipherValue").setText(p);
		Element ki = ek.element("KeyInfo");
		ki.element("KeyName").setText(inKeyName);
		return ek;
	}

	// builds a UUID-like id (8-4-4-4-12 hex digits) from random bytes
	protected static String generateId() {
		// 20 random bytes give 40 hex digits, of which only the first 32 are used. For digits
		// d0..d31 the groups are d0-d7, d8-d11, d12-d15, d16-d19 and d20-d31, joined by hyphens
		// into 36 characters.
		byte[] rnd = CryptoHelper._prngNextBytes(20);
		String id = HexCodec.toHex(rnd).toLowerCase();
		return id.substring(0, 8) + "-" + id.substring(8, 12) + "-"
				+ id.substring(12, 16) + "-" + id.substring(16, 20) + "-"
				+ id.substring(20, 32);
	}
}
