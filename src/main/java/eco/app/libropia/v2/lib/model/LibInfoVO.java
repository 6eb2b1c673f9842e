package eco.app.libropia.v2.lib.model;

/**
 * Information about one library. The Yn flags are Strings, so an unset flag is null and callers
 * must allow for null when comparing. The primitive fields distanceRange, isFirstData and
 * lastUseLib start at 0 and false instead.
 */
public class LibInfoVO {
	
	private String addUrl;
	
	private String certifyId;
	/**
	 * The field name is capitalized, but getDisplayType and setDisplayType expose it as the
	 * property displayType.
	 */
	private String DisplayType;
	private String distanceDetail;
	/**
	 * An int that stays 0 when never set. The textual distance is kept separately in
	 * distanceDetail, and nothing here keeps the two in step.
	 */
	private int distanceRange;
	/**
	 * The accessors are isFirstData and setFirstData, so by bean naming the property is firstData,
	 * not isFirstData.
	 */
	private boolean isFirstData;
	private String isAssocMemberYn;
	private String isEbookCertifyYn;
	private String isSmartLibUse;
	private String isSmsAuthUseYn;
	private String isTempCardUseYn;
	private String isWifiCertifyYn;
	
	/**
	 * isLastUseLib and setLastUseLib give the property lastUseLib; it stays false until set.
	 */
	private boolean lastUseLib;
	
	/**
	 * Coordinates are kept as text. They must be parsed, for example with Double.parseDouble,
	 * before any distance math, and that call throws on a null or malformed value.
	 */
	private String latitude;
	private String libCode;
	private String libName;
	private String longitude;
	private String ynAgree;
	private String ynBookSearch;
	
	///가입여부 
	private String ynCertify;
	private String ynEbook;
	private String ynSeat;
	private String ynUnited;


	/**
	 * @return the addUrl
	 */
	public String getAddUrl() {
		return addUrl;
	}
	

	/**
	 * @return the certifyId
	 */
	public String getCertifyId() {
		return certifyId;
	}


	/**
	 * @return the displayType
	 */
	public String getDisplayType() {
		return DisplayType;
	}

	/**
	 * @return the distanceDetail
	 */
	public String getDistanceDetail() {
		return distanceDetail;
	}


	/**
	 * @return the distanceRange
	 */
	public int getDistanceRange() {
		return distanceRange;
	}




	public String getIsAssocMemberYn() {
		return isAssocMemberYn;
	}


	public String getIsEbookCertifyYn() {
		return isEbookCertifyYn;
	}


	public String getIsSmartLibUse() {
		return isSmartLibUse;
	}


	/**
	 * @return the isSmsAuthUseYn
	 */
	public String getIsSmsAuthUseYn() {
		return isSmsAuthUseYn;
	}


	/**
	 * @return the isTempCardUseYn
	 */
	public String getIsTempCardUseYn() {
		return isTempCardUseYn;
	}


	/**
	 * @return the isWifiCertifyYn
	 */
	public String getIsWifiCertifyYn() {
		return isWifiCertifyYn;
	}


	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return latitude;
	}


	/**
	 * @return the libCode
	 */
	public String getLibCode() {
		return libCode;
	}


	/**
	 * @return the libName
	 */
	public String getLibName() {
		return libName;
	}


	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return longitude;
	}


	public String getYnAgree() {
		return ynAgree;
	}


	public String getYnBookSearch() {
		return ynBookSearch;
	}


	public String getYnCertify() {
		return ynCertify;
	}


	public String getYnEbook() {
		return ynEbook;
	}


	public String getYnSeat() {
		return ynSeat;
	}


	public String getYnUnited() {
		return ynUnited;
	}


	/**
	 * @return the isFirstData
	 */
	public boolean isFirstData() {
		return isFirstData;
	}


	/**
	 * @return the lastUseLib
	 */
	public boolean isLastUseLib() {
		return lastUseLib;
	}


	/**
	 * @param addUrl the addUrl to set
	 */
	public void setAddUrl(String addUrl) {
		this.addUrl = addUrl;
	}


	/**
	 * @param certifyId the certifyId to set
	 */
	public void setCertifyId(String certifyId) {
		this.certifyId = certifyId;
	}


	public void setDisplayType(String displayType) {
		DisplayType = displayType;
	}


	/**
	 * @param distanceDetail the distanceDetail to set
	 */
	public void setDistanceDetail(String distanceDetail) {
		this.distanceDetail = distanceDetail;
	}


	/**
	 * @param distanceRange the distanceRange to set
	 */
	public void setDistanceRange(int distanceRange) {
		this.distanceRange = distanceRange;
	}


	/**
	 * @param isFirstData the isFirstData to set
	 */
	public void setFirstData(boolean isFirstData) {
		this.isFirstData = isFirstData;
	}


	public void setIsAssocMemberYn(String isAssocMemberYn) {
		this.isAssocMemberYn = isAssocMemberYn;
	}


	public void setIsEbookCertifyYn(String isEbookCertifyYn) {
		this.isEbookCertifyYn = isEbookCertifyYn;
	}


	public void setIsSmartLibUse(String isSmartLibUse) {
		this.isSmartLibUse = isSmartLibUse;
	}


	/**
	 * @param isSmsAuthUseYn the isSmsAuthUseYn to set
	 */
	public void setIsSmsAuthUseYn(String isSmsAuthUseYn) {
		this.isSmsAuthUseYn = isSmsAuthUseYn;
	}


	/**
	 * @param isTempCardUseYn the isTempCardUseYn to set
	 */
	public void setIsTempCardUseYn(String isTempCardUseYn) {
		this.isTempCardUseYn = isTempCardUseYn;
	}


	/**
	 * @param isWifiCertifyYn the isWifiCertifyYn to set
	 */
	public void setIsWifiCertifyYn(String isWifiCertifyYn) {
		this.isWifiCertifyYn = isWifiCertifyYn;
	}


	/**
	 * @param lastUseLib the lastUseLib to set
	 */
	public void setLastUseLib(boolean lastUseLib) {
		this.lastUseLib = lastUseLib;
	}


	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}


	/**
	 * @param libCode the libCode to set
	 */
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}


	/**
	 * @param libName the libName to set
	 */
	public void setLibName(String libName) {
		this.libName = libName;
	}


	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}


	public void setYnAgree(String ynAgree) {
		this.ynAgree = ynAgree;
	}


	public void setYnBookSearch(String ynBookSearch) {
		this.ynBookSearch = ynBookSearch;
	}


	public void setYnCertify(String ynCertify) {
		this.ynCertify = ynCertify;
	}


	public void setYnEbook(String ynEbook) {
		this.ynEbook = ynEbook;
	}


	public void setYnSeat(String ynSeat) {
		this.ynSeat = ynSeat;
	}


	public void setYnUnited(String ynUnited) {
		this.ynUnited = ynUnited;
	}

	
	
	

	
	
}
