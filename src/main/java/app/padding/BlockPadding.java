package app.padding;

/**
 * ANSI X9.23 block padding: zero bytes up to the block boundary, the last byte holding how many
 * bytes were added (a whole block when the data already ends on a boundary).
 */
public class BlockPadding {

    public byte[] addPadding(byte[] source, int blockSize) {
        int count = blockSize - source.length % blockSize;
        byte[] result = new byte[source.length + count];
        System.arraycopy(source, 0, result, 0, source.length);
        result[result.length - 1] = (byte) count;
        return result;
    }

    public byte[] removePadding(byte[] source, int blockSize) {
        if (source.length == 0) {
            return source;
        }
        int count = source[source.length - 1] & 0xff;
        if (count < 1 || count > blockSize || count > source.length) {
            return source;
        }
        byte[] result = new byte[source.length - count];
        System.arraycopy(source, 0, result, 0, result.length);
        return result;
    }
}
