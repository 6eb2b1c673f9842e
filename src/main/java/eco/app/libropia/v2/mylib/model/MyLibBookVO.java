/*
 * Holds fifteen string values for one book entry, each with a plain getter and setter and nothing
 * computed between them. Every field starts null and stays null until its setter runs. The class
 * keeps no link between related fields such as bookIsbn and allBookIsbn, or studyId and
 * parentStudyId.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibBookVO {
    private String comcode;
    private String comkey;
    private String studyId;
    private String wishBookNotice;
    private String bookIsbn;
    /**
     * isEbookYn is a free string rather than a boolean. Whatever value the caller sets is kept as
     * is, and the test of its meaning lives with whoever reads it.
     */
    private String isEbookYn;
    private String parentStudyId;
    private String allBookIsbn;
    private String bookAuthor;
    private String bookTitle;
    private String thumbnail;
    /**
     * sortNo is text, and String comparison puts "10" before "9", so a caller that sorts
     * numerically must parse it first.
     */
    private String sortNo;
    private String bookClassCode;
    private String bookPublisher;
    /**
     * noticeDisplayYN ends in capital YN while isEbookYn ends in Yn, and each accessor name
     * follows its field's spelling. Anything that maps fields by name has to match each casing.
     */
    private String noticeDisplayYN;

    public String getAllBookIsbn() {
        return allBookIsbn;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookClassCode() {
        return bookClassCode;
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

    public String getIsEbookYn() {
        return isEbookYn;
    }

    public String getNoticeDisplayYN() {
        return noticeDisplayYN;
    }

    public String getParentStudyId() {
        return parentStudyId;
    }

    public String getSortNo() {
        return sortNo;
    }

    public String getStudyId() {
        return studyId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getWishBookNotice() {
        return wishBookNotice;
    }

    public void setAllBookIsbn(String allBookIsbn) {
        this.allBookIsbn = allBookIsbn;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookClassCode(String bookClassCode) {
        this.bookClassCode = bookClassCode;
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

    public void setIsEbookYn(String isEbookYn) {
        this.isEbookYn = isEbookYn;
    }

    public void setNoticeDisplayYN(String noticeDisplayYN) {
        this.noticeDisplayYN = noticeDisplayYN;
    }

    public void setParentStudyId(String parentStudyId) {
        this.parentStudyId = parentStudyId;
    }

    public void setSortNo(String sortNo) {
        this.sortNo = sortNo;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setWishBookNotice(String wishBookNotice) {
        this.wishBookNotice = wishBookNotice;
    }
}
