/*
 * Title bar for the article view that adds like, share and recommend button fields to the book
 * title bar; its constructors and applyTheme pass straight to the parent.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;

public class PapyrusArticleViewTitleBar extends PapyrusBookViewTitleBar
{
    protected BKButton mLikeButton;
    protected BKButton mShareButton;
    protected BKButton mRecommendButton;

    public PapyrusArticleViewTitleBar(Context context)
    {
        super(context);
    }

    public PapyrusArticleViewTitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusArticleViewTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        super.applyTheme(theme, orientation);
    }

}
