/*
 * Gathers text fields for one item, an audioPlayList of MyLibAudioBookVO parts, and a local
 * downloaded flag with its file name, all exposed only through getters and setters. Two strings,
 * downloadLink and yes_web, start as "" while every other reference field starts null, and
 * downloaded starts false. No method reads one field to set another, so callers must keep related
 * values such as useStartTime, useEndTime and expireDate consistent themselves.
 */
package eco.app.libropia.v2.mylib.model;

import java.util.ArrayList;

public class MyLibEbookVO {

    private String title;
    private String author;
    private String publisher;
    /**
     * drmLicense, drmKey, drmUrlInfo, firstLicense and lentKey are stored as given and returned
     * unchanged. Nothing here checks or combines them.
     */
    private String drmLicense;
    private String drmKey;
    private String isbn;
    private String drmUrlInfo;
    private String firstLicense;
    private String lentKey;
    private String nuriScheme;
    /**
     * expireDate, useEndTime, useStartTime and lendingDate are plain strings, so comparing them as
     * times needs parsing by the caller. A String comparison orders them correctly only if every
     * value shares one fixed-width, year-first format.
     */
    private String expireDate;
    private String useEndTime;
    private String useStartTime;
    private String lendingDate;

    private String libCode;
    private String libName;
    private String returnLink;
    /**
     * Starts as "", so getDownloadLink returns an empty string rather than null on a fresh object.
     * setDownloadLink(null) still stores null, so callers cannot count on a non-null value after a
     * set.
     */
    private String downloadLink = "";
    private String fileType;
    private String comcode;
    private String id;
    /**
     * Holds the caller's list reference as is, because the setter does no copying. Later adds or
     * removes on that list show up here, and the field is null until set.
     */
    private ArrayList<MyLibAudioBookVO> audioPlayList;
    private String sqlId;


    /**
     * Like downloadLink, this field starts as "" rather than null.
     */
    private String yes_web = "";
    private String thumbnail;
    private String ebookLibName;


    /**
     * downloaded and downloadedFileName are set independently, so setting downloaded to true does
     * not fill in downloadedFileName. Because the flag is a primitive, its default false reads the
     * same as an explicit false.
     */
    private boolean downloaded;
    private String downloadedFileName;

    public ArrayList<MyLibAudioBookVO> getAudioPlayList() {
        return audioPlayList;
    }

    public String getAuthor() {
        return author;
    }

    public String getComcode() {
        return comcode;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getDownloadedFileName() {
        return downloadedFileName;
    }

    public String getDrmKey() {
        return drmKey;
    }

    public String getDrmLicense() {
        return drmLicense;
    }

    public String getDrmUrlInfo() {
        return drmUrlInfo;
    }

    public String getEbookLibName() {
        return ebookLibName;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFirstLicense() {
        return firstLicense;
    }

    public String getId() {
        return id;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getLendingDate() {
        return lendingDate;
    }

    public String getLentKey() {
        return lentKey;
    }

    public String getLibCode() {
        return libCode;
    }

    public String getLibName() {
        return libName;
    }

    public String getNuriScheme() {
        return nuriScheme;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getReturnLink() {
        return returnLink;
    }

    public String getSqlId() {
        return sqlId;
    }

    public String getThumbnail() {

        return thumbnail;

    }

    public String getTitle() {
        return title;
    }

    public String getUseEndTime() {
        return useEndTime;
    }

    public String getUseStartTime() {
        return useStartTime;
    }

    public String getYes_web() {
        return yes_web;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Replacing the list here drops the old reference, so an earlier list the caller still holds
     * is no longer seen. Passing null makes getAudioPlayList return null.
     */
    public void setAudioPlayList(ArrayList<MyLibAudioBookVO> audioPlayList) {
        this.audioPlayList = audioPlayList;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setComcode(String comcode) {
        this.comcode = comcode;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setDownloadedFileName(String downloadedFileName) {
        this.downloadedFileName = downloadedFileName;
    }

    public void setDrmKey(String drmKey) {
        this.drmKey = drmKey;
    }

    public void setDrmLicense(String drmLicense) {
        this.drmLicense = drmLicense;
    }

    public void setDrmUrlInfo(String drmUrlInfo) {
        this.drmUrlInfo = drmUrlInfo;
    }

    public void setEbookLibName(String ebookLibName) {
        this.ebookLibName = ebookLibName;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFirstLicense(String firstLicense) {
        this.firstLicense = firstLicense;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setLendingDate(String lendingDate) {
        this.lendingDate = lendingDate;
    }

    public void setLentKey(String lentKey) {
        this.lentKey = lentKey;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public void setNuriScheme(String nuriScheme) {
        this.nuriScheme = nuriScheme;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setReturnLink(String returnLink) {
        this.returnLink = returnLink;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUseEndTime(String useEndTime) {
        this.useEndTime = useEndTime;
    }

    public void setUseStartTime(String useStartTime) {
        this.useStartTime = useStartTime;
    }

    public void setYes_web(String yes_web) {
        this.yes_web = yes_web;
    }
}
