package eco.app.libropia.v2.lib.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The signed-in user together with the selected library. Most fields are Strings that start as
 * null. The setters store what they get without checks or copies, so the Bitmaps and the login
 * window list are shared with whoever passed them in.
 */
public class UserInfoVO {
	private String appendixCount;
	/**
	 * Held as a Bitmap, while TempLibCardInfoVO keeps barcode and qrcode as Strings. The same
	 * applies to qrcode below, so moving card data between the two classes needs a conversion
	 * step.
	 */
	private Bitmap barcode;
	/**
	 * The name is used as it stands. The accessors are getCerfityYn and setCerfityYn, so callers
	 * and any name-based mapping must use that spelling.
	 */
	private String cerfityYn;
	private String certifyEbookUse;
	private String certifyKind;
	private String childrenFamily;
	private String illMemberYn;
	private String image;
	private String isDefaultYn;
	private String isLibAgree;
	/**
	 * Named isSmsAuthUse and isTempCardUse here, but isSmsAuthUseYn and isTempCardUseYn in
	 * LibInfoVO, so values must be copied across by hand.
	 */
	private String isSmsAuthUse;
	private String isTempCardUse;
	/**
	 * Named kiMemberYn here but klMemberYn in TempLibCardInfoVO; matching fields by name will not
	 * carry the value over.
	 */
	private String kiMemberYn;
	private String libCode;
	private String libHomepageUrl;
	private String libName;
	private String libUserNo;
	/**
	 * The counts are text. Parse them before any arithmetic, and expect null when the value was
	 * never set.
	 */
	private String loanCount;;
	/**
	 * Stored as text, not as a date, so any comparison needs parsing first.
	 */
	private String loanStopDate;
	private String myStatus;
	private Bitmap qrcode;
	private String reserveCount;
	private String tempUserNo;
	private String userId;
	private String userName;
	private String userNoShowType;
	private String userPw;
	private String userSmartCertify;
	private String userStatusMessage;

	/**
	 * Null until setLoginWindowList is called, so callers must check before iterating. The list is
	 * stored by reference, and changes made through getLoginWindowList alter that same list.
	 */
	private ArrayList<LoginWindowInfoVO> loginWindowList;

	/**
	 * @return the appendixCount
	 */
	public String getAppendixCount() {
		return appendixCount;
	}

	/**
	 * @return the barcode
	 */
	public Bitmap getBarcode() {
		return barcode;
	}

	/**
	 * @return the cerfityYn
	 */
	public String getCerfityYn() {
		return cerfityYn;
	}

	public String getCertifyEbookUse() {
		return certifyEbookUse;
	}

	public String getCertifyKind() {
		return certifyKind;
	}

	/**
	 * @return the childrenFamily
	 */
	public String getChildrenFamily() {
		return childrenFamily;
	}

