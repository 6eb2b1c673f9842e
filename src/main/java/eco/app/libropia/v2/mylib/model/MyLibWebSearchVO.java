/*
 * Holds one result record as twenty-seven strings, with a getter and setter per field and no logic
 * between them. Every value is text, including dates, price and loan count, so callers must parse
 * before computing. Each field is null until its setter runs.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibWebSearchVO {

    /**
     * applyDate, registDate and publishDate are unparsed text. Ordering them as strings matches
     * date order only when all share one zero-padded, year-first format.
     */
    private String applyDate;   //신청일자
    private String callNo;  //청구기호
    private String bookKey; //도서구분키
    /**
     * detailUrl, furnishBookCancelURL and imageUrl are stored as given. Nothing here encodes,
     * checks or resolves them.
     */
    private String detailUrl;  //상세보기 URL
    private String formCode;
    /**
     * These accessors keep the capital URL, as in getFurnishBookCancelURL and
     * setFurnishBookCancelURL, unlike detailUrl and imageUrl. Name-based mapping must match each
     * casing.
     */
    private String furnishBookCancelURL;   //비치희망 신청취소하기 버튼 URL
    private String imageUrl;
    private String applicantKey;    //신청자구분키
    private String reason;  //정리사유
    private String regCode; //등록구분코드
    private String applicantName;   //신청자이름
    /**
     * state and workingStatus are separate fields, and setting one never updates the other.
     */
    private String state;  //상태
    private String speciesKey;  //종구분키
    private String registDate;  //등록일자
    private String workingStatus;  //작업상태
    private String title;  //제목
    private String manageCode;  //관리구분
    /**
     * price is text, so a caller that totals prices must parse it. A value like "1,000" with a
     * comma makes Integer.parseInt throw NumberFormatException.
     */
    private String price;  //가격
    private String author;  //저자
    private String matCode; //자료구분 키
    private String locationRoom;  //소장자료실
    private String publishDate;  //발행일자
    /**
     * loanCount needs the same parsing before any arithmetic, and a null count stays null here.
     */
    private String loanCount; //대출횟수
    private String publisher;  //출판사
    /**
     * libCode, isbn and libName carry no note. They are held as given, with no check that the code
     * and name match.
     */
    private String libCode;
    private String isbn;
    private String libName;

    /**
     * Getters return the stored reference directly. Since String is immutable, a caller can change
     * this object only through the setters.
     */
    public String getApplicantKey() {
        return applicantKey;
    }

    public String getApplicantName() {
        return applicantName;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getBookKey() {
        return bookKey;
    }

    public String getCallNo() {
        return callNo;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getFormCode() {
        return formCode;
    }

    public String getFurnishBookCancelURL() {
        return furnishBookCancelURL;
    }

    public String getImageUrl() {
        return imageUrl;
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

    public String getLocationRoom() {
        return locationRoom;
    }

    public String getManageCode() {
        return manageCode;
    }

    public String getMatCode() {
        return matCode;
    }

    public String getPrice() {
        return price;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getReason() {
        return reason;
    }

    public String getRegCode() {
        return regCode;
    }

    public String getRegistDate() {
        return registDate;
    }

    public String getSpeciesKey() {
        return speciesKey;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getWorkingStatus() {
        return workingStatus;
    }

    /**
     * Setters accept null and empty strings alike and overwrite whatever was held, so a later
     * partial update can blank a field that was set earlier.
     */
    public void setApplicantKey(String applicantKey) {
        this.applicantKey = applicantKey;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBookKey(String bookKey) {
        this.bookKey = bookKey;
    }

    public void setCallNo(String callNo) {
        this.callNo = callNo;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public void setFurnishBookCancelURL(String furnishBookCancelURL) {
        this.furnishBookCancelURL = furnishBookCancelURL;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public void setLoanCount(String loanCount) {
        this.loanCount = loanCount;
    }

    public void setLocationRoom(String locationRoom) {
        this.locationRoom = locationRoom;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }

    public void setMatCode(String matCode) {
        this.matCode = matCode;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }

    public void setSpeciesKey(String speciesKey) {
        this.speciesKey = speciesKey;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWorkingStatus(String workingStatus) {
        this.workingStatus = workingStatus;
    }
}
