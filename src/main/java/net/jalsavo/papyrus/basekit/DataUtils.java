package net.jalsavo.papyrus.basekit;

public class DataUtils {

    /**
     * A new array holding data followed by moreData; a null array counts as empty.
     */
    public static byte[] appendData(byte[] data, byte[] moreData) {
        int length1 = (data != null) ? data.length : 0;
        int length2 = (moreData != null) ? moreData.length : 0;
        byte[] result = new byte[length1 + length2];
        if (length1 > 0) {
            System.arraycopy(data, 0, result, 0, length1);
        }
        if (length2 > 0) {
            System.arraycopy(moreData, 0, result, length1, length2);
        }
        return result;
    }
}
