/*
 * Adds the paging and fields query parameters of list requests and reads the position of the next
 * page from a parsed response. The setters store each value but add it as a parameter only when it
 * is set. The getNext methods pull __paging_token and until out of the paging.next link so that a
 * caller can ask for the following page.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

public class FacebookListRequest extends FacebookDataRequest
{
    private RunBlock mHandler;
    private int mUntil;
    private String mPagingToken;
    private int mLimit;

    public FacebookListRequest(RunBlock handler)
    {
        mHandler = handler;
        // getFields is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialized; the base version returns null and adds no fields
        // parameter.
        ArrayList<String> fields = getFields();
        if (fields != null) {
            // E.g. fields message and created_time become fields=message,created_time.
            setValueForKey("fields", StringUtils.joinValues(fields, ","));
        }
    }

    public ArrayList<String> getFields()
    {
        return null;
    }

    public RunBlock getHandler()
    {
        return mHandler;
    }

    public int getLimit()
    {
        return mLimit;
    }

    public String getNextPagingToken()
    {
        String nextPagingToken = null;
        // Without a paging object the result stays null, meaning there is no next page token.
        HashMap<String, Object> dict = BKHashMap.getDictionaryForKey(getDataDict(), "paging");
        if (dict != null) {
            String next = BKHashMap.getStringForKey(dict, "next", "");
            if (next != null) {
                // E.g. a next link ending in &__paging_token=abc&until=123 yields abc.
                String pagingToken = BKString.searchStringWithPattern(next, "__paging_token=([^&]+)", 1);
                if (pagingToken != null) {
                    nextPagingToken = pagingToken;
                }
            }
        }
        return nextPagingToken;
    }

    public int getNextUntil()
    {
        int nextUntil = 0;
        HashMap<String, Object> dict = BKHashMap.getDictionaryForKey(getDataDict(), "paging");
        if (dict != null) {
            String next = BKHashMap.getStringForKey(dict, "next", "");
            if (next != null) {
                // E.g. for a next link ending in &until=1500000000 the captured group is
                // 1500000000.
                String until = BKString.searchStringWithPattern(next, "until=([^&]+)", 1);
                if (until != null) {
                    // A link without until leaves 0, which setUntil treats as no parameter.
                    nextUntil = BKString.getIntegerValue(until);
                }
            }
        }
        return nextUntil;
    }

    public String getPagingToken()
    {
        return mPagingToken;
    }

    public int getUntil()
    {
        return mUntil;
    }

    public void setLimit(int limit)
    {
        mLimit = limit;
        // A zero or negative limit adds no parameter, so the query carries no limit.
        if (mLimit > 0) {
            setValueForKey("limit", mLimit);
        }
    }

    public void setPagingToken(String pagingToken)
    {
        mPagingToken = pagingToken;
        // A null token adds no parameter, which requests the first page.
        if (mPagingToken != null) {
            setValueForKey("__paging_token", mPagingToken);
        }
    }

    public void setUntil(int until)
    {
        mUntil = until;
        // A zero or negative until adds no parameter.
        if (mUntil > 0) {
            setValueForKey("until", mUntil);
        }
    }
}
