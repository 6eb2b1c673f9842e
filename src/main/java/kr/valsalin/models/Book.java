/*
 * Holds one book record as a Realm-persisted object. The record covers identity, file location,
 * loan and DRM details, display metadata and local state, each exposed through a plain getter and
 * setter with no validation or derived values. The four static constants give fileType values and
 * file-name extensions for PDF and EPUB; Realm does not store static fields, so they add no
 * columns. Each method reads or changes only its own field, so setters can be called in any order.
 */
package kr.valsalin.models;

import J1.ConstantAnnotation;

import io.realm.RealmObject;

public class Book extends RealmObject {
    /**
     * The TYPE constants are the string values meant for fileType, but nothing in this class
     * checks that fileType holds one of them, so any string or null can be stored.
     */
    @ConstantAnnotation
    public static final String TYPE_PDF = "PDF";
    @ConstantAnnotation
    public static final String TYPE_EPUB = "EPUB";
    /**
     * The extensions include the leading dot, so they can be appended directly to a base name or
     * tested with endsWith against filePath.
     */
    @ConstantAnnotation
    public static final String EXTENSION_PDF = ".pdf";
    @ConstantAnnotation
    public static final String EXTENSION_EPUB = ".epub";

    /**
     * Realm persists each instance field as a column, and String fields stay null until set. The
     * id field carries no primary-key annotation, so Realm does not enforce its uniqueness or use
     * it for lookups.
     */
    private String id;
    private String filePath;
    private String targetUrl;
    private String returnUrl;
    private String fileType;
    private String title;
    private String author;
    private String drmType;
    private String downLoadUrl;
    private String drmHost;
    private String comcodeDesc;
    private String loanKey;
    private String lendingIndex;
    private String userKey;
    private String chromeYn;
    private String isOpensYn;
    private String firstLicense;
    private String publisher;
    /**
     * Both dates are kept as plain text, and no format is parsed or checked here. Ordering or
     * comparing them therefore depends entirely on how callers write the strings.
     */
    private String returnDate;
    private String loanDate;
    private String appLink;
    private String imageUrl;
    private String contentKey;

    /**
     * The boolean, int and long fields start at false and zero. A fresh Book therefore reads as
     * not extendable, not local and not downloaded, with cover resource id 0 and creation time 0.
     */
    private boolean isExtendPossible;
    private String contentReserveDate;
    private String extendUrl;

    private boolean isLocal;
    private int coverImageResId;
    private boolean isDownloaded;
    private long creationTime;

    /**
     * On a managed instance these accessors go through Realm, so they must run on the thread that
     * opened the instance's Realm. The setters also need an active write transaction, or Realm
     * throws.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDrmType() {
        return drmType;
    }

    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getDrmHost() {
        return drmHost;
    }

    public void setDrmHost(String drmHost) {
        this.drmHost = drmHost;
    }

    public String getComcodeDesc() {
        return comcodeDesc;
    }

    public void setComcodeDesc(String comcodeDesc) {
        this.comcodeDesc = comcodeDesc;
    }

    public String getLoanKey() {
        return loanKey;
    }

    public void setLoanKey(String loanKey) {
        this.loanKey = loanKey;
    }

    public String getLendingIndex() {
        return lendingIndex;
    }

    public void setLendingIndex(String lendingIndex) {
        this.lendingIndex = lendingIndex;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getChromeYn() {
        return chromeYn;
    }

    public void setChromeYn(String chromeYn) {
        this.chromeYn = chromeYn;
    }

    public String getIsOpensYn() {
        return isOpensYn;
    }

    public void setIsOpensYn(String isOpensYn) {
        this.isOpensYn = isOpensYn;
    }

    public String getFirstLicense() {
        return firstLicense;
    }

    public void setFirstLicense(String firstLicense) {
        this.firstLicense = firstLicense;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public String getLoanDate() {
        return loanDate;
    }

    public void setLoanDate(String loanDate) {
        this.loanDate = loanDate;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContentKey() {
        return contentKey;
    }

    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

    public boolean isExtendPossible() {
        return isExtendPossible;
    }

    /**
     * The boolean setters drop the is prefix that the field and getter keep, so setExtendPossible,
     * setLocal and setDownloaded pair with isExtendPossible, isLocal and isDownloaded.
     */
    public void setExtendPossible(boolean extendPossible) {
        isExtendPossible = extendPossible;
    }

    public String getContentReserveDate() {
        return contentReserveDate;
    }

    public void setContentReserveDate(String contentReserveDate) {
        this.contentReserveDate = contentReserveDate;
    }

    public String getExtendUrl() {
        return extendUrl;
    }

    public void setExtendUrl(String extendUrl) {
        this.extendUrl = extendUrl;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public int getCoverImageResId() {
        return coverImageResId;
    }

    public void setCoverImageResId(int coverImageResId) {
        this.coverImageResId = coverImageResId;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    /**
     * The value is stored exactly as given, with no unit or clock applied in this class, so it
     * stays 0 unless a caller sets it.
     */
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

}
