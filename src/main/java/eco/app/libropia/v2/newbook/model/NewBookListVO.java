/*
 * Carries the summary fields of one new book for a list as a mutable bean whose getters and
 * setters read and write the fields directly with no checks, so every field is null until it is
 * set.
 */
package eco.app.libropia.v2.newbook.model;

public class NewBookListVO {
	private String bookAuthor;
	private String bookIsbn;
	/**
	 * The publication date is held as text with no format enforced here, so sorting or comparing
	 * entries by it depends on the format the caller supplies.
	 */
	private String bookPublishDate;
	private String bookPublisher;
	private String bookThumbnail;
	private String bookTitle;
	private String regDate;

	public String getBookAuthor() {
		return this.bookAuthor;
	}
	public String getBookIsbn() {
		return this.bookIsbn;
	}
	public String getBookPublishDate() {
		return this.bookPublishDate;
	}
	public String getBookPublisher() {
		return this.bookPublisher;
	}
	public String getBookThumbnail() {
		return this.bookThumbnail;
	}
	public String getBookTitle() {
		return this.bookTitle;
	}
	public String getRegDate() {
		return this.regDate;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public void setBookIsbn(String bookIsbn) {
		this.bookIsbn = bookIsbn;
	}
	public void setBookPublishDate(String bookPublishDate) {
		this.bookPublishDate = bookPublishDate;
	}
	public void setBookPublisher(String bookPublisher) {
		this.bookPublisher = bookPublisher;
	}
	public void setBookThumbnail(String bookThumbnail) {
		this.bookThumbnail = bookThumbnail;
	}
	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
}
