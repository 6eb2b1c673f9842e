package dorlato.util;

/**
 * Formats bytes for printing.
 */
public class ByteUtil {

	public static String format(byte[] bytes) {
		return HexCodec.toHexDump(bytes);
	}
}
