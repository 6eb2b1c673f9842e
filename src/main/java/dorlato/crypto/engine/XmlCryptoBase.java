package dorlato.crypto.engine;

import dorlato.drm.client.XmlUtil;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Base of the XML messages that carry encrypted parts (W3C XML Encryption): the EncryptedData and
 * EncryptedKey templates, the data-encryption algorithm URI (SEED-CBC, RFC 4051) and XML parsing
 * and serialization. It extends CryptoHelper so that the messages reach its crypto helpers.
 */
public class XmlCryptoBase extends CryptoHelper {

	public static final String dataEncryptionAlgorithm = "http://www.w3.org/2007/05/xmldsig-more#seed128-cbc";

	public static final String encryptedDataXml = "<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\">\n"
			+ "  <EncryptionMethod/>\n"
			+ "  <KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"></KeyInfo>\n"
			+ "  <CipherData>\n"
			+ "    <CipherValue></CipherValue>\n"
			+ "  </CipherData>\n"
			+ "</EncryptedData>\n";

	public static final String encryptedKeyXml = "<EncryptedKey xmlns=\"http://www.w3.org/2001/04/xmlenc#\">\n"
			+ "  <EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>\n"
			+ "  <KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">\n"
			+ "    <KeyName></KeyName>\n"
			+ "  </KeyInfo>\n"
			+ "  <CipherData>\n"
			+ "    <CipherValue></CipherValue>\n"
			+ "  </CipherData>\n"
			+ "</EncryptedKey>\n";

	public static Document parseXml(byte[] raw) {
		return XmlUtil.parseXml(raw);
	}

	/** Serializes a Document or an Element as UTF-8 XML. */
	public static byte[] serializeXml(Node node) {
		return XmlUtil.writeXml(node);
	}
}
