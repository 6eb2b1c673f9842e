/*
 * Builds the encapsulated content pair: a content type identifier, then an octet string tagged
 * [0]. Setters only swap the held objects. getEncoded rebuilds the component list from the current
 * fields before encoding, so a replaced field is the one that gets written.
 */
package dorlato.cms;

import dorlato.asn1.OctetStringType;

//SEQUENCE {
//	eContentType ContentType,
//	eContent [0] EXPLICIT OCTET STRING OPTIONAL }
public class EncapsulatedContentInfo extends dorlato.asn1.Sequence {
	private ObjectIdentifierType eContentType =
		new ObjectIdentifierType("eContentType");
	private OctetStringType  eContent =
		new OctetStringType("eContent");
	public EncapsulatedContentInfo(String name) {
		super(name);
		initFields();
	}


	public void setEContentType(ObjectIdentifierType eContentType) {
		this.eContentType = eContentType;
	}
	public void setEContent(OctetStringType eContent) {
		this.eContent = eContent;
	}

	public ObjectIdentifierType getEContentType() {
		return eContentType;
	}

	protected void initFields() {
		super.addComponent(eContentType);
		super.addComponent(eContent);
		// Tagging is applied to whatever octet string the field holds when initFields runs. An
		// object passed to setEContent therefore gets this [0] tagging at the next getEncoded.
		eContent.setIndefinite(true);
		eContent.setForm(2);
		eContent.setTagClass((byte) 0x80);
		eContent.setTagNumber(0);
	}

	public OctetStringType getEContent() {
		return eContent;
	}
	@Override
	public byte[] getEncoded() {
		// Clearing first drops the list built earlier, which still points at the objects held
		// before any setter ran.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
