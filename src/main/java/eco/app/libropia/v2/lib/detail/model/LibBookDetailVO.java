/*
 * Carries the detail of one book copy as a flat set of mutable properties: descriptive text, keys
 * and codes, status strings, counts, links and several flags. Each property has its own getter and
 * setter with no validation or cross-field logic, so setting one field never changes another. Most
 * String fields start as an empty string, while a smaller set starts as null, and that initial
 * value is what a getter returns for a field that was never set.
 */
package eco.app.libropia.v2.lib.detail.model;

public class LibBookDetailVO {
	/**
	 * Starts as an empty string; its capitalised name differs from the lower-case setter
	 * parameter, which is why setEbookSize can assign it without a this qualifier.
	 */
	private String EbookSize = "";
	private String bookPrice = "";
	/**
	 * Counts such as this one, reviewCount, commentCount and favoriteCount are kept as text
	 * starting at an empty string, so any arithmetic needs the caller to parse them and to cope
	 * with the empty or non-numeric case.
	 */
	private String reserveUserCount = "";
	/**
	 * Unlike the fields initialised with an empty string, separateShelf, mallType, thumbnailUrl,
	 * isIllTransUse, isUnmanUse and isReservationUse have no initialiser and read back as null
	 * until set.
	 */
	private String separateShelf;
	private String mallType;
	/**
	 * Primitive float, so it reads 0.0 rather than null when never set; callers cannot tell an
	 * unset value from an explicitly stored 0.0.
	 */
	private float starPoint;
	private String title = "";
	private String regNo = "";
	private String thumbnailUrl;
	private String isIllTransUse;
	private String isUnmanUse;
	private String isReservationUse;
	/**
	 * Has an empty-string default while isReservationUse has none, so on a fresh object the flag
	 * reads null while this field reads empty.
	 */
	private String reservationUrl = "";
	private String publisherYear = "";
	private String bookKey = "";
	private String loanKey = "";
	private String publisher = "";
	private String workingStatus = "";
	private String bookPage = "";
	private String returnPlanDate = "";
	private String regCode = "";
	private String libName = "";
	private String libCode = "";
	private String callNo = "";
	private String bookAuthor = "";
	/**
	 * Has no initialiser, so getBookFormCode returns null until setBookFormCode runs.
	 */
	private String bookFormCode;
	private String reviewCount = "";
	private String commentCount = "";
	private String favoriteCount = "";
	private String tagUid = "";
	private String libLoanUserYn = "";
	private String msgCanNotLoan = "";
	private String userKey = "";
	private String aladinUrl = "";
	private String saveInfo = "";
	private String ebookLendingYn = "";
	private String ebookYn = "";
	/**
	 * userGuide, bookIsbn and bookLocation through bookSpeciesKey have no initialiser and read
	 * back as null; ebookLentServiceUrl between them starts as an empty string.
	 */
	private String userGuide;
	private String bookIsbn;
	private String ebookLentServiceUrl = "";
	private String bookLocation;
	private String bookCcompMat;
	private String bookMatCode;
	private String bookSpeciesKey;
	/**
	 * The appendix fields mix defaults: bookAppendixLoanUseYn and bookAppendixLillUseYn start
	 * empty, but bookAppendixLoanManlessYn starts as null.
	 */
	private String bookAppendixLoanUseYn = "";
	private String bookAppendixLoanManlessYn;
	private String bookAppendixLillUseYn = "";
	private String unmanUseBtnText = "";
	/**
	 * isLIllTransUseYn and isLIllTransUse are two separate fields with separate accessors; the
	 * first starts empty and the second null, and setting one leaves the other unchanged.
	 */
	private String isLIllTransUseYn = "";
	private String isLIllTransUse;
	
