/*
 * Holds one track of a reading series: the book item plus the author, episode and title shown for
 * it, and a preview flag. It is filled through setters, and the class itself adds no checks or
 * behaviour.
 */
package net.jalsavo.papyrus.mybooks;

public class ReadingTrack
{
    //------------------------------------------------------------------------
    //  Member Variables
    //------------------------------------------------------------------------

    private MyBooksItem mItem;
    private String mAuthor;
    private String mEpisode;
    private String mTitle;
    /**
     * Set and read only through its accessors here; nothing in this class acts on it.
     */
    private boolean mPreview;

    //------------------------------------------------------------------------
    //  Accessors
    //------------------------------------------------------------------------

    public String getAuthor() {
        return mAuthor;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public MyBooksItem getItem() {
        return mItem;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isPreview() {
        return mPreview;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public void setItem(MyBooksItem item) {
        mItem = item;
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

}
