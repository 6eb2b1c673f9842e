/*
 * Holds the detail fields of one new book as a plain mutable bean: every field starts null (the
 * star point starts at 0.0), each setter stores its argument as given with no checks or
 * conversion, and each getter returns the stored value. Counts such as comments, favorites and
 * reviews are kept as text, so callers that need numbers must parse them and handle null or
 * non-numeric values themselves.
 */
package eco.app.libropia.v2.newbook.model;

public class NewBookDetailVO {
	private String aladinUrl;
	private String bookAbstracts;
	private String bookAuthor;
	private String bookAuthorIntro;
	/**
	 * Kept as a String like the other counts in this class; comparing two counts as text would
	 * order "10" before "9", so parse them before comparing.
	 */
	private String bookCommentCount;
	private String bookContents;
	private String bookISBN;
	private String bookPublisher;
	private String bookPublisherYear;
	/**
	 * The only numeric field; as a primitive float it cannot be null and reads 0.0 until set, so
	 * an unset rating cannot be told apart from a real zero.
	 */
	private float bookStarPoint;
	private String bookThumbnailURL;
	private String bookTitle;
	private String favoriteCount;
	private String regDate;
	private String reviewsCount;
	private String saveInfo;

	public String getAladinUrl() {
		return this.aladinUrl;
	}
	public String getBookAbstracts() {
		return this.bookAbstracts;
	}
	public String getBookAuthor() {
		return this.bookAuthor;
	}
	public String getBookAuthorIntro() {
		return this.bookAuthorIntro;
	}
	public String getBookCommentCount() {
		return this.bookCommentCount;
	}
	public String getBookContents() {
		return this.bookContents;
	}
	public String getBookISBN() {
		return this.bookISBN;
	}
	public String getBookPublisher() {
		return this.bookPublisher;
	}
	public String getBookPublisherYear() {
		return this.bookPublisherYear;
	}
	public float getBookStarPoint() {
		return this.bookStarPoint;
	}
	public String getBookThumbnailURL() {
		return this.bookThumbnailURL;
	}
	public String getBookTitle() {
		return this.bookTitle;
	}
	public String getFavoriteCount() {
		return this.favoriteCount;
	}
	public String getRegDate() {
		return this.regDate;
	}
	public String getReviewsCount() {
		return this.reviewsCount;
	}
	public String getSaveInfo() {
		return this.saveInfo;
	}
	public void setAladinUrl(String aladinUrl) {
		this.aladinUrl = aladinUrl;
	}
	public void setBookAbstracts(String bookAbstracts) {
		this.bookAbstracts = bookAbstracts;
	}
	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public void setBookAuthorIntro(String bookAuthorIntro) {
		this.bookAuthorIntro = bookAuthorIntro;
	}
	public void setBookCommentCount(String bookCommentCount) {
		this.bookCommentCount = bookCommentCount;
	}
	public void setBookContents(String bookContents) {
		this.bookContents = bookContents;
	}
	public void setBookISBN(String bookISBN) {
		this.bookISBN = bookISBN;
	}
	public void setBookPublisher(String bookPublisher) {
		this.bookPublisher = bookPublisher;
	}
	public void setBookPublisherYear(String bookPublisherYear) {
		this.bookPublisherYear = bookPublisherYear;
	}
	/**
	 * Stores the value unchanged; no range is enforced, so negative or NaN ratings pass through.
	 */
	public void setBookStarPoint(float bookStarPoint) {
		this.bookStarPoint = bookStarPoint;
	}
	public void setBookThumbnailURL(String bookThumbnailURL) {
		this.bookThumbnailURL = bookThumbnailURL;
	}
	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
	public void setFavoriteCount(String favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
	public void setReviewsCount(String reviewsCount) {
		this.reviewsCount = reviewsCount;
	}
	public void setSaveInfo(String saveInfo) {
		this.saveInfo = saveInfo;
	}
}
