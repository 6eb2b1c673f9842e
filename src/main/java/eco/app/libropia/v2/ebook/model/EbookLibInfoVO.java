/*
 * Holds one library's e-book settings: a code, a name, a platform type, an attached flag and a set
 * of URL strings. Each field is private, with a plain getter and setter that store the value as
 * given. Nothing is parsed, validated or defaulted here, so every field stays null until its
 * setter runs, and callers must check for null or blank values themselves.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookLibInfoVO
{

    private String libCode;// 도서관코드
    private String libName;// 도서관명
    private String platformType;// 플랫폼타입
    /**
     * Kept as the raw string; no conversion to a boolean happens in this class.
     */
    private String attachedYn;
    /**
     * Each URL field is independent: any of them may be null while others are set, and none falls
     * back to another.
     */
    private String urlMainDataLink;
    private String urlSearchLink; // URL -> 검색
    private String urlRegMemberLink; // URL -> 회원 가입
    private String urlReturnListLink; // URL -> 반납
    private String urlLentListLink; // URL -> 대출한 도서
    private String urlNewLink; // URL -> 신착도서
    /**
     * Stored as given alongside urlPlatform and urlPlatformAdd, with no link between the three
     * values.
     */
    private String urlPlatformDrm;
    private String urlPlatform; // eBook platform url link
    private String urlLoginLink; // eBook login link
    private String urlDelDeviceLink; // eBook 기기 초기화 링크
    private String urlPlatformAdd; // eBook platform add url link
    private String urlBestLink;
    private String urlRecommendLink;
    private String urlCategoryLink;

    /**
     * Returns the raw string, so any comparison against expected flag text is up to the caller.
     */
    public String getAttachedYn()
    {
        return attachedYn;
    }

    public String getLibCode()
    {
        return libCode;
    }

    public String getLibName()
    {
        return libName;
    }

    public String getPlatformType()
    {
        return platformType;
    }

    public String getUrlBestLink()
    {
        return urlBestLink;
    }

    public String getUrlCategoryLink()
    {
        return urlCategoryLink;
    }

    public String getUrlDelDeviceLink()
    {
        return urlDelDeviceLink;
    }

    public String getUrlLentListLink()
    {
        return urlLentListLink;
    }

    public String getUrlLoginLink()
    {
        return urlLoginLink;
    }

    public String getUrlMainDataLink()
    {
        return urlMainDataLink;
    }

    public String getUrlNewLink()
    {
        return urlNewLink;
    }

    /**
     * Returns exactly what was last set, or null if nothing was set.
     */
    public String getUrlPlatform()
    {
        return urlPlatform;
    }

    public String getUrlPlatformAdd()
    {
        return urlPlatformAdd;
    }

    public String getUrlPlatformDrm()
    {
        return urlPlatformDrm;
    }

    public String getUrlRecommendLink()
    {
        return urlRecommendLink;
    }

    public String getUrlRegMemberLink()
    {
        return urlRegMemberLink;
    }

    public String getUrlReturnListLink()
    {
        return urlReturnListLink;
    }

    public String getUrlSearchLink()
    {
        return urlSearchLink;
    }

    /**
     * Accepts any string, including null or empty; no normalization is applied.
     */
    public void setAttachedYn( String attachedYn )
    {
        this.attachedYn = attachedYn;
    }

    public void setLibCode( String libCode )
    {
        this.libCode = libCode;
    }

    public void setLibName( String libName )
    {
        this.libName = libName;
    }

    public void setPlatformType( String platformType )
    {
        this.platformType = platformType;
    }

    public void setUrlBestLink( String urlBestLink )
    {
        this.urlBestLink = urlBestLink;
    }

    public void setUrlCategoryLink( String urlCategoryLink )
    {
        this.urlCategoryLink = urlCategoryLink;
    }

    public void setUrlDelDeviceLink( String urlDelDeviceLink )
    {
        this.urlDelDeviceLink = urlDelDeviceLink;
    }

    public void setUrlLentListLink( String urlLentListLink )
    {
        this.urlLentListLink = urlLentListLink;
    }

    public void setUrlLoginLink( String urlLoginLink )
    {
        this.urlLoginLink = urlLoginLink;
    }

    /**
     * Overwrites the previous value with no check, so a later call replaces an earlier one.
     */
    public void setUrlMainDataLink( String urlMainDataLink )
    {
        this.urlMainDataLink = urlMainDataLink;
    }

    public void setUrlNewLink( String urlNewLink )
    {
        this.urlNewLink = urlNewLink;
    }

    public void setUrlPlatform( String urlPlatform )
    {
        this.urlPlatform = urlPlatform;
    }

    public void setUrlPlatformAdd( String urlPlatformAdd )
    {
        this.urlPlatformAdd = urlPlatformAdd;
    }

    public void setUrlPlatformDrm( String urlPlatformDrm )
    {
        this.urlPlatformDrm = urlPlatformDrm;
    }

    public void setUrlRecommendLink( String urlRecommendLink )
    {
        this.urlRecommendLink = urlRecommendLink;
    }

    public void setUrlRegMemberLink( String urlRegMemberLink )
    {
        this.urlRegMemberLink = urlRegMemberLink;
    }

    public void setUrlReturnListLink( String urlReturnListLink )
    {
        this.urlReturnListLink = urlReturnListLink;
    }

    public void setUrlSearchLink( String urlSearchLink )
    {
        this.urlSearchLink = urlSearchLink;
    }

}
