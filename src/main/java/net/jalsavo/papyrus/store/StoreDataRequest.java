/*
 * Gathers a response body in pieces and then parses it as JSON. The result is kept as either a map
 * or a list, depending on the JSON root.
 */
package net.jalsavo.papyrus.store;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class StoreDataRequest extends StoreRequest {
    protected ArrayList<Byte> mData;
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public StoreDataRequest() {
        mData = new ArrayList<Byte>();
    }

    private byte[] toByteArray(ArrayList<Byte> array) {
        byte[] bytes = new byte[array.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = array.get(i);
        }
        return bytes;
    }

    /**
     * Copies only the first length bytes, so a 4096-byte buffer holding 100 read bytes adds
     * exactly 100. Length must not exceed data.length.
     */
    public void appendData(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }

    /**
     * Call this after all data is appended. Any root that is neither a map nor a list gives false
     * and sets neither field; each call sets at most one of the two fields.
     */
    public boolean buildData() {
        Object rootObj = BKJsonParser.parseStream(new ByteArrayInputStream(toByteArray(mData)));
        if (rootObj instanceof HashMap) {
            mDataDict = (HashMap<String, Object>)rootObj;
            return true;
        } else if (rootObj instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)rootObj;
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }
    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }
}
