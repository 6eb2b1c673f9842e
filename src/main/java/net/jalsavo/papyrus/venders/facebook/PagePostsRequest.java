/*
 * Request for a page's posts, sent as a GET to <page>/posts with the parameters in the query
 * string. getFields supplies six post fields to FacebookListRequest.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PagePostsRequest extends FacebookListRequest {
    private String mPage;

    public PagePostsRequest(RunBlock complete) {
        super(complete);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        // A null page gives the path null/posts, so setPage must run before the URL is built.
        return String.format("%s/posts", mPage);
    }

    public String getPage() {
        return mPage;
    }

    public void setPage(String page) {
        mPage = page;
    }

    @Override
    public ArrayList<String> getFields() {
        return BKArrayList.getArrayWithObjects(new String[]{"id", "type", "created_time", "message",
                "story", "source"});
    }
}
