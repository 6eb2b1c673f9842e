/*
 * Mutable data holder for one book's catalogue details together with library, loan, reservation
 * and extension information. Every field is a String that starts as null and is filled through its
 * setter and read back through its getter, with no conversion or checks. Code that fills it can
 * set only the fields it needs, so readers must expect null in any field. The class does not
 * override equals or hashCode, so two instances with the same values are not equal.
 */
package eco.app.libropia.v2.lib.booksearch.model;

/**
 * Only the implicit no-argument constructor exists, so an instance starts with every field null
 * and has to be filled one field at a time.
 */
public class BookVO {
	/* 도서 기본 정보 */
	private String title; // 도서명
	private String manageCode; // 도서 관리 코드
	private String author; // 저자
	private String publisher; // 발행자
	private String isbn; // ISBN
	/**
	 * Kept as text rather than a number, so callers that need arithmetic must parse it themselves
	 * and handle null or non-numeric values.
	 */
	private String pageCount; // 페이지 수
	/**
	 * Stored exactly as given; no date format is enforced here.
	 */
	private String publishDate; // 출판일
	private String bookLocation; // 도서 배치 위치
	/**
	 * Neither key is checked for uniqueness or presence here; they are plain text values.
	 */
	private String speciesKey; // 도서 종별 고유 값
	private String bookKey; // 도서 고유값
	private String callNo; // 청구번호
	private String imageUrl; // 도서 표지 이미지
	private String workingStatus; // 도서 상태

	/* 부가 정보 */
	private String location; // 위치
	private String libName; // 도서관 명
	private String loanUser; // 대출자 명
	/**
	 * Loan and return dates are independent strings, and nothing here checks that one comes before
	 * the other.
	 */
	private String loanDate; // 대출일자
	private String returnDate; // 반납일자
	private String libCode; // 도서관 식별키
	/**
	 * The URL fields are stored as given and are not parsed or validated.
	 */
	private String detailUrl; // 상세보기 url
	private String cancelUrl; // 예약취소 url
	private String delayUrl; // 대출 연장 url
	private String delayCheck; // 연장 확인
	/**
	 * Both counts are text, so a missing count is null rather than zero.
	 */
	private String reservationCntMy; // 내 예약 건수
	private String loanCount; // 대출 수
	private String formCode; // 형식 코드
	private String matCode; // 자료 코드
	private String regCode; // 등록 코드
	private String regNo; // 등록 번호
	private String bookType; // 도서 유형
	/**
	 * Yes/no style values such as this are Strings, not booleans, so callers compare text and must
	 * treat null as a separate case.
	 */
	private String canCancel; // 예약 취소 가능 여부
	private String bookStatus; // 도서의 상태

	/* 기타 부가 정보 */
	private String reserveDate; // 예약일자
	private String canToIll; // ILL 신청 가능 여부
	private String isLIllTransUseYn; // ILL 사용 여부
	private String canToUnman; // 무인예약기 신청 가능 여부
	private String canDelay; // 연장 가능 여부
	private String loanKey; // 대출 고유값
	/**
	 * These two fields have no description, and they are handled like the other flags: raw text
	 * with no check on their value.
	 */
	private String bookAppendixLoanUseYn;
	private String bookAppendixLillUseYn;

	/**
	 * Each getter returns the stored reference as is, which is null if the matching setter was
	 * never called.
	 */
	public String getAuthor() {
		return author;
	}

	public String getBookAppendixLillUseYn() {
		return bookAppendixLillUseYn;
	}

	public String getBookAppendixLoanUseYn() {
		return bookAppendixLoanUseYn;
	}

	public String getBookKey() {
		return bookKey;
	}

	public String getBookLocation() {
		return bookLocation;
	}

	public String getBookStatus() {
		return bookStatus;
	}

	public String getBookType() {
		return bookType;
	}

	public String getCallNo() {
		return callNo;
	}

	public String getCanCancel() {
		return canCancel;
	}

	public String getCanDelay() {
		return canDelay;
	}

	public String getCanToIll() {
		return canToIll;
	}

