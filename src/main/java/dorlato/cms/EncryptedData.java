/*
 * Pairs a version integer with an EncryptedContentInfo in a sequence, version first. Neither
 * component gets extra tagging. getEncoded rebuilds the list from the current fields, so setter
 * replacements are what gets encoded.
 */
package dorlato.cms;

import dorlato.asn1.IntegerType;

//SEQUENCE {
//	version CMSVersion,
//	encryptedContentInfo EncryptedContentInfo }
public class EncryptedData extends dorlato.asn1.Sequence {
	private IntegerType version = new IntegerType("version");
	private EncryptedContentInfo  encryptedContentInfo =
		new EncryptedContentInfo("encryptedContentInfo");
	public EncryptedData(String name) {
		super(name);
		initFields();
	}



	public void setEncryptedContentInfo(EncryptedContentInfo
		encryptedContentInfo) {
		this.encryptedContentInfo = encryptedContentInfo;
	}

	public void setVersion(IntegerType version) {
		this.version = version;
	}



	public IntegerType getVersion() {
		return version;
	}

	protected void initFields() {
		super.addComponent(version);
		super.addComponent(encryptedContentInfo);
	}



	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}
	@Override
	public byte[] getEncoded() {
		// Clearing drops the list made by the constructor, which still holds the objects that were
		// in place before any setter ran.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
