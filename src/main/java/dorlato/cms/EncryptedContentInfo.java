/*
 * Holds the three parts of encrypted content: a content type identifier, the encryption algorithm,
 * and the encrypted bytes as an octet string tagged [0]. Setters only replace field references.
 * The component list built in the constructor keeps the old objects until getEncoded clears it and
 * runs initFields again. The getters return whatever object is currently held.
 */
package dorlato.cms;

import dorlato.asn1.OctetStringType;
import dorlato.x509.AlgorithmIdentifier;

//SEQUENCE {
//	contentType             ContentType,
//	contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
//	encryptedContent   [0] IMPLICIT EncryptedContent OPTIONAL }
public class EncryptedContentInfo extends dorlato.asn1.Sequence {
	private ObjectIdentifierType contentType =
		new ObjectIdentifierType("contentType");
	private AlgorithmIdentifier contentEncryptionAlgorithm =
		new AlgorithmIdentifier("contentEncryptionAlgorithm");
	private OctetStringType encryptedContent =
		new OctetStringType("encryptedContent");
	public EncryptedContentInfo(String name) {
		super(name);
		initFields();
	}


	public void setContentType(ObjectIdentifierType contentType) {
		this.contentType = contentType;
	}
	public void setEncryptedContent(OctetStringType encryptedContent) {
		this.encryptedContent = encryptedContent;
	}
	public void setContentEncryptionAlgorithm(AlgorithmIdentifier
		contentEncryptionAlgorithm) {
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
	}



	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}
	public OctetStringType getEncryptedContent() {
		return encryptedContent;
	}

	protected void initFields() {
		super.addComponent(contentType);
		super.addComponent(contentEncryptionAlgorithm);
		super.addComponent(encryptedContent);
		// The tag settings go on whichever octet string the field holds at that moment. A
		// replacement passed to setEncryptedContent is retagged as [0] on the next encode.
		encryptedContent.setIndefinite(true);
		encryptedContent.setForm(1);
		encryptedContent.setTagClass((byte) 0x80);
		encryptedContent.setTagNumber(0);
	}
	public ObjectIdentifierType getContentType() {
		return contentType;
	}
	@Override
	public byte[] getEncoded() {
		// Rebuilding here keeps the written order fixed at type, algorithm, content, whatever
		// order the setters were called in.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
