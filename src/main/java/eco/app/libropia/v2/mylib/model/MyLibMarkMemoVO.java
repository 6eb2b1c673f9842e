/*
 * Holds one mark or memo record as twelve strings, each behind a plain getter and setter. The
 * record covers start and end positions, selected text, memo content, keys, a creation date and
 * flags. Nothing ties the fields together: markStartPos may exceed markEndPos, and selectedText
 * need not match the range.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibMarkMemoVO {

    private String spinId;
    private String bookmarkKey;
    private String chapterInfo;
    /**
     * Positions are strings, and as text "100" sorts before "20", so any range check must parse
     * both values to numbers.
     */
    private String markEndPos;
    private String markStartPos;
    private String selectedText;
    private String memoContent;
    /**
     * bookMarkCreateDate has a capital M while bookmarkKey does not, and the accessor names follow
     * each spelling exactly.
     */
    private String bookMarkCreateDate;
    private String systemType;
    private String highlightId;
    /**
     * isOpenYn is kept as free text, and nothing checks its value.
     */
    private String isOpenYn;
    private String contentType;

    public String getBookMarkCreateDate() {
        return bookMarkCreateDate;
    }

    public String getBookmarkKey() {
        return bookmarkKey;
    }

    public String getChapterInfo() {
        return chapterInfo;
    }

    public String getContentType() {
        return contentType;
    }

    public String getHighlightId() {
        return highlightId;
    }

    public String getIsOpenYn() {
        return isOpenYn;
    }

    public String getMarkEndPos() {
        return markEndPos;
    }

    public String getMarkStartPos() {
        return markStartPos;
    }

    public String getMemoContent() {
        return memoContent;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public String getSpinId() {
        return spinId;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setBookMarkCreateDate(String bookMarkCreateDate) {
        this.bookMarkCreateDate = bookMarkCreateDate;
    }

    public void setBookmarkKey(String bookmarkKey) {
        this.bookmarkKey = bookmarkKey;
    }

    public void setChapterInfo(String chapterInfo) {
        this.chapterInfo = chapterInfo;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setHighlightId(String highlightId) {
        this.highlightId = highlightId;
    }

    public void setIsOpenYn(String isOpenYn) {
        this.isOpenYn = isOpenYn;
    }

    public void setMarkEndPos(String markEndPos) {
        this.markEndPos = markEndPos;
    }

    public void setMarkStartPos(String markStartPos) {
        this.markStartPos = markStartPos;
    }

    public void setMemoContent(String memoContent) {
        this.memoContent = memoContent;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public void setSpinId(String spinId) {
        this.spinId = spinId;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }
}
