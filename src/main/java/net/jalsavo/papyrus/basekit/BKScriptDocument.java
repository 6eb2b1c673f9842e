/*
 * Key-value store shared between native code and scripts. Script calls to value(key, value) go
 * through Bridge, which converts the script value to a native object and hands it to
 * scriptValueForKey: a non-null value is stored and null returned, while a missing value reads the
 * current entry.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class BKScriptDocument implements BKScriptDocumentExport {
    /**
     * Every access holds the map's lock, so reads and writes from separate threads do not
     * interleave.
     */
    protected HashMap<String, Object> mDataDict = new HashMap<>();

    public static class Bridge extends JSObject implements Export {
        private BKScriptDocument mDocument;
        public Bridge(BKScriptContext context, BKScriptDocument document) {
            super(context, Export.class);
            mDocument = document;
        }

        private Object toNative(JSValue val) {
            return (val != null) ? JSValueUtils.toNative(val) : null;
        }

        @Override
        public Object value(String key, JSValue value) {
            return mDocument.scriptValueForKey((BKScriptContext) getContext(), key, toNative(value));
        }
    }
    public interface Export {
        public Object value(String key, JSValue value);
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        // A script therefore cannot store null; passing it reads the key instead.
        if (value != null) {
            setValueForKey(key, value);
            return null;
        }
        return getValueForKey(key);
    }

    public void setValueForKey(final String key, final Object value) {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
        }
    }

    public Object getValueForKey(final String key) {
        synchronized (mDataDict) {
            return mDataDict.get(key);
        }
    }

    public void clear() {
        synchronized (mDataDict) {
            mDataDict.clear();
        }
    }
}
