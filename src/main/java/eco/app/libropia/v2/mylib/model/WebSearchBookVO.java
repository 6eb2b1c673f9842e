/*
 * A plain data holder for one web search result, with one getter and one setter per field and no
 * logic.
 */
package eco.app.libropia.v2.mylib.model;

/**
 * 웹 검색 도서 (표지, 제목, 저자, 출판사, 출판년도, 가격, ISBN, 상세 서비스 URL)
 */
public class WebSearchBookVO {
	private String title;
	private String author;
	private String publisher;
	/**
	 * Year and price are Strings, so any number formatting or arithmetic is left to whoever reads
	 * them.
	 */
	private String publishYear;
	private String price;
	/**
	 * Keeping the ISBN as text preserves leading zeros and hyphens.
	 */
	private String isbn;
	private String thumbnailUrl;
	/**
	 * Every field starts null until it is set.
	 */
	private String webSearchDetailServiceURL;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublishYear() {
		return publishYear;
	}

	public void setPublishYear(String publishYear) {
		this.publishYear = publishYear;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getWebSearchDetailServiceURL() {
		return webSearchDetailServiceURL;
	}

	public void setWebSearchDetailServiceURL(String webSearchDetailServiceURL) {
		this.webSearchDetailServiceURL = webSearchDetailServiceURL;
	}
}
