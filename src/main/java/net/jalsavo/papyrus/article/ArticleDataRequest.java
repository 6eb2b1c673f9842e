/*
 * Collects a response body byte by byte and then parses it as JSON through BKJsonParser, keeping
 * the top-level value as either a map or a list. Callers append chunks with appendData, call
 * buildData once the body is complete, then read getDataDict or getDataArray. Only the getter
 * matching the parsed type returns a value; the other stays null. Subclasses choose the command.
 */
package net.jalsavo.papyrus.article;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class ArticleDataRequest extends ArticleRequest {
    protected ArrayList<Byte> mData;
    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public ArticleDataRequest(String article) {
        super(article);
        mData = new ArrayList<>();
    }

    /**
     * Copies only the first length bytes, so a read buffer larger than the chunk adds just the
     * bytes actually read; a length above bytes.length throws ArrayIndexOutOfBoundsException.
     */
    public void appendData(byte[] bytes, int length) {
        for (int i=0; i<length; i++) {
            byte b = bytes[i];
            mData.add(b);
        }
    }

    /**
     * Returns true only for a HashMap or ArrayList top-level value; any other value or any
     * exception gives false. mData is never cleared, so a second call re-parses every byte
     * appended so far.
     */
    public boolean buildData() {
        try {
            byte[] bytes = toByteArray(mData);
            InputStream stream = new ByteArrayInputStream(bytes);
            Object object = BKJsonParser.parseStream(stream);

            if (object instanceof HashMap) {
                mDataDict = (HashMap<String, Object>) object;
                return true;
            }

            if (object instanceof ArrayList) {
                mDataArray = (ArrayList<Object>) object;
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    /**
     * Unboxes each Byte into a primitive array sized to the list; an empty list gives a
     * zero-length array.
     */
    protected byte[] toByteArray(ArrayList<Byte> list) {
        int length = list.size();
        byte[] bytes = new byte[length];

        for (int i=0; i<length; i++) {
            bytes[i] = list.get(i);
        }

        return bytes;
    }
}
