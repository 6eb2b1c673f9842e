/*
 * Models one DRM response as a dom4j document holding the ID of the request it answers, the
 * operation, a result code and message, and an optional parameter list. A response is either built
 * from fields, lazily on the first toBytes or encrypt, or parsed from received bytes. encrypt
 * swaps Parameters for SEED-encrypted EncryptedData using a caller-supplied 32-byte key and IV,
 * without KeyInfo. decryptBody reverses this, and only then are an encrypted response's parameters
 * read.
 */
package dorlato.drm.message;

import dorlato.crypto.engine.XmlCryptoBase;
import dorlato.drm.util.DateUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DrmResponseMessage extends DrmMessageBase {
	/**
	 * Parsed once and shared by all instances; each build clones it.
	 */
	private static Document responseTemplateDoc;

	private boolean encrypted;

	private String id;

	private String inResponseTo;

	private String operation;

	private String resultCode;

	private String message;

	/**
	 * Entries are String[] of name and value with an optional third element for the index. The
	 * field is null when no parameters were given or found.
	 */
	private List parameters;

	/**
	 * Null until the first build or parse. The setters change only fields, so they affect the
	 * output only when called before toBytes or encrypt.
	 */
	private Document doc;

	public DrmResponseMessage(byte rawMessage[]) {
		encrypted = false;
		id = null;
		inResponseTo = null;
		operation = null;
		resultCode = null;
		message = null;
		parameters = null;
		doc = null;
		parse(rawMessage);
	}

	public DrmResponseMessage(String reqMsgID, String inOperation) {
		this(reqMsgID, inOperation, null, null, null);
	}

	public DrmResponseMessage(String reqMsgID, String inOperation,
			String resultCode, String message) {
		this(reqMsgID, inOperation, resultCode, message, null);
	}
	
	public void setParameters(List p){
		parameters = p;
	}
	public void setResultCode(String s){
		resultCode = s;
	}
	public void setMessage(String s){
		message = s;
	}
	/**
	 * A fresh random ID is drawn per instance, and reqMsgID goes into InResponseTo. IssueInstant
	 * is stamped when the document is built.
	 */
	public DrmResponseMessage(String reqMsgID, String inOperation,
			String inResultCode, String inMessage, List inParameters) {
		encrypted = false;
		id = null;
		inResponseTo = null;
		operation = null;
		resultCode = null;
		message = null;
		parameters = null;
		doc = null;
		if (responseTemplateDoc == null)
			loadResponseTemplate();
		id = generateId();
		inResponseTo = reqMsgID;
		operation = inOperation;
		resultCode = inResultCode;
		message = inMessage;
		parameters = inParameters;
	}

	private void buildDocument() {
		doc = (Document) responseTemplateDoc.clone();
		Element messageEl = doc.getRootElement();
		messageEl.addAttribute("ID", id);
		messageEl.addAttribute("InResponseTo", inResponseTo);
		messageEl.addAttribute("IssueInstant", DateUtils2
				.currentIsoOffset());
		Element opEl = messageEl.element("Operation");
		opEl.setText(operation);
		Element resultEl = messageEl.element("Result");
		Element resultCodeEl = resultEl.element("ResultCode");
		resultCodeEl.setText(resultCode);
		Element messageEl_ = resultEl.element("Message");
		messageEl_.setText(message);
		Element parametersEl = messageEl.element("Parameters");
		// Parameters is detached and re-added only when the list has at least one entry; the
		// template Parameter is the clone pattern.
		messageEl.remove(parametersEl);
		// the template's Parameter element is cloned once per parameter
		Element paramEl = parametersEl.element("Parameter");
		parametersEl.remove(paramEl);
		if (parameters != null && parameters.size() > 0) {
			for (Iterator iterator = parameters.iterator(); iterator
					.hasNext();) {
				String entry[] = (String[]) iterator.next();
				String keyName = entry[0];
				String paramValue = entry[1];
				String indexText = entry.length <= 2 ? null : entry[2];
				Element itemEl = (Element) paramEl.clone();
				itemEl.addAttribute("Name", keyName);
				// license info is written as CDATA
				if (!keyName.equals("ids.license.info")) {
					Element valueEl = itemEl.element("ParameterValue");
					valueEl.setText(paramValue);
				} else {
					Element valueEl = itemEl.element("ParameterValue");
					valueEl.addCDATA(paramValue);
				}
				if (indexText != null)
					itemEl.addAttribute("Index", indexText);
				parametersEl.add(itemEl);
			}

			messageEl.add(parametersEl);
		}
	}

	private static void loadResponseTemplate() {
		try {
			responseTemplateDoc = DocumentHelper
					.parseText(DrmMessageBase.responseTemplate);
		} catch (Exception e) {
			throw new RuntimeException(
					"unexpected error occurs in loading template", e);
		}
	}

	/**
	 * parameters stays null unless at least one Parameter element exists. An Index attribute adds
	 * a third array element.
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
					String paramValue = paramEl.element("ParameterValue")
							.getText();
					String indexText = paramEl.attributeValue("Index");
					if (indexText == null) {
						parameters.add(new String[] { keyName, paramValue });
					} else {
						parameters.add(new String[] { keyName, paramValue,
								indexText });
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless encrypted is set, either by parse finding EncryptedData or by a local
	 * encrypt. Otherwise it swaps EncryptedData for the decrypted Parameters and parses them.
	 */
	public void decryptBody(byte first[]) throws Exception {
		if (encrypted) {
			Element doc = this.doc.getRootElement();
			Element group = doc.element("EncryptedData");
			doc.remove(group);
			group = decryptSeedPayload(first, group);
			doc.add(group);
			parseParameters();
		}
	}

	/**
	 * Only Parameters is encrypted; the result code and message stay in plain text. The encrypted
	 * flag is set even when no EncryptedData was added.
	 */
	public void encrypt(byte first[]) throws Exception {
		if (this.doc == null) {
			buildDocument();
		}
		Element body = this.doc.getRootElement();
		Element group = body.element("Parameters");
		body.remove(group);
		group = encryptSeedPayload(first, group, false);
		if (group != null) {
			body.add(group);
		}
		encrypted = true;
	}

	/**
	 * Operation, Result, ResultCode and Message must be present, or the chained lookups throw
	 * NullPointerException. Parameters are parsed here only when the body is not encrypted.
	 */
	public void parse(byte rawMessage[]) {
		doc = XmlCryptoBase.parseXml(rawMessage);
		Element messageEl = doc.getRootElement();
		id = messageEl.attributeValue("ID");
		inResponseTo = messageEl.attributeValue("InResponseTo");
		messageEl.attributeValue("IssueInstant");
		Element opEl = messageEl.element("Operation");
		operation = opEl.getText();
		Element resultEl = messageEl.element("Result");
		Element resultCodeEl = resultEl.element("ResultCode");
		resultCode = resultCodeEl.getText();
		Element messageEl_ = resultEl.element("Message");
		message = messageEl_.getText();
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

	public String getOperation() {
		return operation;
	}

	public List getParameters() {
		return parameters;
	}

	/**
	 * Returns the value of the first entry with this name, whatever its index, or null when none
	 * matches.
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
	 * Only entries that carry an index can match, and both the name and the index must be equal.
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

	public String getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
