package net.jalsavo.papyrus.venders.youtube;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * Buffers the response body and parses it as a JSON object once loading ends. It keeps the
 * handler that YouTubeAgent calls with the result's "items" array, and the paging parameters
 * ("pageToken", "maxResults"; the reply's "nextPageToken").
 */
public class YouTubeDataRequest extends YouTubeRequest
{
    private HashMap<String, Object> mDataDict;
    private RunBlock mHandler;
    private String mPagingToken;
    private int mLimit;
    protected ByteArrayOutputStream mData;

    public YouTubeDataRequest(RunBlock handler)
    {
        mHandler = handler;
        mData = new ByteArrayOutputStream();
        setValueForKey("part", "snippet");
    }

    public void appendData(byte[] data, int length)
    {
        mData.write(data, 0, length);
    }

    /**
     * Returns false for any parse result other than an object.
     */
    public boolean buildData()
    {
        Object data = BKJsonParser.parseStream(new ByteArrayInputStream(mData.toByteArray()));
        if (data instanceof HashMap<?, ?>) {
            mDataDict = (HashMap<String, Object>)data;
            return true;
        }
        return false;
    }

    public HashMap<String, Object> getDataDict()
    {
        return mDataDict;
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
        return BKHashMap.getStringForKey(mDataDict, "nextPageToken");
    }

    public String getPagingToken()
    {
        return mPagingToken;
    }

    /**
     * A limit of 0 or less only updates the field; no "maxResults" parameter is set.
     */
    public void setLimit(int limit)
    {
        mLimit = limit;
        if (mLimit > 0) {
            setValueForKey("maxResults", mLimit);
        }
    }

    public void setPagingToken(String pagingToken)
    {
        mPagingToken = pagingToken;
        if (mPagingToken != null) {
            setValueForKey("pageToken", mPagingToken);
        }
    }
}
