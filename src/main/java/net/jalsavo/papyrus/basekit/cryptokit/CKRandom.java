/*
 * Wraps one shared SecureRandom and boxes its bytes into a list of Byte.
 */
package net.jalsavo.papyrus.basekit.cryptokit;

import java.security.SecureRandom;
import java.util.ArrayList;

public class CKRandom {

    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * length cryptographically strong random bytes.
     */
    public static ArrayList<Byte> getDataWithLength(int length) {
        // A negative length yields an empty list, where a negative array size would throw.
        byte[] bytes = new byte[Math.max(0, length)];
        sRandom.nextBytes(bytes);
        ArrayList<Byte> data = new ArrayList<Byte>(bytes.length);
        for (byte b : bytes) {
            data.add(b);
        }
        return data;
    }
}
