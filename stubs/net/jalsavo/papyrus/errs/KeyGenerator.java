/*
 * Stand-in for the content-key source of the native library "errs", which is not in the
 * repository. The key of an encrypted ("p-code") book is a DRM check: this stand-in never makes a
 * key, so such books stay closed while books without "p-code" are read as they are.
 */
package net.jalsavo.papyrus.errs;

import java.util.HashMap;

public class KeyGenerator {
    private final String mIdentifier;

    public KeyGenerator(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Always null: no content key is made.
     */
    public byte[] generateKey(HashMap<String, String> bookInfo) {
        return null;
    }
}
