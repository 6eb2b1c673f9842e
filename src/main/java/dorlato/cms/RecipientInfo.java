/*
 * Reuses KeyTransRecipientInfo unchanged, defaulting the element name to RcptInfo.
 */
package dorlato.cms;

public class RecipientInfo extends KeyTransRecipientInfo {
	public RecipientInfo() {
		super("RcptInfo");
	}
	public RecipientInfo(String name) {
		super(name);
	}
}
