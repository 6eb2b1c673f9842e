/*
 * Bundles one book's string values, ids, Yn flags and counts with two float ratings, starPoint and
 * starPointUser. The getters and setters neither validate nor derive anything. References start
 * null and both ratings start at 0.0f, so an unset rating and a rating of zero read the same.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibShelfBookDetailVO {

    private String studyId;
    private String bookTitle;
    private String bookAuthor;
    private String bookPublisher;
    private String thumbnail;
    private String bookIsbn;
    private String isEbookYn;
    /**
     * readYn, ownYn and isEbookYn are free strings, and no fixed set of values is enforced here.
     */
    private String readYn;
    private String comkey;
    private String ownYn;
    private String comcode;
    /**
     * userId is held alongside the book fields, and nothing here checks it against any other
     * value.
     */
    private String userId;
    /**
     * commentCount, favoriteCount and reviewCount are strings, so adding to a count needs parsing.
     * For example, Integer.parseInt("12") + 1 gives 13, while "12" + 1 gives "121".
     */
    private String commentCount;
    private String favoriteCount;
    private String reviewCount;
    /**
     * The accessors use this spelling exactly, getMyReviewCountent and setMyReviewCountent, so
     * callers and name-based mappers must match it.
     */
    private String myReviewCountent;
    /**
     * Ratings are floats, so 4.5 is stored exactly but 4.1 is kept as the nearest float and may
     * print with extra digits after arithmetic. starPointUser is set separately from starPoint,
     * and neither is computed from the other.
     */
    private float starPoint;
    private float starPointUser;

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookIsbn() {
        return bookIsbn;
    }

    public String getBookPublisher() {
        return bookPublisher;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getComcode() {
        return comcode;
    }

    public String getComkey() {
        return comkey;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public String getFavoriteCount() {
        return favoriteCount;
    }

    public String getIsEbookYn() {
        return isEbookYn;
    }

    public String getMyReviewCountent() {
        return myReviewCountent;
    }

    public String getOwnYn() {
        return ownYn;
    }

    public String getReadYn() {
        return readYn;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public float getStarPoint() {
        return starPoint;
    }

    public float getStarPointUser() {
        return starPointUser;
    }

    public String getStudyId() {
        return studyId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUserId() {
        return userId;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookIsbn(String bookIsbn) {
        this.bookIsbn = bookIsbn;
    }

    public void setBookPublisher(String bookPublisher) {
        this.bookPublisher = bookPublisher;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setComcode(String comcode) {
        this.comcode = comcode;
    }

    public void setComkey(String comkey) {
        this.comkey = comkey;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public void setFavoriteCount(String favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setIsEbookYn(String isEbookYn) {
        this.isEbookYn = isEbookYn;
    }

    public void setMyReviewCountent(String myReviewCountent) {
        this.myReviewCountent = myReviewCountent;
    }

    public void setOwnYn(String ownYn) {
        this.ownYn = ownYn;
    }

    public void setReadYn(String readYn) {
        this.readYn = readYn;
    }

    public void setReviewCount(String reviewCount) {
        this.reviewCount = reviewCount;
    }

    public void setStarPoint(float starPoint) {
        this.starPoint = starPoint;
    }

    public void setStarPointUser(float starPointUser) {
        this.starPointUser = starPointUser;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
