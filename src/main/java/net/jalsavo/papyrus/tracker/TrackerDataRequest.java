/*
 * Collects a response body chunk by chunk and parses it as JSON once loading ends. TrackerAgent
 * appends each received chunk with appendData, then calls buildData once when the connection
 * finishes. After that, the parsed top-level value is available from getDataDict or getDataArray.
 */
package net.jalsavo.papyrus.tracker;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class TrackerDataRequest extends TrackerRequest {
    /**
     * The body is held as boxed bytes in arrival order and grows with every appended chunk.
     */
    protected ArrayList<Byte> mData;
    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;

    //--------------------------------------------------------------------------------

    public TrackerDataRequest() {
        mData = new ArrayList<>();
    }

    //--------------------------------------------------------------------------------

    private byte[] toByteArray(ArrayList<Byte> bytes) {
        // Unboxes the buffer into a primitive array of the same length so it can back a
        // ByteArrayInputStream.
        int size = bytes.size();
        byte[] byteArray = new byte[size];
        for (int index = 0; index < size; index++)
            byteArray[index] = (byte) bytes.get(index);
        return byteArray;
    }

    //--------------------------------------------------------------------------------

    public void appendData(byte[] data, int length) {
        // The caller must ensure length is no larger than data.length.
        for (int index = 0; index < length; index++)
            mData.add(data[index]);
    }

    /**
     * Returns true only when the parser yields a HashMap or an ArrayList, including a null result.
     * A map fills getDataDict and a list fills getDataArray; the other getter stays null. For
     * example, a top-level list leaves getDataDict null, so a stats handler then receives null.
     */
    public boolean buildData() {
        ByteArrayInputStream bos = new ByteArrayInputStream(toByteArray(mData));
        Object object = BKJsonParser.parseStream(bos);
        if (object instanceof HashMap) {
            mDataDict = (HashMap<String, Object>) object;
        } else if (object instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) object;
        } else {
            return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------------

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }
}
