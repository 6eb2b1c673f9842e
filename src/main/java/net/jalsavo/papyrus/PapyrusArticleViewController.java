/*
 * Book view controller for articles that loads a tablet or phone layout and takes the shared
 * ArticleStore while its attributes are set up. It implements the store's observer callbacks. The
 * button handlers and every observer callback are empty here, so apart from the layout and the
 * store reference the controller behaves like its parent.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusArticleViewController extends PapyrusBookViewController implements ArticleStore.StoreObserver
{
    /**
     * Set in initAttributes from ArticleStore.getMainStore, after the parent's attributes are in
     * place.
     */
    private ArticleStore mArticleStore;

    /**
     * The like, recommend and share handlers are protected and empty, so they act only where a
     * subclass overrides them.
     */
    protected void likeButtonPressed(View sender)
    {
    }

    protected void recommendButtonPressed(View sender)
    {
    }

    protected void shareButtonPressed(View sender)
    {
    }

    /* ArticleStore.StoreObserver */

    public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String identifier, int error)
    {
    }

    public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String identifier, int error)
    {
    }

    public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String identifier, int error)
    {
    }

    public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String identifier, int error)
    {
    }

    public void articleStoreDidFinishDownloadArticle(ArticleStore store, String identifier)
    {
    }

    public void articleStoreDidLikeArticle(ArticleStore store, String identifier)
    {
    }

    public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String identifier, long length)
    {
    }

    public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> recommendList, String identifier)
    {
    }

    public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String,Object> status, String identifier)
    {
    }

    public void articleStoreWillStartDownloadArticle(ArticleStore store, String identifier, long expectedLength)
    {
    }


    /* override methods */

    public String getXmlName()
    {
        // The layout name is chosen by BaseKit.isTablet on each call.
        if (BaseKit.isTablet())
            return "articleview_controller_tablet";
        else
            return "articleview_controller_phone";
    }

    protected void initAttributes()
    {
        super.initAttributes();
        mArticleStore = ArticleStore.getMainStore();
    }

    protected void viewDidLoad()
    {
        super.viewDidLoad();
    }
}
