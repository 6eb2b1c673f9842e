/*
 * Holds one library entry as five independent String properties, each read and written through a
 * plain getter and setter pair; LibBookDetailMuinVO keeps a list of these entries.
 */
package eco.app.libropia.v2.lib.detail.model;

public class LibBookDetailLibsVO {
	/**
	 * Every field starts as null and no setter checks or trims its input, so a getter returns null
	 * for any property whose setter has not yet run.
	 */
	private String illGroupNo;
	private String libKey;
	private String libName;
	private String noticeDisplayYN;
	private String wishBookNotice;
	
	public LibBookDetailLibsVO() {
		super();
	}

	public String getIllGroupNo() {
		return illGroupNo;
	}
	public void setIllGroupNo(String illGroupNo) {
		this.illGroupNo = illGroupNo;
	}
	public String getLibKey() {
		return libKey;
	}
	public void setLibKey(String libKey) {
		this.libKey = libKey;
	}
	public String getLibName() {
		return libName;
	}
	public void setLibName(String libName) {
		this.libName = libName;
	}
	
	public String getNoticeDisplayYN() {
    return noticeDisplayYN;
  }

  public void setNoticeDisplayYN(String noticeDisplayYN) {
    this.noticeDisplayYN = noticeDisplayYN;
  }

  public String getWishBookNotice() {
    return wishBookNotice;
  }

  public void setWishBookNotice(String wishBookNotice) {
    this.wishBookNotice = wishBookNotice;
  }
}
