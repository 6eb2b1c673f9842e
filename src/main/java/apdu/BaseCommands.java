/*
 * Static builders for byte command frames. Each buildOpXX writes the class byte, one OP_TYPE code,
 * the payload and zero to two trailing parameter bytes, and two of them also append an extra
 * buffer. Every builder sizes its result from its inputs but fills it only when the payload is
 * non-empty, and buildOp24 is the only one that also takes a null or empty payload. packBits folds
 * eight flags into one byte. ExtendedCommands reuses this class as its base.
 */
package apdu;

public class BaseCommands {
    public static final int HEADER_LEN = 4;
    public static final byte HEADER_CLA = (byte) 0x04;

    /**
     * Each OP_TYPE_n holds n written in hex, e.g. OP_TYPE_44 is 0x2C, and builder names follow the
     * hex value, so buildOp2C emits OP_TYPE_44.
     */
    public static final byte OP_TYPE_1 = (byte) 0x01;
    public static final byte OP_TYPE_2 = (byte) 0x02;
    public static final byte OP_TYPE_32 = (byte) 0x20;
    public static final byte OP_TYPE_33 = (byte) 0x21;
    public static final byte OP_TYPE_34 = (byte) 0x22;
    public static final byte OP_TYPE_35 = (byte) 0x23;
    public static final byte OP_TYPE_36 = (byte) 0x24;
    public static final byte OP_TYPE_37 = (byte) 0x25;
    public static final byte OP_TYPE_38 = (byte) 0x26;
    public static final byte OP_TYPE_39 = (byte) 0x27;
    public static final byte OP_TYPE_40 = (byte) 0x28;
    public static final byte OP_TYPE_41 = (byte) 0x29;
    public static final byte OP_TYPE_42 = (byte) 0x2A;
    public static final byte OP_TYPE_43 = (byte) 0x2B;
    public static final byte OP_TYPE_44 = (byte) 0x2C;

    /**
     * Layout is cla, 0x2C, buf, p1, p2, so the frame is buf.length + 4 bytes. For cla 0x04, buf
     * {0xAA, 0xBB}, p1 0x01 and p2 0x02 the result is 04 2C AA BB 01 02. An empty buf gives four
     * zero bytes with no header.
     */
    public static byte[] buildOp2C(byte cla, byte[] buf, byte p1, byte p2) {
        byte[] ret = new byte[buf.length + 2 + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_44;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
            ret[buf.length + 3] = p2;
        }
        return ret;
    }

