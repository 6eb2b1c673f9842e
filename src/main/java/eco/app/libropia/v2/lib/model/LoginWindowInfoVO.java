/*
 * Describes one field of a login form through five String values. Each has a plain getter and
 * setter, and all start null.
 */
package eco.app.libropia.v2.lib.model;

public class LoginWindowInfoVO {
	
	
	// 아이디, 비밀번호
	private String certifyKindId;
	// 로그인1, 로그인2
	private String certifyType;
	// 아이디, 비밀번호, 생년월일...
	private String displayName;
	
	// userId , pwd , userCode....
	private String fieldName;
	
	//number 
	private String textType;
	
	
	public String getCertifyKindId() {
		return certifyKindId;
	}
	public String getCertifyType() {
		return certifyType;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getFieldName() {
		return fieldName;
	}
	/**
	 * textType is free text, not an enum, so any value set is returned unchanged.
	 */
	public String getTextType() {
		return textType;
	}
	public void setCertifyKindId(String certifyKindId) {
		this.certifyKindId = certifyKindId;
	}
	public void setCertifyType(String certifyType) {
		this.certifyType = certifyType;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setTextType(String textType) {
		this.textType = textType;
	}
	
	
	
	
}
