/*
 * Holds eleven text values as plain String fields. Each field has a getter that returns it and a
 * setter that overwrites it, with no checks or conversion. Every field stays null until its setter
 * runs.
 */
package eco.app.libropia.v2.lib.login;

public class LibLoginVO {
	private String title;
	private String ebookBtnText;
	private String libBtnText;
	/**
	 * ebookLoginBtnNum is a String, not a number, so nothing is parsed here. A caller that needs
	 * an int must parse it and handle null or non-numeric text itself.
	 */
	private String ebookLoginBtnNum;
	/**
	 * isUseEbookLogin is a String rather than a boolean. This class stores whatever text is set
	 * and leaves reading it to callers.
	 */
	private String isUseEbookLogin;
	
	/**
	 * useHomePwText and userHomePwText are separate fields despite their similar names, so setting
	 * one leaves the other untouched.
	 */
	private String useHomePwText;
	private String userEbookIdText;
	private String userEbookPwText;
	private String userHomePwText;
	private String userIdText;
	private String userPwText;

	public String getEbookBtnText() {
		return ebookBtnText;
	}

	public String getEbookLoginBtnNum() {
		return ebookLoginBtnNum;
	}


	public String getIsUseEbookLogin() {
		return isUseEbookLogin;
	}

	public String getLibBtnText() {
		return libBtnText;
	}

	public String getTitle() {
		return title;
	}

	public String getUseHomePwText() {
		return useHomePwText;
	}

	public String getUserEbookIdText() {
		return userEbookIdText;
	}

	public String getUserEbookPwText() {
		return userEbookPwText;
	}

	public String getUserHomePwText() {
		return userHomePwText;
	}

	public String getUserIdText() {
		return userIdText;
	}

	public String getUserPwText() {
		return userPwText;
	}

	/**
	 * Each setter replaces the stored reference, and passing null clears the field.
	 */
	public void setEbookBtnText(String ebookBtnText) {
		this.ebookBtnText = ebookBtnText;
	}

	public void setEbookLoginBtnNum(String ebookLoginBtnNum) {
		this.ebookLoginBtnNum = ebookLoginBtnNum;
	}

	public void setIsUseEbookLogin(String isUseEbookLogin) {
		this.isUseEbookLogin = isUseEbookLogin;
	}

	public void setLibBtnText(String libBtnText) {
		this.libBtnText = libBtnText;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUseHomePwText(String useHomePwText) {
		this.useHomePwText = useHomePwText;
	}

	public void setUserEbookIdText(String userEbookIdText) {
		this.userEbookIdText = userEbookIdText;
	}

	public void setUserEbookPwText(String userEbookPwText) {
		this.userEbookPwText = userEbookPwText;
	}

	public void setUserHomePwText(String userHomePwText) {
		this.userHomePwText = userHomePwText;
	}

	public void setUserIdText(String userIdText) {
		this.userIdText = userIdText;
	}

	public void setUserPwText(String userPwText) {
		this.userPwText = userPwText;
	}
	
	
	
}
