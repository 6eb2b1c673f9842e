/*
 * Mutable holder pairing a search keyword with a library code and a date text; all three are
 * Strings that stay null until set and are never validated.
 */
package eco.app.libropia.v2.lib.booksearch.model;

public class LibBookSearchKeywordVO {
	private String dateText; // 조회 일
	private String keyword; // 검색어
	private String libCode; // 도서관 식별키

	public String getDateText() {
		return dateText;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getLibCode() {
		return libCode;
	}

	public void setDateText(String dateText) {
		this.dateText = dateText;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}
}