	/**
	 * @return the illMemberYn
	 */
	public String getIllMemberYn() {
		return illMemberYn;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @return the isDefaultYn
	 */
	public String getIsDefaultYn() {
		return isDefaultYn;
	}

	/**
	 * @return the isLibAgree
	 */
	public String getIsLibAgree() {
		return isLibAgree;
	}

	public String getIsSmsAuthUse() {
		return isSmsAuthUse;
	}

	public String getIsTempCardUse() {
		return isTempCardUse;
	}

	/**
	 * @return the kiMemberYn
	 */
	public String getKiMemberYn() {
		return kiMemberYn;
	}
	
	/**
	 * @return the libCode
	 */
	public String getLibCode() {
		return libCode;
	}

	/**
	 * @return the libHomepageUrl
	 */
	public String getLibHomepageUrl() {
		return libHomepageUrl;
	}

	/**
	 * @return the libName
	 */
	public String getLibName() {
		return libName;
	}
	
	/**
	 * @return the libUserNo
	 */
	public String getLibUserNo() {
		return libUserNo;
	}

	/**
	 * @return the loanCount
	 */
	public String getLoanCount() {
		return loanCount;
	}

	/**
	 * @return the loanStopDate
	 */
	public String getLoanStopDate() {
		return loanStopDate;
	}
	
	public ArrayList<LoginWindowInfoVO> getLoginWindowList() {
		return loginWindowList;
	}

	public String getMyStatus() {
		return myStatus;
	}

	public Bitmap getQrcode() {
		return qrcode;
	}


	/**
	 * @return the reserveCount
	 */
	public String getReserveCount() {
		return reserveCount;
	}

	
	public String getTempUserNo() {
		return tempUserNo;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the userNoShowType
	 */
	public String getUserNoShowType() {
		return userNoShowType;
	}

	public String getUserPw() {
		return userPw;
	}

	public String getUserSmartCertify() {
		return userSmartCertify;
	}

	public String getUserStatusMessage() {
		return userStatusMessage;
	}

	/**
	 * @param appendixCount the appendixCount to set
	 */
	public void setAppendixCount(String appendixCount) {
		this.appendixCount = appendixCount;
	}

	/**
	 * @param barcode the barcode to set
	 */
	public void setBarcode(Bitmap barcode) {
		this.barcode = barcode;
	}

	/**
	 * @param cerfityYn the cerfityYn to set
	 */
	public void setCerfityYn(String cerfityYn) {
		this.cerfityYn = cerfityYn;
	}

	public void setCertifyEbookUse(String certifyEbookUse) {
		this.certifyEbookUse = certifyEbookUse;
	}

	public void setCertifyKind(String certifyKind) {
		this.certifyKind = certifyKind;
	}

	/**
	 * @param childrenFamily the childrenFamily to set
	 */
	public void setChildrenFamily(String childrenFamily) {
		this.childrenFamily = childrenFamily;
	}

	/**
	 * @param illMemberYn the illMemberYn to set
	 */
	public void setIllMemberYn(String illMemberYn) {
		this.illMemberYn = illMemberYn;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @param isDefaultYn the isDefaultYn to set
	 */
	public void setIsDefaultYn(String isDefaultYn) {
		this.isDefaultYn = isDefaultYn;
	}

	/**
	 * @param isLibAgree the isLibAgree to set
	 */
	public void setIsLibAgree(String isLibAgree) {
		this.isLibAgree = isLibAgree;
	}

	public void setIsSmsAuthUse(String isSmsAuthUse) {
		this.isSmsAuthUse = isSmsAuthUse;
	}

	public void setIsTempCardUse(String isTempCardUse) {
		this.isTempCardUse = isTempCardUse;
	}

	/**
	 * @param kiMemberYn the kiMemberYn to set
	 */
	public void setKiMemberYn(String kiMemberYn) {
		this.kiMemberYn = kiMemberYn;
	}

	/**
	 * @param libCode the libCode to set
	 */
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	/**
	 * @param libHomepageUrl the libHomepageUrl to set
	 */
	public void setLibHomepageUrl(String libHomepageUrl) {
		this.libHomepageUrl = libHomepageUrl;
	}

	/**
	 * @param libName the libName to set
	 */
	public void setLibName(String libName) {
		this.libName = libName;
	}

	/**
	 * @param libUserNo the libUserNo to set
	 */
	public void setLibUserNo(String libUserNo) {
		this.libUserNo = libUserNo;
	}

	/**
	 * @param loanCount the loanCount to set
	 */
	public void setLoanCount(String loanCount) {
		this.loanCount = loanCount;
	}

	/**
	 * @param loanStopDate the loanStopDate to set
	 */
	public void setLoanStopDate(String loanStopDate) {
		this.loanStopDate = loanStopDate;
	}

	public void setLoginWindowList(ArrayList<LoginWindowInfoVO> loginWindowList) {
		this.loginWindowList = loginWindowList;
	}

	public void setMyStatus(String myStatus) {
		this.myStatus = myStatus;
	}

	public void setQrcode(Bitmap qrcode) {
		this.qrcode = qrcode;
	}
	
	/**
	 * @param reserveCount the reserveCount to set
	 */
	public void setReserveCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}

	public void setTempUserNo(String tempUserNo) {
		this.tempUserNo = tempUserNo;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param userNoShowType the userNoShowType to set
	 */
	public void setUserNoShowType(String userNoShowType) {
		this.userNoShowType = userNoShowType;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}

	public void setUserSmartCertify(String userSmartCertify) {
		this.userSmartCertify = userSmartCertify;
	}

	public void setUserStatusMessage(String userStatusMessage) {
		this.userStatusMessage = userStatusMessage;
	}

	
	
	
	
	
}
