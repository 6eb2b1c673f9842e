/*
 * Data request for the "like" command over plain http; ArticleDataRequest parses its JSON reply.
 */
package net.jalsavo.papyrus.article;

public class ArticleLikeRequest extends ArticleDataRequest {
    public ArticleLikeRequest(String article) {
        super(article);
    }

    @Override
    protected String getCommand() {
        return "like";
    }

    @Override
    protected boolean isSecure() {
        return false;
    }
}
