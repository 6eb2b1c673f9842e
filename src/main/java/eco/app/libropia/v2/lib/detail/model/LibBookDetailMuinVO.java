/*
 * Groups a button label, a guide text with its display flag, a phone number and a list of
 * LibBookDetailLibsVO entries into one mutable object filled through setters.
 */
package eco.app.libropia.v2.lib.detail.model;

import java.util.ArrayList;

public class LibBookDetailMuinVO {
	private String btnName;
	/**
	 * Null until setLibList runs; the setter stores the caller's list reference and the getter
	 * hands back that same list, so changes made through either side show in this object.
	 */
	private ArrayList<LibBookDetailLibsVO> libList;
	private String userGuide;
	private String userGuideDiplayYn;
	private String userPhoneNum;
	
	public LibBookDetailMuinVO() {
		super();
	}

	public String getBtnName() {
		return btnName;
	}

	public void setBtnName(String btnName) {
		this.btnName = btnName;
	}

	public ArrayList<LibBookDetailLibsVO> getLibList() {
		return libList;
	}

	public void setLibList(ArrayList<LibBookDetailLibsVO> libList) {
		this.libList = libList;
	}
	
	public String getUserGuide() {
		return userGuide;
	}

	public void setUserGuide(String userGuide) {
		this.userGuide = userGuide;
	}

	public String getUserGuideDiplayYn() {
		return userGuideDiplayYn;
	}

	public void setUserGuideDiplayYn(String userGuideDiplayYn) {
		this.userGuideDiplayYn = userGuideDiplayYn;
	}

	public String getUserPhoneNum() {
		return userPhoneNum;
	}

	public void setUserPhoneNum(String userPhoneNum) {
		this.userPhoneNum = userPhoneNum;
	}
}
