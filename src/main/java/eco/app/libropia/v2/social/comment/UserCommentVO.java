/*
 * Mutable holder for one short book comment: the writer's id, name, sex and profile image URL, the
 * star rating, the text and the write date, kept as strings except the float rating.
 * SocialData.getCommentList creates one per JSON item and sets only the keys present, so absent
 * fields stay null and starPoint stays 0.
 */
package eco.app.libropia.v2.social.comment;

/***********************
 *    한줄평 항목  
 *
 ***********************/
public class UserCommentVO {
	// 유저아이디
	private String userId;
	// 한줄평 평점
	private float starPoint;
	// 한줄평 본문
	private String commentBody;
	/* 글쓴이 */
	private String writer;
	/* 유저 성별 */
	private String userSex;
	/* 유저의 프로파일 URL */
	private String userProfile;
	/* 작성 날짜 */
	private String writeDate;
	
	public String getCommentBody() {
		return commentBody;
	}
	public float getStarPoint() {
		return starPoint;
	}
	public String getUserId() {
		return userId;
	}
	public String getUserProfile() {
		return userProfile;
	}
	public String getUserSex() {
		return userSex;
	}
	public String getWriteDate() {
		return writeDate;
	}
	public String getWriter() {
		return writer;
	}
	public void setCommentBody(String commentBody) {
		this.commentBody = commentBody;
	}
	/**
	 * Receives Float.valueOf of the StarPoint string, e.g. "4.5" gives 4.5f; the caller skips
	 * blank strings, so this is never called for them.
	 */
	public void setStarPoint(float starPoint) {
		this.starPoint = starPoint;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setUserProfile(String userProfile) {
		this.userProfile = userProfile;
	}
	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}
	/**
	 * Holds the UserWriteDate text exactly as received, without parsing it.
	 */
	public void setWriteDate(String writeDate) {
		this.writeDate = writeDate;
	}
	public void setWriter(String writer) {
		this.writer = writer;
	}
}