    /**
     * Frame is cla, 0x2B, then buf, two bytes longer than buf. An empty buf returns two zero
     * bytes.
     */
    public static byte[] buildOp2B(byte cla, byte[] buf) {
        byte[] ret = new byte[buf.length + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_43;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Unlike the other builders, the parameters come before the payload: cla, 0x01, p1, p2, buf.
     * With buf {0x10} the result is 5 bytes, and an empty buf gives four zeros.
     */
    public static byte[] buildOp01(byte cla, byte p1, byte p2, byte[] buf) {
        byte[] ret = new byte[buf.length + 4];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_1;
            ret[2] = p1;
            ret[3] = p2;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 4] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Same cla, code, payload shape as buildOp2B, with code 0x28.
     */
    public static byte[] buildOp28(byte cla, byte[] buf) {
        byte[] ret = new byte[buf.length + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_40;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Same shape as buildOp2B, with code 0x2A.
     */
    public static byte[] buildOp2A(byte cla, byte[] buf) {
        byte[] ret = new byte[buf.length + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_42;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Frame is cla, 0x22, buf, then one trailing p1 at index buf.length + 2, so its length is
     * buf.length + 3.
     */
    public static byte[] buildOp22(byte cla, byte[] buf, byte p1) {
        byte[] ret = new byte[buf.length + 3];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_34;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
        }
        return ret;
    }
    
    /**
     * Frame is cla, 0x23, buf, p1, p2, the same layout as buildOp2C with a different code.
     */
    public static byte[] buildOp23(byte cla, byte[] buf, byte p1, byte p2) {
        byte[] ret = new byte[buf.length + 4];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_35;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
            ret[buf.length + 3] = p2;
        }
        return ret;
    }

    /**
     * Frame is cla, 0x20, buf, p1. A 3-byte buf gives 6 bytes with p1 at index 5.
     */
    public static byte[] buildOp20(byte cla, byte[] buf, byte p1) {
        byte[] ret = new byte[buf.length + 3];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_32;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
        }

        return ret;
    }

    /**
     * Frame is cla, 0x26, buf.
     */
    public static byte[] buildOp26(byte cla, byte[] buf) {
        byte[] ret = new byte[buf.length + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_38;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Frame is cla, 0x25, buf.
     */
    public static byte[] buildOp25(byte cla, byte[] buf) {
        byte[] ret = new byte[buf.length + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_37;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Frame is cla, 0x02, buf.
     */
    public static byte[] buildOp02(byte cla, byte[] buf) {
        byte[] ret = new byte[buf.length + 2];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_2;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
        }
        return ret;
    }

    /**
     * Frame is cla, 0x27, buf, p1.
     */
    public static byte[] buildOp27(byte cla, byte[] buf, byte p1) {
        byte[] ret = new byte[buf.length + 3];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_39;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
        }

        return ret;
    }

    /**
     * Frame is cla, 0x29, buf, p1.
     */
    public static byte[] buildOp29(byte cla, byte[] buf, byte p1) {
        byte[] ret = new byte[buf.length + 3];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_41;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
        }
        return ret;
    }

    // Without a buffer the two parameters follow the header directly.
    public static byte[] buildOp24(byte cla, byte[] buf, byte p1, byte p2, byte[] extraBuf) {
        byte[] ret = null;
        // A null or empty buf takes the else branch. extraBuf must be non-null in both branches,
        // since its length sizes the array. For example, cla 0x04, buf null, p1 0x01, p2 0x02 and
        // extraBuf {0x09} give 04 24 01 02 09.
        if (buf != null && buf.length > 0) {
            ret = new byte[buf.length + 2 + 2 + extraBuf.length];
            ret[0] = cla;
            ret[1] = OP_TYPE_36;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            // p1 and p2 sit right after the payload, and extraBuf starts at index buf.length + 4.
            ret[buf.length + 2] = p1;
            ret[buf.length + 3] = p2;
            for (int i = 0; i < extraBuf.length; i++) {
                ret[buf.length + 4 + i] = extraBuf[i];
            }
        } else {
            ret = new byte[2 + 2 + extraBuf.length];
            ret[0] = cla;
            ret[1] = OP_TYPE_36;
            ret[2] = p1;
            ret[3] = p2;
            for (int i = 0; i < extraBuf.length; i++) {
                ret[4 + i] = extraBuf[i];
            }
        }

        return ret;
    }

    /**
     * Frame is cla, 0x21, buf, p1, extraBuf. extraBuf is copied only when buf is non-empty,
     * otherwise the whole array stays zero. A 2-byte buf and a 3-byte extraBuf give 8 bytes with
     * p1 at index 4.
     */
    public static byte[] buildOp21(byte cla, byte[] buf, byte p1, byte[] extraBuf) {
        byte[] ret = new byte[buf.length + 3 + extraBuf.length];
        if (buf.length > 0) {
            ret[0] = cla;
            ret[1] = OP_TYPE_33;
            for (int i = 0; i < buf.length; i++) {
                ret[i + 2] = buf[i];
            }
            ret[buf.length + 2] = p1;
            for (int i = 0; i < extraBuf.length; i++) {
                ret[buf.length + 3 + i] = extraBuf[i];
            }
        }
        return ret;
    }

    // Packs eight flags into one byte, the first flag being the most significant bit.
    public static byte packBits(boolean a0, boolean a1, boolean a2, boolean a3, boolean a4, boolean a5, boolean a6, boolean a7) {
        byte cF = 0;
        // Compound += narrows back to byte, so 0x80 becomes -128. Because each flag owns a
        // distinct bit, the sum equals a bitwise OR. For example, true, false, true and then five
        // false give 0xA0.
        cF += a0 ? 0x80 : 0x00;
        cF += a1 ? 0x40 : 0x00;
        cF += a2 ? 0x20 : 0x00;
        cF += a3 ? 0x10 : 0x00;
        cF += a4 ? 0x08 : 0x00;
        cF += a5 ? 0x04 : 0x00;
        cF += a6 ? 0x02 : 0x00;
        cF += a7 ? 0x01 : 0x00;
        return cF;
    }
}