	/**
	 * Explicit super() call matches the implicit default constructor; every field keeps the
	 * initial value given in its declaration.
	 */
	public LibBookDetailVO() {
		super();
	}
	public String getMallType() {
		return mallType;
	}
	public void setMallType(String mallType) {
		this.mallType = mallType;
	}
	public void setReservationUrl(String reservationUrl) {
		this.reservationUrl = reservationUrl;
	}
	public String getIsReservationUse() {
		return isReservationUse;
	}
	public void setIsReservationUse(String isReservationUse) {
		this.isReservationUse = isReservationUse;
	}
	public void setPublisherYear(String publisherYear) {
		this.publisherYear = publisherYear;
	}
	public String getBookFormCode() {
		return bookFormCode;
	}
	public void setBookFormCode(String bookFormCode) {
		this.bookFormCode = bookFormCode;
	}
	public String getAladinUrl() {
		return aladinUrl;
	}
	public void setAladinUrl(String aladinUrl) {
		this.aladinUrl = aladinUrl;
	}
	
	public String getEbookSize() {
		return EbookSize;
	}
	/**
	 * Assigns the capitalised field directly; the differing case of the parameter is what keeps
	 * this from being a self-assignment.
	 */
	public void setEbookSize(String ebookSize) {
		EbookSize = ebookSize;
	}
	public String getReserveUserCount() {
		return reserveUserCount;
	}
	public void setReserveUserCount(String reserveUserCount) {
		this.reserveUserCount = reserveUserCount;
	}
	public String getTagUid() {
		return tagUid;
	}
	public void setTagUid(String tagUid) {
		this.tagUid = tagUid;
	}
	public String getBookPrice() {
		return bookPrice;
	}
	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}
	public String getFavoriteCount() {
		return favoriteCount;
	}
	public void setFavoriteCount(String favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
	public String getSeparateShelf() {
		return separateShelf;
	}
	public void setSeparateShelf(String separateShelf) {
		this.separateShelf = separateShelf;
	}
	public float getStarPoint() {
		return starPoint;
	}
	public void setStarPoint(float starPoint) {
		this.starPoint = starPoint;
	}
	public String getIsIllTransUse() {
		return isIllTransUse;
	}
	/**
	 * Distinct from setIsLIllTransUse; the two names differ by one letter and write different
	 * fields.
	 */
	public void setIsIllTransUse(String isIllTransUse) {
		this.isIllTransUse = isIllTransUse;
	}
	public String getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRegNo() {
		return regNo;
	}
	public void setRegNo(String regNo) {
		this.regNo = regNo;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	public String getIsUnmanUse() {
		return isUnmanUse;
	}
	public void setIsUnmanUse(String isUnmanUse) {
		this.isUnmanUse = isUnmanUse;
	}
	/**
	 * Returns the empty string if setReservationUrl was never called, but null if it was called
	 * with null, since the setter overwrites the default as given.
	 */
	public String getReservationUrl() {
		return reservationUrl;
	}
	public String getPublisherYear() {
		return publisherYear;
	}
	public String getBookKey() {
		return bookKey;
	}
	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}
	public String getLoanKey() {
		return loanKey;
	}
	public void setLoanKey(String loanKey) {
		this.loanKey = loanKey;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getWorkingStatus() {
		return workingStatus;
	}
	public void setWorkingStatus(String workingStatus) {
		this.workingStatus = workingStatus;
	}
	public String getBookPage() {
		return bookPage;
	}
	public void setBookPage(String bookPage) {
		this.bookPage = bookPage;
	}
	public String getReturnPlanDate() {
		return returnPlanDate;
	}
	public void setReturnPlanDate(String returnPlanDate) {
		this.returnPlanDate = returnPlanDate;
	}
	public String getRegCode() {
		return regCode;
	}
	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}
	public String getLibName() {
		return libName;
	}
	public void setLibName(String libName) {
		this.libName = libName;
	}
	public String getLibCode() {
		return libCode;
	}
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}
	public String getCallNo() {
		return callNo;
	}
	public void setCallNo(String callNo) {
		this.callNo = callNo;
	}
	public String getBookAuthor() {
		return bookAuthor;
	}
	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public String getLibLoanUserYn() {
		return libLoanUserYn;
	}
	public void setLibLoanUserYn(String libLoanUserYn) {
		this.libLoanUserYn = libLoanUserYn;
	}
	public String getMsgCanNotLoan() {
		return msgCanNotLoan;
	}
	public void setMsgCanNotLoan(String msgCanNotLoan) {
		this.msgCanNotLoan = msgCanNotLoan;
	}
	public String getReviewCount() {
		return reviewCount;
	}
	public void setReviewCount(String reviewCount) {
		this.reviewCount = reviewCount;
	}
	public String getUserKey() {
		return userKey;
	}
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	public String getSaveInfo() {
		return saveInfo;
	}
	public void setSaveInfo(String saveInfo) {
		this.saveInfo = saveInfo;
	}
	public String getEbookLendingYn() {
		return ebookLendingYn;
	}
	public void setEbookLendingYn(String ebookLendingYn) {
		this.ebookLendingYn = ebookLendingYn;
	}
	public String getEbookYn() {
		return ebookYn;
	}
	public void setEbookYn(String ebookYn) {
		this.ebookYn = ebookYn;
	}
	public String getUserGuide() {
		return userGuide;
	}
	public void setUserGuide(String userGuide) {
		this.userGuide = userGuide;
	}
	public void setBookIsbn(String bookIsbn) {
		this.bookIsbn = bookIsbn;
	}
	public String getBookIsbn() {
		return bookIsbn;
	}
	public String getEbookLentServiceUrl() {
		return ebookLentServiceUrl;
	}
	public void setEbookLentServiceUrl(String ebookLentServiceUrl) {
		this.ebookLentServiceUrl = ebookLentServiceUrl;
	}
	public String getBookLocation() {
		return bookLocation;
	}
	public void setBookLocation(String bookLocation) {
		this.bookLocation = bookLocation;
	}
	public String getBookCcompMat() {
		return bookCcompMat;
	}
	public void setBookCcompMat(String bookCcompMat) {
		this.bookCcompMat = bookCcompMat;
	}
	public String getBookMatCode() {
		return bookMatCode;
	}
	public void setBookMatCode(String bookMatCode) {
		this.bookMatCode = bookMatCode;
	}
	public String getBookSpeciesKey() {
		return bookSpeciesKey;
	}
	public void setBookSpeciesKey(String bookSpeciesKey) {
		this.bookSpeciesKey = bookSpeciesKey;
	}
	public String getIsLIllTransUse() {
		return isLIllTransUse;
	}
	public void setIsLIllTransUse(String isLIllTransUse) {
		this.isLIllTransUse = isLIllTransUse;
	}
	public String getIsLIllTransUseYn() {
		return isLIllTransUseYn;
	}
	public void setIsLIllTransUseYn(String isLIllTransUseYn) {
		this.isLIllTransUseYn = isLIllTransUseYn;
	}
	public String getBookAppendixLoanUseYn() {
		return bookAppendixLoanUseYn;
	}
	public void setBookAppendixLoanUseYn(String bookAppendixLoanUseYn) {
		this.bookAppendixLoanUseYn = bookAppendixLoanUseYn;
	}
	public String getBookAppendixLillUseYn() {
		return bookAppendixLillUseYn;
	}
	public void setBookAppendixLillUseYn(String bookAppendixLillUseYn) {
		this.bookAppendixLillUseYn = bookAppendixLillUseYn;
	}
	public String getUnmanUseBtnText() {
		return unmanUseBtnText;
	}
	public void setUnmanUseBtnText(String unmanUseBtnText) {
		this.unmanUseBtnText = unmanUseBtnText;
	}
	
	/**
	 * Returns null until set, unlike the other two appendix getters, which start from an empty
	 * string.
	 */
	public String getBookAppendixLoanManlessYn() {
	  return bookAppendixLoanManlessYn;
	}
  /**
   * Stores the argument as given, including null or an empty string, with no normalisation.
   */
  public void setBookAppendixLoanManlessYn(String bookAppendixLoanManlessYn) {
    this.bookAppendixLoanManlessYn = bookAppendixLoanManlessYn;
  }
}
