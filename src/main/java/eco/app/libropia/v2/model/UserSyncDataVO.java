/*
 * A mutable holder of twenty-six values: twenty-five strings and one list of LibIconsVO. Each
 * value has a getter and a setter that store and return it unchanged. No field is checked,
 * defaulted or derived from another, so every getter returns null until its setter has run. Fields
 * whose names end in Yn are kept as strings, so callers compare text rather than booleans.
 */
package eco.app.libropia.v2.model;

import eco.app.libropia.v2.lib.model.LibIconsVO;

import java.util.ArrayList;

public class UserSyncDataVO {
	/**
	 * The field name is capitalized, so setDisplayType assigns it without this. because the
	 * parameter name differs in case.
	 */
	private String DisplayType;
	private String libCode;
	private String libId;
	private String libPw;
	/**
	 * Both coordinates are stored as strings, and nothing here parses them, so a malformed value
	 * shows up only where a caller converts it.
	 */
	private String libLatitude;
	private String libLongitude;
	private String libName;
	private String libUserNo;
	private String isSeatServiceYn;
	/**
	 * The setter stores the list reference it is given and the getter returns that same reference,
	 * so changes made to the list through either are seen by every holder of it; null is accepted.
	 */
	private ArrayList<LibIconsVO> libIconList;
	private String baseLibraryYn;
	private String isJoinYn;
	private String isEbookServiceYn;
	private String certifyYn;
	private String certifyKindId;
	private String isUnitedYn;
	private String isSearchYn;
	private String isEbookCertifyYn;
	private String isWifiCertifyYn;
	private String ebookUserId;
	private String ebookUserPw;
	private String isSmartLibYn;
	private String isKyoboEbookUseYn;
	private String isAssocMemberUseYn;
	private String isSmsAuthUseYn;
	private String isTempCardUseYn;

	public String getBaseLibraryYn() {
		return baseLibraryYn;
	}

	public String getCertifyKindId() {
		return certifyKindId;
	}

	public String getCertifyYn() {
		return certifyYn;
	}

	public String getDisplayType() {
		return DisplayType;
	}

	public String getEbookUserId() {
		return ebookUserId;
	}

	public String getEbookUserPw() {
		return ebookUserPw;
	}

	public String getIsAssocMemberUseYn() {
		return isAssocMemberUseYn;
	}

	public String getIsEbookCertifyYn() {
		return isEbookCertifyYn;
	}

	public String getIsEbookServiceYn() {
		return isEbookServiceYn;
	}

	public String getIsJoinYn() {
		return isJoinYn;
	}

	public String getIsKyoboEbookUseYn() {
		return isKyoboEbookUseYn;
	}

	public String getIsSearchYn() {
		return isSearchYn;
	}

	public String getIsSeatServiceYn() {
		return isSeatServiceYn;
	}

	public String getIsSmartLibYn() {
		return isSmartLibYn;
	}

	public String getIsSmsAuthUseYn() {
		return isSmsAuthUseYn;
	}

	public String getIsTempCardUseYn() {
		return isTempCardUseYn;
	}

	public String getIsUnitedYn() {
		return isUnitedYn;
	}

	public String getIsWifiCertifyYn() {
		return isWifiCertifyYn;
	}

	public String getLibCode() {
		return libCode;
	}

	public ArrayList<LibIconsVO> getLibIconList() {
		return libIconList;
	}

	public String getLibId() {
		return libId;
	}

	public String getLibLatitude() {
		return libLatitude;
	}

	public String getLibLongitude() {
		return libLongitude;
	}

	public String getLibName() {
		return libName;
	}

	public String getLibPw() {
		return libPw;
	}

	public String getLibUserNo() {
		return libUserNo;
	}

	public void setBaseLibraryYn(String baseLibraryYn) {
		this.baseLibraryYn = baseLibraryYn;
	}

	public void setCertifyKindId(String certifyKindId) {
		this.certifyKindId = certifyKindId;
	}

	public void setCertifyYn(String certifyYn) {
		this.certifyYn = certifyYn;
	}

	public void setDisplayType(String displayType) {
		DisplayType = displayType;
	}

	public void setEbookUserId(String ebookUserId) {
		this.ebookUserId = ebookUserId;
	}

	public void setEbookUserPw(String ebookUserPw) {
		this.ebookUserPw = ebookUserPw;
	}

	public void setIsAssocMemberUseYn(String isAssocMemberUseYn) {
		this.isAssocMemberUseYn = isAssocMemberUseYn;
	}

	public void setIsEbookCertifyYn(String isEbookCertifyYn) {
		this.isEbookCertifyYn = isEbookCertifyYn;
	}

	public void setIsEbookServiceYn(String isEbookServiceYn) {
		this.isEbookServiceYn = isEbookServiceYn;
	}

	public void setIsJoinYn(String isJoinYn) {
		this.isJoinYn = isJoinYn;
	}

	public void setIsKyoboEbookUseYn(String isKyoboEbookUseYn) {
		this.isKyoboEbookUseYn = isKyoboEbookUseYn;
	}

	public void setIsSearchYn(String isSearchYn) {
		this.isSearchYn = isSearchYn;
	}

	public void setIsSeatServiceYn(String isSeatServiceYn) {
		this.isSeatServiceYn = isSeatServiceYn;
	}

	public void setIsSmartLibYn(String isSmartLibYn) {
		this.isSmartLibYn = isSmartLibYn;
	}

	public void setIsSmsAuthUseYn(String isSmsAuthUseYn) {
		this.isSmsAuthUseYn = isSmsAuthUseYn;
	}

	public void setIsTempCardUseYn(String isTempCardUseYn) {
		this.isTempCardUseYn = isTempCardUseYn;
	}

	public void setIsUnitedYn(String isUnitedYn) {
		this.isUnitedYn = isUnitedYn;
	}

	public void setIsWifiCertifyYn(String isWifiCertifyYn) {
		this.isWifiCertifyYn = isWifiCertifyYn;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public void setLibIconList(ArrayList<LibIconsVO> libIconList) {
		this.libIconList = libIconList;
	}

	public void setLibId(String libId) {
		this.libId = libId;
	}

	public void setLibLatitude(String libLatitude) {
		this.libLatitude = libLatitude;
	}

	public void setLibLongitude(String libLongitude) {
		this.libLongitude = libLongitude;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}

	public void setLibPw(String libPw) {
		this.libPw = libPw;
	}

	/**
	 * As with every setter here, null is accepted and the earlier value is overwritten without any
	 * check.
	 */
	public void setLibUserNo(String libUserNo) {
		this.libUserNo = libUserNo;
	}
}
