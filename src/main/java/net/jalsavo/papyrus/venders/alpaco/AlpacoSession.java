/*
 * Immutable set of identifiers for the learner's course, read by requests to fill parameters and
 * choose where to send. The five fields tied to system type are stored only when that type is
 * exactly N. For any other value, null included, all five stay null, which is what the request
 * classes check.
 */
package net.jalsavo.papyrus.venders.alpaco;

import java.util.HashMap;

public class AlpacoSession {
	private String mCode;
	private String mSid;
	private int mJucha;
	private int mChasi;
	private int mJindo;
	private String mValidDate;
	private String mSystemType;
	private String mReturnApp;
	private String mRetUrl;
	private String mDivision;
	private String mSeq;

	// Constructors.

	public AlpacoSession(String code, String sid, int jucha, int chasi, int jindo, String validDate,
			String systemType, String returnApp, String retUrl, String division, String seq) {
		this.mCode = code;
		this.mSid = sid;
		this.mJucha = jucha;
		this.mChasi = chasi;
		this.mJindo = jindo;
		this.mValidDate = validDate;
		
		if (systemType != null && systemType.equals("N")) {
			this.mSystemType = systemType;
			this.mReturnApp = returnApp;
			this.mRetUrl = retUrl;
			this.mDivision = division;
			this.mSeq = seq;
		}
	}

	public int getChasi() {
		return mChasi;
	}

	public String getCode() {
		return mCode;
	}
	
	/**
	 * Builds a new map of code, sid, valid date, Jucha and Chasi; Jindo and the system-type fields
	 * are left out.
	 */
	public HashMap<String, Object> getCourse() {
		HashMap<String, Object> course = new HashMap<String, Object>();
		course.put("code", mCode);
		course.put("sid", mSid);
		course.put("valid_date", mValidDate);
		course.put("jucha", mJucha);
		course.put("chasi", mChasi);
		return course;
	}
	
	public String getDivision() {
		return mDivision;
	}
	
	public int getJindo() {
		return mJindo;
	}

	public int getJucha() {
		return mJucha;
	}

	public String getRetUrl() {
		return mRetUrl;
	}
	
	public String getReturnApp() {
		return mReturnApp;
	}
	
	public String getSeq() {
		return mSeq;
	}

	public String getSid() {
		return mSid;
	}
	
	public String getSystemType() {
		return mSystemType;
	}
	
	public String getValidDate() {
		return mValidDate;
	}

}
