/*
 * Holds a book's social counters as strings and its star rating as a float, each behind a plain
 * getter and setter with no checks.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookDetailSocialVO
{
    private String reviewCount;
    private String favoriteCount;
    private String bookCommentCount ;
    /**
     * Defaults to 0.0 until setBookStarPoint is called, which reads the same as an explicit zero
     * rating.
     */
    private float bookStarPoint ;

    public String getBookCommentCount()
    {
        return bookCommentCount;
    }

    public float getBookStarPoint()
    {
        return bookStarPoint;
    }

    public String getFavoriteCount()
    {
        return favoriteCount;
    }

    public String getReviewCount()
    {
        return reviewCount;
    }

    public void setBookCommentCount( String bookCommentCount )
    {
        this.bookCommentCount = bookCommentCount;
    }

    public void setBookStarPoint( float bookStarPoint )
    {
        this.bookStarPoint = bookStarPoint;
    }

    public void setFavoriteCount( String favoriteCount )
    {
        this.favoriteCount = favoriteCount;
    }

    public void setReviewCount( String reviewCount )
    {
        this.reviewCount = reviewCount;
    }

}
