package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

import org.liquidplayer.javascript.JSFunction;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Body of a fetch response for scripts. json(), text() and xml() give a promise of the body read
 * as JSON, as text (UTF-8) or as an XML tree; a callback, when given, is also called with it.
 */
public class BKFetchBody extends JSObject {

    protected ArrayList<Byte> mData;

    public BKFetchBody(BKScriptContext context, Class<?> iface, ArrayList<Byte> data) {
        super(context, iface);
        mData = (data != null) ? data : new ArrayList<Byte>();
    }

    protected String getText() {
        return BKString.getStringWithByteArray(mData);
    }

    public Object json(JSValue callback) {
        JSValue parse = ((BKScriptContext)context).property("JSON").toObject().property("parse");
        JSValue value = ((BKScriptContext)context).callWithArguments(parse, BKArrayList.getArrayWithObjects((Object)getText()));
        return settle(callback, value);
    }

    public Object text(JSValue callback) {
        return settle(callback, new JSValue(context, getText()));
    }

    /**
     * handleAs is unused: the body is always read as one XML document.
     */
    public Object xml(JSValue callback, JSValue handleAs) {
        Object dom = BKXmlParser.parseText(getText(), null);
        return settle(callback, new JSValue(context, dom));
    }

    private Object settle(JSValue callback, final JSValue value) {
        if (callback != null && callback.isFunction()) {
            ((BKScriptContext)context).callWithArguments(callback, BKArrayList.getArrayWithObjects((Object)value));
        }
        return ((BKScriptContext)context).createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(JSValue resolve, JSValue reject) {
                ((BKScriptContext)context).callWithArguments(resolve, BKArrayList.getArrayWithObjects((Object)value));
            }
        });
    }
}
