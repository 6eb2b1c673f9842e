/*
 * File request for the "article" command, sent over plain http because isSecure returns false.
 */
package net.jalsavo.papyrus.article;

public class ArticleDownloadRequest extends ArticleFileRequest {
    public ArticleDownloadRequest(String article) {
        super(article);
    }

    @Override
    protected String getCommand() {
        return "article";
    }

    @Override
    protected boolean isSecure() {
        return false;
    }
}
