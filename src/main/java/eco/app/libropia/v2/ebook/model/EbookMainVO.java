/*
 * Holds the URLs for the e-book main screen: a map of library info objects keyed by string, plus
 * three search URLs. It only stores and returns the values, with no checks.
 */
package eco.app.libropia.v2.ebook.model;

import java.util.HashMap;

public class EbookMainVO {

	// 유통사별 URL 리스트
	private HashMap<String, EbookLibInfoVO> libmap;
	// 보유도서 URL
	private String urlMyLib;
	// 보유도서 전체 URL
	private String urlMyLibTotalSearch;
	// 전체 전자책 URL
	private String urlTotalSearch;
	
	public HashMap<String, EbookLibInfoVO> getLibmap() {
		return this.libmap;
	}
	
	public String getUrlMyLib() {
		return this.urlMyLib;
	}
	
	public String getUrlMyLibTotalSearch() {
		return this.urlMyLibTotalSearch;
	}
	
	public String getUrlTotalSearch() {
		return this.urlTotalSearch;
	}
	
	/**
	 * Stores the caller's map itself, not a copy, so later changes made through either reference
	 * are seen by getLibmap.
	 */
	public void setLibmap(HashMap<String, EbookLibInfoVO> libmap) {
		this.libmap = libmap;
	}
	
	public void setUrlMyLib(String urlMyLib) {
		this.urlMyLib = urlMyLib;
	}
	
	public void setUrlMyLibTotalSearch(String urlMyLibTotalSearch) {
		this.urlMyLibTotalSearch = urlMyLibTotalSearch;
	}
	
	public void setUrlTotalSearch(String urlTotalSearch) {
		this.urlTotalSearch = urlTotalSearch;
	}
}
