/*
 * Data request for the "recommend" command over plain http; ArticleDataRequest parses its JSON
 * reply.
 */
package net.jalsavo.papyrus.article;

public class RecommendListRequest extends ArticleDataRequest {
    public RecommendListRequest(String article) {
        super(article);
    }

    @Override
    protected String getCommand() {
        return "recommend";
    }

    @Override
    protected boolean isSecure() {
        return false;
    }
}
