/*
 * Collects a response body as bytes and parses it as JSON into either a dictionary or an array.
 * Callers feed chunks through appendData, then call buildData once the body is complete, then read
 * getDataDict or getDataArray depending on which one buildData filled.
 */
package net.jalsavo.papyrus.cloud;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

/**
 * This class represents request for cloud data.
 */
//////////////////////////////////////////////////////////////////////////
public class CloudDataRequest extends CloudRequest {

    private ArrayList<Object> mDataArray;
    private HashMap<String, Object> mDataDict;
    /**
     * Grows by one boxed Byte per received byte until buildData copies it into a plain array.
     */
    protected ArrayList<Byte> mData = new ArrayList<>();

    //////////////////////////////////////////////////////////////////////////
    // 유틸리티
    //////////////////////////////////////////////////////////////////////////
    private byte[] toByteArray(ArrayList<Byte> a) {
        int size = a.size();
        byte[] result = new byte[size];
        for (int i=0; i<size; i++) {
            result[i] = a.get(i).byteValue();
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    // 메소드
    //////////////////////////////////////////////////////////////////////////
    public void appendData(byte[] data, int offset) {
        // Copies the first offset bytes of data starting at index 0, not bytes starting at offset;
        // for example appendData(buf, 3) appends buf[0], buf[1] and buf[2].
        for (int i = 0; i < offset; i++) {
            mData.add(data[i]);
        }
    }

    /**
     * Parses everything appended so far without clearing it, and returns false when the result is
     * neither a HashMap nor an ArrayList, leaving both result fields as they were.
     */
    public boolean buildData() { // 적재한 데이터 처리
        boolean success = false;

        Object result = BKJsonParser.parseStream(new ByteArrayInputStream(toByteArray(mData)));
        if (result instanceof HashMap) {
            mDataDict = (HashMap<String, Object>) result;
            success = true;
        }
        else if (result instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) result;
            success = true;
        }

        return success;
    }

    //////////////////////////////////////////////////////////////////////////
    // 데이터 얻기
    //////////////////////////////////////////////////////////////////////////
    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }
}