	public String getCanToUnman() {
		return canToUnman;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public String getDelayCheck() {
		return delayCheck;
	}

	public String getDelayUrl() {
		return delayUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public String getFormCode() {
		return formCode;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * The getter keeps the field's mixed-case spelling, so code that maps by property name has to
	 * use this exact name.
	 */
	public String getIsLIllTransUseYn() {
		return isLIllTransUseYn;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getLibCode() {
		return libCode;
	}

	public String getLibName() {
		return libName;
	}

	public String getLoanCount() {
		return loanCount;
	}

	public String getLoanDate() {
		return loanDate;
	}

	public String getLoanKey() {
		return loanKey;
	}

	public String getLoanUser() {
		return loanUser;
	}

	public String getLocation() {
		return location;
	}

	public String getManageCode() {
		return manageCode;
	}

	public String getMatCode() {
		return matCode;
	}

	public String getPageCount() {
		return pageCount;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getRegCode() {
		return regCode;
	}

	public String getRegNo() {
		return regNo;
	}

	public String getReservationCntMy() {
		return reservationCntMy;
	}

	public String getReserveDate() {
		return reserveDate;
	}

	public String getReturnDate() {
		return returnDate;
	}

	public String getSpeciesKey() {
		return speciesKey;
	}

	public String getTitle() {
		return title;
	}

	public String getWorkingStatus() {
		return workingStatus;
	}

	/**
	 * Each setter accepts null or any text and replaces the earlier value, so the last call wins.
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBookAppendixLillUseYn(String bookAppendixLillUseYn) {
		this.bookAppendixLillUseYn = bookAppendixLillUseYn;
	}

	public void setBookAppendixLoanUseYn(String bookAppendixLoanUseYn) {
		this.bookAppendixLoanUseYn = bookAppendixLoanUseYn;
	}

	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}

	public void setBookLocation(String bookLocation) {
		this.bookLocation = bookLocation;
	}

	public void setBookStatus(String bookStatus) {
		this.bookStatus = bookStatus;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public void setCallNo(String callNo) {
		this.callNo = callNo;
	}

	public void setCanCancel(String canCancel) {
		this.canCancel = canCancel;
	}

	public void setCanDelay(String canDelay) {
		this.canDelay = canDelay;
	}

	public void setCanToIll(String canToIll) {
		this.canToIll = canToIll;
	}

	public void setCanToUnman(String canToUnman) {
		this.canToUnman = canToUnman;
	}

	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public void setDelayCheck(String delayCheck) {
		this.delayCheck = delayCheck;
	}

	public void setDelayUrl(String delayUrl) {
		this.delayUrl = delayUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setFormCode(String formCode) {
		this.formCode = formCode;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setIsLIllTransUseYn(String isLIllTransUseYn) {
		this.isLIllTransUseYn = isLIllTransUseYn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}

	/**
	 * No numeric check happens here; a non-numeric string is stored unchanged.
	 */
	public void setLoanCount(String loanCount) {
		this.loanCount = loanCount;
	}

	public void setLoanDate(String loanDate) {
		this.loanDate = loanDate;
	}

	public void setLoanKey(String loanKey) {
		this.loanKey = loanKey;
	}

	public void setLoanUser(String loanUser) {
		this.loanUser = loanUser;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setManageCode(String manageCode) {
		this.manageCode = manageCode;
	}

	public void setMatCode(String matCode) {
		this.matCode = matCode;
	}

	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}

	/**
	 * The registration number and its code are set separately, and nothing ties one to the other.
	 */
	public void setRegNo(String regNo) {
		this.regNo = regNo;
	}

	public void setReservationCntMy(String reservationCntMy) {
		this.reservationCntMy = reservationCntMy;
	}

	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}

	public void setReturnDate(String returnDate) {
		this.returnDate = returnDate;
	}

	public void setSpeciesKey(String speciesKey) {
		this.speciesKey = speciesKey;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * As with every other field, the status text is stored without being compared against any
	 * fixed set of values.
	 */
	public void setWorkingStatus(String workingStatus) {
		this.workingStatus = workingStatus;
	}
}
