/*
 * Collects a response body byte by byte and, once loading ends, parses it as JSON, keeping the
 * result either as a top-level object or as a top-level array.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class FacebookDataRequest extends FacebookRequest
{
    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;
    /**
     * Boxed byte list that grows with each appendData call; buildData copies it into a plain array
     * before parsing.
     */
    protected ArrayList<Byte> mData;

    public FacebookDataRequest()
    {
        mData = new ArrayList<Byte>();
    }

    private byte[] toByteArray(ArrayList<Byte> list)
    {
        byte[] array = new byte[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    public void appendData(byte[] data, int length)
    {
        // Copies only the first length bytes, because the caller's buffer can hold more than the
        // bytes received.
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }

    /**
     * Returns false when the body parses to neither a map nor a list; a successful call sets only
     * the field that matches the parsed form.
     */
    public boolean buildData()
    {
        ByteArrayInputStream in = new ByteArrayInputStream(toByteArray(mData));
        Object data = BKJsonParser.parseStream(in);
        if (data instanceof HashMap<?, ?>) {
            mDataDict = (HashMap<String, Object>)data;
            return true;
        } else if (data instanceof ArrayList<?>) {
            mDataArray = (ArrayList<Object>)data;
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<Object> getDataArray()
    {
        return mDataArray;
    }

    public HashMap<String, Object> getDataDict()
    {
        return mDataDict;
    }
}
