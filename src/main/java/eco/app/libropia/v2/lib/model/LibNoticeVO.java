/*
 * A plain data holder for one library notice. Every field is a String that is stored and returned
 * as is, so dates and the display-order value arrive unparsed.
 */
package eco.app.libropia.v2.lib.model;

/**
 * 도서관 공지 (제목, 내용, 이미지, 표시 방식, 게시 기간)
 */
public class LibNoticeVO {
	private String title;
	private String content;
	private String imageUrl;
	private String viewSort;
	/**
	 * Start and end dates are kept as text; nothing here compares or validates them.
	 */
	private String startDate;
	private String endDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getViewSort() {
		return viewSort;
	}

	public void setViewSort(String viewSort) {
		this.viewSort = viewSort;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
