/*
 * Holds no text: clear and setTextForKey do nothing, and getTextForKey always returns null.
 */
package net.jalsavo.papyrus.basekit;

public class BKTextCache {
    public void clear() {

    }

    public String getTextForKey(String key) {
        return null;
    }

    public void setTextForKey(String key, String text) {

    }
}
