package net.jalsavo.papyrus.basekit;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * The reason a fetch failed, for scripts: its code (a URLConnection error or the HTTP status of a
 * refused redirect) and a message.
 */
public class BKFetchError extends JSObject {

    private final int mCode;

    public BKFetchError(BKScriptContext context, int code) {
        super(context);
        mCode = code;
        property("code", new JSValue(context, code));
        property("message", new JSValue(context, String.format("fetch failed (%d)", code)));
    }

    public int getCode() {
        return mCode;
    }
}
