/*
 * Data request for the "status" command over plain http; ArticleDataRequest parses its JSON reply.
 */
package net.jalsavo.papyrus.article;

public class ArticleStatusRequest extends ArticleDataRequest {
    public ArticleStatusRequest(String article) {
        super(article);
    }

    @Override
    protected String getCommand() {
        return "status";
    }

    @Override
    protected boolean isSecure() {
        return false;
    }
}
