/*
 * Holds the detail record of one e-book in private fields, each with a plain getter and setter
 * that store values exactly as given, without parsing or checks. Text and counts are kept as
 * strings, and every string reads null until its setter runs. Only starPoint is a float, and
 * timeList is a list of EbookTimeLoanVO.
 */
package eco.app.libropia.v2.ebook.model;

import java.util.ArrayList;

public class EbookDetailInfoVO
{
    private String id;// ID
    private String platformType;// 플랫폼 타입
    private String author;// 저자
    private String publisher;// 출판자
    private String publishDate;// 출판일
    private String isbn;// 국제표준도서번호
    /**
     * Kept as text like the other counts here, so callers must parse it themselves before doing
     * any arithmetic.
     */
    private String volumnCount;// 권수
    private String thumnail;// 썸네일 URL
    private String comcode;
    private String summary;// 요약
    private String bookIndex;// 목차
    private String authorInfo; // 저자정보
    private String title;// 제목
    private String ebookLibName;
    /**
     * Stored as the raw string; this class does not interpret flag values, so callers compare the
     * text themselves.
     */
    private String lendingFlag; // 대출유무
    private String fileType; // 파일종류, 전자책종류
    private String libCode;
    private String reserveFlag;// 예약
    /**
     * Reservation and loan counts are strings too; an absent value is null rather than zero.
     */
    private String reserveCount; // 예약현황
    private String lentCount; // 대출현황
    /**
     * The four link fields are stored as given, with no check that they are non-blank or
     * well-formed URLs.
     */
    private String downloadLink; // 다운로드링크
    private String regMemberLink; // 회원가입링크
    private String lentLink; // 대출링크
    private String lentListLink; // 대출목록링크
    /**
     * Defaults to 0.0 until set, so an unset rating cannot be told apart from a rating of zero.
     */
    private float starPoint;
    /**
     * Null until setTimeList is called; the setter keeps the caller's list object itself.
     */
    private ArrayList<EbookTimeLoanVO> timeList; // 시간대출정보목록
    /**
     * Social counters are held as strings, like the matching fields in EbookDetailSocialVO.
     */
    private String commentCount;
    private String reviewCount;
    private String favoriteCount;

    public String getAuthor()
    {
        return author;
    }

    public String getAuthorInfo()
    {
        return authorInfo;
    }

    public String getBookIndex()
    {
        return bookIndex;
    }

    public String getComcode()
    {
        return comcode;
    }

    public String getCommentCount()
    {
        return commentCount;
    }

    public String getDownloadLink()
    {
        return downloadLink;
    }

    public String getEbookLibName()
    {
        return ebookLibName;
    }

    public String getFavoriteCount()
    {
        return favoriteCount;
    }

    public String getFileType()
    {
        return fileType;
    }

    public String getId()
    {
        return id;
    }

    public String getIsbn()
    {
        return isbn;
    }

    public String getLendingFlag()
    {
        return lendingFlag;
    }

    public String getLentCount()
    {
        return lentCount;
    }

    public String getLentLink()
    {
        return lentLink;
    }

    public String getLentListLink()
    {
        return lentListLink;
    }

    public String getLibCode()
    {
        return libCode;
    }

    public String getPlatformType()
    {
        return platformType;
    }

    public String getPublishDate()
    {
        return publishDate;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public String getRegMemberLink()
    {
        return regMemberLink;
    }

    public String getReserveCount()
    {
        return reserveCount;
    }

    public String getReserveFlag()
    {
        return reserveFlag;
    }

    public String getReviewCount()
    {
        return reviewCount;
    }

    /**
     * Returns 0.0 when the rating was never set.
     */
    public float getStarPoint()
    {
        return starPoint;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getThumnail()
    {
        return thumnail;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this object. Returns
     * null if the list was never set.
     */
    public ArrayList<EbookTimeLoanVO> getTimeList()
    {
        return timeList;
    }

    public String getTitle()
    {
        return title;
    }

    public String getVolumnCount()
    {
        return volumnCount;
    }

    public void setAuthor( String author )
    {
        this.author = author;
    }

    public void setAuthorInfo( String authorInfo )
    {
        this.authorInfo = authorInfo;
    }

    public void setBookIndex( String bookIndex )
    {
        this.bookIndex = bookIndex;
    }

    public void setComcode( String comcode )
    {
        this.comcode = comcode;
    }

    public void setCommentCount( String commentCount )
    {
        this.commentCount = commentCount;
    }

    public void setDownloadLink( String downloadLink )
    {
        this.downloadLink = downloadLink;
    }

    public void setEbookLibName( String ebookLibName )
    {
        this.ebookLibName = ebookLibName;
    }

    public void setFavoriteCount( String favoriteCount )
    {
        this.favoriteCount = favoriteCount;
    }

    public void setFileType( String fileType )
    {
        this.fileType = fileType;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public void setIsbn( String isbn )
    {
        this.isbn = isbn;
    }

    public void setLendingFlag( String lendingFlag )
    {
        this.lendingFlag = lendingFlag;
    }

    public void setLentCount( String lentCount )
    {
        this.lentCount = lentCount;
    }

    public void setLentLink( String lentLink )
    {
        this.lentLink = lentLink;
    }

    public void setLentListLink( String lentListLink )
    {
        this.lentListLink = lentListLink;
    }

    public void setLibCode( String libCode )
    {
        this.libCode = libCode;
    }

    public void setPlatformType( String platformType )
    {
        this.platformType = platformType;
    }

    public void setPublishDate( String publishDate )
    {
        this.publishDate = publishDate;
    }

    public void setPublisher( String publisher )
    {
        this.publisher = publisher;
    }

    public void setRegMemberLink( String regMemberLink )
    {
        this.regMemberLink = regMemberLink;
    }

    public void setReserveCount( String reserveCount )
    {
        this.reserveCount = reserveCount;
    }

    public void setReserveFlag( String reserveFlag )
    {
        this.reserveFlag = reserveFlag;
    }

    public void setReviewCount( String reviewCount )
    {
        this.reviewCount = reviewCount;
    }

    public void setStarPoint( float starPoint )
    {
        this.starPoint = starPoint;
    }

    public void setSummary( String summary )
    {
        this.summary = summary;
    }

    public void setThumnail( String thumnail )
    {
        this.thumnail = thumnail;
    }

    /**
     * Stores the reference, not a copy; passing null clears the list.
     */
    public void setTimeList( ArrayList<EbookTimeLoanVO> timeList )
    {
        this.timeList = timeList;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public void setVolumnCount( String volumnCount )
    {
        this.volumnCount = volumnCount;
    }

}
