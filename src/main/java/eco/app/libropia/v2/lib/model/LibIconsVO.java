/*
 * Describes one menu entry as a mutable holder of twelve String fields and one Drawable. Each
 * field has a direct getter and setter, and the setters neither validate nor copy what they are
 * given. Nothing links fields to each other, so a caller must set each one it later reads.
 */
package eco.app.libropia.v2.lib.model;

import android.graphics.drawable.Drawable;

/** 
 * 도서관 서비스 메뉴 (메인 아이콘) 정보
 */
public class LibIconsVO {
	//서비스 코드
	private String appLinkType;
	
	//인증 여부
	private String certifyYN;
	
	//자료결과 연동 정보
	private String dataLinkageInfo;
	
	//아이콘 이미지
	private Drawable iconImage;
	
	//도서관 코드
	private String libCode;
	
	//메뉴 설명
	private String menuDesc;
	
	//메뉴 아이콘 ID
	private String menuIconId;
	
	//메뉴 ID
	private String menuId;
	
	//메뉴 순번
	private String menuSeq;
	
	//메뉴노출 타입
	private String menuShowingType;
	
	//로그인 필요 여부
	private String needCertify;
	
	//연결 페이지명
	private String pageLinkPath;
	
	/**
	 * tempImageName is independent of iconImage, so setting one never fills in the other.
	 */
	private String tempImageName;

	public String getAppLinkType() {
		return appLinkType;
	}

	/**
	 * certifyYN and needCertify are two unrelated fields here, and updating one does not change
	 * the other.
	 */
	public String getCertifyYN() {
		return certifyYN;
	}

	public String getDataLinkageInfo() {
		return dataLinkageInfo;
	}

	/**
	 * Returns the very Drawable instance that was set. Changing its bounds or alpha therefore
	 * affects every place that shares this object.
	 */
	public Drawable getIconImage() {
		return iconImage;
	}

	public String getLibCode() {
		return libCode;
	}

	public String getMenuDesc() {
		return menuDesc;
	}

	public String getMenuIconId() {
		return menuIconId;
	}

	public String getMenuId() {
		return menuId;
	}

	/**
	 * menuSeq is a String, so ordering entries by it compares text: "10" sorts before "9" unless
	 * the caller parses it to a number first.
	 */
	public String getMenuSeq() {
		return menuSeq;
	}

	public String getMenuShowingType() {
		return menuShowingType;
	}

	public String getNeedCertify() {
		return needCertify;
	}

	public String getPageLinkPath() {
		return pageLinkPath;
	}

	public String getTempImageName() {
		return tempImageName;
	}

	public void setAppLinkType(String appLinkType) {
		this.appLinkType = appLinkType;
	}

	public void setCertifyYN(String certifyYN) {
		this.certifyYN = certifyYN;
	}

	public void setDataLinkageInfo(String dataLinkageInfo) {
		this.dataLinkageInfo = dataLinkageInfo;
	}

	public void setIconImage(Drawable iconImage) {
		this.iconImage = iconImage;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public void setMenuDesc(String menuDesc) {
		this.menuDesc = menuDesc;
	}

	public void setMenuIconId(String menuIconId) {
		this.menuIconId = menuIconId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public void setMenuSeq(String menuSeq) {
		this.menuSeq = menuSeq;
	}

	public void setMenuShowingType(String menuShowingType) {
		this.menuShowingType = menuShowingType;
	}

	public void setNeedCertify(String needCertify) {
		this.needCertify = needCertify;
	}

	public void setPageLinkPath(String pageLinkPath) {
		this.pageLinkPath = pageLinkPath;
	}

	/**
	 * This setter stores the name as given, with no check that a matching image exists.
	 */
	public void setTempImageName(String tempImageName) {
		this.tempImageName = tempImageName;
	}
	
	
	
}
