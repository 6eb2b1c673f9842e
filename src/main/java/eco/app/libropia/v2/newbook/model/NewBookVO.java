/*
 * Bundles one book's title, author and thumbnail with a start and end period date and a total
 * count, all as plain text fields that are set and read without validation.
 */
package eco.app.libropia.v2.newbook.model;

public class NewBookVO {
	private String bookAuthor;
	private String bookThumbnail;
	private String bookTitle;
	/**
	 * The period bounds are Strings, so nothing here checks that the start comes before the end or
	 * that either one parses as a date.
	 */
	private String endPeriodDate;
	private String startPeriodDate;
	private String totalCount;

	public String getBookAuthor() {
		return this.bookAuthor;
	}
	public String getBookThumbnail() {
		return this.bookThumbnail;
	}
	public String getBookTitle() {
		return this.bookTitle;
	}
	public String getEndPeriodDate() {
		return this.endPeriodDate;
	}
	public String getStartPeriodDate() {
		return this.startPeriodDate;
	}
	public String getTotalCount() {
		return this.totalCount;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public void setBookThumbnail(String bookThumbnail) {
		this.bookThumbnail = bookThumbnail;
	}
	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
	public void setEndPeriodDate(String endPeriodDate) {
		this.endPeriodDate = endPeriodDate;
	}
	public void setStartPeriodDate(String startPeriodDate) {
		this.startPeriodDate = startPeriodDate;
	}
	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}
}
