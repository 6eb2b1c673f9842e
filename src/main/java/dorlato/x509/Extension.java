/*
 * Models a certificate extension as a sequence of identifier, critical flag and octet-string
 * value. getEncoded encodes once and keeps the bytes in encodedValue, and later calls return those
 * same bytes. The setters do not reset that cached value, so field changes made after the first
 * encode do not show in later results.
 */
package dorlato.x509;

import dorlato.asn1.Asn1ObjectIdentifier;
import dorlato.asn1.BooleanType;
import dorlato.asn1.OctetStringType;

// Extension	::= SEQUENCE {
//	   extnID      EXTENSION.&id ({ExtensionSet}),
//	   critical    BOOLEAN DEFAULT FALSE,
//	   extnValue   OCTET STRING
//         }
public class Extension extends dorlato.asn1.Sequence {
	private Asn1ObjectIdentifier objectId = new Asn1ObjectIdentifier("extnID");
	private BooleanType critical = new BooleanType("critical");
	private OctetStringType extensionValue = new OctetStringType("extnValue");
	/**
	 * Cached result of the first encode; null until getEncoded has run.
	 */
	private byte[] encodedValue;

	public Extension() {
		this("Extension");
	}
	public Extension(String name) {
		super(name);
		initFields();
	}
	public void setObjectId(Asn1ObjectIdentifier objectId) {
		this.objectId = objectId;
	}
	public void setCritical(BooleanType critical) {
		this.critical = critical;
	}
	public void setExtensionValue(OctetStringType extensionValue) {
		this.extensionValue = extensionValue;
	}

	public OctetStringType getExtensionValue() {
		return extensionValue;
	}
	public Asn1ObjectIdentifier getObjectId() {
		return objectId;
	}

	protected void initFields() {
		super.addComponent(objectId);
		super.addComponent(critical);
		// The critical flag is the only component here marked indefinite, and no tag changes are
		// applied to it.
		critical.setIndefinite(true);
		super.addComponent(extensionValue);
	}
	public BooleanType getCritical() {
		return critical;
	}
	@Override
	public byte[] getEncoded(){
		if (encodedValue != null){
			return encodedValue;
		}
		// Reached only on the first call, so the components encoded are the fields held at that
		// moment.
		super.clearComponents();
		initFields();
		encodedValue = super.getEncoded();
		return encodedValue;
	}
}
