/*
 * Data holder for one book row in the comment list, read by the list adapter and the row tap
 * handler and filled in elsewhere. All fields are plain getters and setters with no checks; counts
 * and years are kept as strings and shown as they arrive.
 */
package eco.app.libropia.v2.social.comment;

public class UserCommentBookVO 
{
	private String title;// 도서명
	private String author;// 저자
	private String thumbnail;// 이미지링크
	/**
	 * Kept as text; the list shows it in parentheses, e.g. "(12)".
	 */
	private String totalCommentCount;// 댓글수
	private String publisher;// 출판사
	/**
	 * Shown in the list followed by " 발행".
	 */
	private String publishYear;// 발행일
	private String locationAddFrom;
	private String isbn;// ISBN
	/**
	 * Passed with comKey to the detail screen as the row's identifiers.
	 */
	private String comcode;// 수집코드
	private String comKey;// 수집키
	/**
	 * Primitive float, so it is 0 when never set; fed straight into a RatingBar.
	 */
	private float starPoint;// 별점 
	
	
	public String getAuthor() {
		return author;
	}
	public String getComKey() {
		return comKey;
	}
	public String getComcode() {
		return comcode;
	}
	public String getIsbn() {
		return isbn;
	}
	public String getLocationAddFrom() {
		return locationAddFrom;
	}
	public String getPublishYear() {
		return publishYear;
	}
	public String getPublisher() {
		return publisher;
	}
	public float getStarPoint() {
		return starPoint;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public String getTitle() {
		return title;
	}
	public String getTotalCommentCount() {
		return totalCommentCount;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setComKey(String comKey) {
		this.comKey = comKey;
	}
	public void setComcode(String comcode) {
		this.comcode = comcode;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public void setLocationAddFrom(String locationAddFrom) {
		this.locationAddFrom = locationAddFrom;
	}
	public void setPublishYear(String publishYear) {
		this.publishYear = publishYear;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public void setStarPoint(float starPoint) {
		this.starPoint = starPoint;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTotalCommentCount(String totalCommentCount) {
		this.totalCommentCount = totalCommentCount;
	}
}
