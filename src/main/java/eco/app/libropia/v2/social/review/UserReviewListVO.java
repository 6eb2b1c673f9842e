/*
 * A plain data holder for one review entry. It holds the user's id, names, sex and image, an
 * activity id, a log text with its date, and a star rating, all reached through plain accessors.
 */
package eco.app.libropia.v2.social.review;

/***********************
 *    리뷰 항목
 *
 ***********************/
public class UserReviewListVO {
	private String userId;
	private String log;
	private String userName;
	private String userSex;
	private String userImage;
	private String actId;
	private String userNickName;
	/**
	 * The date is kept as unparsed text.
	 */
	private String logDate;
	/**
	 * This is a boxed Float, not a float, so it stays null when no rating was set; unboxing it in
	 * caller code then throws NullPointerException.
	 */
	private Float starPoint;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getLog() {
		return log;
	}
	public void setLog(String log) {
		this.log = log;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserSex() {
		return userSex;
	}
	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}
	public String getUserImage() {
		return userImage;
	}
	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}
	public String getActId() {
		return actId;
	}
	public void setActId(String actId) {
		this.actId = actId;
	}
	public String getUserNickName() {
		return userNickName;
	}
	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}
	public String getLogDate() {
		return logDate;
	}
	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}
	public Float getStarPoint() {
		return starPoint;
	}
	public void setStarPoint(Float starPoint) {
		this.starPoint = starPoint;
	}
}
