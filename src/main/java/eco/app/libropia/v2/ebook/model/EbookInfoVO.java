/*
 * Holds one row of the e-book list in private strings with plain getters and setters that store
 * values as given. The list screen reads title, author, publisher and comcode for the row text. It
 * uses thumbnail to load an image or show a placeholder, and it needs a non-blank bookInfoLink
 * before a tap can open the detail screen.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookInfoVO
{
    private String id; // ID
    private String author;// 저자
    private String publisher;// 출판자
    private String volumnCount;// 권수
    /**
     * When this is null or empty, the list row shows the bundled no-image drawable instead of
     * loading an image.
     */
    private String thumbnail;// 썸네일 URL
    private String title;// 제목
    private String lentCount;// 대출수
    private String reserveCount;// 예약수
    private String lendingFlag;// 대출여부
    private String libCode;
    /**
     * Passed as the detail URL when the row is tapped; a null or blank value makes the tap do
     * nothing.
     */
    private String bookInfoLink;
    private String reserveFlag;// 예약 사용여부
    private String fileType;// 파일종류
    /**
     * The list screen passes its own intent library name to the detail screen, not this field.
     */
    private String libName;//라이브러리 명
    /**
     * A null value is shown as empty text in the list row.
     */
    private String comcode;
    
    public String getAuthor()
    {
        return author;
    }
    public String getBookInfoLink()
    {
        return bookInfoLink;
    }
    public String getComcode()
    {
        return comcode;
    }
    public String getFileType()
    {
        return fileType;
    }
    public String getId()
    {
        return id;
    }
    public String getLendingFlag()
    {
        return lendingFlag;
    }
    public String getLentCount()
    {
        return lentCount;
    }
    public String getLibCode()
    {
        return libCode;
    }
    public String getLibName()
    {
        return libName;
    }
    public String getPublisher()
    {
        return publisher;
    }
    public String getReserveCount()
    {
        return reserveCount;
    }
    public String getReserveFlag()
    {
        return reserveFlag;
    }
    public String getThumbnail()
    {
        return thumbnail;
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
    public void setBookInfoLink( String bookInfoLink )
    {
        this.bookInfoLink = bookInfoLink;
    }
    public void setComcode( String comcode )
    {
        this.comcode = comcode;
    }
    public void setFileType( String fileType )
    {
        this.fileType = fileType;
    }
    public void setId( String id )
    {
        this.id = id;
    }
    public void setLendingFlag( String lendingFlag )
    {
        this.lendingFlag = lendingFlag;
    }
    public void setLentCount( String lentCount )
    {
        this.lentCount = lentCount;
    }
    public void setLibCode( String libCode )
    {
        this.libCode = libCode;
    }
    public void setLibName( String libName )
    {
        this.libName = libName;
    }
    public void setPublisher( String publisher )
    {
        this.publisher = publisher;
    }
    public void setReserveCount( String reserveCount )
    {
        this.reserveCount = reserveCount;
    }
    public void setReserveFlag( String reserveFlag )
    {
        this.reserveFlag = reserveFlag;
    }
    public void setThumbnail( String thumbnail )
    {
        this.thumbnail = thumbnail;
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
