/*
 * Holds four string values with plain getters and setters and no checks; each getter returns null
 * until its setter has run.
 */
package eco.app.libropia.v2.member.model;

public class LibropiaUserAgreeVO {
	private String userAgreeYn;
	private String serviceUseAgreement;
	private String privateInfoPolicy;
	/**
	 * The field name is capitalized, so setLocationInfoPolicy assigns it without this. because the
	 * parameter name differs in case.
	 */
	private String LocationInfoPolicy;

	public String getLocationInfoPolicy() {
		return LocationInfoPolicy;
	}

	public String getPrivateInfoPolicy() {
		return privateInfoPolicy;
	}

	public String getServiceUseAgreement() {
		return serviceUseAgreement;
	}

	public String getUserAgreeYn() {
		return userAgreeYn;
	}

	public void setLocationInfoPolicy(String locationInfoPolicy) {
		LocationInfoPolicy = locationInfoPolicy;
	}

	public void setPrivateInfoPolicy(String privateInfoPolicy) {
		this.privateInfoPolicy = privateInfoPolicy;
	}

	public void setServiceUseAgreement(String serviceUseAgreement) {
		this.serviceUseAgreement = serviceUseAgreement;
	}

	public void setUserAgreeYn(String userAgreeYn) {
		this.userAgreeYn = userAgreeYn;
	}
}
