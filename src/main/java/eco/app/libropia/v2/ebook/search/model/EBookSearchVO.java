/*
 * Plain data holder for one e-book search result: catalogue fields such as title, author,
 * publisher and platform, the loan and reservation state, and per-library details in libInfo. Each
 * field is read and written only through its own getter and setter, with no checks or conversion,
 * so values come back exactly as the caller stored them.
 */
package eco.app.libropia.v2.ebook.search.model;

import eco.app.libropia.v2.ebook.model.EbookInfoVO;

import java.util.ArrayList;

public class EBookSearchVO {
	private String id;					//도서코드
	private String comcode;					//플랫폼코드
	private String fileType;					//파일타입
	private String author;					//저자명
	private String publisher;					//출판사
	private String platform_type;					//플랫폼
	private String title;					//도서명
	private String lendingFlag;					//대출가능여부
	private String reserveFlag;                		//예약가능여부
	/**
	 * The counts and flags are kept as strings as given by the caller; nothing in this class
	 * parses or validates them.
	 */
	private String reserveCount;                   		//예약건수
	private String lentCount;                      		//대출건수
	private String thumbnail;							//썸네일
	/**
	 * Starts false (collapsed); every other field starts null until its setter is called.
	 */
	private boolean open = false; 								//true : 열림, false : 닫힘
	private ArrayList <EbookInfoVO> libInfo = null ;		// 도서관 정보
	private String volumnCount; 						//권수
	
	
	
	public String getId() {
		return id;
	}
	public String getComcode() {
		return comcode;
	}
	public String getAuthor() {
		return author;
	}
	public String getPublisher() {
		return publisher;
	}
	public String getPlatform_type() {
		return platform_type;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getLendingFlag() {
		return lendingFlag;
	}
	public String getReserveFlag() {
		return reserveFlag;
	}
	public String getReserveCount() {
		return reserveCount;
	}
	public String getLentCount() {
		return lentCount;
	}
	public String getThumbnail() {
		return thumbnail;
	}

	public boolean isOpen() {
		return open;
	}

	public String getFileType() {
		return fileType;
	}
	/**
	 * Returns the stored list itself, so changes made through the returned list show up in this
	 * object.
	 */
	public ArrayList<EbookInfoVO> getLibInfo() {
		return libInfo;
	}
	public String getVolumnCount() {
		return volumnCount;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setComcode(String comcode) {
		this.comcode = comcode;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public void setPlatform_type(String platform_type) {
		this.platform_type = platform_type;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setLendingFlag(String lendingFlag) {
		this.lendingFlag = lendingFlag;
	}
	public void setReserveFlag(String reserveFlag) {
		this.reserveFlag = reserveFlag;
	}
	public void setReserveCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}
	public void setLentCount(String lentCount) {
		this.lentCount = lentCount;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	/**
	 * Stores the caller's list reference as is; null is accepted and is also the initial value.
	 */
	public void setLibInfo(ArrayList<EbookInfoVO> libInfo) {
		this.libInfo = libInfo;
	}
	public void setVolumnCount(String volumnCount) {
		this.volumnCount = volumnCount;
	}
	
	
}
