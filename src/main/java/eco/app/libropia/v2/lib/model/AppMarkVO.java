/*
 * Carries ten String values about one book entry in a mutable holder. Each field has a getter that
 * returns it and a setter that overwrites it without validation. All fields start null.
 */
package eco.app.libropia.v2.lib.model;

public class AppMarkVO {
	private String bookAuthor;
	private String bookISBN;
	private String bookPublisher;
	/**
	 * bookPublisherYear is text, so no year range or digit format is enforced; "abc" is stored as
	 * readily as "2001".
	 */
	private String bookPublisherYear;	
	/**
	 * bookThumbnailURL is a plain String, and no URL parsing or image loading happens in this
	 * class.
	 */
	private String bookThumbnailURL;
	private String bookTitle;
	private String callNo;
	/**
	 * This URL is only stored and returned; nothing in this class calls it.
	 */
	private String callNoHistoryDeleteServiceUrl;
	/**
	 * callNoSendPushDate is raw text, so sorting or comparing by it compares characters, not
	 * dates. That matches date order only when every value uses the same fixed-width layout.
	 */
	private String callNoSendPushDate;
	private String libraryBookLocationRoom;

	public String getBookAuthor() {
		return bookAuthor;
	}

	public String getBookISBN() {
		return bookISBN;
	}

	public String getBookPublisher() {
		return bookPublisher;
	}

	public String getBookPublisherYear() {
		return bookPublisherYear;
	}

	public String getBookThumbnailURL() {
		return bookThumbnailURL;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public String getCallNo() {
		return callNo;
	}

	public String getCallNoHistoryDeleteServiceUrl() {
		return callNoHistoryDeleteServiceUrl;
	}

	public String getCallNoSendPushDate() {
		return callNoSendPushDate;
	}

	public String getLibraryBookLocationRoom() {
		return libraryBookLocationRoom;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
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

	public void setBookThumbnailURL(String bookThumbnailURL) {
		this.bookThumbnailURL = bookThumbnailURL;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public void setCallNo(String callNo) {
		this.callNo = callNo;
	}

	public void setCallNoHistoryDeleteServiceUrl(
			String callNoHistoryDeleteServiceUrl) {
		this.callNoHistoryDeleteServiceUrl = callNoHistoryDeleteServiceUrl;
	}

	public void setCallNoSendPushDate(String callNoSendPushDate) {
		this.callNoSendPushDate = callNoSendPushDate;
	}

	public void setLibraryBookLocationRoom(String libraryBookLocationRoom) {
		this.libraryBookLocationRoom = libraryBookLocationRoom;
	}
}
