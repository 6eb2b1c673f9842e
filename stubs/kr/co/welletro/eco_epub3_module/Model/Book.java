// Stand-in for the welletro epub3 viewer module (not served): a book row of the viewer's database.
package kr.co.welletro.eco_epub3_module.Model;

public class Book {

	private long contentId;
	private String bookId;
	private String bookName;
	private String rootPath;
	private String bookData;

	public Book(long contentId, String bookId, String bookName, String rootPath, String bookData) {
		this.contentId = contentId;
		this.bookId = bookId;
		this.bookName = bookName;
		this.rootPath = rootPath;
		this.bookData = bookData;
	}

	public long getContentId() {
		return contentId;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getRootPath() {
		return rootPath;
	}

	public String getBookData() {
		return bookData;
	}

	public void setBookData(String bookData) {
		this.bookData = bookData;
	}
}
