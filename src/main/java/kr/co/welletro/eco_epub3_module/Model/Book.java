package kr.co.welletro.eco_epub3_module.Model;

/**
 * A downloaded EPUB as the viewer module keeps it: its content id, the folder it is unpacked in,
 * its viewer settings (EpubViewerParam, base64) and its title.
 */
public class Book {

	private String contentId;
	private String rootPath;
	private String bookData;
	private String bookName;

	public Book(String contentId, String rootPath, String bookData, String bookName) {
		this.contentId = contentId;
		this.rootPath = rootPath;
		this.bookData = bookData;
		this.bookName = bookName;
	}

	public String getContentId() {
		return contentId;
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

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
}
