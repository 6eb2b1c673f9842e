/*
 * Request for a post's attachments, sent as a GET to <post>/attachments with the parameters in the
 * query string. setPost must run first.
 */
package net.jalsavo.papyrus.venders.facebook;

import net.jalsavo.papyrus.basekit.RunBlock;

public class PostAttachmentsRequest extends FacebookListRequest {
    private String mPost;

    public PostAttachmentsRequest(RunBlock complete) {
        super(complete);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/attachments", mPost);
    }

    public String getPost() {
        return mPost;
    }

    public void setPost(String post) {
        mPost = post;
    }
}
