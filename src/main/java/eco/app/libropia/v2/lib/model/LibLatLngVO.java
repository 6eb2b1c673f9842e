/*
 * Holds one library's code, name, coordinates and five Yn flags as nine String fields with plain
 * getters and setters. No field is checked or converted, and each starts null.
 */
package eco.app.libropia.v2.lib.model;

public class LibLatLngVO {
	/**
	 * The five ...Yn fields are Strings, not booleans, so readers compare them as text. A value
	 * with different case or spacing does not match.
	 */
	private String isEbookServiceYn;
	private String isJoinYn;
	private String isSearchYn;
	private String isSeatServiceYn;
	private String isUnitedYn;
	private String libraryCode;
	/**
	 * Coordinates are stored as text and must be parsed by the caller. Double.parseDouble("37.5")
	 * gives 37.5, but null or empty text throws when parsed.
	 */
	private String libraryLatitude;
	private String libraryLongitude;
	private String libraryName;

	public String getIsEbookServiceYn() {
		return isEbookServiceYn;
	}

	public String getIsJoinYn() {
		return isJoinYn;
	}

	public String getIsSearchYn() {
		return isSearchYn;
	}

	public String getIsSeatServiceYn() {
		return isSeatServiceYn;
	}

	public String getIsUnitedYn() {
		return isUnitedYn;
	}

	public String getLibraryCode() {
		return libraryCode;
	}

	public String getLibraryLatitude() {
		return libraryLatitude;
	}

	public String getLibraryLongitude() {
		return libraryLongitude;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setIsEbookServiceYn(String isEbookServiceYn) {
		this.isEbookServiceYn = isEbookServiceYn;
	}

	public void setIsJoinYn(String isJoinYn) {
		this.isJoinYn = isJoinYn;
	}

	public void setIsSearchYn(String isSearchYn) {
		this.isSearchYn = isSearchYn;
	}

	public void setIsSeatServiceYn(String isSeatServiceYn) {
		this.isSeatServiceYn = isSeatServiceYn;
	}

	public void setIsUnitedYn(String isUnitedYn) {
		this.isUnitedYn = isUnitedYn;
	}

	public void setLibraryCode(String libraryCode) {
		this.libraryCode = libraryCode;
	}

	public void setLibraryLatitude(String libraryLatitude) {
		this.libraryLatitude = libraryLatitude;
	}

	public void setLibraryLongitude(String libraryLongitude) {
		this.libraryLongitude = libraryLongitude;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}
	
	
}
