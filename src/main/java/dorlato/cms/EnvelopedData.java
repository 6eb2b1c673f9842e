/*
 * Assembles an enveloped message as a sequence of version, recipient infos, encrypted content info
 * and a set of unprotected attributes tagged [1]. Setters replace field references only.
 * getEncoded clears and refills the component list from the current fields before encoding. That
 * keeps the order above no matter which order the setters ran in.
 */
package dorlato.cms;

import dorlato.asn1.IntegerType;

//SEQUENCE {
//	version CMSVersion,
//	recipientInfos RecipientInfos,
//	encryptedContentInfo EncryptedContentInfo,
//	unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
public class EnvelopedData extends dorlato.asn1.Sequence {
	private IntegerType version = new IntegerType("version");
	private RecipientInfos recipientInfos = new RecipientInfos("recipientInfos");
	private EncryptedContentInfo  encryptedContentInfo =
		new EncryptedContentInfo("encryptedContentInfo");
	/**
	 * The default set is an AttributeSet2, so its entries follow the AttributeTypeAndValue2
	 * template.
	 */
	private AttributeSet2 unprotectedAttributes =
		new AttributeSet2("unprotectedAttrs");
	public EnvelopedData(String name) {
		super(name);
		initFields();
	}


	public void setRecipientInfos(RecipientInfos recipientInfos) {
		this.recipientInfos = recipientInfos;
	}
	public void setUnprotectedAttributes(AttributeSet2 unprotectedAttributes) {
		this.unprotectedAttributes = unprotectedAttributes;
	}
	public void setEncryptedContentInfo(EncryptedContentInfo encryptedContentInfo) {
		this.encryptedContentInfo = encryptedContentInfo;
	}
	public void setVersion(IntegerType version) {
		this.version = version;
	}

	public RecipientInfos getRecipientInfos() {
		return recipientInfos;
	}
	public AttributeSet2 getUnprotectedAttributes() {
		return unprotectedAttributes;
	}
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	protected void initFields() {
		super.addComponent(version);
		super.addComponent(recipientInfos);
		super.addComponent(encryptedContentInfo);
		super.addComponent(unprotectedAttributes);
		// The attribute set is added and tagged on every initFields call. Nothing here leaves it
		// out when it holds no entries.
		unprotectedAttributes.setIndefinite(true);
		unprotectedAttributes.setForm(1);
		unprotectedAttributes.setTagClass((byte) 0x80);
		unprotectedAttributes.setTagNumber(1);
	}
	public IntegerType getVersion() {
		return version;
	}
	@Override
	public byte[] getEncoded() {
		// Without this rebuild, objects passed to the setters after construction would not be the
		// ones encoded.
		super.clearComponents();
		initFields();
		return super.getEncoded();
	}
}
