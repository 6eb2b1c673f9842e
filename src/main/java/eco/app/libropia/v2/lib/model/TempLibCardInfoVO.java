package eco.app.libropia.v2.lib.model;

/**
 * Card details for a library user. All fields are Strings that start as null, including the counts
 * and the date, and the setters accept any value without checks.
 */
public class TempLibCardInfoVO {
	/**
	 * appendixCount, loanCount and reserveCount are text. Adding them needs Integer.parseInt,
	 * which throws on null, on "" and on any non-numeric value.
	 */
	private String appendixCount;
	/**
	 * barcode and qrcode are Strings here, while UserInfoVO stores fields with the same names as
	 * Bitmaps, so copying between the two classes cannot be a plain assignment.
	 */
	private String barcode;
	private String childrenFamily;
	private String illMemberYn;
	private String isDefaultYn;
	/**
	 * Named klMemberYn here but kiMemberYn in UserInfoVO, so a copy that matches fields by name
	 * will not link the two.
	 */
	private String klMemberYn;
	private String libUserNo;
	private String loanCount;;
	/**
	 * The date is plain text; nothing here parses it, so comparing it with the current date needs
	 * parsing first.
	 */
	private String loanStopDate;
	private String qrcode;
	private String reserveCount;
	private String userName;
	private String userNoShowYn;
	private String userState;
	/**
	 * The field name is capitalized; the accessors expose it as userStatusMessage, the same
	 * property name that UserInfoVO uses.
	 */
	private String UserStatusMessage;

	
	/**
	 * @return the appendixCount
	 */
	public String getAppendixCount() {
		return appendixCount;
	}

	/**
	 * @return the barcode
	 */
	public String getBarcode() {
		return barcode;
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
	 * @return the isDefaultYn
	 */
	public String getIsDefaultYn() {
		return isDefaultYn;
	}


	/**
	 * @return the klMemberYn
	 */
	public String getKlMemberYn() {
		return klMemberYn;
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

	public String getQrcode() {
		return qrcode;
	}

	/**
	 * @return the reserveCount
	 */
	public String getReserveCount() {
		return reserveCount;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the userNoShowYn
	 */
	public String getUserNoShowYn() {
		return userNoShowYn;
	}

	/**
	 * @return the userState
	 */
	public String getUserState() {
		return userState;
	}
	
	public String getUserStatusMessage() {
		return UserStatusMessage;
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
	public void setBarcode(String barcode) {
		this.barcode = barcode;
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
	 * @param isDefaultYn the isDefaultYn to set
	 */
	public void setIsDefaultYn(String isDefaultYn) {
		this.isDefaultYn = isDefaultYn;
	}

	/**
	 * @param klMemberYn the klMemberYn to set
	 */
	public void setKlMemberYn(String klMemberYn) {
		this.klMemberYn = klMemberYn;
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

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

	/**
	 * @param reserveCount the reserveCount to set
	 */
	public void setReserveCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @param userNoShowYn the userNoShowYn to set
	 */
	public void setUserNoShowYn(String userNoShowYn) {
		this.userNoShowYn = userNoShowYn;
	}

	/**
	 * @param userState the userState to set
	 */
	public void setUserState(String userState) {
		this.userState = userState;
	}

	public void setUserStatusMessage(String userStatusMessage) {
		UserStatusMessage = userStatusMessage;
	}
	
	
	
	
}
