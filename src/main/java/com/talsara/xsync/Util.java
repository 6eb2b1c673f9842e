package com.talsara.xsync;

import java.io.IOException;
import java.io.InputStream;

public class Util {
    private static final char[] hexDigits;

    static {
        hexDigits = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }

    public static void dumpHex(StringBuffer out, byte[] data, int offset, int length, char delimiter) {
        if (data != null && data.length != 0) {
            int i = offset;
            while (i < length + offset) {
                appendHex(data[i], out);
                if (!(delimiter == '\u0000' || i == (length + offset) - 1)) {
                    out.append(delimiter);
                }
                i++;
            }
        }
    }

    public static String dumpHex(byte[] data, int offset, int length, char delimiter) {
        StringBuffer out = new StringBuffer();
        dumpHex(out, data, offset, length, delimiter);
        return out.toString();
    }

    public static String dumpHex(byte[] data, char delimiter) {
        return dumpHex(data, 0, data.length, delimiter);
    }

    public static String dumpHex(byte[] data) {
        return dumpHex(data, '\u0000');
    }

    public static void appendHex(byte b, StringBuffer out) {
        out.append(hexDigits[(b >>> 4) & 15]);
        out.append(hexDigits[b & 15]);
    }

    public static long byteToLittleEndian(byte[] data) {
        long result = 0;
        for (int i = 0; i < data.length; i++) {
            result += ((long) (data[i] & 255)) << (i * 8);
        }
        return result;
    }

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] longToBigEndian(long n, int bytes) {
        byte[] b = new byte[bytes];
        int i = 0;
        while (i < bytes) {
            b[i] = (byte) ((int) ((n >> (((bytes - i) - 1) * 8)) & 255));
            i++;
        }
        return b;
    }

    public static byte[] longToLittleEndian(long n, int bytes) {
        byte[] b = new byte[bytes];
        byte[] buf = longToBigEndian(n, bytes);
        for (int i = 0; i < bytes; i++) {
            b[i] = buf[(bytes - i) - 1];
        }
        return b;
    }

    private static byte parseHexaCharactor(char c) {
        byte b;
        if ('0' <= c && c <= '9') {
            b = (byte) (c - 48);
        } else if ('A' <= c && c <= 'F') {
            b = (byte) (c - 55);
        } else if ('a' > c || c > 'f') {
            return (byte) 0;
        } else {
            b = (byte) (c - 87);
        }
        return b;
    }

    public static byte[] parseHexaString(String str) {
        StringBuffer filePath = new StringBuffer();
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (('0' <= c && c <= '9') || (('A' <= c && c <= 'F') || ('a' <= c && c <= 'f'))) {
                filePath.append(c);
            }
            i++;
        }
        int mod = filePath.length() % 2;
        byte[] full = new byte[((filePath.length() / 2) + mod)];
        if (mod == 1) {
            full[0] = parseHexaCharactor(filePath.charAt(0));
            int i2 = 0;
            while (i2 < filePath.length() / 2) {
                int i3 = i2 + 1;
                full[i3] = (byte) ((parseHexaCharactor(filePath.charAt((i2 * 2) + 2)) & 15) | ((parseHexaCharactor(filePath.charAt((i2 * 2) + 1)) & 15) << 4));
                i2 = i3;
            }
        } else {
            int i4 = 0;
            while (i4 < filePath.length() / 2) {
                full[i4] = (byte) ((parseHexaCharactor(filePath.charAt((i4 * 2) + 1)) & 15) | ((parseHexaCharactor(filePath.charAt(i4 * 2)) & 15) << 4));
                i4++;
            }
        }
        return full;
    }
}
