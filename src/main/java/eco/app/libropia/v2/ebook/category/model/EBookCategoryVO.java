/*
 * A plain data holder for one e-book category, filled through setters and read through getters.
 * Nothing beyond Java's defaults is applied: strings start null, the class starts at 0 and open
 * starts false.
 */
package eco.app.libropia.v2.ebook.category.model;

/**
 * 전자책 분류 (categoryClass 1: 상위 분류, 2: 하위 분류; open: 하위 분류가 펼쳐짐)
 */
public class EBookCategoryVO {
	private String id;
	private String title;
	private String summary;
	private String thumbnail;
	private String platformType;
	private String subCategoryUrl;
	private String ebookListUrl;
	/**
	 * This stays 0 until it is set, which is neither the upper class (1) nor the lower class (2).
	 */
	private int categoryClass;
	/**
	 * It starts false, meaning not expanded, until setOpen(true) is called.
	 */
	private boolean open;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPlatformType() {
		return platformType;
	}

	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}

	public String getSubCategoryUrl() {
		return subCategoryUrl;
	}

	public void setSubCategoryUrl(String subCategoryUrl) {
		this.subCategoryUrl = subCategoryUrl;
	}

	public String getEbookListUrl() {
		return ebookListUrl;
	}

	public void setEbookListUrl(String ebookListUrl) {
		this.ebookListUrl = ebookListUrl;
	}

	public int getCategoryClass() {
		return categoryClass;
	}

	public void setCategoryClass(int categoryClass) {
		this.categoryClass = categoryClass;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
