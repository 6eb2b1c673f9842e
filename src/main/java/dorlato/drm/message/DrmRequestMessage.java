/*
 * Models one DRM request as a dom4j document, either built from a user ID, operation and parameter
 * list or parsed from received bytes. When sending, toBytes or an encrypt method builds the
 * document lazily from a cloned template. Encryption swaps the Parameters element for
 * EncryptedData, and encryptWithCertificate also appends an RSA-wrapped EncryptedKey. When
 * receiving, parse notes whether EncryptedData is present, and parameters become readable only
 * after decryptKey or decryptBody restores Parameters.
 */
package dorlato.drm.message;

import dorlato.crypto.engine.CryptoHelper;
import dorlato.crypto.engine.XmlCryptoBase;
import dorlato.drm.util.DateUtils2;
import dorlato.jce.provider.rsa.BtRsaPublicKey;
import dorlato.security.cert.X509CertInfo;
import dorlato.util.Base642;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DrmRequestMessage extends DrmMessageBase {
	/**
	 * Parsed once and shared by all instances; each build works on a clone.
	 */
	private static Document requestTemplateDoc;

	private boolean encrypted;

	private String id;

	private String userId;

	private String operation;

	/**
	 * Each entry is a String[] of name and value with an optional third element for the index. The
	 * field is null when no parameters were given or found.
	 */
	private List parameters;

	/**
	 * Null until the first build or parse. Afterwards toBytes and the encrypt methods share this
	 * document, so encrypting before toBytes makes toBytes return the encrypted form.
	 */
	private Document doc;

	public DrmRequestMessage(byte rawMessage[]) {
		encrypted = false;
		id = null;
		userId = null;
		operation = null;
		parameters = null;
		doc = null;
		parse(rawMessage);
	}

	public DrmRequestMessage(String userId, String inOperation) {
		this(userId, inOperation, null);
	}

	/**
	 * The ID is random per instance; IssueInstant is stamped later, when the document is built.
	 */
	public DrmRequestMessage(String inUserId, String inOperation,
			List inParameters) {
		encrypted = false;
		id = null;
		userId = null;
		operation = null;
		parameters = null;
		doc = null;
		if (requestTemplateDoc == null)
			loadRequestTemplate();
		id = generateId();
		userId = inUserId;
		operation = inOperation;
		parameters = inParameters;
	}

	private void buildDocument() {
		doc = (Document) requestTemplateDoc.clone();
		Element messageEl = doc.getRootElement();
		messageEl.addAttribute("ID", id);
		messageEl.addAttribute("IssueInstant", DateUtils2
				.currentIsoOffset());
		Element requestorEl = messageEl.element("Requestor");
		Element userEl = requestorEl.element("UserID");
		if (userId != null)
			userEl.setText(userId);
		Element opEl = messageEl.element("Operation");
		opEl.setText(operation);
		Element parametersEl = messageEl.element("Parameters");
		// Parameters is detached so it can be re-added as the root's last child only when the list
		// has entries. A request without parameters therefore carries no Parameters element.
		messageEl.remove(parametersEl);
		
		// the template's Parameter element is cloned once per parameter
		Element paramEl = parametersEl.element("Parameter");
		parametersEl.remove(paramEl);
		if (parameters != null && parameters.size() > 0) {
			for (Iterator iterator = parameters.iterator(); iterator
					.hasNext();) {
				String entry[] = (String[]) iterator.next();
				String keyName = entry[0];
				String valueText = entry[1];
				// Example: {"file", "a.doc", "2"} becomes a Parameter with Name="file" and
				// Index="2" whose ParameterValue text is a.doc. A two-element entry gets no Index
				// attribute.
				String indexText = entry.length <= 2 ? null : entry[2];
				Element itemEl = (Element) paramEl.clone();
				itemEl.addAttribute("Name", keyName);
				Element valueEl = itemEl.element("ParameterValue");
				valueEl.setText(valueText);
				if (indexText != null)
					itemEl.addAttribute("Index", indexText);
				parametersEl.add(itemEl);
			}

			messageEl.add(parametersEl);
		}
	}

	private static void loadRequestTemplate() {
		try {
			requestTemplateDoc = DocumentHelper
					.parseText(DrmMessageBase.requestTemplate);
		} catch (Exception e) {
			throw new RuntimeException(
					"unexpected error occurs in loading template", e);
		}
	}

	/**
	 * The list is created only when at least one Parameter exists, so an empty Parameters element
	 * leaves parameters null. Entries without an Index attribute get two elements, the others
	 * three.
	 */
	private void parseParameters() {
		Element parametersEl = doc.getRootElement().element("Parameters");
		if (parametersEl != null) {
			Iterator iter = parametersEl.elements("Parameter").iterator();
			if (iter != null && iter.hasNext()) {
				parameters = new ArrayList();
				while (iter.hasNext()) {
					Element paramEl = (Element) iter.next();
					String keyName = paramEl.attributeValue("Name");
					String valueText = paramEl.element("ParameterValue")
							.getText();
					String indexText = paramEl.attributeValue("Index");
					if (indexText == null) {
						parameters.add(new String[] { keyName, valueText });
					} else {
						parameters.add(new String[] { keyName, valueText,
								indexText });
					}
				}
			}
		}
	}

	/**
	 * Swaps the EncryptedData child for the decrypted Parameters element, appended as the root's
	 * last child, then fills the parameter list from it. The array must hold the same 32-byte key
	 * and IV that were used to encrypt.
	 */
	public void decryptBody(byte first[]) throws Exception {
		Element doc = this.doc.getRootElement();
		Element group = doc.element("EncryptedData");
		doc.remove(group);
		group = decryptSeedPayload(first, group);
		doc.add(group);
		parseParameters();
	}

	public void encrypt(byte first[]) throws Exception {
		encryptWithKeyInfo(first, false);
	}

	/**
	 * Builds the document if needed, then replaces Parameters with its SEED-encrypted form. The
	 * encrypted flag is set even when encryptSeedPayload returned null and nothing was added.
	 */
	public void encryptWithKeyInfo(byte first[], boolean inKeyInfo) throws Exception {
		if (this.doc == null) {
			buildDocument();
		}
		Element body = this.doc.getRootElement();
		Element group = body.element("Parameters");
		body.remove(group);
		group = encryptSeedPayload(first, group, inKeyInfo);
		if (group != null) {
			body.add(group);
		}
		encrypted = true;
	}

	/**
	 * Encrypts the parameters under a fresh random key and IV, keeping KeyInfo. It then decodes
	 * the Base64 certificate, takes its subject name as the key name, and uses its public key to
	 * RSA-wrap those 32 bytes into an appended EncryptedKey. The message holds the bytes only in
	 * wrapped form, so they are returned to the caller.
	 */
	public byte[] encryptWithCertificate(String str) throws Exception {
		// random SEED key (16 bytes) followed by IV (16 bytes)
		byte seedAndIV[] = CryptoHelper._prngNextBytes(32);
		encryptWithKeyInfo(seedAndIV, true);
		byte encodedCert[] = Base642.decode(str);
		X509CertInfo x509Cert = new X509CertInfo(encodedCert);
		String keyName = x509Cert.getSubjectName();
		byte encodedKey[] = x509Cert.getPublicKeyEncoded();
		PublicKey rsaKey = new BtRsaPublicKey(encodedKey);
		Element group = encryptRsaKey(rsaKey, keyName, seedAndIV);
		this.doc.getRootElement().add(group);
		return seedAndIV;
	}

	/**
	 * Receiving counterpart of encryptWithCertificate: removes EncryptedKey, unwraps the 32 bytes
	 * with the private key, decrypts the body and returns the key material.
	 */
	public byte[] decryptKey(PrivateKey pk) throws Exception {
		Element doc = this.doc.getRootElement();
		Element group = doc.element("EncryptedKey");
		doc.remove(group);
		byte seedAndIV[] = decryptRsaKey(pk, group);
		decryptBody(seedAndIV);
		return seedAndIV;
	}

	/**
	 * Requestor, UserID and Operation must exist, or the chained element lookups throw
	 * NullPointerException. Only plaintext messages have their parameters parsed here; encrypted
	 * ones wait for decryption.
	 */
	public void parse(byte rawMessage[]) {
		doc = XmlCryptoBase.parseXml(rawMessage);
		Element messageEl = doc.getRootElement();
		id = messageEl.attributeValue("ID");
		messageEl.attributeValue("IssueInstant");
		Element requestorEl = messageEl.element("Requestor");
		Element userEl = requestorEl.element("UserID");
		userId = userEl.getText();
		Element opEl = messageEl.element("Operation");
		operation = opEl.getText();
		if (messageEl.element("EncryptedData") != null) {
			encrypted = true;
		} else {
			parseParameters();
		}
	}

	public byte[] toBytes() {
		if (doc == null) {
			buildDocument();
		}
		return XmlCryptoBase.serializeXml(doc);
	}

	public String getId() {
		return id;
	}

	public String getOperation() {
		return operation;
	}

	public List getParameters() {
		return parameters;
	}

	/**
	 * Returns the value of the first entry with this name, whatever its index. Returns null when
	 * nothing matches or no parameters exist.
	 */
	public String getParameterValue(String inKeyName) {
		if (parameters != null) {
			for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
				String entry[] = (String[]) iterator.next();
				String keyName = entry[0];
				String paramValue = entry[1];
				if (keyName.equals(inKeyName))
					return paramValue;
			}

		}
		return null;
	}

	/**
	 * Only entries that carry an index can match, so a name-and-value entry is never returned
	 * here.
	 */
	public String getIndexedParameterValue(String inKeyName, String indexValue) {
		if (parameters != null) {
			for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
				String entry[] = (String[]) iterator.next();
				String keyName = entry[0];
				String paramValue = entry[1];
				String parameter = entry.length <= 2 ? null : entry[2];
				if (parameter != null && keyName.equals(inKeyName)
						&& parameter.equals(indexValue)) {
					return paramValue;
				}
			}

		}
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
